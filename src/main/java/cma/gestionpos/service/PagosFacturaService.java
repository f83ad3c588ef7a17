/*
 * Saves an invoice payment through its repository and returns the stored entity; it does nothing
 * else.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.PagosFactura;
import cma.gestionpos.repository.PagosFacturaRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PagosFacturaService {

	@Autowired
	private PagosFacturaRepository repo;

	public PagosFactura save(PagosFactura pago) {
		return repo.save(pago);
	}
}
