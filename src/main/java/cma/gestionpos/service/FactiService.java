/*
 * Thin service over FactiRepository. It looks up an invoice by document number, lists the
 * processed documents with or without a date range, and saves.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Facti;
import cma.gestionpos.repository.FactiRepository;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Invoices that came through the fiscal interface.
 */
@Service
public class FactiService {

	@Autowired
	private FactiRepository repo;

	/**
	 * The stored invoice with this document number, or null.
	 */
	public Facti getDocument(String documento) {
		return repo.findDocument(documento);
	}

	public List<Facti> findFacti() {
		// The repository query's no-argument form, with no date bounds.
		return repo.DocumentosProcesados();
	}

	/**
	 * Example: desde D and hasta H become D at 00:00 and H at 23:59:59.999999999, so every time on
	 * the last day falls inside the range.
	 */
	public List<Facti> DocumentosProcesados(LocalDate desde, LocalDate hasta) {
		// From the start of the first day to the end of the last one; an empty date passes on as null.
		return repo.DocumentosProcesados(desde == null ? null : desde.atStartOfDay(), hasta == null ? null : hasta.atTime(LocalTime.MAX));
	}

	public Facti save(Facti facti) {
		return repo.save(facti);
	}
}
