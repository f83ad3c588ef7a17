/*
 * Settings rows kept through GestionRepository: lookup by company name, listing, saving, updating
 * and deletion, each done with one repository call.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Gestion;
import cma.gestionpos.repository.GestionRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GestionService {

	@Autowired
	private GestionRepository repo;

	/**
	 * A settings row is named by its company: "GPosSystem" for the program's own, the database
	 * name for a PeachTree connection. Null when absent.
	 */
	public Gestion findByName(String name) {
		// When several rows share the company, the repository's first one is returned.
		return repo.findFirstByCompany(name);
	}

	public List<Gestion> findAll() {
		return repo.findAll();
	}

	public Gestion save(Gestion gestion) {
		return repo.save(gestion);
	}

	public void update(Gestion gestion) {
		// The same write as save, but the stored entity is not returned.
		repo.save(gestion);
	}

	public void delete(Gestion gestion) {
		repo.delete(gestion);
	}
}
