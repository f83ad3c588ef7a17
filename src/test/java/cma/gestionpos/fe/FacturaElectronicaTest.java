package cma.gestionpos.fe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.AppTest;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Cotizacion;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.Gestion;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoCotizacion;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.CotizacionService;
import cma.gestionpos.service.FacturaService;
import cma.gestionpos.service.GestionService;
import cma.gestionpos.service.ProductoService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Random;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The electronic-invoicing screens sending to the stand-in PAC services (SOAP and REST) and the relay.
 */
class FacturaElectronicaTest extends AppTest {

    /** A branch of its own for each run, so the stand-ins never take a document of this run for a duplicate. */
    static final String SUCURSAL = String.valueOf(1000 + new Random().nextInt(9000));
    static Cliente cliente;
    static Producto producto;

    @BeforeAll
    static void datos() throws Exception {
        cliente = new Cliente();
        cliente.setCliente("8-" + SUCURSAL + "-" + System.nanoTime() % 100000);
        cliente.setDv("23");
        cliente.setRazonSocial("Cliente FE " + cliente.getCliente());
        cliente.setDireccion("Calle 50");
        cliente.setTelefono("6000-0000");
        cliente.setEmail("cliente@correo.example");
        cliente.setType_client("01");
        cliente.setType_contr("2");
        cliente.setCod_direccion("8-8-1");
        cliente.setSaldo(0.0);
        cliente = bean(ClienteService.class).save(cliente);
        producto = new Producto();
        producto.setCodigo("FE" + cliente.getId());
        producto.setDescripcion("Producto FE " + cliente.getId());
        producto.setPrecio(10.0);
        producto.setCosto(5.0);
        producto.setImpuesto(7.0);
        producto.setExistencia(100.0);
        producto = bean(ProductoService.class).save(producto);
        saveLogo();
    }

    @AfterAll
    static void modoFiscal() {
        GestionService gs = bean(GestionService.class);
        Gestion g = gs.findByName("GPosSystem");
        g.setType_fac("Impresora Fiscal");
        gs.update(g);
    }

    /** Electronic invoicing through this provider, as ConfigSystem and ConfigEstacion store it. */
    static void pac(String pac, String tokenPassword) {
        GestionService gs = bean(GestionService.class);
        Gestion g = gs.findByName("GPosSystem");
        g.setType_fac("Facturación Electrónica");
        g.setPac(pac);
        g.setWsdl(pac.equals("HKA") ? standin.StandIns.SOAP_URL + "?wsdl" : standin.StandIns.REST_URL);
        g.setToken_pac(pac.equals("HKA") ? "empresa-demo" : "usuario-demo");
        g.setToken_pass_pac(tokenPassword);
        g.setRuc("155700000-2-2020");
        g.setDv("38");
        g.setCompany_name("Empresa Demo S.A.");
        g.setAddress("Avenida Central");
        g.setPhone("200-0000");
        g.setContri("2");
        g.setCode_direccion("8-8-1");
        g.setSucursal_pac(SUCURSAL);
        g.setEstacion("001");
        g.setPrinter("POS-80");
        g.setUse_printer(true);
        g.setPrint_automatic(false);
        g.setZonaLibre(false);
        g.setProd(false);
        gs.update(g);
        if (pac.equals("DIGIFACT")) {
            Object config = open("configSystem");
            call(config, "generateKey", (Object) null);
            assertTrue(dialogText().contains("Token generado"));
        }
    }

    static void text(Object controller, String field, String value) {
        fx(() -> ((TextInputControl) get(controller, field)).setText(value));
    }

    @SuppressWarnings("unchecked")
    static void pago(Object controller, String tipo) {
        fx(() -> ((ComboBox<String>) get(controller, "cbxTipoPago")).getSelectionModel().select(tipo));
    }

    /** Waits for the search dialog's list, types the filter (if any), picks the first row and accepts. */
    static void elegir(String filtro) {
        DialogPane pane = dialog();
        ListView<?> list = fx(() -> (ListView<?>) pane.lookup(".list-view"));
        for (int i = 0; i < 100 && fx(() -> list.getItems().isEmpty()); i++) {
            sleep(100);
        }
        fx(() -> {
            if (filtro != null) {
                ((TextField) pane.lookup(".text-field")).setText(filtro);
            }
            list.getSelectionModel().select(0);
        });
        press(pane, "Aceptar");
    }

    /** Types the quantity in the cell the screen opened for editing and presses Enter. */
    static void cantidad(Object controller, String qty) {
        TableView<?> table = (TableView<?>) get(controller, "tvProducto");
        for (int i = 0; i < 100; i++) {
            TextField editor = fx(() -> (TextField) table.lookupAll(".text-field").stream()
                    .filter(n -> n instanceof TextField).findFirst().orElse(null));
            if (editor != null) {
                fx(() -> {
                    editor.setText(qty);
                    editor.fireEvent(new ActionEvent());
                });
                return;
            }
            sleep(50);
        }
        throw new AssertionError("no cell in edition");
    }

    /** Fills the desk invoice with the client and two units of the product, sends it and returns the answer's dialog. */
    static DialogPane enviarFactura() {
        Object c = open("archivoFacturaFE");
        text(c, "tfCliente", cliente.getCliente());
        callLater(c, "onBuscarCliente", (Object) null);
        elegir(null);
        text(c, "tfProducto", producto.getCodigo());
        call(c, "onBuscarProducto", (Object) null);
        cantidad(c, "2");
        return guardar(c);
    }

    /** Pays cash, saves, confirms and returns the answer's dialog. */
    static DialogPane guardar(Object c) {
        pago(c, "Efectivo");
        callLater(c, "onGuardar", (Object) null);
        alert("OK");
        return dialog();
    }

    static String cufe(DialogPane pane) {
        return fx(() -> pane.getHeaderText().replace("CUFE: ", ""));
    }

    /** Presses a button the dialog shows in its content (the downloads and the receipt). */
    static void boton(DialogPane pane, String text) {
        Button b = fx(() -> pane.lookupAll(".button").stream().map(n -> (Button) n)
                .filter(n -> text.equals(n.getText())).findFirst().get());
        later(b::fire);
    }

    /** Presses the dialog's receipt button and returns what the receipt printer received, once the CUFE is in. */
    static String imprimir(DialogPane pane, String cufe) throws Exception {
        File printer = new File("receipt-printer-POS-80.bin");
        long before = printer.length();
        boton(pane, "Imprimir Comprobante");
        String recibo = "";
        for (int i = 0; i < 50 && !recibo.contains("CUFE: " + cufe); i++) {
            sleep(100);
            if (printer.length() > before) {
                recibo = new String(Files.readAllBytes(printer.toPath()), StandardCharsets.ISO_8859_1).substring((int) before);
            }
        }
        return recibo;
    }

    /** Waits for a file the screen downloads and returns its text. */
    static String descargado(String path) throws Exception {
        File file = new File(path);
        for (int i = 0; i < 50 && !file.exists(); i++) {
            sleep(100);
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** Opens the credit-note screen on the invoice with this number and ticks its lines. */
    @SuppressWarnings("unchecked")
    static void notaCredito(String numero) {
        Object c = open("archivoNotaCreditoFE");
        text(c, "tfFacturaNo", numero);
        callLater(c, "onBuscarFactura", (Object) null);
        elegir(null);
        TableView<ProductoFactura> tabla = (TableView<ProductoFactura>) get(c, "tvFactura");
        fx(() -> tabla.getItems().forEach(pf -> pf.getPtPrecesar().set(true)));
        text(c, "tfComment", "Devolución");
        callLater(c, "onProcesar", (Object) null);
        alert("OK");
    }

    /** An invoice not yet sent, as Importar > Facturas stores it: no payment type. */
    static Factura pendiente(Cliente cliente) {
        ProductoFactura linea = new ProductoFactura();
        linea.setProducto(producto);
        linea.setCantidad(1.0);
        linea.setImpuesto(7.0);
        Factura pendiente = new Factura();
        pendiente.setCliente(cliente);
        pendiente.setProductos(Set.of(linea));
        pendiente.setNumero("P" + System.nanoTime() % 1000000);
        pendiente.setFecha(LocalDate.now());
        pendiente.setSubtotal(10.0);
        pendiente.setImpuesto(0.70);
        pendiente.setTotal(10.70);
        pendiente.setDescuento(0.0);
        pendiente.setNotaCredito(false);
        return bean(FacturaService.class).save(pendiente);
    }

    /** Presses a DGI cell's button on the row of this document: the send button, or once sent 0 PDF, 1 XML. */
    @SuppressWarnings("unchecked")
    static void celda(Object lista, Factura doc, int boton) {
        TableView<Factura> tabla = (TableView<Factura>) get(lista, "tvFacturas");
        Object col = get(lista, "fe");
        fx(() -> tabla.scrollTo(tabla.getItems().stream().filter(x -> x.getId().equals(doc.getId())).findFirst().get()));
        for (int i = 0; i < 50; i++) {
            Button b = fx(() -> {
                tabla.layout();
                return tabla.lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
                    .filter(n -> n.getTableColumn() == col && !n.isEmpty() && shown(n)
                            && n.getIndex() < tabla.getItems().size()
                            && tabla.getItems().get(n.getIndex()).getId().equals(doc.getId()))
                    .map(n -> n.getGraphic() instanceof Button ? (Button) n.getGraphic() : (Button) ((HBox) n.getGraphic()).getChildren().get(boton))
                    .findFirst().orElse(null);
            });
            if (b != null) {
                later(b::fire);
                return;
            }
            sleep(100);
        }
        throw new AssertionError("no row for " + doc.getNumero());
    }

    /** A desk invoice sent to the SOAP service; the CUFE it computed is stored with the invoice. */
    @Test
    void facturaHka() {
        pac("HKA", "clave-demo");
        DialogPane pane = enviarFactura();
        String cufe = cufe(pane);
        press(pane, "OK");
        Factura f = bean(FacturaService.class).findNotaCreditoFalseFE().get(0);
        assertEquals(cufe, f.getCufe());
        assertTrue(cufe.startsWith("FE0115570000022020" + SUCURSAL), cufe);
        assertNotNull(f.getQr());
        assertNotNull(f.getProtocolo());
        assertNotNull(f.getRecepcion());
        assertEquals(21.40, f.getTotal(), 0.001);
    }

    /** A product added by its exact code counts in the totals at once, also when its quantity is not edited. */
    @Test
    void productoPorCodigoEnLosTotales() {
        Object c = open("archivoFacturaFE");
        call(c, "limpiarGui");
        TableView<?> tabla = (TableView<?>) get(c, "tvProducto");
        text(c, "tfProducto", producto.getCodigo());
        call(c, "onBuscarProducto", (Object) null);
        until(() -> tabla.getEditingCell() != null);
        fx(() -> tabla.edit(-1, null));
        assertEquals("$10.70", fx(() -> ((TextInputControl) get(c, "tfTotal")).getText()));
        call(c, "limpiarGui");
    }

    /** The receipt of a sent invoice reaches the receipt printer with the logo, the company's phone and the CUFE. */
    @Test
    void comprobante() throws Exception {
        pac("HKA", "clave-demo");
        DialogPane pane = enviarFactura();
        String cufe = cufe(pane);
        String recibo = imprimir(pane, cufe);
        press(pane, "OK");
        assertTrue(recibo.contains("CUFE: " + cufe), recibo);
        assertTrue(recibo.contains(cliente.getRazonSocial()));
        assertTrue(recibo.contains("200-0000"));
    }

    /** A quotation invoiced through the REST provider: stored with the CUFE it gave, the quotation marked invoiced. */
    @Test
    void facturaDigifactDesdeCotizacion() {
        pac("DIGIFACT", "clave-demo");
        ProductoCotizacion linea = new ProductoCotizacion();
        linea.setProducto(producto);
        linea.setCantidad(3.0);
        linea.setImpuesto(7.0);
        linea.setTotal(32.10);
        Cotizacion cot = new Cotizacion();
        cot.setNumero(String.format("%010d", System.nanoTime() % 1_000_000_000L));
        cot.setCliente(cliente);
        cot.setFecha(LocalDate.now());
        cot.setComment("Cotización " + cot.getNumero());
        cot.setProductos(Set.of(linea));
        cot.setSubtotal(30.0);
        cot.setImpuesto(2.10);
        cot.setTotal(32.10);
        cot.setEstado(1);
        bean(CotizacionService.class).save(cot);
        Object c = open("archivoFacturaFE");
        callLater(c, "loadBudget", (Object) null);
        elegir(cliente.getRazonSocial());
        DialogPane pane = guardar(c);
        String cufe = cufe(pane);
        press(pane, "OK");
        Factura f = bean(FacturaService.class).findNotaCreditoFalseFE().get(0);
        assertEquals(cufe, f.getCufe());
        assertTrue(cufe.startsWith("FE0115570000022020" + SUCURSAL), cufe);
        assertEquals(cot.getNumero(), f.getCotNumber());
        assertEquals(32.10, f.getTotal(), 0.001);
        assertEquals(2, bean(CotizacionService.class).findByNumero(cot.getNumero()).getEstado());
    }

    /** A client without e-mail is refused before anything is sent. */
    @Test
    void clienteSinEmail() {
        pac("HKA", "clave-demo");
        Cliente sinEmail = new Cliente();
        sinEmail.setCliente("8-" + SUCURSAL + "-" + System.nanoTime() % 100000);
        sinEmail.setDv("23");
        sinEmail.setRazonSocial("Sin email " + sinEmail.getCliente());
        sinEmail.setDireccion("Calle 1");
        sinEmail.setTelefono("6000-0001");
        sinEmail.setType_client("01");
        sinEmail = bean(ClienteService.class).save(sinEmail);
        Object c = open("archivoFacturaFE");
        text(c, "tfCliente", sinEmail.getCliente());
        callLater(c, "onBuscarCliente", (Object) null);
        elegir(null);
        call(c, "onAgregarProducto", (Object) null);
        pago(c, "Efectivo");
        call(c, "onGuardar", (Object) null);
        assertTrue(dialogText().contains("Debe agregar un email en el cliente."));
        assertTrue(bean(FacturaService.class).findByClient(sinEmail).isEmpty());
    }

    /** A touch sale from the product grid sent to the SOAP service and stored with its CUFE. */
    @Test
    void ventaPos() throws Exception {
        pac("HKA", "clave-demo");
        Object c = open("POSFE");
        callLater(c, "onBuscarCliente", (Object) null);
        elegir(cliente.getRazonSocial());
        GridPane grid = (GridPane) get(c, "gridProducts");
        later(() -> grid.getChildren().stream().map(n -> (Button) n)
                .filter(b -> b.getText().startsWith(producto.getDescripcion() + "\n")).findFirst().get().fire());
        cantidad(c, "3");
        text(c, "tfMontoRecibido", "50");
        DialogPane pane = guardar(c);
        String cufe = cufe(pane);
        press(pane, "OK");
        Factura f = bean(FacturaService.class).findNotaCreditoFalseFE().get(0);
        assertEquals(cufe, f.getCufe());
        assertEquals(cliente.getId(), f.getCliente().getId());
        assertEquals(32.10, f.getTotal(), 0.001);
        assertEquals(0.0, f.getDescuento());
        assertTrue(cufe.startsWith("FE0115570000022020" + SUCURSAL), cufe);
        // Stored with the branch and station it was sent with, by which the list asks for its XML.
        assertEquals(SUCURSAL + " 001", f.getSucursal() + " " + f.getEstacion());
        celda(open("listaFacturasFE"), f, 1);
        String xml = descargado("facturas/xml/" + cufe + ".xml");
        // No retention is declared on a sale.
        assertTrue(xml.contains(cufe) && xml.contains("MontoRetencion>0.00<"), xml);
    }

    /** "Nuevo cliente" in the point of sale opens the client form as a dialog, whose RUC lookup reads the provider settings. */
    @Test
    void clienteNuevoDesdeLaVenta() {
        pac("HKA", "clave-demo");
        callLater(open("POSFE"), "onNewClient", (Object) null);
        until(() -> ventana("Registrar Cliente") != null);
        javafx.stage.Stage dialogo = fx(() -> ventana("Registrar Cliente"));
        javafx.scene.Parent root = fx(() -> dialogo.getScene().getRoot());
        fx(() -> {
            ((TextInputControl) root.lookup("#tfRuc")).setText("155612345-2-2019");
            ((Button) root.lookup("#btnConsultaRUC")).fire();
        });
        assertEquals("DISTRIBUIDORA ISTMO S.A. 45", fx(() -> ((TextInputControl) root.lookup("#tfCliente")).getText() + " "
                + ((TextInputControl) root.lookup("#tfDV")).getText()));
        later(dialogo::hide);
        alert("CANCEL");
    }

    /** A generic credit note sent to the SOAP service: stored as a note with the CUFE it gave and its payment; its receipt printed, its XML from the list. */
    @Test
    void notaCreditoGenerica() throws Exception {
        pac("HKA", "clave-demo");
        Object c = open("NCGenericaFE");
        callLater(c, "onBuscarCliente", (Object) null);
        elegir(cliente.getRazonSocial());
        text(c, "tfProducto", producto.getCodigo());
        call(c, "onBuscarProducto", (Object) null);
        cantidad(c, "1");
        DialogPane pane = guardar(c);
        String cufe = cufe(pane);
        String recibo = imprimir(pane, cufe);
        assertTrue(recibo.contains("CUFE: " + cufe) && recibo.contains("Medio de Pago: Efectivo"), recibo);
        press(pane, "OK");
        Factura nc = bean(FacturaService.class).getLastNC();
        assertEquals(cufe, nc.getCufe());
        assertTrue(cufe.startsWith("FE0615570000022020" + SUCURSAL), cufe);
        assertEquals("G Efectivo", nc.getTypeNC() + " " + nc.getTipoPago());
        assertEquals(10.70, nc.getTotal(), 0.001);
        celda(open("listaNotasCreditoFE"), nc, 1);
        assertTrue(descargado("nc/xml/" + cufe + ".xml").contains(cufe));
    }

    /** A line sold to the government needs its segment and family: refused without them, sent once the line editor sets them. */
    @Test
    @SuppressWarnings("unchecked")
    void notaCreditoGenericaGobierno() throws Exception {
        pac("DIGIFACT", "clave-demo");
        Cliente gobierno = new Cliente();
        gobierno.setCliente("1-" + SUCURSAL + "-" + System.nanoTime() % 100000);
        gobierno.setDv("11");
        gobierno.setRazonSocial("Ministerio " + gobierno.getCliente());
        gobierno.setDireccion("Calle 50");
        gobierno.setTelefono("500-0000");
        gobierno.setEmail("compras@gobierno.example");
        gobierno.setType_client("03");
        gobierno.setType_contr("2");
        gobierno.setCod_direccion("8-8-1");
        gobierno = bean(ClienteService.class).save(gobierno);
        Object c = open("NCGenericaFE");
        callLater(c, "onBuscarCliente", (Object) null);
        elegir(gobierno.getRazonSocial());
        text(c, "tfProducto", producto.getCodigo());
        call(c, "onBuscarProducto", (Object) null);
        cantidad(c, "1");
        pago(c, "Efectivo");
        call(c, "onGuardar", (Object) null);
        assertTrue(dialogText().contains("familia y segmento"));

        TableView<ProductoFactura> tv = (TableView<ProductoFactura>) get(c, "tvProducto");
        call(c, "updateItems", fx(() -> tv.getItems().get(0)));
        javafx.scene.Parent editor = fx(() -> ventana("Editar Producto").getScene().getRoot());
        java.util.List<ComboBox<Object>> combos = fx(() -> editor.lookupAll(".combo-box").stream()
                .map(n -> (ComboBox<Object>) n).collect(java.util.stream.Collectors.toList()));
        fx(() -> combos.get(0).getSelectionModel().select(1));
        until(() -> !combos.get(1).getItems().isEmpty());
        fx(() -> {
            combos.get(1).getSelectionModel().selectFirst();
            editor.lookupAll(".button").stream().map(n -> (Button) n).filter(b -> "Guardar".equals(b.getText())).findFirst().get().fire();
        });
        DialogPane pane = guardar(c);
        String cufe = cufe(pane);
        press(pane, "OK");
        ProductoFactura linea = bean(FacturaService.class).getLastNC().getProductos().iterator().next();
        assertEquals(cufe, bean(FacturaService.class).getLastNC().getCufe());
        assertEquals("44 4412", linea.getCodigo_segmento() + " " + linea.getCodigo_familia());
    }

    /**
     * A credit note against a sent invoice, through the SOAP service: stored with its CUFE, the lines marked returned,
     * and its XML downloaded from the credit-note list to ./nc.
     */
    @Test
    void notaCreditoContraFactura() throws Exception {
        pac("HKA", "clave-demo");
        DialogPane factura = enviarFactura();
        String cufeFactura = cufe(factura);
        press(factura, "OK");
        String numero = bean(FacturaService.class).findNotaCreditoFalseFE().get(0).getNumero();
        notaCredito(numero);
        DialogPane pane = dialog();
        String cufe = cufe(pane);
        press(pane, "OK");
        Factura nc = bean(FacturaService.class).getLastNC();
        assertEquals(cufe, nc.getCufe());
        assertTrue(cufe.startsWith("FE0415570000022020" + SUCURSAL), cufe);
        assertEquals(21.40, nc.getTotal(), 0.001);
        Factura f = bean(FacturaService.class).findByNumeroFE(numero);
        assertEquals(cufeFactura, f.getCufe());
        assertTrue(f.getDevuelta());
        celda(open("listaNotasCreditoFE"), nc, 1);
        assertTrue(descargado("nc/xml/" + cufe + ".xml").contains(cufe));
    }

    /**
     * A credit note the SOAP service refuses (its token password was changed) is kept unsent with the answer's
     * message shown; once the password is right again, the credit-note list sends it and downloads its PDF to ./nc.
     */
    @Test
    void notaCreditoRechazadaYReenviada() throws Exception {
        pac("HKA", "clave-demo");
        DialogPane factura = enviarFactura();
        press(factura, "OK");
        String numero = bean(FacturaService.class).findNotaCreditoFalseFE().get(0).getNumero();
        pac("HKA", "clave-vieja");
        notaCredito(numero);
        assertEquals("101 - Token de empresa o token password no valido", alert("OK"));
        Factura nc = bean(FacturaService.class).findNotaCreditoTrue().get(0);
        assertNull(nc.getCufe());
        assertEquals(0, nc.getEstado());
        // Kept under a number of its own, not the invoice's.
        assertTrue(!nc.getNumero().equals(numero) && nc.getNumero().matches("\\d{10}"), nc.getNumero());
        pac("HKA", "clave-demo");
        Object lista = open("listaNotasCreditoFE");
        celda(lista, nc, 0);
        DialogPane pane = dialog();
        String cufe = cufe(pane);
        boton(pane, "Descargar PDF");
        assertTrue(descargado("nc/pdf/" + cufe + ".pdf").startsWith("%PDF"));
        press(pane, "OK");
        Factura enviada = bean(FacturaService.class).findNotaCreditoTrue().get(0);
        assertEquals(cufe + " 1 " + nc.getNumero(), enviada.getCufe() + " " + enviada.getEstado() + " " + enviada.getNumero());
    }

    /** A credit note the REST provider refuses (the stored token is no longer valid) is not recorded. */
    @Test
    void notaCreditoDigifactRechazada() {
        pac("DIGIFACT", "clave-demo");
        press(enviarFactura(), "OK");
        Factura f = bean(FacturaService.class).findNotaCreditoFalseFE().get(0);
        Gestion g = bean(GestionService.class).findByName("GPosSystem");
        g.setAuthdigifact("vencido");
        bean(GestionService.class).update(g);
        notaCredito(f.getNumero());
        assertTrue(alert("OK").startsWith("Genere el Token"));
        assertTrue(bean(FacturaService.class).findNotaCreditoTrue().stream().noneMatch(nc -> f.getCufe().equals(nc.getCufe())));
    }

    /**
     * The invoice list by date and client: a pending invoice sent from it, the PDF of a sent one written to
     * ./facturas, and the list exported to CSV.
     */
    @SuppressWarnings("unchecked")
    @Test
    void listaFacturas() throws Exception {
        pac("HKA", "clave-demo");
        DialogPane enviada = enviarFactura();
        String cufe = cufe(enviada);
        press(enviada, "OK");
        Factura pendiente = pendiente(cliente);
        Object lista = open("listaFacturasFE");
        TableView<Factura> tabla = (TableView<Factura>) get(lista, "tvFacturas");
        // The screen first loads every invoice in the background; the search by dates comes after.
        until(() -> !tabla.getItems().isEmpty());
        fx(() -> {
            ((DatePicker) get(lista, "fechaInicio")).setValue(LocalDate.now());
            ((DatePicker) get(lista, "fechaFinal")).setValue(LocalDate.now());
        });
        call(lista, "onCargarDatos", (Object) null);
        text(lista, "tfCliente", cliente.getRazonSocial());
        call(lista, "filtrarClientes");
        assertTrue(fx(() -> tabla.getItems().stream().allMatch(f -> f.getCliente().getId().equals(cliente.getId()))));
        celda(lista, pendiente, 0);
        String respuesta = alert("OK");
        assertTrue(respuesta.contains("generado correctamente"), respuesta);
        String cufePendiente = bean(FacturaService.class).findByNumero(pendiente.getNumero()).getCufe();
        assertNotNull(cufePendiente);
        // Sent under its own number, so its PDF is found by it.
        celda(lista, pendiente, 0);
        assertTrue(descargado("facturas/pdf/" + cufePendiente + ".pdf").startsWith("%PDF"));
        celda(lista, pendiente, 1);
        assertTrue(descargado("facturas/xml/" + cufePendiente + ".xml").contains("MontoRetencion>0.00<"));
        // A client as Importar > Facturas stores it, with no FE data: its own document is sent, and the PAC's answer shown.
        Cliente importado = new Cliente();
        importado.setCliente("IMP-" + pendiente.getNumero());
        importado.setRazonSocial("Cliente importado");
        Factura sinFE = pendiente(bean(ClienteService.class).save(importado));
        call(lista, "onCargarDatos", (Object) null);
        celda(lista, sinFE, 0);
        assertTrue(alert("OK").contains("Falta el campo Cliente/TipoClienteFE"));
        Path csv = Files.createTempFile("facturas", ".csv");
        call(lista, "exportToCSV", fx(() -> tabla.getItems()), csv.toString());
        assertTrue(dialogText().contains("exportado"));
        String texto = Files.readString(csv);
        assertTrue(texto.startsWith("Número,Cliente,RUC"));
        assertTrue(texto.contains(cufe));
    }
}
