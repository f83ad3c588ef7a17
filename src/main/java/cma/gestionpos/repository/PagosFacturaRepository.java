/*
 * Plain CRUD repository for invoice payments, with no custom queries.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.PagosFactura;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PagosFacturaRepository extends JpaRepository<PagosFactura, Long> {
}
