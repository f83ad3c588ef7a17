/*
 * Repository for settings rows; findFirstByCompany returns null when no row has that company.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Gestion;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GestionRepository extends JpaRepository<Gestion, Long> {

	Gestion findFirstByCompany(String company);
}
