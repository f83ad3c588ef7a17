/*
 * Lists every province sorted by id, in one repository call.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Provincia;
import cma.gestionpos.repository.ProvinciaRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class ProvinciaService {

	@Autowired
	private ProvinciaRepository repo;

	/**
	 * In id order, since the forms list each province at its id.
	 */
	public List<Provincia> findAll() {
		// Sort.by sorts ascending unless told otherwise.
		return repo.findAll(Sort.by("id"));
	}
}
