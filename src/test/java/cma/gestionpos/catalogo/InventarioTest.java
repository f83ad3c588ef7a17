/*
 * Registers products through the inventory register form, then moves stock, lists, edits,
 * deactivates and exports them through the other inventory screens, and checks the results through
 * ProductoService. registrar fills in the register form, mover drives the stock-in and stock-out
 * screens, and buscar narrows the product list to one code. Each test's codes start with their own
 * letter followed by SUFIJO, so the tests never touch the same product. Every save shows a message
 * that the test reads with mensaje before it opens the next screen, even when it does not check
 * that message.
 */
package cma.gestionpos.catalogo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.controller.InventarioProductoController;
import cma.gestionpos.controller.InventarioRegistrarController;
import cma.gestionpos.model.Producto;
import cma.gestionpos.service.ProductoService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventarioTest extends Pantallas {

    @SuppressWarnings("unchecked")
    @Test
    void productoRegistradoCargadoDescargadoConSusMovimientos() {
        String sku = "M" + SUFIJO;
        // Registered at price 2.5 with 10 in stock and the tax chosen as "7 %", which is stored as
        // 7.0.
        registrar(sku, "10");
        assertEquals("Nuevo producto\nNuevo producto guardado correctamente.", mensaje());
        assertEquals(7.0, producto(sku).getImpuesto());

        // 5 in, then 3 out, on the registered 10: 10 + 5 − 3 = 12, checked below; the stock-out
        // field's name tfDesarga is used as it stands.
        assertEquals("Cargar producto\nSe cargaron (1) productos.", mover("inventarioCarga", "tfCarga", "onCargar", sku, 5.0));
        assertEquals("Descargar producto\nSe descargaron (1) productos.", mover("inventarioDescarga", "tfDesarga", "onDescargar", sku, 3.0));
        assertEquals(12.0, producto(sku).getExistencia());

        InventarioProductoController lista = buscar(sku);
        // The tcAccion button of the only row opens a dialog with the product's movements, which
        // fill in after it shows, so the test waits for both rows.
        pulsar(tabla(lista), lista, "tcAccion", 0);
        DialogPane pane = dialog();
        TableView<?> movimientos = fx(() -> (TableView<?>) pane.lookup(".table-view"));
        until(() -> movimientos.getItems().size() == 2);
        // Column 1 holds the movement kind and column 3 its quantity; the later stock out is
        // listed before the stock in.
        assertEquals("[Descarga 3.0, Carga 5.0]", fx(() -> IntStream.range(0, 2)
                .mapToObj(i -> movimientos.getColumns().get(1).getCellData(i) + " " + movimientos.getColumns().get(3).getCellData(i))
                .collect(Collectors.toList()).toString()));
        press(pane, "Salir");
    }

    @SuppressWarnings("unchecked")
    @Test
    void productoEditadoDesactivadoYExportado(@TempDir Path dir) throws Exception {
        String sku = "E" + SUFIJO;
        registrar(sku, "4");
        // Reads the register message only to close it before the list screen opens.
        mensaje();
        InventarioProductoController lista = buscar(sku);
        TableView<Producto> tabla = tabla(lista);
        // The description and the price are changed in row 0 as a cell edit would change them,
        // then saved together by onSave.
        editar(tabla, (TableColumn<Producto, String>) get(lista, "tcDescripcion"), 0, "Producto editado");
        editar(tabla, (TableColumn<Producto, Double>) get(lista, "tcPrecio"), 0, 3.75);
        call(lista, "onSave", (Object) null);
        assertEquals("Guardar productos\nSe actualizaron los productos correctamente.", mensaje());
        assertEquals("Producto editado 3.75", producto(sku).getDescripcion() + " " + producto(sku).getPrecio());

        // The list is searched again so that the product is the only row when its status button is
        // pressed.
        buscar(sku);
        // tcAccion2 asks whether to deactivate the product; the confirmation alert and then the
        // update message are both answered.
        pulsar(tabla, lista, "tcAccion2", 0);
        assertEquals("¿Desea desactivar el producto seleccionado?", alert("OK"));
        assertEquals("Actualizar producto\nProducto actualizado.", mensaje());
        assertFalse(producto(sku).getStatus());

        // Waits until the table holds the product again, since it stays listed after deactivation,
        // and only then exports.
        until(() -> tabla.getItems().stream().anyMatch(p -> p.getCodigo().equals(sku)));
        Path csv = dir.resolve("productos.csv");
        // downloadCSV opens a file chooser, so it runs through callLater, and chooseFile answers
        // it with a path in the JUnit temporary folder.
        callLater(lista, "downloadCSV", (Object) null);
        chooseFile(csv);
        assertEquals("Exportar productos\nSe ha exportado a un archivo CSV correctamente.", mensaje());
        // The row holds code, description, type, the edited price 3.75, the tax 7 as 7.00 and the
        // registered stock 4 as 4.00.
        assertTrue(Files.readAllLines(csv).contains(sku + ",Producto editado,Producto,3.75,7.00,4.00"));
    }

    /** A price edited and not yet saved stays in the table, and is saved, after another product's status changes. */
    @SuppressWarnings("unchecked")
    @Test
    void edicionSinGuardarSigueTrasCambiarElEstadoDeOtro() {
        String sku = "U" + SUFIJO;
        // Both products share the code prefix, so a search for sku shows just these two.
        registrar(sku + "1", "1");
        mensaje();
        registrar(sku + "2", "1");
        mensaje();
        InventarioProductoController lista = open("inventarioProducto");
        // Waits, as buscar does, until the table shows the list that the search filters and the
        // second product is in it.
        until(() -> tabla(lista).getItems() == get(lista, "filter")
                && tabla(lista).getItems().stream().anyMatch(p -> p.getCodigo().equals(sku + "2")));
        escribir(lista, "tfProducto", sku);
        call(lista, "onBuscarProducto", (Object) null);
        TableView<Producto> tabla = tabla(lista);
        until(() -> tabla.getItems().size() == 2);
        // The row order is not fixed, so the first product's index is worked out: 0 if it is on
        // top, otherwise 1.
        int editada = fx(() -> tabla.getItems().get(0).getCodigo().equals(sku + "1") ? 0 : 1);
        editar(tabla, (TableColumn<Producto, Double>) get(lista, "tcPrecio"), editada, 9.5);
        // 1 − editada is the other row; deactivating it must not drop the unsaved price of the
        // edited row.
        pulsar(tabla, lista, "tcAccion2", 1 - editada);
        alert("OK");
        mensaje();
        // Time for a reload of the table, if one were started, to end.
        sleep(1000);
        // The save after the status change still carries the 9.5 typed before it, as the assertion
        // below checks.
        call(lista, "onSave", (Object) null);
        mensaje();
        assertEquals(9.5, producto(sku + "1").getPrecio());
        assertFalse(producto(sku + "2").getStatus());
    }

    @Test
    void codigosVaciosRepetidosOConEspaciosRechazados() {
        InventarioRegistrarController form = open("inventarioRegistrar");
        escribir(form, "tfSku", " R " + SUFIJO + " 1234567");
        // Spaces are dropped as the code is typed, and the field keeps only its first 12
        // characters.
        assertEquals(("R" + SUFIJO + "1234567").substring(0, 12), leer(form, "tfSku"));

        escribir(form, "tfSku", "   ");
        // A code made only of spaces is refused as empty.
        call(form, "onGuardar", (Object) null);
        assertEquals("Nuevo producto\nIngrese código del producto", mensaje());

        String sku = "D" + SUFIJO;
        registrar(sku, "1");
        mensaje();
        // Registering the same code a second time is refused, and the message names the code.
        registrar(sku, "1");
        assertEquals("Nuevo producto\nYa existe un producto con código: " + sku, mensaje());
    }

    /** Fills the register form as a user (tax 7 %) and saves. */
    @SuppressWarnings("unchecked")
    private static void registrar(String sku, String existencia) {
        InventarioRegistrarController form = open("inventarioRegistrar");
        escribir(form, "tfSku", sku);
        escribir(form, "tfDescripcion", "Producto de prueba");
        escribir(form, "tfPrecio", "2.5");
        escribir(form, "tfExistencia", existencia);
        // The tax is picked through the combo's selection model, not typed.
        fx(() -> ((ComboBox<String>) get(form, "cbxImpuesto")).getSelectionModel().select("7 %"));
        call(form, "onGuardar", (Object) null);
    }

    /** Stock in or out of one product from its screen: picks it, types the quantity, processes. */
    @SuppressWarnings("unchecked")
    private static String mover(String view, String field, String handler, String sku, double cantidad) {
        Object screen = open(view);
        escribir(screen, field, sku);
        // The handler runs through callLater, because it opens a product chooser that elegir
        // answers by code.
        callLater(screen, handler, (Object) null);
        elegir(sku);
        TableView<Producto> tabla = (TableView<Producto>) get(screen, "tvProductos");
        // The chosen product is the screen's only row; its quantity is then committed in
        // tcCantidad.
        until(() -> tabla.getItems().size() == 1);
        editar(tabla, (TableColumn<Producto, Double>) get(screen, "tcCantidad"), 0, cantidad);
        // onProcesar applies the committed quantity and shows the message that the caller gets
        // back.
        call(screen, "onProcesar", (Object) null);
        return mensaje();
    }

    /** The product list searched by code, with only that product shown. */
    private static InventarioProductoController buscar(String sku) {
        InventarioProductoController lista = open("inventarioProducto");
        // The list shown must be the one the search filters (a reload may still be under way).
        until(() -> tabla(lista).getItems() == get(lista, "filter")
                && tabla(lista).getItems().stream().anyMatch(p -> p.getCodigo().equals(sku)));
        escribir(lista, "tfProducto", sku);
        call(lista, "onBuscarProducto", (Object) null);
        // Waits until the search leaves only this product, so callers can act on row 0.
        until(() -> tabla(lista).getItems().size() == 1 && tabla(lista).getItems().get(0).getCodigo().equals(sku));
        return lista;
    }

    @SuppressWarnings("unchecked")
    private static TableView<Producto> tabla(Object lista) {
        return (TableView<Producto>) get(lista, "tvProductos");
    }

    private static Producto producto(String sku) {
        // Reads the stored product by code, so assertions see what the screens saved.
        return bean(ProductoService.class).findByCodigo(sku);
    }
}
