/*
 * Spring Data repository for users, keyed by a Long id, with lookups by the user's name.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Usuario;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UsuarioRepository extends JpaRepository<Usuario, Long> {

	/**
	 * Returns null when no user has this name.
	 */
	Usuario findByNombre(String nombre);

	/**
	 * True when at least one user has this name; no user is loaded.
	 */
	boolean existsByNombre(String nombre);
}
