/*
 * Thin service over NdtiRepository: it looks up a stored debit note by document number and saves
 * one, each with a single repository call.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Ndti;
import cma.gestionpos.repository.NdtiRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Debit notes that came through the fiscal interface.
 */
@Service
public class NdtiService {

	@Autowired
	private NdtiRepository repo;

	/**
	 * The stored debit note with this document number, or null.
	 */
	public Ndti getDocument(String documento) {
		return repo.findDocument(documento);
	}

	public Ndti save(Ndti ndti) {
		return repo.save(ndti);
	}
}
