/*
 * Quotation service. Lookups and date filters go straight to the repository, and the client and
 * product lists come from FacturaService. Saves go through the entity manager after lineas fills
 * each line's price, amount and tax from its product. Status changes are made on entities managed
 * inside a transaction: estado 2 when invoiced and 3 when cancelled.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Cotizacion;
import cma.gestionpos.model.Producto;
import cma.gestionpos.repository.CotizacionRepository;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Quotations. The list shows those created or invoiced (estado 1 or 2).
 */
@Service
public class CotizacionService {

	@Autowired
	private CotizacionRepository repo;
	@Autowired
	private FacturaService facturas;
	@PersistenceContext
	private EntityManager em;

	public List<Cliente> findAllClients() {
		return facturas.findAllClients();
	}

	/**
	 * Active products; reference false gives the catalogue.
	 */
	public List<Producto> findAllProducts(boolean reference) {
		return facturas.findAllProducts(reference);
	}

	public Optional<Cotizacion> findById(Long id) {
		return repo.findById(id);
	}

	public Cotizacion findByNumero(String numero) {
		return repo.findByNumero(numero);
	}

	public List<Cotizacion> findFacturasFecha(LocalDate desde, LocalDate hasta) {
		return repo.FacturasFiltro(desde, hasta);
	}

	public List<Cotizacion> findNotaCreditoFalse() {
		return repo.FacturasProcesadas();
	}

	/**
	 * The number of the last quotation stored, or null. Taken from the last row whatever its
	 * estado, so that invoicing or cancelling it does not give its number out again.
	 */
	public String getLastFAC() {
		Long id = repo.findLastNumero();
		// Two reads: the repository gives the last row's id, then that row is loaded for its
		// numero. An id with no row also gives null.
		return id == null ? null : repo.findById(id).map(Cotizacion::getNumero).orElse(null);
	}

	/**
	 * merge, because a new quotation refers to clients and products already stored.
	 */
	@Transactional
	public Cotizacion save(Cotizacion cotizacion) {
		return em.merge(lineas(cotizacion));
	}

	/**
	 * A line's hash follows its values, so the merged set cannot tell an edited line from a new one:
	 * the quotation's lines are written anew.
	 */
	@Transactional
	public Cotizacion update(Cotizacion cotizacion) {
		Cotizacion c = em.merge(lineas(cotizacion));
		c.setProductos(new HashSet<>(c.getProductos()));
		return c;
	}

	/**
	 * Each line's price, amount (price x quantity) and tax on the discounted price, as quoted now;
	 * the details show them.
	 */
	private Cotizacion lineas(Cotizacion cotizacion) {
		if (cotizacion.getProductos() != null) {
			// Lines without a product are skipped and keep their values.
			cotizacion.getProductos().stream().filter(pc -> pc.getProducto() != null).forEach(pc -> {
				double rate = Objects.requireNonNullElse(pc.getProducto().getImpuesto(), 0.0);
				// The price is always replaced with the product's current one, so saving a
				// quotation again reprices it.
				pc.setPrecio_venta(pc.getProducto().getPrecio());
				pc.setTotal_linea(pc.getPrecio_venta() * pc.getCantidad());
				// Example: price 10, discount 1, tax rate 7, quantity 3 gives an amount of 30 and
				// a tax of (10 - 1) x 7 / 100 x 3 = 1.89. A product with no tax rate gives a tax
				// of 0.
				pc.setImpuesto_linea((pc.getPrecio_venta() - pc.getDescuento()) * rate / 100 * pc.getCantidad());
			});
		}
		return cotizacion;
	}

	/**
	 * Marks the quotation with this number as invoiced ("Facturada").
	 */
	@Transactional
	public void updateStatusFac(String numero) {
		Cotizacion c = repo.findByNumero(numero);
		if (c != null) {
			// There is no explicit save: the loaded entity is managed in this transaction, so the
			// change is written at commit. An unknown number changes nothing.
			c.setEstado(2);
		}
	}

	/**
	 * Cancels the quotation: it becomes "No válida" and leaves the list.
	 */
	@Transactional
	public void updateStatus(Optional<Cotizacion> cotizacion) {
		cotizacion.ifPresent(c -> {
			c.setEstado(3);
			// The given entity may be detached, so merge is what writes the new estado. An empty
			// Optional changes nothing.
			em.merge(c);
		});
	}
}
