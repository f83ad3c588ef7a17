/*
 * Spring Data repository that mixes native SQL, JPQL and derived queries over invoices and credit
 * notes. The list queries return the newest rows first, ordered by id.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Invoices and credit notes share the factura table; credit notes have notaCredito true, and an
 * invoice may have it null.
 */
public interface FacturaRepository extends JpaRepository<Factura, Long> {

	/**
	 * Any one document of the client, or null when it has none.
	 */
	@Query(value = "SELECT * FROM factura WHERE cliente_id = ?#{[0].id} LIMIT 1", nativeQuery = true)
	Factura findFacturaClient(Cliente cliente);

	/**
	 * The highest numeric invoice number, or null when there is none.
	 */
	@Query(value = "SELECT MAX(CAST(numero AS SIGNED)) FROM factura WHERE nota_credito IS NOT TRUE", nativeQuery = true)
	Long lastNumero();

	/**
	 * Returns all invoices, electronic or not.
	 */
	@Query("SELECT f FROM Factura f WHERE f.notaCredito IS NULL OR f.notaCredito = false ORDER BY f.id DESC")
	List<Factura> findInvoices();

	/**
	 * Limited to invoices whose cufe is set.
	 */
	@Query("SELECT f FROM Factura f WHERE (f.notaCredito IS NULL OR f.notaCredito = false) AND f.cufe IS NOT NULL ORDER BY f.id DESC")
	List<Factura> findInvoicesFE();

	/**
	 * BETWEEN includes both dates. Unlike findNotasCredito, a null date makes the comparison null,
	 * so no rows match.
	 */
	@Query("SELECT f FROM Factura f WHERE (f.notaCredito IS NULL OR f.notaCredito = false) AND f.fecha BETWEEN ?1 AND ?2 ORDER BY f.id DESC")
	List<Factura> findInvoices(LocalDate desde, LocalDate hasta);

	/**
	 * Credit sales not yet paid: pagoCredito must be true, and a null pagado counts as unpaid.
	 */
	@Query("SELECT f FROM Factura f WHERE (f.notaCredito IS NULL OR f.notaCredito = false) AND f.pagoCredito = true AND (f.pagado IS NULL OR f.pagado = false) ORDER BY f.id DESC")
	List<Factura> findUnpaidCredit();

	/**
	 * One number can match several rows, so the result is a list.
	 */
	@Query("SELECT f FROM Factura f WHERE (f.notaCredito IS NULL OR f.notaCredito = false) AND f.numero = ?1 AND f.cufe IS NOT NULL ORDER BY f.id DESC")
	List<Factura> findInvoicesFE(String numero);

	/**
	 * Derived query that returns every credit note, newest first.
	 */
	List<Factura> findByNotaCreditoTrueOrderByIdDesc();

	/**
	 * Credit notes from desde to hasta; a null date leaves that end open.
	 */
	@Query("SELECT f FROM Factura f WHERE f.notaCredito = true AND (?1 IS NULL OR f.fecha >= ?1) AND (?2 IS NULL OR f.fecha <= ?2) ORDER BY f.id DESC")
	List<Factura> findNotasCredito(LocalDate desde, LocalDate hasta);

	/**
	 * The last electronic credit note accepted by the DGI, which holds the last credit-note number.
	 */
	Factura findFirstByNotaCreditoTrueAndEstadoAndCufeIsNotNullOrderByIdDesc(int estado);

	/**
	 * Returns the oldest document with this number, or null; credit notes are not excluded.
	 */
	Factura findFirstByNumeroOrderByIdAsc(String numero);

	/**
	 * Returns every document of the client, credit notes included, newest first.
	 */
	List<Factura> findByClienteOrderByIdDesc(Cliente cliente);
}
