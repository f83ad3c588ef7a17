/*
 * Checks that the station and fiscal interface screens store what is typed, and that the main
 * window and the screens read it back after reopening. Both tests change the shared settings row
 * named "GPosSystem", so a copy is taken before all tests and written back after them. Each test
 * sets fields on the FX thread, calls saveParameters and reads the save message. It then reopens a
 * screen, which is when the main window picks up the stored values.
 */
package cma.gestionpos.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.AppTest;
import cma.gestionpos.controller.ConfigEstacionController;
import cma.gestionpos.controller.ConfigInterfaseFiscalController;
import cma.gestionpos.model.Gestion;
import cma.gestionpos.service.GestionService;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The station and fiscal interface screens, opened from the main window: the settings they save are
 * the ones the main window and the interface hand on.
 */
class ConfigEstacionTest extends AppTest {

    /**
     * The settings as they stood before these tests, written back by restaurar.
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
    @SuppressWarnings("unchecked")
    void stationAndCompanySavedAreReadByTheMainWindow() {
        ConfigEstacionController c = open("configEstacion");
        JFXComboBox<String> printer = (JFXComboBox<String>) get(c, "cbxPrinter");
        // The printer to be chosen must already be offered by the box.
        assertTrue(fx(() -> printer.getItems().contains("POS-80")));
        fx(() -> {
            text(c, "tfSucursal").setText("0002");
            text(c, "tfEstacion").setText("07");
            printer.setValue("POS-80");
            ((JFXCheckBox) get(c, "chkUsePrinter")).setSelected(true);
            ((JFXCheckBox) get(c, "chkPrintAutomatic")).setSelected(false);
            text(c, "tfCompany").setText("Comercial Prueba, S.A.");
            text(c, "tfRuc").setText("155612345-2-2019");
            text(c, "tfDv").setText("07");
            text(c, "tfAddress").setText("Vía España");
            text(c, "tfPhone").setText("507-3000000");
            ((JFXComboBox<String>) get(c, "cbxContri")).setValue("2");
        });
        call(c, "saveParameters", (Object) null);
        assertTrue(dialogText().contains("Cambios guardados correctamente."));

        // Opening the screen again is what makes the main window hold the saved values checked
        // below.
        open("configEstacion");
        assertEquals("0002", main.getSucursal());
        assertEquals("07", main.getEstacion());
        assertEquals("POS-80", main.getImpresora());
        assertTrue(main.getUsePrint());
        assertEquals(false, main.getPrintAutomatic());
        assertEquals("Comercial Prueba, S.A.", main.getCompany());
        assertEquals("155612345-2-2019", main.getRUC());
        assertEquals("07", main.getDV());
        assertEquals("Vía España", main.getAddress());
        assertEquals("507-3000000", main.getPhone());
        assertEquals("2", main.getContri());
        // The same controller c shows the saved station after the reopening, so the screen reloads
        // into its existing fields.
        assertEquals("07", fx(() -> text(c, "tfEstacion").getText()));
    }

    @Test
    void interfaceFoldersSavedAreReadBack() {
        ConfigInterfaseFiscalController c = open("configInterfaseFiscal");
        fx(() -> {
            text(c, "tfIn").setText("/srv/interfase/in");
            text(c, "tfOut").setText("/srv/interfase/out");
        });
        call(c, "saveParameters", (Object) null);
        assertTrue(dialogText().contains("Cambios guardados correctamente."));

        // The folders are checked in storage first, then on the screen after another screen has
        // been opened in between, so the shown value comes from a reload.
        Gestion g = bean(GestionService.class).findByName("GPosSystem");
        assertEquals("/srv/interfase/in", g.getIf_in());
        assertEquals("/srv/interfase/out", g.getIf_out());
        open("configSystem");
        ConfigInterfaseFiscalController again = open("configInterfaseFiscal");
        assertEquals("/srv/interfase/in", fx(() -> text(again, "tfIn").getText()));
    }

    static JFXTextField text(Object c, String name) {
        return (JFXTextField) get(c, name);
    }
}
