/*
 * Looks up correguimiento rows by their distrito_id through native SQL, used as the level below a
 * district.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Correguimiento;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface CorreguimientoRepository extends JpaRepository<Correguimiento, Integer> {

	@Query(value = "SELECT * FROM correguimiento WHERE distrito_id = ?1", nativeQuery = true)
	List<Correguimiento> findByDistrito(Integer distritoId, String name);

	@Query(value = "SELECT * FROM correguimiento WHERE distrito_id = ?1", nativeQuery = true)
	List<Correguimiento> findByDistritoId(Integer distritoId);

	/**
	 * Positional parameters follow the declaration: distritoId binds ?1 and name binds ?2,
	 * reversed from DistritoRepository.findByNameAndProvincia.
	 */
	@Query(value = "SELECT *" + "  FROM correguimiento WHERE distrito_id = ?1 AND name = ?2", nativeQuery = true)
	Correguimiento findByNameAndDistrito(Integer distritoId, String name);
}
