/*
 * Read-only lookups of corregimientos within a district, by district id alone or together with a
 * name, passed straight to the repository.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Correguimiento;
import cma.gestionpos.repository.CorreguimientoRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CorreguimientoService {

	@Autowired
	private CorreguimientoRepository repo;

	public List<Correguimiento> findByDistritoId(Integer distritoId) {
		return repo.findByDistritoId(distritoId);
	}

	/**
	 * Null when the district has no corregimiento of that name.
	 */
	public Correguimiento findByNameAndDistrito(Integer distritoId, String name) {
		// The district id comes first and the name second, the reverse of
		// DistritoService.findByNameAndProvincia.
		return repo.findByNameAndDistrito(distritoId, name);
	}
}
