/*
 * Repository for families; findBySegmentoId filters on the id of the segmento relation.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Familia;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FamiliaRepository extends JpaRepository<Familia, Integer> {

	List<Familia> findBySegmentoId(Integer segmentoId);
}
