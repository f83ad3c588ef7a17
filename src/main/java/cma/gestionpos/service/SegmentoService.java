/*
 * Lists all stored segments in whatever order the repository returns them, with no filter or sort.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Segmento;
import cma.gestionpos.repository.SegmentoRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SegmentoService {

	@Autowired
	private SegmentoRepository repo;

	public List<Segmento> findAll() {
		return repo.findAll();
	}
}
