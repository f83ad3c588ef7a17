/*
 * Saves two users with a fresh random name through UsuarioService, one with the role ADMINISTRADOR
 * and one with a null role. It checks what was stored for the first user, then tries logins
 * through GestionPosAuthenticationManager with the right password, a wrong one, and as the
 * role-less user, and finally deletes the first user. The finally block puts back the
 * authentication that SecurityContextHolder held at the start, so anything the logins leave there
 * is undone even when an assertion fails.
 */
package cma.gestionpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.AppTest;
import cma.gestionpos.GestionPosAuthenticationManager;
import cma.gestionpos.model.Usuario;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Users created through the service log in through the program's authentication manager.
 */
class UsuarioServiceTest extends AppTest {

    @Test
    void aNewUserIsActiveWithItsRoleAndLogsInWithItsPasswordOnly() {
        UsuarioService us = bean(UsuarioService.class);
        GestionPosAuthenticationManager auth = bean(GestionPosAuthenticationManager.class);
        Authentication before = SecurityContextHolder.getContext().getAuthentication();
        // The first eight characters of a UUID string are hex digits, giving a name such as
        // "u3f9a1c2b" that is unlikely to match a user left by another run.
        String nombre = "u" + UUID.randomUUID().toString().substring(0, 8);
        String sinRol = nombre + "x";
        try {
            us.save(nombre, "u@correo.pa", "secreto", "ADMINISTRADOR");
            us.save(sinRol, "x@correo.pa", "secreto", null);
            assertTrue(us.exists(nombre));
            Usuario u = find(us.all(), nombre);
            // This only shows that the password was not stored as given; how it is encoded is not
            // checked here.
            assertNotEquals("secreto", u.getContrasena());
            assertTrue(u.getActivo());
            assertEquals(LocalDate.now(), u.getFecha());

            Authentication a = auth.authenticate(nombre, "secreto");
            // Comparing whole lists means that any authority besides the one role fails the test.
            assertEquals(List.of("ADMINISTRADOR"), a.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList());
            assertThrows(BadCredentialsException.class, () -> auth.authenticate(nombre, "otra"));
            // Without a role the login refuses the user.
            assertThrows(BadCredentialsException.class, () -> auth.authenticate(sinRol, "secreto"));

            us.delete(u);
            assertFalse(us.exists(nombre));
        } finally {
            SecurityContextHolder.getContext().setAuthentication(before);
        }
    }

    /**
     * Matches the name exactly, and orElseThrow throws NoSuchElementException when no user has
     * that name.
     */
    static Usuario find(List<Usuario> users, String nombre) {
        return users.stream().filter(u -> u.getNombre().equals(nombre)).findFirst().orElseThrow();
    }
}
