/*
 * Exercises quotations through their screens: created in CrearCotizacion, found and filtered in
 * ListaCotizaciones, viewed in the detail window, printed as a Jasper report, edited and
 * cancelled. datos stores one client and one product once for the whole class, and the suffix S in
 * their names keeps them apart from earlier runs. crear builds every quotation the same way, so
 * each test starts from the same two lines and totals. Helpers reach controller fields and
 * handlers by name, commit table edits through a column's commit handler, and find the report
 * viewer among the open windows.
 */
package cma.gestionpos.cotizacion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.AppTest;
import cma.gestionpos.controller.CrearCotizacionController;
import cma.gestionpos.controller.ListaCotizacionesController;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Cotizacion;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoCotizacion;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.CotizacionService;
import cma.gestionpos.service.ProductoService;

import java.time.LocalDate;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JRPrintText;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import win.zqxu.jrviewer.JRViewerFX;

/** Quotations: created, listed, viewed, printed, edited and cancelled through their screens. */
class CotizacionTest extends AppTest {

    /**
     * Current milliseconds modulo 10^9, written in base 36 in upper case: a suffix of at most six
     * characters that changes from run to run.
     */
    static final String S = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36).toUpperCase();
    static final String RUC = "8-C-" + S;
    static final String CLIENTE = "Cliente cotizado " + S;
    static final String CODIGO = "COT-" + S;

    /** A client and a catalogue product (10.00, 7 %), as their own screens store them. */
    @BeforeAll
    static void datos() {
        Cliente c = new Cliente();
        c.setCliente(RUC);
        c.setRazonSocial(CLIENTE);
        c.setDireccion("Calle 1");
        c.setTelefono("6000-1111");
        // No e-mail, as Clientes > Registrar cliente allows.
        c.setSaldo(0d);
        bean(ClienteService.class).save(c);
        Producto p = new Producto();
        p.setCodigo(CODIGO);
        p.setDescripcion("Tornillo " + S);
        p.setTipo("Producto");
        // Price 10.00 and tax 7 are the figures every asserted total is worked out from.
        p.setPrecio(10d);
        p.setCosto(5d);
        p.setImpuesto(7d);
        p.setExistencia(10d);
        bean(ProductoService.class).save(p);
    }

    @Test
    void cotizacionDeDosLineasGuardadaConSuNumeroTotalesYReporte() {
        // One-element array, so the lambda passed to crear can hand the report text back out.
        String[] reporte = new String[1];
        String numero = crear(aviso -> {
            Button pdf = fx(() -> aviso.lookupAll(".button").stream().map(b -> (Button) b)
                    .filter(b -> "Descargar Cotización".equals(b.getText())).findFirst().get());
            // Fired through later: the button opens the report viewer, which reporte() then waits
            // for and closes.
            later(pdf::fire);
            reporte[0] = textos(reporte());
            press(aviso, "OK");
        });
        Cotizacion c = bean(CotizacionService.class).findByNumero(numero);
        // Subtotal 3 × 10.00 + 1.00 = 31.0, tax 2.10 + 0.07 = 2.17, no discount, total 33.17, in
        // two lines.
        assertEquals(RUC + " 31.0 2.17 0.0 33.17 Creada 2", c.getCliente().getCliente() + " " + c.getSubtotal() + " "
                + c.getImpuesto() + " " + c.getDescuento() + " " + c.getTotal() + " " + c.getStatusString() + " " + c.getProductos().size());
        assertTrue(reporte[0].contains("No.: " + numero) && reporte[0].contains("Cliente: " + CLIENTE) && reporte[0].contains(CODIGO)
                && reporte[0].contains("Comentario: Entrega en 5 días") && reporte[0].contains("33.17"), reporte[0]);
        // Each line with its tax once: 3 x 10.00 and 1.00, at 7 %.
        assertTrue(reporte[0].contains("|32.10|") && reporte[0].contains("|1.07|"), reporte[0]);
        CrearCotizacionController form = bean(CrearCotizacionController.class);
        // After the save the form shows the next number padded to ten digits, so saving 0000000041
        // leaves 0000000042, and its client field is empty again.
        assertEquals(String.format("%010d", Long.parseLong(numero) + 1), fx(() -> texto(form, "tfFaccturaNo").getText()));
        assertEquals("", fx(() -> texto(form, "tfCliente").getText()));
    }

    @Test
    void cotizacionSinClienteNoSeGuarda() {
        CrearCotizacionController form = open("CrearCotizacion");
        // With no client chosen, the save stops at once with this dialog.
        call(form, "onGuardar", (Object) null);
        assertEquals("Sin cliente\nSeleccione el Cliente.", dialogText());
    }

    @Test
    void listadaPorFechaYClienteYVistaEnDetalle() {
        String numero = crear(aviso -> press(aviso, "OK"));
        ListaCotizacionesController lista = open("ListaCotizaciones");
        TableView<Cotizacion> tabla = tabla(lista);
        // The date range runs from yesterday to today, so a quotation made now falls inside it.
        fx(() -> {
            ((DatePicker) get(lista, "fechaInicio")).setValue(LocalDate.now().minusDays(1));
            ((DatePicker) get(lista, "fechaFinal")).setValue(LocalDate.now());
            texto(lista, "tfCliente").setText(CLIENTE);
        });
        // The quotations of the date range are loaded first, and filtrarClientes then narrows them
        // to the name in tfCliente, which the assertion below checks on every row.
        call(lista, "onCargarDatos", (Object) null);
        call(lista, "filtrarClientes");
        // fila waits until the quotation is listed and returns its row index.
        int fila = fila(lista, numero);
        assertTrue(fx(() -> tabla.getItems().stream().allMatch(c -> c.getCliente().getRazonSocial().equals(CLIENTE))));

        // The view button is the graphic of the row's cell in tcAccion.
        Button ver = (Button) cell(tabla, (TableColumn<?, ?>) get(lista, "tcAccion"), fila).getGraphic();
        fx(ver::fire);
        Stage detalle = fx(() -> ventana("Detalles de la Cotización"));
        Parent root = detalle.getScene().getRoot();
        TableView<ProductoCotizacion> lineas = fx(() -> (TableView<ProductoCotizacion>) root.lookup("#table"));
        // The detail table fills after the window shows, so the test waits for both lines.
        until(() -> lineas.getItems().size() == 2);
        // Row of the catalogue product, since the order of the two lines is not fixed.
        int producto = fx(() -> lineas.getItems().indexOf(lineas.getItems().stream()
                .filter(l -> l.getProducto().getCodigo().equals(CODIGO)).findFirst().get()));
        // Quantity 3 at 10.0 gives a line total of 30.0, without tax.
        assertEquals(numero + " " + CLIENTE + " 3.0 10.0 30.0", fx(() -> ((TextInputControl) root.lookup("#tfN")).getText() + " "
                + ((TextInputControl) root.lookup("#tfCliente")).getText() + " " + dato(lineas, "tcQty", producto) + " "
                + dato(lineas, "tcPrice", producto) + " " + dato(lineas, "tcTotal", producto)));
        fx(() -> root.lookupAll(".button").stream().map(b -> (Button) b).filter(b -> "Cerrar".equals(b.getText())).findFirst().get().fire());
        assertFalse(fx(detalle::isShowing));
    }

    @Test
    void reporteDesdeLaLista() {
        String numero = crear(aviso -> press(aviso, "OK"));
        // The same product quoted twice alike: both lines are in the report.
        Cotizacion cot = bean(CotizacionService.class).findByNumero(numero);
        ProductoCotizacion linea = cot.getProductos().stream().filter(l -> l.getProducto().getCodigo().equals(CODIGO)).findFirst().get();
        // A second line with the same product, quantity and total, added through the service
        // rather than a screen.
        ProductoCotizacion otra = new ProductoCotizacion();
        otra.setProducto(linea.getProducto());
        otra.setCantidad(linea.getCantidad());
        otra.setTotal(linea.getTotal());
        cot.getProductos().add(otra);
        bean(CotizacionService.class).update(cot);
        ListaCotizacionesController lista = lista();
        // Button 0 of the row prints the report.
        later(accion(lista, fila(lista, numero), 0)::fire);
        String reporte = textos(reporte());
        assertTrue(reporte.contains("No.: " + numero) && reporte.contains("RUC: " + RUC) && reporte.contains("Tornillo " + S)
                && reporte.contains("33.17"), reporte);
        // With limit −1 the split keeps trailing empty parts, so the number of parts less one is
        // the number of "|32.10|" found: 2, one for each identical line.
        assertEquals(2, reporte.split("\\|32\\.10\\|", -1).length - 1, reporte);
    }

    @Test
    void reporteNegadoSinUsuario() {
        String numero = crear(aviso -> press(aviso, "OK"));
        ListaCotizacionesController lista = lista();
        Button pdf = accion(lista, fila(lista, numero), 0);
        // Logs out after the button has been taken from the list, so the press happens with no
        // user signed in.
        call(main, "onLogout", (Object) null);
        try {
            later(pdf::fire);
            assertNull(fx(CotizacionTest::visor));
        } finally {
            // Logs back in as admin even if the assertion fails, so the following tests run signed
            // in.
            login("admin", "admin");
        }
    }

    @Test
    void editadaEnElDialogo() {
        String numero = crear(aviso -> press(aviso, "OK"));
        ListaCotizacionesController lista = lista();
        // Button 1 of the row opens the edit dialog, found by its title.
        later(accion(lista, fila(lista, numero), 1)::fire);
        until(() -> ventana("Editar Cotización") != null);
        Parent root = fx(() -> ventana("Editar Cotización").getScene().getRoot());
        TableView<ProductoCotizacion> lineas = fx(() -> (TableView<ProductoCotizacion>) root.lookup("#tvProducto"));
        int producto = fx(() -> lineas.getItems().indexOf(lineas.getItems().stream()
                .filter(l -> l.getProducto().getCodigo().equals(CODIGO)).findFirst().get()));
        // Raises the quantity from 3 to 5 by committing on tcCantidad.
        editar(lineas, "tcCantidad", producto, 5d);
        // The line editor (pencil) refuses a discount over the price (10.00) over the editor, then takes 1.00 a unit.
        // Its button is taken from the row's cell before each press: saving re-lays the table's cells out.
        TableColumn<?, ?> lapices = fx(() -> lineas.getColumns().stream().filter(c -> "tcActions1".equals(c.getId())).findFirst().get());
        // The first pass ("20") leaves the refusal text checked after the loop; the second ("1")
        // is taken, giving 5 × 1.00 = 5.0 off.
        for (String descuento : new String[] {"20", "1"}) {
            Button lapiz = (Button) cell(lineas, lapices, producto).getGraphic();
            fx(lapiz::fire);
            until(() -> ventana("Editar Producto") != null);
            Parent editor = fx(() -> ventana("Editar Producto").getScene().getRoot());
            fx(() -> {
                ((TextInputControl) editor.lookup(".text-field")).setText(descuento);
                editor.lookupAll(".button").stream().map(b -> (Button) b).filter(b -> "Guardar".equals(b.getText())).findFirst().get().fire();
            });
        }
        // The refusal shows as a Text node in the quotation's edit window.
        assertTrue(fx(() -> root.lookupAll("Text").stream().anyMatch(t -> ((Text) t).getText().startsWith("El monto del descuento no puede"))));
        // The tax rate taken again works the discount out anew from the line's percentage: still 1.00 a unit.
        editar(lineas, "tcImpuesto", producto, 7d);
        fx(() -> ((TextInputControl) root.lookup("#tfComment")).setText("Precio por 5"));
        // btnProcesar first asks for confirmation, answered with OK, then shows the notice with
        // the quotation's number.
        later(((Button) root.lookup("#btnProcesar"))::fire);
        alert("OK");
        DialogPane aviso = dialog();
        assertEquals("Número de Cotización: " + numero, fx(aviso::getHeaderText));
        fx(() -> aviso.lookupAll(".button").stream().map(b -> (Button) b).filter(b -> "Cerrar Ventana".equals(b.getText()))
                .findFirst().get().fire());
        // Closing the notice also closes the edit window, which is awaited.
        until(() -> ventana("Editar Cotización") == null);
        Cotizacion c = bean(CotizacionService.class).findByNumero(numero);
        // Subtotal 5 × 10.00 + 1.00 = 51.0, discount 5.0, tax (50 − 5) × 7 % + 0.07 = 3.15 + 0.07
        // = 3.22, total 51.0 − 5.0 + 3.22 = 49.22.
        assertEquals("51.0 3.22 5.0 49.22 Precio por 5 2", c.getSubtotal() + " " + c.getImpuesto() + " " + c.getDescuento() + " "
                + c.getTotal() + " " + c.getComment() + " " + c.getProductos().size());
    }

    @Test
    void canceladaSaleDeLaLista() {
        String numero = crear(aviso -> press(aviso, "OK"));
        ListaCotizacionesController lista = lista();
        // Button 2 of the row cancels the quotation after a confirmation.
        later(accion(lista, fila(lista, numero), 2)::fire);
        assertEquals("¿Confirma eliminar la cotización?", alert("OK"));
        // The cancelled quotation leaves the list but stays stored with the status "No válida".
        until(() -> tabla(lista).getItems().stream().noneMatch(c -> c.getNumero().equals(numero)));
        assertEquals("No válida", bean(CotizacionService.class).findByNumero(numero).getStatusString());
    }

    /**
     * Makes a quotation in the create screen: the product three times and a free line (1.00, 7 %),
     * confirmed; returns its number once the "processed" notice shows, which aviso answers.
     */
    static String crear(Consumer<DialogPane> aviso) {
        CrearCotizacionController form = open("CrearCotizacion");
        // The client is looked up by RUC; the search dialog must list exactly one match, which is
        // then chosen.
        fx(() -> texto(form, "tfCliente").setText(RUC));
        callLater(form, "onBuscarCliente", (Object) null);
        DialogPane buscar = dialog();
        ListView<?> clientes = fx(() -> (ListView<?>) buscar.lookup(".list-view"));
        until(() -> clientes.getItems().size() == 1);
        fx(() -> clientes.getSelectionModel().selectFirst());
        press(buscar, "OK");
        // The chosen client's name fills tfRazonSocial.
        until(() -> CLIENTE.equals(texto(form, "tfRazonSocial").getText()));
        fx(() -> texto(form, "tfProducto").setText(CODIGO));
        call(form, "onBuscarProducto", (Object) null);
        // Quantity 3 is committed on row 0 before onAgregarProducto, so the product line counts 3
        // units (30.00).
        editar((TableView<ProductoCotizacion>) get(form, "tvProducto"), "tcCantidad", 0, 3d);
        call(form, "onAgregarProducto", (Object) null);
        fx(() -> texto(form, "tfComment").setText("Entrega en 5 días"));
        // onGuardar first asks to confirm the details, answered with OK; the processed notice
        // follows.
        callLater(form, "onGuardar", (Object) null);
        assertTrue(alert("OK").startsWith("Confirmar detalles"));
        DialogPane procesada = dialog();
        // The number is read from the notice's header, with its label removed.
        String numero = fx(procesada::getHeaderText).replace("Número de Cotización: ", "");
        // aviso decides how the notice is answered: press OK only, or download the PDF first.
        aviso.accept(procesada);
        return numero;
    }

    /** Commits a value in the column with this id, as typing it in the cell does. */
    @SuppressWarnings("unchecked")
    static void editar(TableView<ProductoCotizacion> tabla, String columna, int fila, double valor) {
        fx(() -> {
            // Finds the column by its id; get() throws when no column has it.
            TableColumn<ProductoCotizacion, Double> col = (TableColumn<ProductoCotizacion, Double>) tabla.getColumns().stream()
                    .filter(c -> columna.equals(c.getId())).findFirst().get();
            // Calls the column's commit handler directly with a CellEditEvent for the row, so no
            // cell has to enter edit mode, and the handler receives valor as the new value.
            col.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(tabla, new TablePosition<>(tabla, fila, col),
                    TableColumn.editCommitEvent(), valor));
        });
    }

    /** The list of quotations filtered to the test client. */
    static ListaCotizacionesController lista() {
        ListaCotizacionesController lista = open("ListaCotizaciones");
        fx(() -> texto(lista, "tfCliente").setText(CLIENTE));
        call(lista, "filtrarClientes");
        return lista;
    }

    @SuppressWarnings("unchecked")
    static TableView<Cotizacion> tabla(ListaCotizacionesController lista) {
        return (TableView<Cotizacion>) get(lista, "tvFacturas");
    }

    static int fila(ListaCotizacionesController lista, String numero) {
        until(() -> tabla(lista).getItems().stream().anyMatch(c -> c.getNumero().equals(numero)));
        // Index of the number among the rows, taken after the wait has seen it listed.
        return fx(() -> tabla(lista).getItems().stream().map(Cotizacion::getNumero).collect(Collectors.toList()).indexOf(numero));
    }

    /** The row's action button: 0 report, 1 edit, 2 cancel. */
    static Button accion(ListaCotizacionesController lista, int fila, int boton) {
        // The cell of column fe holds an HBox with the row's three action buttons.
        Node graphic = cell(tabla(lista), (TableColumn<?, ?>) get(lista, "fe"), fila).getGraphic();
        return (Button) fx(() -> ((HBox) graphic).getChildren().get(boton));
    }

    static TextInputControl texto(Object controller, String field) {
        return (TextInputControl) get(controller, field);
    }

    static Object dato(TableView<ProductoCotizacion> tabla, String columna, int fila) {
        // getCellData returns the column's value for that row whether or not a cell currently
        // shows it.
        return tabla.getColumns().stream().filter(c -> columna.equals(c.getId())).findFirst().get().getCellData(fila);
    }

    static Stage visor() {
        // The report viewer is the first showing window whose scene root is a JRViewerFX; null
        // when there is none.
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof JRViewerFX)
                .map(w -> (Stage) w).findFirst().orElse(null);
    }

    /** Waits for the report viewer, closes it and returns the report it showed. */
    static JasperPrint reporte() {
        until(() -> visor() != null);
        return fx(() -> {
            Stage visor = visor();
            // Closed in the same FX call that reads its report, so later checks find no viewer
            // left open.
            visor.close();
            return ((JRViewerFX) visor.getScene().getRoot()).getReport();
        });
    }

    static String textos(JasperPrint print) {
        // Every text element of every page, in order, joined by "|", so a cell's whole text can be
        // matched as "|32.10|".
        return print.getPages().stream().flatMap(p -> p.getElements().stream()).filter(e -> e instanceof JRPrintText)
                .map(e -> ((JRPrintText) e).getFullText()).collect(Collectors.joining("|"));
    }
}
