/*
 * Imports products, clients and invoices from CSV files written to a temporary folder for each
 * test, through the Importar menu of the main window. abrir picks the kind, answers the file
 * chooser with the file and waits until its two data rows are shown. onGuardar then stores the
 * rows and reports a count, and each test checks that count against what the services find by
 * code, RUC or number.
 */
package cma.gestionpos.catalogo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cma.gestionpos.controller.ImportarController;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Producto;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.FacturaService;
import cma.gestionpos.service.ProductoService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.MenuBar;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportarTest extends Pantallas {

    /**
     * JUnit gives each test a fresh, empty folder and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void productosImportadosYLosYaExistentesSaltados() throws Exception {
        // The second row's description is quoted because it contains a comma, and it must arrive
        // as a single field.
        Path csv = archivo("productos.csv", "Código,Descripción,Precio,Impuesto,Tipo,Existencia",
                "IA" + SUFIJO + ",Arroz 5 lb,4.25,0,Producto,30", "IB" + SUFIJO + ",\"Instalación, por hora\",25,7,Servicio,0");
        ImportarController importar = abrir("Productos", csv);
        call(importar, "onGuardar", (Object) null);
        assertEquals("Importar Productos\nSe importaron (2) productos.", mensaje());
        Producto a = bean(ProductoService.class).findByCodigo("IA" + SUFIJO);
        Producto b = bean(ProductoService.class).findByCodigo("IB" + SUFIJO);
        // Price 4.25, tax 0 and stock 30 are stored as numbers and read back as 4.25 0.0 30.0.
        assertEquals("Arroz 5 lb 4.25 0.0 30.0", a.getDescripcion() + " " + a.getPrecio() + " " + a.getImpuesto() + " " + a.getExistencia());
        assertEquals("Instalación, por hora Servicio 7.0", b.getDescripcion() + " " + b.getTipo() + " " + b.getImpuesto());

        // Importing the same file again stores nothing because both codes exist; the save still
        // goes through the first controller reference.
        abrir("Productos", csv);
        call(importar, "onGuardar", (Object) null);
        assertEquals("Importar Productos\nSe importaron (0) productos.", mensaje());
    }

    @Test
    void clientesImportados() throws Exception {
        // The first row keeps its balance of 12.5; the second row has 0.
        Path csv = archivo("clientes.csv", "RUC,Nombre,Dirección,Teléfono,Saldo",
                "IC-" + SUFIJO + ",Ferretería Central,David,775-0000,12.5", "ID-" + SUFIJO + ",Farmacia Norte,Colón,441-0000,0");
        ImportarController importar = abrir("Clientes", csv);
        call(importar, "onGuardar", (Object) null);
        assertEquals("Importar Clientes\nSe importaron (2) clientes.", mensaje());
        Cliente c = bean(ClienteService.class).findRuc("IC-" + SUFIJO);
        assertEquals("Ferretería Central David 775-0000 12.5", c.getRazonSocial() + " " + c.getDireccion() + " " + c.getTelefono() + " " + c.getSaldo());
        assertEquals("Farmacia Norte", bean(ClienteService.class).findRuc("ID-" + SUFIJO).getRazonSocial());
    }

    @Test
    void facturasImportadasConElImpuestoDeCadaLinea() throws Exception {
        // Each row is one invoice with one product line, and both rows share the client IF-
        // followed by SUFIJO.
        Path csv = archivo("facturas.csv", "Número,Fecha,Impuesto,Subtotal,Total,RUC,Nombre,Dirección,Teléfono,Código,Descripción,Precio,Cantidad",
                "F1" + SUFIJO + ",2026-01-15,0.70,10.00,10.70,IF-" + SUFIJO + ",Tienda Sur,David,775-1111,X-1,Cuaderno,5.00,2",
                "F2" + SUFIJO + ",2026-01-16,0.00,0.00,0.00,IF-" + SUFIJO + ",Tienda Sur,David,775-1111,X-2,Muestra,0.00,1");
        ImportarController importar = abrir("Facturas", csv);
        call(importar, "onGuardar", (Object) null);
        assertEquals("Importar Facturas\nSe importaron (2) facturas.", mensaje());
        // Each line's tax is the invoice's: 2 x 5.00 at 7 %, and none on an invoice of 0.00.
        assertEquals(0.70, bean(FacturaService.class).findByNumero("F1" + SUFIJO).getProductos().iterator().next().getImpuesto_linea(), 0.001);
        assertEquals(0.0, bean(FacturaService.class).findByNumero("F2" + SUFIJO).getProductos().iterator().next().getImpuesto_linea(), 0.001);
    }

    private Path archivo(String name, String... lines) throws Exception {
        // Lines are joined with newlines, with no trailing one, and written as UTF-8 so the
        // accented headers are read back as written.
        return Files.write(dir.resolve(name), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /** Picks the kind in the main window's Importar menu, opens the file and waits for its rows. */
    private static ImportarController abrir(String kind, Path csv) {
        fx(() -> ((MenuBar) get(main, "menuBar")).getMenus().stream().filter(m -> m.getText().equals("Importar"))
                .flatMap(m -> m.getItems().stream()).filter(i -> i.getText().equals(kind)).findFirst().get().fire());
        ImportarController importar = bean(ImportarController.class);
        // callLater because onAbrir opens a file chooser that waits for an answer, which
        // chooseFile gives.
        callLater(importar, "onAbrir", (Object) null);
        chooseFile(csv);
        // Every fixture has exactly two data rows, so the table is ready once it shows two.
        until(() -> ((TableView<?>) get(importar, "tvData")).getItems().size() == 2);
        return importar;
    }
}
