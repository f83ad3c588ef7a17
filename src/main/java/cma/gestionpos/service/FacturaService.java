/*
 * Invoice and credit-note service. Lists and lookups go to the repositories, and every write
 * passes through save, which fills defaults on the document and its lines before merging it.
 * notaCreditoFE builds a credit note as an unsaved copy, which notaCredito or the caller then
 * stores. Returns are recorded afterwards on the original invoice through updateFac, and credit
 * payments through savePayment. saveAllPT replaces each incoming client and product with the
 * matching stored one before saving. All writes are transactional, and the nested calls join the
 * outer transaction.
 */
package cma.gestionpos.service;

import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.PagosFactura;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.repository.ClienteRepository;
import cma.gestionpos.repository.FacturaRepository;
import cma.gestionpos.repository.ProductoRepository;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Invoices and credit notes. A credit note is a copy of its invoice holding only the returned
 * lines; it keeps the invoice's numero and, when electronic, its CUFE until the note gets its
 * own number (and its own CUFE once the DGI accepts it). The invoice records on its lines what was returned.
 */
@Service
public class FacturaService {

	@Autowired
	private FacturaRepository repo;
	@Autowired
	private ClienteRepository clientes;
	@Autowired
	private ProductoRepository productos;
	@PersistenceContext
	private EntityManager em;

	public List<Cliente> findAllClients() {
		// Only clients that are not deleted and are active, ordered by razón social.
		return clientes.findByDeletedFalseAndStatusTrueOrderByRazonSocial();
	}

	/**
	 * Active products; reference false gives the catalogue.
	 */
	public List<Producto> findAllProducts(boolean reference) {
		return productos.findByReferenceAndStatusTrueOrderByDescripcion(reference);
	}

	public List<Producto> findAllProductsPOS() {
		// Reference false, that is, the catalogue products only.
		return findAllProducts(false);
	}

	/**
	 * All documents of the client, invoices and credit notes, newest first.
	 */
	public List<Factura> findByClient(Cliente cliente) {
		return repo.findByClienteOrderByIdDesc(cliente);
	}

	/**
	 * The first document stored with this number, that is the invoice rather than its credit
	 * notes; null when none.
	 */
	public Factura findByNumero(String numero) {
		return repo.findFirstByNumeroOrderByIdAsc(numero);
	}

	/**
	 * The electronic invoice with this number; null when none.
	 */
	public Factura findByNumeroFE(String numero) {
		// The first of the repository's matches is taken; an empty list gives null.
		return repo.findInvoicesFE(numero).stream().findFirst().orElse(null);
	}

	public List<Factura> findFacturasFecha(LocalDate desde, LocalDate hasta) {
		return repo.findInvoices(desde, hasta);
	}

	public List<Factura> findNotaCreditoFalse() {
		return repo.findInvoices();
	}

	/**
	 * Invoices accepted by the DGI (they have a CUFE), the ones an electronic credit note can
	 * refer to.
	 */
	public List<Factura> findNotaCreditoFalseFE() {
		return repo.findInvoicesFE();
	}

	public List<Factura> findNotaCreditoTrue() {
		return repo.findByNotaCreditoTrueOrderByIdDesc();
	}

	public List<Factura> findNotaCreditoTrue(LocalDate desde, LocalDate hasta) {
		return repo.findNotasCredito(desde, hasta);
	}

	/**
	 * Credit sales not yet paid in full.
	 */
	public List<Factura> findPagoCreditoTrue() {
		return repo.findUnpaidCredit();
	}

	/**
	 * The last electronic credit note the DGI accepted; its numero is the last credit-note number.
	 * Null when there is none.
	 */
	public Factura getLastNC() {
		return repo.findFirstByNotaCreditoTrueAndEstadoAndCufeIsNotNullOrderByIdDesc(1);
	}

	/**
	 * The next invoice number: one more than the highest one stored, 1 for the first.
	 */
	public Long numeroFactura() {
		// Example: a highest stored number of 41 gives 42. With no invoices lastNumero gives null,
		// which is read as 0, so the result is 1.
		return Objects.requireNonNullElse(repo.lastNumero(), 0L) + 1;
	}

	/**
	 * The highest invoice number stored, or null; the electronic invoice form counts on from it.
	 */
	public String getLastFAC() {
		Long last = repo.lastNumero();
		// The same source as numeroFactura, not incremented and returned as text.
		return last == null ? null : last.toString();
	}

	/**
	 * Stores the credit note printed on the fiscal printer for the given invoice, which holds the
	 * returned lines; numeroFiscal is the printer's credit-note number.
	 */
	@Transactional
	public void notaCredito(Factura factura, String numeroFiscal) {
		Factura nc = notaCreditoFE(factura);
		// The copy carries the invoice's fiscal number, which is overwritten here with the
		// printer's credit-note number.
		nc.setNumeroFiscal(numeroFiscal);
		// Estado 1 is set before save fills the defaults and merges.
		nc.setEstado(1);
		save(nc);
	}

	/**
	 * The same for an invoice brought from PeachTree; the note keeps its fac_pt mark.
	 */
	@Transactional
	public void notaCreditoPT(Factura factura, String numeroFiscal) {
		notaCredito(factura, numeroFiscal);
	}

	/**
	 * A new, unsaved credit note for the given invoice, which holds the returned lines. An
	 * electronic note's caller gives it its own number, and its CUFE once the DGI accepts it, then
	 * saves it.
	 */
	public Factura notaCreditoFE(Factura factura) {
		// Nothing is written here, so a note the caller drops leaves no row.
		Factura nc = new Factura();
		nc.setCliente(factura.getCliente());
		nc.setNumero(factura.getNumero());
		nc.setNumeroFiscal(factura.getNumeroFiscal());
		nc.setTipoPago(factura.getTipoPago());
		nc.setComment(factura.getComment());
		nc.setFac_pt(factura.getFac_pt());
		nc.setCufe(factura.getCufe());
		nc.setRecepcion(factura.getRecepcion());
		nc.setProtocolo(factura.getProtocolo());
		nc.setQr(factura.getQr());
		nc.setSucursal(factura.getSucursal());
		nc.setEstacion(factura.getEstacion());
		// Subtotal, tax and total are copied from the invoice as it stands, but the discount is
		// summed again from the lines' getDescByLine. For example, two lines with 1.5 and 0.5 give
		// 2.0.
		nc.setSubtotal(factura.getSubtotal());
		nc.setImpuesto(factura.getImpuesto());
		nc.setDescuento(factura.getProductos().stream().mapToDouble(ProductoFactura::getDescByLine).sum());
		nc.setTotal(factura.getTotal());
		// Marked as a credit note that is paid, not on credit and not returned.
		nc.setNotaCredito(true);
		nc.setPagoCredito(false);
		nc.setPagado(true);
		nc.setDevuelta(false);
		// Dated today, not with the invoice's date.
		nc.setFecha(LocalDate.now());
		Set<ProductoFactura> lines = new HashSet<>();
		factura.getProductos().forEach(pf -> {
			// No id is copied, so the note gets new lines when it is saved rather than taking over
			// the invoice's lines.
			ProductoFactura line = new ProductoFactura();
			line.setProducto(pf.getProducto());
			line.setCantidad(pf.getCantidad());
			// The base is the quantity on the note and nothing is left to return on the note
			// itself. Because qty_base is set, save does not fill disponible again.
			line.setQty_base(pf.getCantidad());
			line.setDisponible(0.0);
			line.setImpuesto(pf.getImpuesto());
			line.setDescuento(pf.getDescuento());
			line.setPor_descuento(pf.getPor_descuento());
			line.setPrecio_venta(pf.getPrecio_venta());
			line.setPrecio_item(pf.getPrecio_item());
			line.setTotal(pf.getTotal());
			line.setComentario(pf.getComentario());
			line.setCodigo_familia(pf.getCodigo_familia());
			line.setCodigo_segmento(pf.getCodigo_segmento());
			lines.add(line);
		});
		nc.setProductos(lines);
		return nc;
	}

	/**
	 * Saves a new or changed document with its client and lines. A line saved for the first time
	 * keeps what can still be returned (all of it) and the price it was sold at.
	 */
	@Transactional
	public Factura save(Factura factura) {
		// The schema's 0.00 default, which an insert of the null field would bypass; the invoice lists read it.
		if (factura.getDescuento() == null) {
			factura.setDescuento(0.0);
		}
		if (factura.getProductos() != null) {
			factura.getProductos().forEach(pf -> {
				// Only a line saved for the first time has no qty_base. Example: cantidad 4 gives
				// qty_base 4 and disponible 4, and a stored line keeps its values on later saves.
				if (pf.getQty_base() == null) {
					pf.setQty_base(pf.getCantidad());
					pf.setDisponible(pf.getCantidad());
				}
				// Prices are filled only when both are zero, so a line given either price keeps
				// its own.
				if (pf.getPrecio_venta() == 0 && pf.getPrecio_item() == 0 && pf.getProducto() != null) {
					pf.setPrecio_venta(pf.getProducto().getPrecio());
					pf.setPrecio_item(pf.getProducto().getPrecio());
				}
				// The line's amount (price x quantity) and its tax on the discounted price, shown by the details.
				if (pf.getTotal_linea() == 0 && pf.getProducto() != null) {
					double rate = Objects.requireNonNullElse(pf.getProducto().getImpuesto(), 0.0);
					pf.setTotal_linea(pf.getPrecio_venta() * pf.getCantidad());
					// Example: price 5, discount 0.5, rate 7, quantity 2 gives total_linea 10 and
					// impuesto_linea 4.5 x 7 / 100 x 2 = 0.63. A line with a nonzero total_linea
					// is left as it is.
					pf.setImpuesto_linea((pf.getPrecio_venta() - pf.getDescuento()) * rate / 100 * pf.getCantidad());
				}
			});
		}
		// merge, because a new document refers to clients and products already stored. The caller's
		// object gets the creation date it was stored with, as the receipts print it from that object.
		Factura saved = em.merge(factura);
		factura.setCreatedDate(saved.getCreatedDate());
		return saved;
	}

	@Transactional
	public List<Factura> saveAll(List<Factura> facturas) {
		// Each document goes through save in turn within one transaction, so a runtime failure
		// rolls all of them back.
		return facturas.stream().map(this::save).collect(Collectors.toList());
	}

	/**
	 * Stores the PeachTree invoices just printed on the fiscal printer, each with the first client
	 * stored under its RUC and, for each line, the product stored with its code, price and tax,
	 * where there are (a line's price and tax are read from its product).
	 */
	@Transactional
	public void saveAllPT(List<Factura> facturas) {
		facturas.forEach(f -> {
			f.setEstado(1);
			// When no stored client has this RUC, the incoming client object is kept and merge
			// stores it as given. Every incoming document must have a client, because its RUC is
			// read without a check.
			f.setCliente(Objects.requireNonNullElse(clientes.findFirstByClienteOrderByIdAsc(f.getCliente().getCliente()), f.getCliente()));
			// A stored product matches only when its code, price and tax are all equal; otherwise
			// the line keeps the incoming product. Every line must have a product.
			f.getProductos().forEach(pf -> pf.setProducto(Objects.requireNonNullElse(productos.findFirstByCodigoAndPrecioAndImpuestoOrderByIdAsc(
					pf.getProducto().getCodigo(), pf.getProducto().getPrecio(), pf.getProducto().getImpuesto()), pf.getProducto())));
			save(f);
		});
	}

	/**
	 * Stores a document after it was sent to the DGI again.
	 */
	@Transactional
	public void saveFE(Factura factura) {
		// Only save: the results of the resend must already be on the document.
		save(factura);
	}

	/**
	 * Adds a stored payment to the invoice and lowers what is owed; the invoice is paid when
	 * nothing is left.
	 */
	@Transactional
	public void savePayment(Factura factura, PagosFactura pago) {
		// The invoice is reloaded by id, so the sum starts from the stored amount paid and not
		// from the caller's copy. An unknown id throws NoSuchElementException.
		Factura f = repo.findById(factura.getId()).orElseThrow();
		double pagado = Objects.requireNonNullElse(f.getMonto_pagado(), 0.0) + pago.getPago();
		f.setMonto_pagado(pagado);
		// The invoice is paid when at most half a cent is left. Example: total 100.00 and 99.996
		// paid leaves 0.004, so it is paid, and overpaying also counts as paid.
		f.setPagado(f.getTotal() - pagado <= 0.005);
		// The managed copy of the payment is added to the invoice's list. Everything is written at
		// commit without an explicit save.
		f.getPagos().add(em.merge(pago));
	}

	/**
	 * Records on the invoice the quantities just returned (the cantidad of each given line): what
	 * was returned grows, what is left shrinks, and the invoice counts as returned when nothing is
	 * left.
	 */
	@Transactional
	public void updateFac(Long facturaId, List<ProductoFactura> devueltos) {
		Factura f = repo.findById(facturaId).orElseThrow();
		for (ProductoFactura d : devueltos) {
			// Lines are matched by id, and a given line whose id is not on the invoice is skipped.
			// Example: base 5 with 2 returned before and 3 now gives cantdev 5, disponible 0 and
			// devuelto true.
			f.getProductos().stream().filter(pf -> pf.getId().equals(d.getId())).findFirst().ifPresent(pf -> {
				double cantdev = Objects.requireNonNullElse(pf.getCantdev(), 0.0) + d.getCantidad();
				// A line without qty_base uses its cantidad as the base.
				double base = Objects.requireNonNullElse(pf.getQty_base(), pf.getCantidad());
				pf.setCantdev(cantdev);
				pf.setDisponible(base - cantdev);
				pf.setDevuelto(base - cantdev <= 0);
			});
		}
		// Recomputed over all lines, so a single line with something left keeps the invoice not
		// returned.
		f.setDevuelta(f.getProductos().stream().allMatch(pf -> Boolean.TRUE.equals(pf.getDevuelto())));
	}
}
