/*
 * Repository for Ndti rows; findDocument returns one row with that documento even when several
 * match, or null when none does.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Ndti;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface NdtiRepository extends JpaRepository<Ndti, Integer> {

	@Query(value = "SELECT * FROM ndti WHERE documento = ?1 LIMIT 1", nativeQuery = true)
	Ndti findDocument(String documento);
}
