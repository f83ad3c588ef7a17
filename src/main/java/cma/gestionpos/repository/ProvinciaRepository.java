/*
 * Plain CRUD repository for provinces, keyed by their Integer id.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Provincia;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProvinciaRepository extends JpaRepository<Provincia, Integer> {
}
