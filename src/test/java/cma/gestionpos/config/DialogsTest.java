/*
 * Drives the main window's actions and the Dialogs helpers through their dialogs: the COM-port
 * chooser, the support contact form, the client form and the folios query. main is the main
 * window's controller, reached by handler name through call and callLater; dialog, alert and
 * dialogText then read and answer the dialogs that follow. Any stored Gestion setting a test
 * changes is put back in a finally block. UsuariosTest.waitFor is given suppliers that yield null
 * until the awaited state holds, hence the "? true : null" forms.
 */
package cma.gestionpos.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.AppTest;
import cma.gestionpos.controller.ConfigEstacionController;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Gestion;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.GestionService;

import java.util.Arrays;
import java.util.UUID;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import standin.StandIns;

/**
 * The main window's dialogs: the fiscal printer's COM port, the support-contact mail and the remaining folios.
 */
class DialogsTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    void thePortTestedWithThePrinterIsKept() {
        GestionService gs = bean(GestionService.class);
        // Settings before the test, written back in the finally block.
        Gestion antes = gs.findByName("GPosSystem");
        // A setting saved on a screen just before stays when the port is saved.
        ConfigEstacionController estacion = open("configEstacion");
        // A station code of up to three digits taken from the clock, saved first so the test can
        // show that saving the port keeps it.
        String codigo = String.valueOf(System.nanoTime() % 1000);
        fx(() -> ConfigEstacionTest.text(estacion, "tfEstacion").setText(codigo));
        call(estacion, "saveParameters", (Object) null);
        // Reads the save's message so it is closed before the port dialog opens.
        dialogText();
        callLater(main, "onConfigCOM", (Object) null);
        DialogPane pane = dialog();
        // The dialog's content is a VBox: port list at child 0, test button at child 1, status
        // label at child 2.
        VBox root = (VBox) pane.getContent();
        ComboBox<String> puertos = (ComboBox<String>) root.getChildren().get(0);
        Label info = (Label) root.getChildren().get(2);
        // The port list fills after the dialog shows; the first port found is the one used.
        UsuariosTest.waitFor(() -> fx(() -> puertos.getItems().isEmpty() ? null : true));
        String puerto = fx(() -> puertos.getItems().get(0));
        // Aceptar stays disabled until the printer answers on the chosen port.
        assertTrue(fx(() -> pane.lookupButton(pane.getButtonTypes().get(0)).isDisabled()));
        // Selecting the port and firing the test button happen in one FX call, so the test runs on
        // that port.
        fx(() -> {
            puertos.getSelectionModel().select(puerto);
            ((Button) root.getChildren().get(1)).fire();
        });
        // OK is pressed only once the label reports a good answer from the printer.
        UsuariosTest.waitFor(() -> fx(() -> info.getText().equals("Comunicación correcta.") ? true : null));
        press(pane, "OK");

        try {
            // Saving the port is awaited on main, then checked in the stored settings.
            UsuariosTest.waitFor(() -> puerto.equals(main.getPortName()) ? true : null);
            assertEquals(puerto, gs.findByName("GPosSystem").getPort());
            // Opening the station screen again must keep both the saved port and the station code
            // saved before it.
            open("configEstacion");
            assertEquals(puerto, main.getPortName());
            assertEquals(codigo, main.getEstacion());
        } finally {
            gs.update(antes);
        }
    }

    @Test
    void theContactMessageIsMailedToSupport() throws Exception {
        // A random text that marks this test's message among all the messages received.
        String texto = "Consulta " + UUID.randomUUID();
        call(main, "onContacto", (Object) null);
        Stage contacto = UsuariosTest.waitFor(() -> fx(() -> ventana("Gestion POS - Contacto")));
        // The contact window's VBox holds the message area at child 1 and the reply address at
        // child 2.
        VBox root = (VBox) contacto.getScene().getRoot();
        // The first administrator has no e-mail: the reply field starts empty and is sent as it is.
        assertEquals("", fx(() -> ((TextField) root.getChildren().get(2)).getText()));
        fx(() -> {
            ((TextArea) root.getChildren().get(1)).setText(texto);
            ((Button) root.lookupAll(".button").stream().filter(b -> ((Button) b).getText().equals("Enviar")).findFirst().get()).fire();
        });
        // After the send is confirmed the contact window is no longer showing.
        assertEquals("Contacto\nSu mensaje ha sido enviado.", alert("OK"));
        assertTrue(!fx(() -> contacto.isShowing()));
        // The mail account's settings stay in the mail session, out of the JVM's system properties.
        assertNull(System.getProperty("mail.smtp.password"));

        // The mail stand-in runs in this JVM unless another one already held its port.
        Assumptions.assumeTrue(StandIns.mail() != null);
        // Finds the message by its text; orElseThrow fails the test if it never arrived.
        MimeMessage m = Arrays.stream(StandIns.mail().getReceivedMessages())
                .filter(x -> contenido(x).contains(texto)).findFirst().orElseThrow();
        assertEquals("Contacto GestionPOS", m.getSubject());
        // Sent to StandIns.MAIL_USER, and the body still holds the label "Mi correo: " although
        // the reply address was left empty.
        assertEquals(StandIns.MAIL_USER, m.getAllRecipients()[0].toString());
        assertTrue(contenido(m).contains("Mi correo: "));
    }

    /** The client form stores the client typed in it. */
    @Test
    void theClientFormStoresTheClient() {
        // A RUC ending in a number of at most five digits taken from the clock.
        String ruc = "8-DLG-" + System.nanoTime() % 100000;
        // createClient runs through later, since it shows a dialog that dialog() then returns.
        later(Dialogs::createClient);
        VBox root = (VBox) dialog().getContent();
        // Child 5 of the form is the button bar: its button 0 saves and its button 1 closes.
        HBox bar = (HBox) root.getChildren().get(5);
        fx(() -> {
            ((TextField) root.getChildren().get(0)).setText(ruc);
            ((TextField) root.getChildren().get(1)).setText("Cliente del formulario");
            ((Button) bar.getChildren().get(0)).fire();
        });
        // Read after the save and before the close, so the stored client comes from the save
        // alone.
        Cliente c = bean(ClienteService.class).findRuc(ruc);
        fx(() -> ((Button) bar.getChildren().get(1)).fire());
        // A missing client yields null, so the assertion fails with a message instead of a
        // NullPointerException.
        assertEquals("Cliente del formulario", c == null ? null : c.getRazonSocial());
    }

    /** The e-invoice account's remaining folios, asked from the main window right after the settings are saved; a refused account shows the answer. */
    @Test
    void remainingFoliosOfTheAccount() {
        GestionService gs = bean(GestionService.class);
        Gestion g = gs.findByName("GPosSystem");
        // The three settings this test changes, put back in the finally block.
        String[] antes = {g.getWsdl(), g.getToken_pac(), g.getToken_pass_pac()};
        try {
            // Endpoint is StandIns.SOAP_URL with "?wsdl" added, and both tokens come from
            // StandIns.
            g.setWsdl(StandIns.SOAP_URL + "?wsdl");
            g.setToken_pac(StandIns.HKA_TOKEN_EMPRESA);
            g.setToken_pass_pac(StandIns.HKA_TOKEN_PASSWORD);
            gs.update(g);
            call(main, "onFolios", (Object) null);
            // The dialog text is a title line followed by the answer, here the number of folios.
            String[] folios = dialogText().split("\n");
            assertEquals("Folios restantes", folios[0]);
            assertTrue(Integer.parseInt(folios[1]) > 0);
            // With a wrong token password the dialog shows the service's error code and message
            // instead of a count.
            g.setToken_pass_pac("otra");
            gs.update(g);
            call(main, "onFolios", (Object) null);
            assertEquals("Folios restantes\n101 - Token de empresa o token password no valido", dialogText());
        } finally {
            g.setWsdl(antes[0]);
            g.setToken_pac(antes[1]);
            g.setToken_pass_pac(antes[2]);
            gs.update(g);
        }
    }

    static String contenido(MimeMessage m) {
        try {
            // Wraps the checked exceptions of getContent so the method can be used inside stream
            // lambdas.
            return m.getContent().toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
