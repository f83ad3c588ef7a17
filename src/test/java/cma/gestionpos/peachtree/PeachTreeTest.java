/*
 * Drives the PeachTree screens end to end through the running program. A test first adds a company
 * connection by filling the add dialog, then connects with it. Connecting repoints the shared main
 * connection settings, and only after that does the test open the invoice or customer screen that
 * reads from that company. Controllers are reached by their field and handler names, every change
 * to JavaFX nodes runs on the UI thread through fx, and until polls for loads that finish later.
 * The fiscal printer port is a shared setting on the GPosSystem row, so tests that change it
 * restore the previous value in finally.
 */
package cma.gestionpos.peachtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.AppTest;
import cma.gestionpos.controller.ArchivoPeachTreeController;
import cma.gestionpos.controller.ClienteRegistrarController;
import cma.gestionpos.controller.PeachTreeConectarController;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.Gestion;
import cma.gestionpos.model.Producto;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.FacturaService;
import cma.gestionpos.service.GestionService;
import cma.gestionpos.service.ProductoService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The PeachTree bridge: connections, its invoices printed on the fiscal printer, its customers imported. */
class PeachTreeTest extends AppTest {

    /** Each run gets PeachTree company databases of its own (made afresh by the stand-in). */
    static final String S = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36).toLowerCase();

    /** Leaves the program as it starts, with no PeachTree company, for the other screens' tests. */
    @AfterAll
    static void desconectar() {
        // Each successful connect overwrites main's URL and database, so only the last company
        // would otherwise stay selected for later test classes.
        main.setUrl("");
        main.setDatabase("GPosSystem");
    }

    @Test
    void conexionAgregadaYConectada() {
        // The trailing letter keeps this test's company apart from the others made in the same run
        // with the same S.
        String db = "pt" + S + "a";
        PeachTreeConectarController pt = agregar(db, "peachtree");
        Gestion g = bean(GestionService.class).findByName(db);
        // URL, user and port are joined into one string so a mismatch shows all three at once; the
        // port is whatever the dialog leaves in the fields agregar does not fill, here COM3.
        assertEquals("jdbc:pervasive://localhost:1583/" + db + " contador COM3", g.getUrl() + " " + g.getUserdb() + " " + g.getPort());
        // The cast makes the varargs call pass a single null event argument rather than a null
        // argument array.
        call(pt, "onConectar", (Object) null);
        assertEquals("Conexión exitosa\nSe ha conectado a la base de datos: " + db, dialogText());
        // A successful connect copies the company's URL, name, user and password onto main, which
        // the other PeachTree screens read.
        assertEquals(g.getUrl() + " " + db + " contador peachtree", main.getUrl() + " " + main.getDatabase() + " "
                + main.getUsername() + " " + main.getPass());
        assertEquals("Compañia actual: (" + db + ")", fx(() -> ((Label) get(pt, "lblInfo")).getText()));
    }

    @Test
    void conexionConClaveErradaRechazada() {
        // Taken before the connection is added, so the last check proves a refused connect leaves
        // main untouched.
        String antes = main.getUrl();
        // The password differs from "peachtree", which every other connection here uses, so the
        // connect must fail.
        PeachTreeConectarController pt = agregar("pt" + S + "b", "otra");
        call(pt, "onConectar", (Object) null);
        assertEquals("Error, al intentar conectar\nverifique los datos.", dialogText());
        assertEquals(antes, main.getUrl());
    }

    @Test
    void conexionEliminada() {
        String db = "pt" + S + "c";
        PeachTreeConectarController pt = agregar(db, "peachtree");
        // callLater rather than call, because the handler opens a confirmation that blocks until
        // alert presses OK.
        callLater(pt, "onDelDatabase", (Object) null);
        assertTrue(alert("OK").contains("Seguro que desea eliminar la conexión: " + db));
        // The row goes only once the confirmed handler has run, so the test polls until findByName
        // returns null.
        until(() -> bean(GestionService.class).findByName(db) == null);
        // The combo box must drop the company as well, not just the stored row.
        assertFalse(fx(() -> companias(pt).getItems().stream().anyMatch(g -> db.equals(g.getCompany()))));
    }

    @Test
    void facturasDeUnRangoCargadasYUnaImpresaYGuardada() throws Exception {
        conectar("pt" + S + "d");
        // COM1 lets processing reach the printer; the previous port is handed back in finally even
        // when an assertion fails.
        String puerto = puerto("COM1");
        try {
            ArchivoPeachTreeController archivo = open("archivoPeachTree");
            // From today on by default: PT-0004, a return, is left out; PT-0002's three rows (a memo and two
            // items) make one invoice.
            until(() -> numeros(archivo).equals("PT-0001 PT-0002"));
            Factura pt2 = fx(() -> factura(archivo, "PT-0002"));
            // Worked check for PT-0002: subtotal 30.0 plus tax 2.10 gives 32.1, with two products
            // out of its three rows and the customer's RUC; the tax is formatted because it is a
            // computed double.
            assertEquals("30.0 2.10 32.1 2 155612345-2-2019", pt2.getSubtotal() + " " + String.format("%.2f", pt2.getImpuesto()) + " "
                    + pt2.getTotal() + " " + pt2.getProductos().size() + " " + pt2.getCliente().getCliente());
            assertEquals("7.00", String.format("%.2f", fx(() -> factura(archivo, "PT-0001")).getImpuesto()));

            // January 2024 holds only PT-0003, and its tax must be exactly zero.
            cargar(archivo, LocalDate.of(2024, 1, 1), LocalDate.of(2024, 1, 31));
            until(() -> numeros(archivo).equals("PT-0003"));
            assertEquals(0.0, fx(() -> factura(archivo, "PT-0003")).getImpuesto());

            // PT-0002's customer stands on two client rows (as Importar > Facturas leaves it); CLAV-25 is stored at
            // its line's price and tax, PINT-GL only at another price.
            JdbcTemplate db = bean(JdbcTemplate.class);
            // Two identical client rows are saved on purpose, so the stored invoice has to choose
            // one of them.
            for (int i = 0; i < 2; i++) {
                Cliente istmo = new Cliente();
                istmo.setCliente("155612345-2-2019");
                istmo.setRazonSocial("Distribuidora Istmo S.A.");
                bean(ClienteService.class).save(istmo);
            }
            // The price picks the code: 10.0 makes CLAV-25 and 12.5 makes PINT-GL, both at 7
            // percent tax.
            for (double precio : new double[] {10.0, 12.5}) {
                Producto p = new Producto();
                p.setCodigo(precio == 10.0 ? "CLAV-25" : "PINT-GL");
                p.setDescripcion("Registrado");
                p.setPrecio(precio);
                p.setImpuesto(7.0);
                bean(ProductoService.class).save(p);
            }
            // min(id) is the product row the saved invoice line is expected to point at when
            // several rows match code, price and tax.
            Long clavosId = db.queryForObject("select min(id) from producto where codigo = 'CLAV-25' and precio = 10 and impuesto = 7", Long.class);
            // Reloading today's range brings PT-0001 and PT-0002 back after the January load.
            cargar(archivo, LocalDate.now(), LocalDate.now());
            until(() -> numeros(archivo).equals("PT-0001 PT-0002"));
            TableView<Factura> tabla = tabla(archivo);
            // The row index is needed to reach PT-0002's check box in the tcAccion cell.
            int fila = fx(() -> tabla.getItems().indexOf(factura(archivo, "PT-0002")));
            CheckBox marcar = (CheckBox) cell(tabla, (TableColumn<?, ?>) get(archivo, "tcAccion"), fila).getGraphic();
            // Only PT-0002 is marked; PT-0001 stays unmarked, so the dialog reports one invoice.
            fx(marcar::fire);
            call(archivo, "onProcesarFactura", (Object) null);
            assertEquals("Procesar facturas\nSe procesó (1) facturas.", dialogText());
            assertTrue(fx(() -> tabla.getItems().isEmpty()));

            // The printer output goes to fiscal-printer.txt in the working directory; its last "=
            // FACTURA" line closes the latest print.
            List<String> impreso = Files.readAllLines(Paths.get("fiscal-printer.txt"));
            // reduce keeps the last match, so closing lines left by earlier prints in the same
            // file are skipped.
            String cierre = impreso.stream().filter(l -> l.contains("= FACTURA")).reduce((a, b) -> b).get();
            assertTrue(cierre.endsWith("ventas 30.00 itbms 2.10 total 32.10"), cierre);
            Map<String, Object> guardada = bean(JdbcTemplate.class).queryForMap(
                    "select numero_fiscal, fac_pt, estado, total from factura where numero = ? order by id desc limit 1", "PT-0002");
            // The regex takes the number after "= FACTURA" in the closing line; the stored row
            // must carry that fiscal number, with fac_pt true, estado 1 and total 32.1.
            assertEquals(cierre.replaceAll(".*= FACTURA (\\d+) .*", "$1") + " true 1 32.1", guardada.get("numero_fiscal") + " "
                    + guardada.get("fac_pt") + " " + guardada.get("estado") + " " + guardada.get("total"));
            // Stored with the first client of its RUC and the product of the same code, price and tax, not copies of
            // them; PINT-GL keeps its line's price, so the lines add up to the header.
            Factura pt2Guardada = bean(FacturaService.class).findByNumero("PT-0002");
            // The client must be the lowest-id row for the RUC, not a new copy.
            assertEquals(db.queryForObject("select min(id) from cliente where cliente = '155612345-2-2019'", Long.class), pt2Guardada.getCliente().getId());
            assertTrue(pt2Guardada.getProductos().stream().anyMatch(pf -> pf.getProducto().getId().equals(clavosId)));
            // Summed line totals 30.00 and line taxes 2.10 must equal the header's subtotal and
            // tax.
            assertEquals("30.00 2.10", String.format("%.2f %.2f", pt2Guardada.getProductos().stream().mapToDouble(pf -> pf.getTotal_linea()).sum(),
                    pt2Guardada.getProductos().stream().mapToDouble(pf -> pf.getImpuesto_linea()).sum()));
        } finally {
            puerto(puerto);
        }
    }

    @Test
    void sinSeleccionOSinImpresoraNadaSeProcesa() {
        conectar("pt" + S + "e");
        // A null port stands for no printer, so a marked invoice is stopped at the printer check.
        String puerto = puerto(null);
        try {
            ArchivoPeachTreeController archivo = open("archivoPeachTree");
            until(() -> numeros(archivo).equals("PT-0001 PT-0002"));
            // With nothing marked, this first call stops before the printer is looked at.
            call(archivo, "onProcesarFactura", (Object) null);
            assertEquals("Facturas no seleccionadas\nNo se ha seleccionado ningún documento", dialogText());
            // Setting the property marks PT-0001 just as its check box would.
            fx(() -> factura(archivo, "PT-0001").getPtPrecesar().set(true));
            call(archivo, "onProcesarFactura", (Object) null);
            assertEquals("Impresora desconectada\nLa impresora se encuentra desconectada.", dialogText());
            // Nothing printed, so neither invoice leaves the table.
            assertEquals("PT-0001 PT-0002", fx(() -> numeros(archivo)));
        } finally {
            puerto(puerto);
        }
    }

    @Test
    void dosClientesImportados() {
        conectar("pt" + S + "f");
        JdbcTemplate db = bean(JdbcTemplate.class);
        String contar = "select count(*) from cliente where cliente = ? and numero_peach_tree = ?";
        // Counts are taken before the import, keyed by RUC and PeachTree number 1 and 2, so the
        // check holds when earlier runs already saved these clients.
        int antes = db.queryForObject(contar, Integer.class, "8-123-4567", 1) + db.queryForObject(contar, Integer.class, "155612345-2-2019", 2);
        ClienteRegistrarController registrar = open("clienteRegistrar");
        call(registrar, "onImportarClientes", (Object) null);
        @SuppressWarnings("unchecked")
        TableView<Cliente> tabla = (TableView<Cliente>) get(registrar, "tvClientesPeachTree");
        // E-8-99999 has no address in PeachTree and is not read.
        until(() -> tabla.getItems().stream().map(Cliente::getCliente).collect(Collectors.joining(" ")).equals("8-123-4567 155612345-2-2019"));
        for (int fila = 0; fila < 2; fila++) {
            // The first child of each action cell's HBox is a button, pressed for both rows before
            // saving.
            Node boton = ((HBox) cell(tabla, (TableColumn<?, ?>) get(registrar, "tcAccion"), fila).getGraphic()).getChildren().get(0);
            fx(() -> ((Button) boton).fire());
        }
        call(registrar, "onGuardarClientesPeachtree", (Object) null);
        assertEquals("Clientes guardados\nSe guardaron (2) clientes.", dialogText());
        // Exactly one new row per RUC and number pair.
        assertEquals(antes + 2, db.queryForObject(contar, Integer.class, "8-123-4567", 1) + db.queryForObject(contar, Integer.class, "155612345-2-2019", 2));
    }

    /** Adds a connection with the screen's dialog (server, port, database, user, password). */
    static PeachTreeConectarController agregar(String db, String clave) {
        PeachTreeConectarController pt = open("peachTreeConectar");
        // callLater, since the add dialog blocks until one of its buttons is pressed.
        callLater(pt, "onAddDatabase", (Object) null);
        DialogPane pane = dialog();
        fx(() -> {
            // Inputs come in the order server, port, database, user, password, so indices 0 and 1
            // keep the dialog's own values.
            List<TextInputControl> campos = pane.lookupAll(".text-input").stream().map(n -> (TextInputControl) n).collect(Collectors.toList());
            campos.get(2).setText(db);
            campos.get(3).setText("contador");
            campos.get(4).setText(clave);
        });
        press(pane, "OK");
        // After OK the new connection must be the one selected in the combo box.
        assertEquals(db, fx(() -> companias(pt).getValue().getCompany()));
        return pt;
    }

    /** With a company connected, Facturación > Lista de notas de crédito loads from a date with the other one left empty. */
    @Test
    @SuppressWarnings("unchecked")
    void notasDeCreditoDesdeUnaFecha() {
        // Uses the same company name as the customer import test.
        conectar("pt" + S + "f");
        Factura nota = new Factura();
        nota.setNumero("NC-" + S);
        nota.setFecha(LocalDate.now());
        nota.setNotaCredito(true);
        Cliente cliente = new Cliente();
        cliente.setCliente("NC-" + S);
        cliente.setRazonSocial("Cliente NC " + S);
        // The client is stored first so the note refers to a saved row.
        nota.setCliente(bean(ClienteService.class).save(cliente));
        nota.setSubtotal(1.0);
        nota.setImpuesto(0.0);
        nota.setTotal(1.0);
        // The note is found in the list by id, since other runs may leave notes dated today too.
        Long id = bean(FacturaService.class).save(nota).getId();
        Object lista = open("listaNotasCredito");
        // Only fechaInicio is set; fechaFinal stays empty, and the load must still include today's
        // note.
        fx(() -> ((DatePicker) get(lista, "fechaInicio")).setValue(LocalDate.now().minusDays(1)));
        call(lista, "onCargarDatos", (Object) null);
        assertTrue(fx(() -> ((TableView<Factura>) get(lista, "tvFacturas")).getItems().stream().anyMatch(f -> f.getId().equals(id))));
    }

    static void conectar(String db) {
        // The add and the connect both go through the screen; only the start of the dialog text is
        // checked.
        call(agregar(db, "peachtree"), "onConectar", (Object) null);
        assertTrue(dialogText().startsWith("Conexión exitosa"));
    }

    /** Sets the fiscal printer's port in the settings, as the COM port dialog does; returns the one before. */
    static String puerto(String puerto) {
        // The port is saved on GPosSystem's row through the service, where the printing code reads
        // it; null is stored as given.
        GestionService gs = bean(GestionService.class);
        Gestion g = gs.findByName("GPosSystem");
        String antes = g.getPort();
        g.setPort(puerto);
        gs.update(g);
        return antes;
    }

    static void cargar(ArchivoPeachTreeController archivo, LocalDate desde, LocalDate hasta) {
        // Both dates are set on the UI thread before onCargarDatos reads them.
        fx(() -> {
            ((DatePicker) get(archivo, "fechaInicio")).setValue(desde);
            ((DatePicker) get(archivo, "fechaFinal")).setValue(hasta);
        });
        call(archivo, "onCargarDatos", (Object) null);
    }

    @SuppressWarnings("unchecked")
    static ComboBox<Gestion> companias(PeachTreeConectarController pt) {
        return (ComboBox<Gestion>) get(pt, "cbxCompanies");
    }

    @SuppressWarnings("unchecked")
    static TableView<Factura> tabla(ArchivoPeachTreeController archivo) {
        return (TableView<Factura>) get(archivo, "tvFacturas");
    }

    static String numeros(ArchivoPeachTreeController archivo) {
        // Sorted so the check does not depend on table order; an empty table gives an empty
        // string, which until keeps polling past.
        return tabla(archivo).getItems().stream().map(Factura::getNumero).sorted().collect(Collectors.joining(" "));
    }

    static Factura factura(ArchivoPeachTreeController archivo, String numero) {
        // get throws when the number is absent, failing the caller.
        return tabla(archivo).getItems().stream().filter(f -> f.getNumero().equals(numero)).findFirst().get();
    }
}
