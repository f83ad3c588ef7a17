/*
 * Runs the client register and edit screens with billing set to e-invoicing, and checks what they
 * store through ClienteService. The @BeforeAll step keeps the stored Gestion in antes and sets the
 * mode and provider through proveedor. The @AfterAll step writes antes back, so the settings read
 * before the class are stored again at its end. Tests reach the form controllers' fields and
 * handlers by name through open, escribir, call and get, and answer alerts and windows as they
 * appear. One test switches to the DIGIFACT provider and restores HKA in a finally block, so later
 * tests again find the HKA settings.
 */
package cma.gestionpos.catalogo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.controller.ClienteListaFEController;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Gestion;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.GestionService;

import com.jfoenix.controls.JFXTextField;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIns;

/** The client screens in e-invoice mode, with the provider's RUC lookup through the stand-in relay. */
class ClienteFETest extends Pantallas {

    /**
     * Gestion read before this class changes any setting; modoAnterior writes it back after every
     * test of the class has run.
     */
    private static Gestion antes;

    @BeforeAll
    static void modoFacturacionElectronica() {
        // Read before proveedor runs, so the endpoint and token passed on are the ones already
        // configured; only the mode, the provider name and the two provider tokens change.
        antes = bean(GestionService.class).findByName("GPosSystem");
        proveedor("HKA", antes.getWsdl(), antes.getAuthdigifact());
    }

    /** Sets the billing mode to e-invoicing with this provider, as the settings screen saves it. */
    private static void proveedor(String pac, String endpoint, String token) {
        GestionService gs = bean(GestionService.class);
        Gestion g = gs.findByName("GPosSystem");
        g.setType_fac("Facturación Electrónica");
        g.setPac(pac);
        g.setWsdl(endpoint);
        g.setAuthdigifact(token);
        // The two provider tokens are always taken from StandIns, whatever pac is; between calls
        // only the endpoint and the authdigifact token vary.
        g.setToken_pac(StandIns.HKA_TOKEN_EMPRESA);
        g.setToken_pass_pac(StandIns.HKA_TOKEN_PASSWORD);
        gs.update(g);
    }

    @AfterAll
    static void modoAnterior() {
        // Writes back the whole Gestion read in modoFacturacionElectronica, undoing every
        // proveedor call made by the class.
        bean(GestionService.class).update(antes);
    }

    @Test
    void clienteRegistradoConSuRucConsultado() {
        // consultRUC fills tfCliente and tfDV from the provider's answer for this RUC; the
        // assertion reads both fields joined by a space.
        Object form = open("clienteFERegistrar");
        escribir(form, "tfRuc", "155612345-2-2019");
        call(form, "consultRUC", (Object) null);
        assertEquals("DISTRIBUIDORA ISTMO S.A. 45", leer(form, "tfCliente") + " " + leer(form, "tfDV"));

        // The stand-in knows a few RUCs only; the client is stored under a new one.
        String ruc = "155-" + SUFIJO;
        // The RUC is replaced after the lookup, and the name and DV it filled stay, as the stored
        // client shows below.
        escribir(form, "tfRuc", ruc);
        escribir(form, "tfEmail", "correo-malo");
        // tfEmail is checked as it is typed: the malformed address leaves the focus colour at
        // #eb3a3a, and a valid one sets it to #4059a9.
        assertEquals(Color.web("#eb3a3a"), fx(() -> ((JFXTextField) get(form, "tfEmail")).getFocusColor()));
        escribir(form, "tfEmail", "compras@istmo.com.pa");
        assertEquals(Color.web("#4059a9"), fx(() -> ((JFXTextField) get(form, "tfEmail")).getFocusColor()));
        escribir(form, "tfTelefono", "60001234");
        // The three place lists are chosen from the top down; with PANAMÁ, PANAMÁ and BELLA VISTA
        // the client is stored with the address code 8-08-07.
        elegirEn(form, "listProvincia", "PANAMÁ");
        elegirEn(form, "listDistri", "PANAMÁ");
        elegirEn(form, "listCorre", "BELLA VISTA");
        escribir(form, "tfDireccion", "Calle 50");
        call(form, "onGuardarCliente", (Object) null);
        assertEquals("Registrar cliente\nEl cliente ha sido almacenado correctamente.", mensaje());

        Cliente c = cliente(ruc);
        // Besides the typed values, the stored client carries type 01 and contributor type 2,
        // which the test never types, and the phone typed as 60001234 is stored as 6000-1234.
        assertEquals("DISTRIBUIDORA ISTMO S.A. 45 01 2 8-08-07 6000-1234 compras@istmo.com.pa", c.getRazonSocial() + " "
                + c.getDv() + " " + c.getType_client() + " " + c.getType_contr() + " " + c.getCod_direccion() + " "
                + c.getTelefono() + " " + c.getEmail());

        // The form was cleared by the save.
        call(form, "onGuardarCliente", (Object) null);
        assertEquals("Registrar cliente\nEl campo RUC no puede estar vacío. ", mensaje());
    }

    @Test
    void rucDesconocidoOSinTokenDelProveedor() {
        Object form = open("clienteFERegistrar");
        // A RUC built from the run's suffix is one the lookup does not know, so consultRUC answers
        // with an alert; callLater leaves the test thread free to answer it with alert("OK").
        escribir(form, "tfRuc", "1-" + SUFIJO);
        callLater(form, "consultRUC", (Object) null);
        assertEquals("RUC no válido.", alert("OK"));

        // Switches to DIGIFACT at StandIns.REST_URL with the token "token-vencido"; the lookup
        // then asks for a new token instead of answering the RUC.
        proveedor("DIGIFACT", StandIns.REST_URL, "token-vencido");
        try {
            Object otra = open("clienteFERegistrar");
            // The province list holds its 14 entries before any lookup, under DIGIFACT as under
            // HKA.
            assertEquals(14, fx(() -> ((ComboBox<?>) get(otra, "listProvincia")).getItems().size()));
            escribir(otra, "tfRuc", "155612345-2-2019");
            callLater(otra, "consultRUC", (Object) null);
            assertTrue(alert("OK").startsWith("Genere el Token del servicio en la configuración."));
        } finally {
            // Restores HKA with the endpoint and token read at the start, even when an assertion
            // above fails.
            proveedor("HKA", antes.getWsdl(), antes.getAuthdigifact());
        }
    }

    @Test
    void clienteEditadoEnSuDialogoYSinCorreoRechazado() {
        String ruc = "8-FE-" + SUFIJO;
        Cliente c = new Cliente();
        c.setCliente(ruc);
        c.setRazonSocial("Cliente FE");
        c.setDv("12");
        c.setType_client("01");
        c.setType_contr("1");
        c.setProv("PANAMÁ");
        c.setDis("PANAMÁ");
        c.setCorr("BELLA VISTA");
        c.setDireccion("Vía España");
        c.setTelefono("264-0000");
        c.setSaldo(25.0);
        // Stored straight through ClienteService with no e-mail and a saldo of 25.0, so the edit
        // dialog starts without an address and the saldo can be checked after the edit.
        bean(ClienteService.class).save(c);

        Stage sinCorreo = editar(ruc);
        campo(sinCorreo, "#tfCliente", "Cliente FE editado");
        pulsar(sinCorreo, "Guardar");
        // The edit dialog refuses a client without an e-mail; after Cerrar the stored name is
        // still the old one.
        assertEquals("Ingrese email del cliente", alert("OK"));
        pulsar(sinCorreo, "Cerrar");
        assertEquals("Cliente FE", cliente(ruc).getRazonSocial());

        Stage editor = editar(ruc);
        campo(editor, "#tfCliente", "Cliente FE editado");
        campo(editor, "#tfEmail", "fe@cliente.com.pa");
        pulsar(editor, "Guardar");
        assertEquals("El cliente ha sido actualizado correctamente.", alert("OK"));
        c = cliente(ruc);
        // The address code 8-08-07 is stored although only the place names were set on the entity,
        // and the saldo of 25.0 survives the edit.
        assertEquals("Cliente FE editado fe@cliente.com.pa 8-08-07 25.0", c.getRazonSocial() + " " + c.getEmail() + " " + c.getCod_direccion()
                + " " + c.getSaldo());
    }

    /** Opens the edit dialog of the client from the e-invoice client list. */
    @SuppressWarnings("unchecked")
    private static Stage editar(String ruc) {
        ClienteListaFEController lista = open("clienteListaFE");
        escribir(lista, "tfCliente", ruc);
        call(lista, "onBuscarCliente", (Object) null);
        TableView<Cliente> tabla = (TableView<Cliente>) get(lista, "tvClientes");
        // The RUC search must leave exactly one row, so the edit button at row 0 belongs to this
        // client.
        assertEquals(1, fx(() -> tabla.getItems().size()));
        pulsar(tabla, lista, "tcAccionEdit", 0);
        // The dialog is waited for by its title, then fetched on the FX thread.
        until(() -> ventana("Editar Cliente") != null);
        return fx(() -> ventana("Editar Cliente"));
    }

    private static void pulsar(Stage stage, String text) {
        // Takes the first button in the scene whose text equals text; get() throws
        // NoSuchElementException when none matches, which fails the test.
        Button button = fx(() -> (Button) stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(n -> text.equals(((Button) n).getText())).findFirst().get());
        // Fired through later rather than fx, since the Guardar handler may open an alert that the
        // test answers afterwards.
        later(button::fire);
    }

    private static void campo(Stage stage, String id, String text) {
        // id is a CSS selector such as "#tfCliente"; lookup returns the first node that matches
        // it.
        fx(() -> ((TextInputControl) stage.getScene().lookup(id)).setText(text));
    }

    /** Chooses an item of a combo box of the form, which runs its handler. */
    @SuppressWarnings("unchecked")
    private static void elegirEn(Object form, String combo, String item) {
        // Selecting through the selection model changes the combo's value, which fires its action
        // handler as a user's choice would.
        fx(() -> ((ComboBox<String>) get(form, combo)).getSelectionModel().select(item));
    }

    private static Cliente cliente(String ruc) {
        // Reads the client stored under this RUC, so assertions check what was saved and not what
        // the form shows.
        return bean(ClienteService.class).findRuc(ruc);
    }
}
