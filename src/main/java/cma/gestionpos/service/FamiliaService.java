/*
 * Lists the families that belong to one segment, by the segment's id, straight from the
 * repository.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Familia;
import cma.gestionpos.repository.FamiliaRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FamiliaService {

	@Autowired
	private FamiliaRepository repo;

	public List<Familia> findBySegmento(Integer segmentoId) {
		return repo.findBySegmentoId(segmentoId);
	}
}
