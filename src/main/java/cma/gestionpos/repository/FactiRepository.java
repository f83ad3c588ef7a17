/*
 * Reads facti rows through native SQL: one row by documento, or lists ordered newest id first,
 * either all rows or those whose fecha_impresion falls in a range.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Facti;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface FactiRepository extends JpaRepository<Facti, Integer> {

	/**
	 * LIMIT 1 with no ORDER BY means duplicate documento values return whichever row the database
	 * finds first; null when none match.
	 */
	@Query(value = "SELECT * FROM facti WHERE documento = ?1 LIMIT 1", nativeQuery = true)
	Facti findDocument(String documento);

	/**
	 * BETWEEN includes both ends (date-times), and rows come newest id first.
	 */
	@Query(value = "SELECT * FROM facti WHERE fecha_impresion BETWEEN ?1 AND ?2 ORDER BY id desc", nativeQuery = true)
	List<Facti> DocumentosProcesados(LocalDateTime desde, LocalDateTime hasta);

	/**
	 * Overload without bounds: every row, newest id first.
	 */
	@Query(value = "SELECT * FROM facti ORDER BY id desc ", nativeQuery = true)
	List<Facti> DocumentosProcesados();

}
