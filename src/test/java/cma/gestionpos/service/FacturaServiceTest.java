/*
 * Drives the invoice, payment and quotation services through the program's beans. Invoices are
 * built by the static helpers, with random numbers and codes so that runs don't collide. The tests
 * check numbering from what is stored, how a credit note takes returned lines from an invoice, how
 * payments lower what is owed, and which lists take which documents by date, CUFE and state.
 * CatalogoServiceTest reuses the helpers.
 */
package cma.gestionpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.AppTest;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Cotizacion;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.PagosFactura;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoCotizacion;
import cma.gestionpos.model.ProductoFactura;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Invoices, credit notes, payments and quotations through the services as the program wires
 * them: numbering, returns, what is owed and the lists' filters.
 */
class FacturaServiceTest extends AppTest {

    static String uid() {
        // The first eight characters of a random UUID, enough to keep codes apart between runs.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** A stored client and catalogue product, as the forms pick them (detached). */
    static Cliente cliente() {
        Cliente c = new Cliente();
        c.setCliente("RUC-" + uid());
        c.setRazonSocial("Cliente " + uid());
        // Returns the saved entity, so its id is set for later lookups.
        return bean(ClienteService.class).save(c);
    }

    static Producto producto(double precio) {
        Producto p = new Producto();
        p.setCodigo("P-" + uid());
        p.setDescripcion("Producto");
        p.setPrecio(precio);
        p.setImpuesto(7.0);
        // Stock starts at zero, so stock tests can work from a known value.
        p.setExistencia(0.0);
        return bean(ProductoService.class).save(p);
    }

    /** A new invoice as the sale forms build it: no notaCredito flag, lines without returns. */
    static Factura factura(String numero, LocalDate fecha, double cantidad) {
        ProductoFactura pf = new ProductoFactura();
        pf.setProducto(producto(10.0));
        pf.setCantidad(cantidad);
        Factura f = new Factura();
        f.setCliente(cliente());
        f.setNumero(numero);
        f.setFecha(fecha);
        f.setProductos(new HashSet<>(Set.of(pf)));
        // For quantity 5: subtotal 50, tax 3.5 and total 53.5, that is price 10 at 7 percent tax.
        f.setSubtotal(10.0 * cantidad);
        f.setImpuesto(0.7 * cantidad);
        f.setTotal(10.7 * cantidad);
        f.setEstado(1);
        return f;
    }

    @Test
    void invoiceNumbersFollowTheHighestStored() {
        FacturaService fs = bean(FacturaService.class);
        // numeroFactura is one past the highest stored number; the number is stored padded to
        // eight digits, yet getLastFAC gives it back unpadded.
        Long next = fs.numeroFactura();
        fs.save(factura(String.format("%08d", next), LocalDate.now(), 1));
        assertEquals(next + 1, fs.numeroFactura());
        assertEquals(String.valueOf(next), fs.getLastFAC());
    }

    @Test
    void creditNoteNumbersFollowTheLastOneTheDgiAccepted() {
        FacturaService fs = bean(FacturaService.class);
        Factura invoice = factura(uid(), LocalDate.now(), 1);
        invoice.setCufe("CUFE-" + uid());
        invoice = fs.save(invoice);
        Factura last = fs.getLastNC();
        // The next note number is the last accepted one plus one, or 1 when there is none, padded
        // to ten digits.
        String numero = String.format("%010d", last == null ? 1 : Integer.parseInt(last.getNumero()) + 1);

        // notaCreditoFE builds the note from the invoice; the number and CUFE are set afterwards,
        // as an accepted send would.
        Factura accepted = fs.notaCreditoFE(invoice);
        accepted.setNumero(numero);
        accepted.setCufe("NC-" + uid());
        accepted.setEstado(1);
        fs.save(accepted);
        // A note the DGI refused is stored with estado 0 and no CUFE; it takes no number.
        Factura refused = fs.notaCreditoFE(invoice);
        refused.setCufe(null);
        refused.setEstado(0);
        fs.save(refused);

        // The refused note was saved later, yet the last note is still the accepted one.
        assertEquals(numero, fs.getLastNC().getNumero());
        // The refused note still finds the invoice it refers to, for a later resend.
        assertEquals(invoice.getCufe(), fs.findByNumeroFE(refused.getNumero()).getCufe());
    }

    @Test
    void aCreditNoteTakesTheReturnedLinesAndTheInvoiceKeepsWhatIsLeft() {
        FacturaService fs = bean(FacturaService.class);
        String numero = uid();
        Factura invoice = fs.save(factura(numero, LocalDate.now(), 5));
        ProductoFactura line = invoice.getProductos().iterator().next();
        // A saved line starts with all 5 units available, at the product's price of 10.
        assertEquals(5.0, line.getDisponible());
        assertEquals(10.0, line.getPrecio_venta());

        // As the credit-note form does: return 2, keep the line alone on the invoice object.
        line.setCantidad(2.0);
        line.setDisponible(2.0);
        invoice.setProductos(new HashSet<>(Set.of(line)));
        invoice.setTotal(21.4);
        // "77" becomes the note's fiscal number; the note keeps the invoice's numero.
        fs.notaCredito(invoice, "77");
        fs.updateFac(invoice.getId(), List.of(line));

        Factura stored = fs.findByNumero(numero);
        ProductoFactura left = stored.getProductos().iterator().next();
        // After returning 2 of 5, 3 stay available, so the invoice is not yet fully returned.
        assertEquals(2.0, left.getCantdev());
        assertEquals(3.0, left.getDisponible());
        assertFalse(stored.getDevuelta());
        Factura nc = fs.findNotaCreditoTrue().stream().filter(f -> numero.equals(f.getNumero())).findFirst().orElseThrow();
        assertEquals("77", nc.getNumeroFiscal());
        assertEquals(21.4, nc.getTotal());
        assertEquals(2.0, nc.getProductos().iterator().next().getCantidad());
        // The note stays out of the non-note list.
        assertFalse(fs.findNotaCreditoFalse().stream().anyMatch(f -> f.getId().equals(nc.getId())));

        // Returning the remaining 3 marks the invoice as returned.
        left.setCantidad(3.0);
        fs.updateFac(stored.getId(), List.of(left));
        assertTrue(fs.findByNumero(numero).getDevuelta());
    }

    @Test
    void aPaymentLowersWhatIsOwedUntilTheInvoiceIsPaid() {
        FacturaService fs = bean(FacturaService.class);
        PagosFacturaService ps = bean(PagosFacturaService.class);
        Factura f = factura(uid(), LocalDate.now(), 1);
        f.setTotal(100.0);
        f.setPagoCredito(true);
        f.setPagado(false);
        Factura invoice = fs.save(f);

        PagosFactura pago = new PagosFactura();
        pago.setPago(40.0);
        // The payment is stored before it is linked; 100 − 40 leaves 60 pending.
        fs.savePayment(invoice, ps.save(pago));
        Factura owed = fs.findPagoCreditoTrue().stream().filter(x -> x.getId().equals(invoice.getId())).findFirst().orElseThrow();
        assertEquals(60.0, owed.getMontPendiente());
        assertEquals(1, owed.getPagos().size());

        pago = new PagosFactura();
        pago.setPago(60.0);
        fs.savePayment(owed, ps.save(pago));
        // The second payment clears the 60, so the invoice leaves the credit list and counts as
        // paid.
        assertTrue(fs.findPagoCreditoTrue().stream().noneMatch(x -> x.getId().equals(invoice.getId())));
        assertTrue(fs.findByNumero(invoice.getNumero()).getPagado());
    }

    @Test
    void listsFilterByDateAndState() {
        FacturaService fs = bean(FacturaService.class);
        // A random day from 2001 into about 2009, so documents from other runs rarely share the
        // date and the exact check on notes holds.
        LocalDate day = LocalDate.of(2001, 1, 1).plusDays((long) (Math.random() * 3000));
        Factura paper = fs.save(factura(uid(), day, 1));
        Factura electronic = factura(uid(), day, 1);
        electronic.setCufe("CUFE-" + uid());
        electronic = fs.save(electronic);
        Factura nc = fs.notaCreditoFE(paper);
        nc.setFecha(day);
        nc = fs.save(nc);
        Factura other = fs.save(factura(uid(), day.plusDays(1), 1));

        List<Long> invoices = ids(fs.findFacturasFecha(day, day));
        assertTrue(invoices.containsAll(List.of(paper.getId(), electronic.getId())));
        // The date list leaves out credit notes and other days.
        assertFalse(invoices.contains(nc.getId()) || invoices.contains(other.getId()));
        assertEquals(List.of(nc.getId()), ids(fs.findNotaCreditoTrue(day, day)));
        List<Long> fe = ids(fs.findNotaCreditoFalseFE());
        // The electronic list takes only the invoice that has a CUFE.
        assertTrue(fe.contains(electronic.getId()) && !fe.contains(paper.getId()));
    }

    @Test
    void quotationsAreNumberedAndCancelledOutOfTheList() {
        CotizacionService cs = bean(CotizacionService.class);
        String last = cs.getLastFAC();
        // The next quotation number is the last plus one, or 1, padded to ten digits.
        String numero = String.format("%010d", last == null ? 1 : Integer.parseInt(last) + 1);
        ProductoCotizacion pc = new ProductoCotizacion();
        pc.setProducto(producto(5.0));
        pc.setCantidad(2.0);
        Cotizacion c = new Cotizacion();
        c.setCliente(cliente());
        c.setNumero(numero);
        c.setFecha(LocalDate.now());
        c.setProductos(new HashSet<>(Set.of(pc)));
        c.setEstado(1);
        cs.save(c);
        assertEquals(numero, cs.getLastFAC());
        // Invoiced, it stays in the list and its number is not given out again.
        cs.updateStatusFac(numero);
        assertEquals(numero, cs.getLastFAC());

        Long id = cs.findByNumero(numero).getId();
        assertTrue(ids(cs.findFacturasFecha(LocalDate.now(), LocalDate.now())).contains(id));
        Optional<Cotizacion> found = cs.findById(id);
        // Cancelling removes it from findNotaCreditoFalse, but its number is still not given out
        // again.
        cs.updateStatus(found);
        assertFalse(ids(cs.findNotaCreditoFalse()).contains(id));
        assertEquals(numero, cs.getLastFAC());
    }

    static List<Long> ids(List<?> docs) {
        // Anything not a Factura is cast to Cotizacion.
        return docs.stream().map(d -> d instanceof Factura ? ((Factura) d).getId() : ((Cotizacion) d).getId())
                .collect(java.util.stream.Collectors.toList());
    }
}
