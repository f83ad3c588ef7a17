/*
 * Drives the users screen. A user is created, shown with a masked password, logs in through the
 * login form and is deleted only after a confirmed prompt. Bad input is refused with a message and
 * saves nothing. Logging in and out go through the main window, and the admin account is logged in
 * again before the screen is used. waitFor is the polling helper that the other config tests
 * share.
 */
package cma.gestionpos.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.AppTest;
import cma.gestionpos.controller.UsuariosController;
import cma.gestionpos.model.Usuario;
import cma.gestionpos.service.UsuarioService;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;

import java.util.UUID;
import java.util.function.Supplier;

import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The users screen, opened from the main window: list, create, delete, and the new user's login.
 */
class UsuariosTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    void aUserCreatedIsListedLogsInAndIsDeleted() {
        UsuariosController c = open("usuarios");
        TableView<Usuario> tv = (TableView<Usuario>) get(c, "tvUsers");
        // A random eight-character suffix keeps the name unused in the persisted database.
        final String nombre = "u" + UUID.randomUUID().toString().substring(0, 8);
        fill(c, nombre, "clave1", "clave1");
        fx(() -> ((JFXComboBox<String>) get(c, "rolBox")).getSelectionModel().select("CLIENTE"));
        call(c, "onSave", (Object) null);
        assertTrue(dialogText().contains("El nuevo usuario se ha creado correctamente."));
        Usuario u = waitFor(() -> fx(() -> tv.getItems().stream().filter(x -> x.getNombre().equals(nombre)).findFirst().orElse(null)));
        assertTrue(fx(() -> tv.getItems().stream().anyMatch(x -> x.getNombre().equals("admin"))));
        // The password column shows 12 asterisks for the six-character password clave1.
        assertEquals("************", fx(() -> ((TableColumn<Usuario, String>) get(c, "tcContraseña")).getCellObservableValue(u).getValue()));

        // Archivo > Cerrar sesión, then the login form.
        call(main, "onLogout", (Object) null);
        login(nombre, "clave1");
        // The authenticated name in Spring Security's context proves the login took effect.
        assertEquals(nombre, SecurityContextHolder.getContext().getAuthentication().getName());
        call(main, "onLogout", (Object) null);
        // Back as admin, so the rest of the test runs with the original session.
        login("admin", "admin");
        open("usuarios");
        assertEquals("admin", SecurityContextHolder.getContext().getAuthentication().getName());

        // Declining keeps the user and puts its row back; confirming deletes it.
        later(borrar(tv, nombre)::fire);
        assertTrue(alert("CANCEL").contains("Esta seguro que desea eliminar este usuario."));
        assertTrue(bean(UsuarioService.class).exists(nombre));
        later(borrar(tv, nombre)::fire);
        alert("OK");
        // The deletion reaches storage after the alert, so its absence is polled for.
        waitFor(() -> bean(UsuarioService.class).exists(nombre) ? null : true);
        assertFalse(fx(() -> tv.getItems().stream().anyMatch(x -> x.getNombre().equals(nombre))));
    }

    /** The delete button on the user's row. */
    static Button borrar(TableView<Usuario> tv, String nombre) {
        return waitFor(() -> fx(() -> {
            Usuario u = tv.getItems().stream().filter(x -> x.getNombre().equals(nombre)).findFirst().orElse(null);
            if (u == null) {
                return null;
            }
            // The table only builds cells for rows near the view, so the row is scrolled to and
            // laid out before its cells are searched.
            tv.scrollTo(u);
            tv.layout();
            // Only shown row cells holding this user count, and a null result keeps waitFor
            // polling.
            return tv.lookupAll(".table-row-cell").stream()
                    .filter(r -> shown(r) && ((TableRow<?>) r).getItem() != null && ((Usuario) ((TableRow<?>) r).getItem()).getNombre().equals(nombre))
                    .map(r -> (Button) r.lookup(".button")).filter(b -> b != null).findFirst().orElse(null);
        }));
    }

    @Test
    void mistakesAreRefusedWithTheirMessage() {
        UsuariosController c = open("usuarios");
        String nombre = "u" + UUID.randomUUID().toString().substring(0, 8);
        // Each case breaks one rule: a two-letter name, a password of two letters with spaces
        // around them, a mismatched confirmation, and the existing name admin.
        String[][] casos = {
            {"ab", "clave1", "clave1", "Nombre demasiado corto."},
            {nombre, " ab ", " ab ", "Contraseña demasiado corto."},
            {nombre, "clave1", "clave2", "La contraseña y su confirmación no coinciden."},
            {"admin", "clave1", "clave1", "Este nombre de usuario ya fue registrado."},
        };
        for (String[] caso : casos) {
            fill(c, caso[0], caso[1], caso[2]);
            call(c, "onSave", (Object) null);
            assertTrue(dialogText().contains(caso[3]), caso[3]);
        }
        // The two cases that used the fresh name must not have saved it.
        assertFalse(bean(UsuarioService.class).exists(nombre));
    }

    static void fill(UsuariosController c, String nombre, String pass, String confirm) {
        fx(() -> {
            ((JFXTextField) get(c, "tfName")).setText(nombre);
            ((JFXTextField) get(c, "tfMail")).setText(nombre + "@correo.example");
            ((javafx.scene.control.TextInputControl) get(c, "tfPass")).setText(pass);
            ((javafx.scene.control.TextInputControl) get(c, "tfConfirm")).setText(confirm);
        });
    }

    static <T> T waitFor(Supplier<T> value) {
        // Up to 100 tries 100 ms apart, about 10 seconds; a null result means the value has not
        // arrived yet.
        for (int i = 0; i < 100; i++) {
            T v = value.get();
            if (v != null) {
                return v;
            }
            sleep(100);
        }
        throw new AssertionError("nunca llegó");
    }
}
