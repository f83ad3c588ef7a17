/*
 * Read-only lookups of districts within a province, by province id alone or together with a name,
 * passed straight to the repository.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Distrito;
import cma.gestionpos.repository.DistritoRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DistritoService {

	@Autowired
	private DistritoRepository repo;

	public List<Distrito> findByProvinciaId(Integer provinciaId) {
		return repo.findByProvincia(provinciaId);
	}

	/**
	 * Null when the province has no district of that name.
	 */
	public Distrito findByNameAndProvincia(String name, Integer provinciaId) {
		// Here the name comes first and the province id second.
		return repo.findByNameAndProvincia(name, provinciaId);
	}
}
