/*
 * Spring Data repository for the stored segments, keyed by an Integer id.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Segmento;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SegmentoRepository extends JpaRepository<Segmento, Integer> {
}
