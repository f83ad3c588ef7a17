/*
 * User accounts: listing, a check on whether a name exists, deletion, and creation of a user with
 * an encoded password and at most one role looked up by name.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Rol;
import cma.gestionpos.model.Usuario;
import cma.gestionpos.repository.RolRepository;
import cma.gestionpos.repository.UsuarioRepository;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class UsuarioService {

	@Autowired
	private UsuarioRepository repo;
	@Autowired
	private RolRepository roles;
	@Autowired
	private PasswordEncoder encoder;

	public List<Usuario> all() {
		return repo.findAll();
	}

	public boolean exists(String nombre) {
		return repo.existsByNombre(nombre);
	}

	/**
	 * Creates an active user with the named role and the password encoded as the login checks it.
	 * An unknown or missing role leaves the user without roles, and the login refuses it.
	 */
	public Usuario save(String nombre, String correo, String password, String rol) {
		Usuario usuario = new Usuario();
		usuario.setNombre(nombre);
		usuario.setCorreo(correo);
		// The plain password is not kept; only the encoder's output is stored.
		usuario.setContrasena(encoder.encode(password));
		usuario.setActivo(true);
		// The creation date is today.
		usuario.setFecha(LocalDate.now());
		// Roles start as an empty set so that the looked-up role can be added to it.
		usuario.setRoles(new HashSet<>());
		Rol r = roles.findByNombre(rol);
		if (r != null) {
			usuario.getRoles().add(r);
		}
		// No check on the name is made here; exists is the separate check.
		return repo.save(usuario);
	}

	public void delete(Usuario usuario) {
		repo.delete(usuario);
	}
}
