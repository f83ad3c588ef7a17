/*
 * Reads cotizacion rows through native SQL: most queries keep only estado 1 or 2, filtered by one
 * date or an inclusive date range, plus lookups by numero or client, latest-id and latest-number
 * queries, a client count and a monthly sales total.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Cotizacion;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface CotizacionRepository extends JpaRepository<Cotizacion, Long> {


	/**
	 * Overloaded by arity: this version returns every estado 1 or 2 row, newest id first; the
	 * LocalDate version keeps one exact fecha and has no ORDER BY.
	 */
	@Query(value = "SELECT * FROM cotizacion WHERE estado in(1,2) ORDER BY id desc", nativeQuery = true)
	List<Cotizacion> FacturasProcesadas();

	@Query(value = "SELECT * FROM cotizacion WHERE numero = ?1", nativeQuery = true)
	List<Cotizacion> cotReport(String id);

	Cotizacion findByNumero(String numero);

	@Query(value = "SELECT * FROM cotizacion WHERE estado in(1,2) AND fecha = ?1", nativeQuery = true)
	List<Cotizacion> FacturasProcesadas(LocalDate fecha);

	@Query(value = "SELECT * FROM cotizacion WHERE estado in(1,2) AND fecha BETWEEN ?1 AND ?2", nativeQuery = true)
	List<Cotizacion> DocumentosProcesadoss(LocalDate desde, LocalDate hasta);



	/**
	 * Same filter as DocumentosProcesadoss, but ordered by id descending; BETWEEN includes both
	 * dates.
	 */
	@Query(value = "SELECT * FROM cotizacion WHERE estado in(1,2) AND fecha BETWEEN ?1 AND ?2 ORDER BY id DESC", 
	nativeQuery = true)
	List<Cotizacion> FacturasFiltro(LocalDate desde, LocalDate hasta);



	/**
	 * Returns the largest id, not the numero column, and null when the table is empty.
	 */
	@Query(value = "select id from cotizacion order by id desc limit 1", nativeQuery = true)
	Long findLastNumero();
	

	@Query(value = "select * from cotizacion where pagado = 0 and estado = 1 and cliente_id = ?1 limit 1", nativeQuery = true)
	Cotizacion findNonPayedFactura(Cliente cliente);


	@Query(value = "SELECT * FROM cotizacion where cliente_id = ?1 limit 1", nativeQuery = true)
	Cotizacion findFacturaClient(Cliente cliente);

	/**
	 * Counts active, non-deleted rows of the cliente table even though this repository is for
	 * cotizacion.
	 */
	@Query(value = "SELECT COUNT(*) FROM cliente where status = 1 AND deleted = 0", nativeQuery = true)
	int getHomeClients();


	/**
	 * Takes numero from the highest-id row with estado 1; null when no such row exists.
	 */
	@Query(value = "SELECT numero FROM cotizacion where estado = 1 ORDER BY id DESC limit 1", nativeQuery = true)
	String getLastFAC();

	/**
	 * Each Object[] is [month name, sum of total] for the current year only, in calendar order;
	 * months without rows are absent.
	 */
	@Query(value =  "SELECT \n" +
					"DATE_FORMAT(fecha, '%M') mes, SUM(total) monto\n" +
					"FROM\n" +
					"cotizacion\n" +
					"WHERE\n" +
					"YEAR(fecha) = YEAR(CURRENT_DATE())\n" +
					"GROUP BY YEAR(fecha) , MONTH(fecha)\n" +
					"ORDER BY YEAR(fecha) , MONTH(fecha)", nativeQuery = true)
	List<Object[]> ventasMeses();


}
