/*
 * Drives the application's start-up screens and main window through JavaFX: startProgram builds a
 * fresh GestionPos on a new Stage, type fills a text field by id, and press fires a button by its
 * label. The first two tests change shared state that decides which screen appears first: the
 * "active" user preference and the connection properties file. Both tests restore that state in
 * finally blocks, so the later tests, which use the already running stage and main controller,
 * start past activation and with a working database. The helpers call and get reach controller
 * members by name, and bean fetches managed instances.
 */
package cma.gestionpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.controller.ConfigDBController;

import java.io.FileReader;
import java.security.Permission;
import java.util.Properties;
import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class StartTest extends AppTest {

    /**
     * Builds the application on a new Stage inside fx, as JavaFX requires when creating a Stage;
     * which screen start shows depends on the activation preference and the connection settings at
     * that moment.
     */
    private static Stage startProgram() {
        return fx(() -> {
            Stage s = new Stage();
            new GestionPos().start(s);
            return s;
        });
    }

    private static void type(Parent root, String id, String text) {
        fx(() -> ((TextInputControl) root.lookup("#" + id)).setText(text));
    }

    /**
     * Takes the first button whose text equals text, and get fails with NoSuchElementException
     * when none matches; it is fired through later rather than fx because its handler raises a
     * modal dialog, which the test then answers with alert.
     */
    private static void press(Parent root, String text) {
        Button b = fx(() -> root.lookupAll(".button").stream().map(n -> (Button) n)
                .filter(n -> n.getText().equals(text)).findFirst().get());
        later(b::fire);
    }

    @Test
    void licenceRefusedKeepsTheActivationScreen() {
        // Clearing the "active" flag makes start show the activation screen; the finally block
        // sets it back to true for every other test.
        Preferences prefs = Preferences.userRoot().node("gestionpos");
        prefs.putBoolean("active", false);
        try {
            Stage s = startProgram();
            Parent root = s.getScene().getRoot();
            assertEquals("GestionPOS V1.3 - Activar Producto", s.getTitle());
            // Fills tfKey1 to tfKey4 with AB11 to AB14, a key the validator rejects.
            for (int i = 1; i <= 4; i++) {
                type(root, "tfKey" + i, "AB1" + i);
            }
            press(root, "Validar");
            assertTrue(alert("OK").contains("Clave Inválida"));
            // After a refused key the save button stays disabled and the stored flag is still
            // false.
            assertTrue(fx(() -> root.lookup("#buttonSave").isDisabled()));
            assertFalse(prefs.getBoolean("active", false));
            fx(s::close);
        } finally {
            prefs.putBoolean("active", true);
        }
    }

    @Test
    void databaseSettingsTestedAndSaved() throws Exception {
        // Port 1 makes the stored connection fail, so start opens the database settings screen
        // instead of the main window.
        writeConnection("jdbc:mysql://127.0.0.1:1/" + TEST_DB);
        // Kept so the finally block can put the previous security manager back.
        SecurityManager none = System.getSecurityManager();
        try {
            Stage s = startProgram();
            Parent root = s.getScene().getRoot();
            assertEquals("GestionPOS V1.3 - Configurar BD", s.getTitle());
            type(root, "tfIP", "127.0.0.1");
            type(root, "tfPort", "1");
            type(root, "tfDB", TEST_DB);
            type(root, "tfUser", "root");
            // With port 1 the connection test fails; with 3306 it succeeds, and only after that is
            // Guardar pressed.
            press(root, "Probar conexión");
            assertTrue(alert("OK").contains("Verique los parametros"));
            type(root, "tfPort", "3306");
            press(root, "Probar conexión");
            assertEquals("Conexión correcta", alert("OK"));
            // Saving ends the program; the exit is stopped here so the test can read what was written.
            System.setSecurityManager(new SecurityManager() {
                // Left empty so every other permission is granted, including reinstalling the
                // previous manager in the finally block.
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    // Turns the exit into an exception in the exiting thread, so the JVM keeps
                    // running and the saved file can be read.
                    throw new SecurityException("exit " + status);
                }
            });
            press(root, "Guardar");
            assertTrue(alert("OK").contains("El sistema se cerrará"));
            Properties saved = new Properties();
            try (FileReader r = new FileReader("Connection.properties")) {
                saved.load(r);
            }
            assertEquals("jdbc:mysql://127.0.0.1:3306/" + TEST_DB, saved.getProperty("db.conn.url"));
            assertEquals("root", saved.getProperty("db.username"));
            fx(s::close);
        } finally {
            System.setSecurityManager(none);
            // Rewrites the working connection for the tests that follow.
            writeConnection(TEST_DB_URL);
        }
    }

    @Test
    void loginRefusedThenAccepted() {
        Parent root = stage.getScene().getRoot();
        MenuBar menu = (MenuBar) root.lookup("#menuBar");
        // Logging out disables the menu bar until a login succeeds.
        fx(() -> call(main, "onLogout", (Object) null));
        assertTrue(menu.isDisabled());
        // An unknown user and a wrong password each leave their own message in lblLogin and keep
        // the menu disabled.
        login("nadie", "x");
        assertEquals("No existe el usuario: nadie", fx(() -> ((Label) root.lookup("#lblLogin")).getText()));
        login("admin", "mala");
        assertEquals("Contraseña incorrecta.", fx(() -> ((Label) root.lookup("#lblLogin")).getText()));
        assertTrue(menu.isDisabled());
        login("admin", "admin");
        assertFalse(menu.isDisabled());
        // The authentication manager now holds the logged-in user.
        assertEquals("admin", bean(GestionPosAuthenticationManager.class).userInfo().getNombre());
    }

    @Test
    void menuOpensAView() {
        Parent root = stage.getScene().getRoot();
        // Menu items are matched by their user data, not by their text.
        MenuItem item = fx(() -> ((MenuBar) root.lookup("#menuBar")).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(i -> "configDB".equals(i.getUserData())).findFirst().get());
        fx(item::fire);
        ConfigDBController c = bean(ConfigDBController.class);
        // Opening the view hands the controller the main controller and the main root, and its
        // fields end up in the main stage's scene rather than in a new window.
        assertSame(main, get(c, "mainController"));
        assertSame(root, get(c, "parent"));
        Node tfIP = fx(() -> root.lookup("#tfIP"));
        assertTrue(tfIP != null && tfIP.getScene() == stage.getScene());
    }
}
