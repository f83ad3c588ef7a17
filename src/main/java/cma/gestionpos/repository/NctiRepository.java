/*
 * Native-SQL repository for interface credit notes; the lists return the newest first by id.
 */
package cma.gestionpos.repository;

import cma.gestionpos.model.Ncti;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface NctiRepository extends JpaRepository<Ncti, Integer> {

	/**
	 * LIMIT 1 returns a single row even if the document number repeats, and null when it is
	 * absent.
	 */
	@Query(value = "SELECT * FROM ncti WHERE documento = ?1 LIMIT 1", nativeQuery = true)
	Ncti findDocument(String documento);

	/**
	 * BETWEEN includes both ends, so hasta needs its time of day to cover that whole day.
	 */
	@Query(value = "SELECT * FROM ncti WHERE fecha_impresion BETWEEN ?1 AND ?2 ORDER BY id desc", nativeQuery = true)
	List<Ncti> DocumentosProcesados(LocalDateTime desde, LocalDateTime hasta);

	@Query(value = "SELECT * FROM ncti ORDER BY id desc", nativeQuery = true)
	List<Ncti> DocumentosProcesados();
}
