/*
 * Drives the application's screens to make fiscal-printer sales, credit notes, X and Z reports,
 * reprints and credit payments, then checks both the lines added to fiscal-printer.txt and what
 * FacturaService stored. Setup points the GPosSystem settings at port COM1 for the whole class and
 * puts the earlier port back afterwards. Most tests start with sell(), which creates its own
 * product and client, named from the run's SUFFIX and a counter, so runs and tests do not share
 * data. Printer checks note the file's line count before an action and look only at the lines
 * added after it. Waits on the screens or the database go through poll.
 */
package cma.gestionpos.factura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.AppTest;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.Gestion;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.service.FacturaService;
import cma.gestionpos.service.GestionService;
import cma.gestionpos.service.ProductoService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JRPrintText;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import win.zqxu.jrviewer.JRViewerFX;

/** Fiscal-printer sales, credit notes, reports and receivables, through the screens as the main window opens them. */
class FacturaFiscalTest extends AppTest {

    /**
     * printer() reads this whole file again on each call, so a size taken before an action marks
     * where that action's lines begin.
     */
    private static final Path PRINTER = Paths.get("fiscal-printer.txt");
    /**
     * The milliseconds modulo 1,000,000,000 in base 36 give at most six characters, since 36^6 is
     * about 2.18 billion; a remainder of 35 gives "Z".
     */
    private static final String SUFFIX = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36).toUpperCase();
    /**
     * Static, because JUnit makes a new test instance for each test; sell() increments it so that
     * each product code in a run differs.
     */
    private static int sales;
    /**
     * The port stored before this class ran, restored by portBack.
     */
    private static String port;

    @BeforeAll
    static void printerOnPort() {
        // The current port is saved before it is replaced, so @AfterAll can write it back.
        Gestion g = bean(GestionService.class).findByName("GPosSystem");
        port = g.getPort();
        g.setPort("COM1");
        bean(GestionService.class).update(g);
    }

    @AfterAll
    static void portBack() {
        Gestion g = bean(GestionService.class).findByName("GPosSystem");
        g.setPort(port);
        bean(GestionService.class).update(g);
    }

    @Test
    void twoLineInvoiceIsPrintedAndStoredWithThePrintersNumber() {
        // Only lines after this count belong to this sale.
        int from = printer().size();
        Factura f = sell(false);
        List<String> printed = printer().subList(from, printer().size());
        String closed = last(printed, "= FACTURA ");
        // 2 x 10.00 and a free line of 1.00 with 10 % off, both at 7 %.
        assertTrue(closed.endsWith("ventas 20.90 itbms 1.46 total 22.36"), closed);
        // The sixth space-separated word of the printer's closing line is the fiscal number, and
        // the invoice must store that same number.
        assertEquals(closed.split(" ")[5], f.getNumeroFiscal());
        // 22.36 is 20.90 plus 1.46, where 1.46 is 7 % of 20.90 (1.463) after rounding.
        assertEquals(22.36, f.getTotal(), 0.001);
        assertEquals("Efectivo", f.getTipoPago());
        assertEquals(2, f.getProductos().size());
        // The lines are joined with newlines, so a match that ends in "\n" must reach the end of
        // its line.
        String sent = String.join("\n", printed);
        assertTrue(sent.contains("> jRR-F" + SUFFIX), sent);
        assertTrue(sent.contains("> !000000100000002000 CAFE F" + SUFFIX), sent);
        assertTrue(sent.contains("> !000000010000001000 DETALLE PRODUCTO\n") && sent.contains("> q-000000010\n"), sent);
        assertTrue(sent.contains("> 101\n"), sent);
    }

    @Test
    void invoiceListShowsTheStoredLinesWithTheirTax() {
        Factura f = sell(false);
        Object lista = open("listaFacturas");
        text(lista, "tfCliente", f.getCliente().getRazonSocial());
        // Typing the client's name and filtering leaves the rows of that client, so the first "Ver
        // Detalles" button opens this invoice.
        call(lista, "filtrarClientes");
        fire(button((Node) get(lista, "tvFacturas"), "Ver Detalles"));
        Parent detalle = window("Detalles de la Factura");
        assertEquals(f.getNumeroFiscal(), fx(() -> ((TextInputControl) detalle.lookup("#tfFiscal")).getText()));
        TableView<?> lines = (TableView<?>) detalle.lookup("#table");
        // The detail table fills after the window opens, so the test waits for both lines.
        poll(() -> fx(() -> lines.getItems().size() == 2));
        ProductoFactura cafe = fx(() -> lines.getItems().stream().map(ProductoFactura.class::cast)
                .filter(pf -> pf.getProducto().getPrecio() == 10).findFirst().get());
        // The coffee line is 2 x 10.00 = 20.00, and 7 % of that is 1.40.
        assertEquals(1.40, cafe.getImpuesto_linea(), 0.001);
        assertEquals(20.0, cafe.getTotal_linea(), 0.001);
        fire(button(detalle, "Cerrar"));
        assertFalse(fx(() -> detalle.getScene().getWindow().isShowing()));
    }

    @Test
    void creditNoteLowersWhatCanStillBeReturned() {
        Factura f = sell(false);
        Object nc = open("archivoNotaCredito");
        text(nc, "tfFacturaNo", f.getNumero());
        // The search opens a document dialog that pick answers, so the handler is started with
        // callLater instead of call.
        callLater(nc, "onBuscarFactura", (Object) null);
        pick(f.getNumero());
        TableView<ProductoFactura> tv = table(nc, "tvFactura");
        poll(() -> fx(() -> tv.getItems().size() == 2));
        // The two lines may come in either order, so the row with the 10.00 price is looked up.
        int row = fx(() -> tv.getItems().get(0).getProducto().getPrecio() == 10 ? 0 : 1);
        // Only 2 were sold, so 5 is refused with a dialog; 1 is then accepted.
        commit(tv, get(nc, "tcCantidad"), row, 5.0);
        assertTrue(dialogText().contains("La cantidad excede del disponible para devolver."));
        commit(tv, get(nc, "tcCantidad"), row, 1.0);
        // Both lines go back: one of the two at 10.00, and the free line of 1.00 with 0.10 off.
        fx(() -> tv.getItems().forEach(pf -> pf.getPtPrecesar().set(true)));

        int from = printer().size();
        callLater(nc, "onProcesar", (Object) null);
        assertTrue(alert("OK").contains("Confirme si desea procesar la nota de crédito"));
        // poll returns null until the stored invoice shows one unit returned on the 10.00 line; 2
        // sold minus 1 returned leaves 1 available.
        ProductoFactura line = poll(() -> fs().findByNumero(f.getNumero()).getProductos().stream()
                .filter(pf -> pf.getCantdev() == 1 && pf.getPrecio_venta() == 10).findFirst().orElse(null));
        assertEquals(1.0, line.getDisponible(), 0.001);
        String closed = last(printer().subList(from, printer().size()), "= NOTA-CREDITO ");
        // 10.00 plus 0.90 is 10.90, 7 % of that is 0.763 and is printed as 0.76, giving 11.66;
        // "ref" ties the note to the invoice's fiscal number.
        assertTrue(closed.endsWith("ventas 10.90 itbms 0.76 total 11.66 ref " + f.getNumeroFiscal()), closed);
        // The stored note carries the same document number as the invoice it returns.
        Factura nota = fs().findNotaCreditoTrue().stream().filter(n -> n.getNumero().equals(f.getNumero())).findFirst().get();
        assertEquals(closed.split(" ")[5], nota.getNumeroFiscal());
        // The stored note holds what was printed for the returned units.
        assertEquals(10.90, nota.getSubtotal(), 0.001);
        // The tolerance of 0.005 also accepts an unrounded 0.763.
        assertEquals(0.76, nota.getImpuesto(), 0.005);
        assertEquals(11.66, nota.getTotal(), 0.005);
        // The 0.10 is the discount on the returned free line.
        assertEquals(0.10, nota.getDescuento(), 0.001);
        assertEquals(2, nota.getProductos().size());
        ProductoFactura back = nota.getProductos().stream().filter(pf -> pf.getPrecio_venta() == 10).findFirst().get();
        assertEquals(10.0, back.getTotal_linea(), 0.001);
        // One unit at 10.00 gives a line of 10.00, with 7 % tax of 0.70.
        assertEquals(0.70, back.getImpuesto_linea(), 0.001);

        Object lista = open("listaNotasCredito");
        text(lista, "tfCliente", f.getCliente().getRazonSocial());
        call(lista, "filtrarClientes");
        fire(button((Node) get(lista, "tvFacturas"), "Ver Detalles"));
        Parent detalle = window("Detalles de la nota de crédito");
        assertEquals(nota.getNumeroFiscal(), fx(() -> ((TextInputControl) detalle.lookup("#tfFiscal")).getText()));
        fire(button(detalle, "Cerrar"));
    }

    @Test
    void xAndZReportsReachThePrinter() {
        int from = printer().size();
        call(open("reportx"), "onPrintX", (Object) null);
        // Waits until the X report line has been added.
        poll(() -> last(printer().subList(from, printer().size()), "REPORTE-X (ultimo Z"));
        Object documents = open("documents");
        call(documents, "onPrintZ", (Object) null);
        // The sixth word of the Z line is the Z number, which the date-range report must list with
        // today's date.
        String z = poll(() -> last(printer().subList(from, printer().size()), "= REPORTE-Z "));
        fx(() -> {
            ((DatePicker) get(documents, "fechaInicial")).setValue(LocalDate.now());
            ((DatePicker) get(documents, "fechaFinal")).setValue(LocalDate.now());
        });
        call(documents, "onPrintR", (Object) null);
        poll(() -> last(printer().subList(from, printer().size()), "REPORTE-Z-FECHAS"));
        // This searches the whole file, not only the lines after from.
        assertTrue(String.join("\n", printer()).contains("  Z " + z.split(" ")[5] + " del " + LocalDate.now()));
    }

    @Test
    void reprintFromThePrintersMemoryUsesTheFiscalNumber() {
        Factura f = sell(false);
        Object r = open("reimpresionFiscal");
        text(r, "tfDoc", f.getNumero());
        callLater(r, "onSearchDoc", (Object) null);
        pick(f.getNumero());
        // The fiscal number padded to seven digits, for example "42" becomes "0000042"; it appears
        // twice at the end of the first line sent.
        String n = String.format("%07d", Integer.parseInt(f.getNumeroFiscal()));
        int from = printer().size();
        call(r, "onPrintDoc", (Object) null);
        List<String> printed = printer().subList(from, printer().size());
        assertTrue(printed.get(0).endsWith("> RF" + n + n), printed.toString());
        assertTrue(printed.get(1).contains("copia FACTURA " + f.getNumeroFiscal() + " "), printed.toString());
    }

    @Test
    void paymentLowersWhatIsOwedAndOneOverItIsRefused() {
        Factura f = sell(true);
        assertEquals("Crédito", f.getTipoPago());
        assertFalse(f.getPagado());
        Object credito = open("facturaCredito");
        text(credito, "tfCliente", f.getCliente().getRazonSocial());
        call(credito, "onBuscarCliente", (Object) null);
        fire(button((Node) get(credito, "tvClientes"), "Recibir Pago"));
        Parent pago = window("Detalles del Pago");
        TableView<?> amount = (TableView<?>) pago.lookup("#tvProductos");
        poll(() -> fx(() -> amount.getItems().size() == 1));
        // Index 2 is the payment type stored as "Cheque", as the last assertion checks.
        fx(() -> ((ComboBox<?>) pago.lookup("#typePay")).getSelectionModel().select(2));
        text(pago.lookup("#reference"), "CHK-" + SUFFIX);

        // 22.37 is one cent more than the 22.36 owed, so it is refused.
        commit(amount, fx(() -> amount.getColumns().get(0)), 0, 22.37);
        Button save = button(pago, "Guardar pago");
        later(save::fire);
        assertEquals("El monto del pago es mayor al monto pendiente", alert("OK"));
        commit(amount, fx(() -> amount.getColumns().get(0)), 0, 10.0);
        later(save::fire);
        assertTrue(alert("OK").contains("por un monto de"));
        assertEquals("Pago registrado correctamente.", alert("OK"));

        // Returns null until a payment has been stored, so poll keeps waiting.
        Factura paid = poll(() -> fs().findByNumero(f.getNumero()).getPagos().isEmpty() ? null : fs().findByNumero(f.getNumero()));
        // 22.36 owed minus the 10.00 paid leaves 12.36.
        assertEquals(12.36, paid.getMontPendiente(), 0.001);
        assertFalse(paid.getPagado());
        assertEquals("Cheque CHK-" + SUFFIX, paid.getPagos().iterator().next().getTipo_pago() + " "
                + paid.getPagos().iterator().next().getReferencia());
    }

    @Test
    void detailReportIsFilledFromAStoredInvoice() {
        Factura f = sell(false);
        String texts = reprint(f);
        assertTrue(texts.contains("Cliente: Cliente F" + SUFFIX) && texts.contains("No.: " + f.getNumero()), texts);
        // Each line from what it was sold at: 2 x 10.00 at 7 %, and 1.00 less 0.10 at 7 %; they add up to the total.
        assertTrue(texts.contains("|CAFE F" + SUFFIX) && texts.contains("|2|10.00|7|21.40|") && texts.contains("|0.96|"), texts);
        // The report ends with the total: 21.40 plus 0.96 (0.90 with 7 % tax, 0.963) gives 22.36.
        assertTrue(texts.endsWith("|22.36"), texts);
    }

    /** Two equal lines of one invoice (the same product sold twice alike) are both reprinted. */
    @Test
    void equalLinesAreEachReprinted() {
        Factura f = sell(false);
        ProductoFactura vendida = f.getProductos().stream().filter(p -> p.getCantidad() == 2.0).findFirst().get();
        // A second line with the same product, quantity and amounts as the 2-unit line, so the
        // invoice holds two equal lines.
        ProductoFactura otra = new ProductoFactura();
        otra.setProducto(vendida.getProducto());
        otra.setCantidad(2.0);
        otra.setTotal_linea(vendida.getTotal_linea());
        otra.setImpuesto_linea(vendida.getImpuesto_linea());
        f.getProductos().add(otra);
        fs().save(f);
        String texts = reprint(f);
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // matches.
        assertEquals(2, texts.split("\\|2\\|10\\.00\\|7\\|21\\.40\\|", -1).length - 1, texts);
    }

    /** Reprints the invoice from Reimpresión: the texts of its one page, joined by "|". */
    private static String reprint(Factura f) {
        Object r = open("reimpresion");
        text(r, "tfDoc", f.getNumero());
        // callLater, because the handler opens the report viewer window.
        callLater(r, "onPrintDoc", (Object) null);
        Parent viewer = window("GestionPOS - Reimprimir documento");
        JasperPrint print = fx(() -> ((JRViewerFX) viewer).getReport());
        // The viewer is hidden before the checks, so a failed check does not leave it open.
        fx(() -> viewer.getScene().getWindow().hide());
        assertEquals(1, print.getPages().size());
        // Only text elements are kept, in page order, joined by "|".
        return print.getPages().get(0).getElements().stream().filter(e -> e instanceof JRPrintText)
                .map(e -> ((JRPrintText) e).getFullText()).collect(Collectors.joining("|"));
    }

    /** Sells 2 x a new product and a free line with 10 % off (edited in its dialog) to a new client; returns the stored invoice. */
    @SuppressWarnings("unchecked")
    private Factura sell(boolean credit) {
        // For example, with SUFFIX "ABC" the third sale uses the code "FABC3".
        String code = "F" + SUFFIX + (++sales);
        Producto p = new Producto();
        p.setCodigo(code);
        p.setDescripcion("CAFE " + code);
        p.setPrecio(10.0);
        p.setImpuesto(7.0);
        p.setCosto(5.0);
        p.setExistencia(50.0);
        p.setTipo("Producto");
        // The product is stored before the screen searches for it by code.
        bean(ProductoService.class).save(p);

        Object c = open("archivoFactura");
        text(c, "tfCliente", "R-" + code);
        text(c, "tfRazonSocial", "Cliente " + code);
        text(c, "tfDireccion", "Calle 50");
        text(c, "tfTelefono", "6000-0000");
        text(c, "tfProducto", code);
        // The number the screen shows before saving is the key used to find the stored invoice at
        // the end.
        String numero = fx(() -> ((TextInputControl) get(c, "tfFaccturaNo")).getText());
        call(c, "onBuscarProducto", (Object) null);
        // A product added by its code is counted at once, before its quantity is touched.
        assertEquals("$10.70", fx(() -> ((TextInputControl) get(c, "tfTotal")).getText()));
        TableView<ProductoFactura> tv = table(c, "tvProducto");
        // Sets the quantity of the first line to 2.
        commit(tv, get(c, "tcCantidad"), 0, 2.0);
        // Adds the free line, which updateItems then opens in "Editar Producto"; the spinner value
        // of 10.0 is the discount.
        call(c, "onAgregarProducto", (Object) null);
        call(c, "updateItems", fx(() -> tv.getItems().get(1)));
        Parent edit = window("Editar Producto");
        fx(() -> ((Spinner<Double>) edit.lookup(".spinner")).getValueFactory().setValue(10.0));
        fire(button(edit, "Guardar"));
        // A credit sale only ticks the checkbox; a cash sale picks payment type 1 and a received
        // amount of 50.
        fx(() -> {
            if (credit) {
                ((CheckBox) get(c, "cbxPagoCredito")).setSelected(true);
            } else {
                ((ComboBox<?>) get(c, "cbxTipoPago")).getSelectionModel().select(1);
                ((TextInputControl) get(c, "tfMontoRecibido")).setText("50");
            }
        });
        // callLater, because saving asks for confirmation in an alert.
        callLater(c, "onGuardar", (Object) null);
        assertTrue(alert("OK").startsWith("Confirmar detalles del documento:"));
        // Waits until the invoice has been stored under the number read from the screen.
        return poll(() -> fs().findByNumero(numero));
    }

    private static FacturaService fs() {
        return bean(FacturaService.class);
    }

    private static List<String> printer() {
        try {
            // A missing file gives an empty list, so a size taken before the first print is 0.
            return Files.exists(PRINTER) ? Files.readAllLines(PRINTER) : new ArrayList<>();
        } catch (Exception e) {
            // Wrapped unchecked so that lambdas passed to poll can call it.
            throw new RuntimeException(e);
        }
    }

    private static String last(List<String> lines, String part) {
        // reduce keeps the last match; null when nothing matches, which poll treats as not ready
        // yet.
        return lines.stream().filter(l -> l.contains(part)).reduce((a, b) -> b).orElse(null);
    }

    private static void text(Object controller, String field, String value) {
        text((Node) get(controller, field), value);
    }

    private static void text(Node field, String value) {
        fx(() -> ((TextInputControl) field).setText(value));
    }

    private static void fire(Button button) {
        fx(button::fire);
    }

    @SuppressWarnings("unchecked")
    private static <T> TableView<T> table(Object controller, String field) {
        return (TableView<T>) get(controller, field);
    }

    /** Commits a cell edit as the table does when a user types a value and presses Enter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void commit(TableView<?> tv, Object column, int row, Object value) {
        // Raw types, since the column's value type differs from table to table.
        TableColumn col = (TableColumn) column;
        // A commit event fired at the column reaches its onEditCommit handler as if the user had
        // typed the value.
        fx(() -> Event.fireEvent(col, new TableColumn.CellEditEvent(tv, new TablePosition(tv, row, col),
                TableColumn.editCommitEvent(), value)));
    }

    /** In the document search dialog a handler opened: picks the document with this number and accepts. */
    @SuppressWarnings("unchecked")
    private static void pick(String numero) {
        DialogPane pane = dialog();
        ListView<Factura> list = fx(() -> (ListView<Factura>) pane.lookup(".list-view"));
        // Waits until the dialog's list holds the document before selecting it.
        poll(() -> fx(() -> list.getItems().stream().anyMatch(f -> f.getNumero().equals(numero))));
        fx(() -> list.getSelectionModel().select(list.getItems().stream().filter(f -> f.getNumero().equals(numero)).findFirst().get()));
        press(pane, "OK");
    }

    /** The first shown button with this text under the node (the rows of a table lay out on the next pulse). */
    private static Button button(Node root, String text) {
        return poll(() -> fx(() -> {
            // Layout builds the table's rows now, so their buttons can be found.
            if (root instanceof Parent) {
                ((Parent) root).layout();
            }
            return root.lookupAll(".button").stream()
                .filter(n -> n instanceof Button && text.equals(((Button) n).getText()) && n.getScene() != null && shown(n))
                .map(Button.class::cast).findFirst().orElse(null);
        }));
    }

    private static Parent window(String title) {
        return poll(() -> fx(() -> {
            Stage s = ventana(title);
            // ventana gives null until the window exists, and poll keeps trying.
            return s == null ? null : s.getScene().getRoot();
        }));
    }

    private static <T> T poll(Callable<T> value) {
        // 150 tries, 100 ms apart: about 15 seconds in all.
        for (int i = 0; i < 150; i++) {
            try {
                T v = value.call();
                // Both null and Boolean.FALSE mean "not yet", so a condition can be polled until
                // it is true.
                if (v != null && !Boolean.FALSE.equals(v)) {
                    return v;
                }
            } catch (Exception e) {
                // not there yet
            }
            sleep(100);
        }
        throw new AssertionError("the screen did not get there");
    }
}
