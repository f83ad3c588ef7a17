/*
 * Exercises the plain client screens end to end: register a client, find it in the list by RUC,
 * edit its cells, toggle its status and delete it. Other tests cover the rules that stop a delete
 * or a save. Each test uses its own RUC prefix with SUFIJO. llenar fills the text fields of a
 * registration form, buscar opens the list filtered to one client, and cliente reads what the
 * service stored, so each on-screen step is checked against the database.
 */
package cma.gestionpos.catalogo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.ViewFactoryBean;
import cma.gestionpos.controller.ClienteEstadoCuentaController;
import cma.gestionpos.controller.ClienteListaController;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.FacturaService;

import java.time.LocalDate;

import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

class ClienteTest extends Pantallas {

    @SuppressWarnings("unchecked")
    @Test
    void clienteRegistradoEditadoCambiadoYEliminado() {
        String ruc = "8-" + SUFIJO;
        Object form = open("clienteRegistrar");
        llenar(form, ruc, "Cliente de prueba");
        call(form, "onGuardarCliente", (Object) null);
        assertEquals("Registrar cliente\nEl cliente ha sido almacenado correctamente.", mensaje());

        ClienteListaController lista = buscar(ruc);
        TableView<Cliente> tabla = tabla(lista);
        // The name and phone are edited in the cells of row 0, onSave then writes them, and both
        // fields are read back from the service.
        editar(tabla, (TableColumn<Cliente, String>) get(lista, "tcCliente"), 0, "Cliente editado");
        editar(tabla, (TableColumn<Cliente, String>) get(lista, "tcTelefono"), 0, "6000-0000");
        call(lista, "onSave", (Object) null);
        assertEquals("Guardar clientes\nSe actualizaron los clientes correctamente.", mensaje());
        assertEquals("Cliente editado 6000-0000", cliente(ruc).getRazonSocial() + " " + cliente(ruc).getTelefono());

        // Waits until the row for this RUC is in the table again before pressing the status button
        // of row 0.
        until(() -> tabla.getItems().stream().anyMatch(c -> c.getCliente().equals(ruc)));
        // tcAccion2 toggles the status, and the stored client is inactive as soon as the message
        // is read.
        pulsar(tabla, lista, "tcAccion2", 0);
        assertEquals("Actualizar Cliente\nCliente actualizado.", mensaje());
        assertFalse(cliente(ruc).getStatus());
        // The button text updates later; this polls up to 100 times at 100 ms, about 10 seconds,
        // before the final check.
        for (int i = 0; i < 100 && !"Desactivado".equals(fx(boton(tabla, lista, "tcAccion2", 0)::getText)); i++) {
            sleep(100);
        }
        assertEquals("Desactivado", fx(boton(tabla, lista, "tcAccion2", 0)::getText));

        // tcAccion deletes after a confirmation; the client is only marked deleted, since findRuc
        // still returns it.
        pulsar(tabla, lista, "tcAccion", 0);
        assertEquals("¿Desea eliminar el cliente?", alert("OK"));
        assertEquals("Eliminar Cliente\nCliente eliminado correctamente.", mensaje());
        assertTrue(cliente(ruc).getDeleted());
    }

    @Test
    void clienteRapidoDeLaFactura() {
        String ruc = "9-" + SUFIJO;
        Object form = open("newClient");
        llenar(form, ruc, "Cliente rápido");
        call(form, "onGuardarCliente", (Object) null);
        assertEquals("Registrar cliente\nEl cliente ha sido almacenado correctamente.", mensaje());
        assertEquals("Cliente rápido", cliente(ruc).getRazonSocial());

        call(form, "onBack", (Object) null);
        // onBack puts the invoice view's root back into the main window's content pane.
        Node factura = fx(() -> ctx.getBean("archivoFacturaView", ViewFactoryBean.FxmlView.class).getRoot());
        assertTrue(fx(() -> ((StackPane) get(main, "content")).getChildren().contains(factura)));
    }

    @Test
    void estadoDeCuentaYClienteConFacturasQueNoSeElimina() {
        String ruc = "7-" + SUFIJO;
        Cliente c = new Cliente();
        c.setCliente(ruc);
        c.setRazonSocial("Cliente con facturas");
        c.setTelefono("222-3333");
        c.setSaldo(107.0);
        Factura f = new Factura();
        f.setNumero("EC" + SUFIJO);
        f.setFecha(LocalDate.of(2024, 3, 1));
        f.setSubtotal(100.0);
        f.setImpuesto(7.0);
        f.setTotal(107.0);
        f.setCliente(c);
        // The client is not saved on its own; the later lookups by RUC rely on this invoice save.
        bean(FacturaService.class).save(f);

        // callLater because the account statement first asks for a client, which elegir answers.
        callLater(main, "onEstadoCuenta", (Object) null);
        elegir(ruc);
        ClienteEstadoCuentaController estado = bean(ClienteEstadoCuentaController.class);
        // Waits for the statement table to exist and to show the one invoice.
        until(() -> get(estado, "table") != null && ((TableView<?>) get(estado, "table")).getItems().size() == 1);
        // The balance 107.0 is shown as $107.00.
        assertEquals("Cliente con facturas $107.00", leer(estado, "tfNombre") + " " + leer(estado, "tfSaldo"));
        assertEquals("EC" + SUFIJO + " 2024-03-01", fx(() -> ((TableColumn<?, ?>) get(estado, "tcNum")).getCellData(0) + " "
                + ((TableColumn<?, ?>) get(estado, "tcFecha")).getCellData(0)));

        ClienteListaController lista = buscar(ruc);
        pulsar(tabla(lista), lista, "tcAccion", 0);
        // Confirms the delete; the refusal that follows keeps the client because it has invoices.
        alert("OK");
        assertEquals("Eliminar Cliente\nEl cliente cuenta con movimientos.\nNo puede ser eliminado.", mensaje());
        assertFalse(cliente(ruc).getDeleted());
    }

    @Test
    void clienteSinSaldoListadoEnCero() {
        String ruc = "5-" + SUFIJO;
        Cliente c = new Cliente();
        c.setCliente(ruc);
        c.setRazonSocial("Cliente sin saldo");
        // Saved with no balance set.
        bean(ClienteService.class).save(c);
        ClienteListaController lista = buscar(ruc);
        TableColumn<?, ?> saldo = (TableColumn<?, ?>) get(lista, "tcSaldo");
        // Checks the rendered cell text rather than the cell data, because what must read $0.00 is
        // the display of a missing balance; until retries while the cells are still being built.
        until(() -> tabla(lista).lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
                .anyMatch(cell -> cell.getTableColumn() == saldo && cell.getIndex() == 0 && "$0.00".equals(cell.getText())));
    }

    @Test
    void clienteSinRucSinNombreORepetidoRechazado() {
        String ruc = "6-" + SUFIJO;
        Object form = open("clienteRegistrar");
        // Validation order: empty RUC first, then empty name, then a RUC already stored.
        llenar(form, "", "Sin RUC");
        call(form, "onGuardarCliente", (Object) null);
        assertEquals("Registrar cliente\nEl campo Ruc no puede estar vacío. ", mensaje());
        llenar(form, ruc, "");
        call(form, "onGuardarCliente", (Object) null);
        assertEquals("Registrar cliente\nEl campo Razón Social no puede estar vacío. ", mensaje());
        llenar(form, ruc, "Primero");
        call(form, "onGuardarCliente", (Object) null);
        // The success message of the first save is consumed so that the next mensaje reads the
        // duplicate refusal.
        mensaje();
        llenar(form, ruc, "Segundo");
        call(form, "onGuardarCliente", (Object) null);
        assertEquals("Registrar cliente\nYa existe un cliente con RUC: " + ruc, mensaje());
    }

    private static void llenar(Object form, String ruc, String nombre) {
        // Only the text fields are filled; the form's other inputs keep whatever they hold.
        escribir(form, "tfRuc", ruc);
        escribir(form, "tfCliente", nombre);
        escribir(form, "tfDireccion", "Calle 50, Panamá");
        escribir(form, "tfTelefono", "264-0000");
    }

    /** The client list searched by RUC, with only that client shown. */
    private static ClienteListaController buscar(String ruc) {
        ClienteListaController lista = open("clienteLista");
        escribir(lista, "tfCliente", ruc);
        call(lista, "onBuscarCliente", (Object) null);
        assertEquals(1, fx(() -> tabla(lista).getItems().size()));
        return lista;
    }

    @SuppressWarnings("unchecked")
    private static TableView<Cliente> tabla(Object lista) {
        return (TableView<Cliente>) get(lista, "tvClientes");
    }

    private static Cliente cliente(String ruc) {
        return bean(ClienteService.class).findRuc(ruc);
    }
}
