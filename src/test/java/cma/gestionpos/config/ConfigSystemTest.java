/*
 * Checks the billing settings screen: what it saves to the shared "GPosSystem" row is what the
 * main window holds after the screen is reopened. The row is copied before the tests and written
 * back after them. One test saves electronic billing with a location, then reopens and saves
 * again, including a reopening that mimics the first one after start, to prove the location code
 * survives. Another checks that electronic billing refuses empty credentials while the fiscal
 * printer mode does not; the third obtains a provider token and checks that it is kept.
 */
package cma.gestionpos.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.AppTest;
import cma.gestionpos.controller.ConfigSystemController;
import cma.gestionpos.model.Correguimiento;
import cma.gestionpos.model.Distrito;
import cma.gestionpos.model.Gestion;
import cma.gestionpos.service.GestionService;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIns;

/**
 * The billing settings screen, opened from the main window: what it saves is what the main window
 * hands the other screens.
 */
class ConfigSystemTest extends AppTest {

    /**
     * Settings before the tests, restored by restaurar since every test saves into the same row.
     */
    static Gestion before;

    @BeforeAll
    static void guardar() {
        before = bean(GestionService.class).findByName("GPosSystem");
    }

    @AfterAll
    static void restaurar() {
        bean(GestionService.class).update(before);
    }

    @Test
    void electronicBillingSavedIsReadByTheMainWindow() {
        ConfigSystemController c = open("configSystem");
        fx(() -> {
            combo(c, "cbxType").getSelectionModel().select("Facturación Electrónica");
            combo(c, "cbxPAC").getSelectionModel().select("DIGIFACT");
            combo(c, "cbxEnv").getSelectionModel().select("Producción");
            text(c, "wsdl").setText(StandIns.REST_URL);
            text(c, "tokenPac").setText("usuario-prueba");
            text(c, "tokenPasswordPac").setText("clave-prueba");
            ((JFXCheckBox) get(c, "zonaLibreCheck")).setSelected(true);
            combo(c, "listProvincia").getSelectionModel().select("PANAMÁ");
            combo(c, "listDistri").getSelectionModel().select("PANAMÁ");
            combo(c, "listCorre").getSelectionModel().select("SANTA ANA");
        });
        call(c, "saveParameters", (Object) null);
        assertTrue(dialogText().contains("Cambios guardados correctamente."));

        open("configSystem");
        // The main window holds these values only after the screen has been opened, so every check
        // follows an open.
        assertEquals("Facturación Electrónica", main.getTypeFac());
        assertEquals("DIGIFACT", main.getPac());
        assertTrue(main.getProd());
        assertEquals(StandIns.REST_URL, main.getWsdl());
        assertEquals("usuario-prueba", main.getToken());
        assertEquals("clave-prueba", main.getTokenPass());
        assertTrue(main.getZonaLibre());
        assertEquals("PANAMÁ", main.getProvincia());
        assertEquals("PANAMÁ", main.getDistrito());
        assertEquals("SANTA ANA", main.getCorreguimiento());
        // The location code is derived from the province, district and corregimiento chosen above;
        // the test only checks the stored result.
        assertEquals("8-08-03", main.getCodUbicacion());
        // The screen shows again what was saved, each province once behind the placeholder.
        assertEquals(StandIns.REST_URL, fx(() -> text(c, "wsdl").getText()));
        // Reopening must not add the provinces a second time, which would change this count.
        assertEquals(14, (int) fx(() -> combo(c, "listProvincia").getItems().size()));
        assertEquals("SANTA ANA", fx(() -> combo(c, "listCorre").getValue()));
        // Shown again, each district and corregimiento once, and saved again as it stands.
        assertEquals(List.of("SELECCIONE DISTRITO", "PANAMÁ"), fx(() -> combo(c, "listDistri").getItems().stream()
                .filter(d -> d.equals("PANAMÁ") || d.startsWith("SELECCIONE")).collect(Collectors.toList())));
        assertEquals(1, (long) fx(() -> combo(c, "listCorre").getItems().stream().filter("SANTA ANA"::equals).count()));
        // Saving the reopened screen untouched must keep the same location code.
        call(c, "saveParameters", (Object) null);
        assertTrue(dialogText().contains("Cambios guardados correctamente."));
        open("configSystem");
        assertEquals("8-08-03", main.getCodUbicacion());

        // The first opening after the start: boxes never shown have no skin and fire no onAction, and nothing is
        // found yet. Shown and saved untouched, the address and its code stay.
        fx(() -> {
            ((Pane) get(main, "content")).getChildren().clear();
            // Without a skin or items the boxes act like ones never shown, so their onAction
            // handlers fill nothing; the empty district and corregimiento set after the loop mean
            // nothing has been found yet.
            for (String box : List.of("listProvincia", "listDistri", "listCorre")) {
                combo(c, box).setSkin(null);
                combo(c, box).getItems().clear();
            }
            set(c, "dis", new Distrito());
            set(c, "corr", new Correguimiento());
        });
        // The reopening must refill the lists and find the saved corregimiento again without any
        // box being touched.
        open("configSystem");
        assertEquals(1, (long) fx(() -> combo(c, "listCorre").getItems().stream().filter("SANTA ANA"::equals).count()));
        call(c, "saveParameters", (Object) null);
        assertTrue(dialogText().contains("Cambios guardados correctamente."));
        open("configSystem");
        assertEquals("8-08-03", main.getCodUbicacion());
    }

    @Test
    void electronicBillingNeedsTokensAndEndpoint() {
        ConfigSystemController c = open("configSystem");
        fx(() -> {
            combo(c, "cbxType").getSelectionModel().select("Facturación Electrónica");
            // One empty token is enough for the save to be refused.
            text(c, "tokenPac").setText("");
        });
        call(c, "saveParameters", (Object) null);
        assertTrue(dialogText().contains("Los parámetros no pueden estar vacios."));

        // The fiscal printer mode needs none of them.
        fx(() -> combo(c, "cbxType").getSelectionModel().select("Impresora Fiscal"));
        call(c, "saveParameters", (Object) null);
        assertTrue(dialogText().contains("Cambios guardados correctamente."));
        open("configSystem");
        assertEquals("Impresora Fiscal", main.getTypeFac());
    }

    @Test
    void theProviderTokenIsKeptForTheMainWindow() {
        GestionService gs = bean(GestionService.class);
        Gestion g = gs.findByName("GPosSystem");
        // The RUC is written to storage before the screen opens, so the screen starts with it.
        g.setRuc("155700000-2-2020");
        gs.update(g);
        ConfigSystemController c = open("configSystem");
        fx(() -> {
            combo(c, "cbxType").getSelectionModel().select("Facturación Electrónica");
            combo(c, "cbxPAC").getSelectionModel().select("DIGIFACT");
            combo(c, "cbxEnv").getSelectionModel().select("Pruebas");
            text(c, "wsdl").setText(StandIns.REST_URL);
            text(c, "tokenPac").setText(StandIns.REST_USER);
            text(c, "tokenPasswordPac").setText("otra");
        });
        // A wrong password must be refused before the right one is tried.
        call(c, "generateKey", (Object) null);
        assertTrue(dialogText().contains("Credenciales Inválidas."));

        fx(() -> text(c, "tokenPasswordPac").setText(StandIns.REST_PASSWORD));
        call(c, "generateKey", (Object) null);
        assertTrue(dialogText().contains("Token generado correctamente."));
        // The token is held by the main window, and after reopening the screen shows the same
        // token in keyPAC.
        String token = main.getAuthDigifact();
        assertFalse(token == null || token.isEmpty());
        open("configSystem");
        assertEquals(token, main.getAuthDigifact());
        assertEquals(token, fx(() -> text(c, "keyPAC").getText()));
    }

    @SuppressWarnings("unchecked")
    static JFXComboBox<String> combo(Object c, String name) {
        return (JFXComboBox<String>) get(c, name);
    }

    static JFXTextField text(Object c, String name) {
        return (JFXTextField) get(c, name);
    }
}
