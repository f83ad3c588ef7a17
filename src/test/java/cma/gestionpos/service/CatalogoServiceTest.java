/*
 * Exercises the client, product, stock-move and address services through the program's own beans.
 * Fresh clients and products with random codes come from FacturaServiceTest's builders. Each test
 * checks which list queries still return a row after a status toggle, a soft delete or a reference
 * flag. Lists are compared by id through has and hasP, because the queries return newly loaded
 * objects.
 */
package cma.gestionpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.AppTest;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Correguimiento;
import cma.gestionpos.model.Distrito;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoMovimiento;
import cma.gestionpos.model.Provincia;
import cma.gestionpos.repository.FacturaRepository;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Clients, products, stock and the address data, through the services as the program wires them.
 */
class CatalogoServiceTest extends AppTest {

    @Test
    void clientsStartActiveAndLeaveTheListsByStatusAndSoftDelete() {
        ClienteService cs = bean(ClienteService.class);
        FacturaService fs = bean(FacturaService.class);
        Cliente c = FacturaServiceTest.cliente();
        assertTrue(cs.exist(c.getCliente()));
        assertTrue(has(cs.findAllActive(), c) && has(fs.findAllClients(), c));

        // saveStatus flips the status: this call turns it false, which drops the client from the
        // sale lists while findAllActive still holds it, and the next call turns it back.
        cs.saveStatus(c);
        assertFalse(c.getStatus());
        assertTrue(has(cs.findAllActive(), c));
        assertFalse(has(fs.findAllClients(), c));
        cs.saveStatus(c);
        assertTrue(has(bean(CotizacionService.class).findAllClients(), c));

        // The list deletes only a client without documents.
        FacturaRepository facturas = bean(FacturaRepository.class);
        // A fresh client has no invoice yet, so the lookup gives null.
        assertNull(facturas.findFacturaClient(c));
        Factura f = fs.save(FacturaServiceTest.factura("F-" + c.getId(), LocalDate.now(), 1));
        assertEquals(f.getId(), facturas.findFacturaClient(f.getCliente()).getId());

        cs.saveDeleted(c);
        assertFalse(has(cs.findAllActive(), c) || has(fs.findAllClients(), c));
        // After the soft delete the row still exists, and findRuc finds it by its RUC.
        assertEquals(c.getId(), cs.findRuc(c.getCliente()).getId());
    }

    @Test
    void productsStartActiveAndOnlyTheCatalogueIsListedAndFound() {
        ProductoService ps = bean(ProductoService.class);
        FacturaService fs = bean(FacturaService.class);
        Producto p = FacturaServiceTest.producto(3.0);
        // A line typed freely on a document may carry the same code; it is no catalogue product.
        Producto ref = new Producto();
        ref.setCodigo(p.getCodigo());
        ref.setReference(true);
        // An import skips known codes by mapping them to null.
        assertEquals(1, ps.saveAll(Arrays.asList(null, ref)).size());
        // findByCodigo must return the catalogue product, not the reference row with the same
        // code.
        assertEquals(p.getId(), ps.findByCodigo(p.getCodigo()).getId());
        assertTrue(ps.exist(p.getCodigo()));
        assertTrue(hasP(ps.findAllNotRef(), p) && hasP(fs.findAllProducts(false), p) && hasP(fs.findAllProductsPOS(), p));
        assertFalse(hasP(ps.findAllNotRef(), ref));

        // Deactivated, it stays in findAllNotRef but leaves the invoice and quotation pickers.
        ps.saveStatus(p);
        assertTrue(hasP(ps.findAllNotRef(), p));
        assertFalse(hasP(fs.findAllProducts(false), p) || hasP(bean(CotizacionService.class).findAllProducts(false), p));
    }

    @Test
    void stockLoadsAndUnloadsAreStoredWithTheProductsStock() {
        ProductoMovimientoService pms = bean(ProductoMovimientoService.class);
        Producto p = FacturaServiceTest.producto(1.0);
        // As the load and unload forms do: the stock is changed on the product, then the moves saved.
        p.setExistencia(p.getExistencia() + 5.0);
        pms.saveAll(new ArrayList<>(List.of(move(p, false, 5.0))));
        p.setExistencia(p.getExistencia() - 3.0);
        pms.saveAll(new ArrayList<>(List.of(move(p, true, 3.0))));

        // Stock goes 0 + 5 − 3 = 2, and that value is what the product row holds.
        assertEquals(2.0, bean(ProductoService.class).findByCodigo(p.getCodigo()).getExistencia());
        List<ProductoMovimiento> moves = pms.findMovimientoProducto(p);
        assertEquals(2, moves.size());
        // The check expects the unload first and the load second.
        assertTrue(moves.get(0).getDescarga() && !moves.get(1).getDescarga());
        assertTrue(hasP(pms.findAllNotRef(), p));
    }

    @Test
    void provincesDistrictsAndCorregimientosGiveTheAddressCode() {
        List<Provincia> provincias = bean(ProvinciaService.class).findAll();
        for (int i = 0; i < provincias.size(); i++) {
            // Ids run 1, 2, 3 in list order, so index 7 is province 8.
            assertEquals(i + 1, provincias.get(i).getId());
        }
        assertEquals("Panamá", provincias.get(7).getName());
        DistritoService ds = bean(DistritoService.class);
        CorreguimientoService cs = bean(CorreguimientoService.class);
        // The forms look names up in upper case, by province index and district id.
        Distrito d = ds.findByNameAndProvincia("PANAMÁ", 8);
        Correguimiento c = cs.findByNameAndDistrito(d.getId(), "BELLA VISTA");
        // The address code joins the province number, the district code and the corregimiento
        // code.
        assertEquals("8-08-07", 8 + "-" + d.getCode() + "-" + c.getCode());
        for (Provincia p : provincias) {
            List<Distrito> distritos = ds.findByProvinciaId(p.getId());
            assertFalse(distritos.isEmpty(), p.getName());
            // Every province must have districts, and every district must have corregimientos.
            distritos.forEach(x -> assertFalse(cs.findByDistritoId(x.getId()).isEmpty(), x.getName()));
        }
    }

    static ProductoMovimiento move(Producto p, boolean descarga, double cantidad) {
        ProductoMovimiento pm = new ProductoMovimiento();
        pm.setProducto(p);
        pm.setDescarga(descarga);
        pm.setCantidad(cantidad);
        // Every move is typed "Compra", whichever its direction.
        pm.setTipo("Compra");
        pm.setFecha(LocalDate.now());
        return pm;
    }

    static boolean has(List<Cliente> list, Cliente c) {
        return list.stream().anyMatch(x -> x.getId().equals(c.getId()));
    }

    static boolean hasP(List<Producto> list, Producto p) {
        return list.stream().anyMatch(x -> x.getId().equals(p.getId()));
    }
}
