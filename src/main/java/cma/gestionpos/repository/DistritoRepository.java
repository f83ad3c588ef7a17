/*
 * Fetches distrito rows by provincia_id through native SQL, the level above correguimiento.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Distrito;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DistritoRepository extends JpaRepository<Distrito, Integer> {

	@Query(value = "SELECT * FROM distrito WHERE provincia_id = ?1", nativeQuery = true)
	List<Distrito> findByProvincia(Integer provinciaId);

	/**
	 * Name binds ?1 and provinciaId binds ?2; null is returned when nothing matches.
	 */
	@Query(value = "SELECT * FROM distrito WHERE name = ?1 AND provincia_id = ?2", nativeQuery = true)
	Distrito findByNameAndProvincia(String districtName, Integer provinciaId);
}
