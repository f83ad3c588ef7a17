/*
 * Repository for roles, with a lookup by exact role name.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Rol;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RolRepository extends JpaRepository<Rol, Long> {

	/**
	 * Null when no role has this name.
	 */
	Rol findByNombre(String nombre);
}
