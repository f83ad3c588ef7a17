/*
 * Lists invoices in a filterable table and turns one invoice into an electronic fiscal document
 * that is sent to a SOAP web service. visualize loads the invoices returned by
 * findNotaCreditoFalse, and onCargarDatos reloads them by date range. Both replace the
 * FilteredList that the client-name search in filtrarClientes narrows. EnviarFE points the port at
 * the endpoint and calls buildDocumentoElectronico to fill the shared documentoElectronico and
 * datosTransaccion fields from a Factura, then sends that document with the two tokens. Each row's
 * action button opens a modal detail view and passes the row's invoice to that view's controller.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.CustomActionTableCell1;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.model.Factura;
import cma.gestionpos.service.FacturaService;

import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextField;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.xml.ws.BindingProvider;

import org.datacontract.schemas._2004._07.services.EnviarResponse;
import org.datacontract.schemas._2004._07.services_objcomprobante.Cliente;
import org.datacontract.schemas._2004._07.services_objcomprobante.DatosTransaccion;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocFiscalReferenciado;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocumentoElectronico;
import org.datacontract.schemas._2004._07.services_objcomprobante.FormaPago;
import org.datacontract.schemas._2004._07.services_objcomprobante.Item;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaDocsFiscalReferenciados;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaFormaPago;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaItems;
import org.datacontract.schemas._2004._07.services_objcomprobante.ObjectFactory;
import org.datacontract.schemas._2004._07.services_objcomprobante.Retencion;
import org.datacontract.schemas._2004._07.services_objcomprobante.TotalesSubTotales;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tempuri.IService;
import org.tempuri.Service;

/**
 * Spring creates this controller as a bean, so FacturaService is injected here and is queried
 * later by visualize and loadData.
 */
@Component
public class ListaFacturasController extends BaseController implements Initializable {

    @Autowired
    private FacturaService fs;

    //WEBSERVICES DATA
    String wsdl = "http://demoemision.thefactoryhka.com.pa/ws/obj/v1.0/Service.svc?wsdl";
    /**
     * Both tokens are passed as the first two arguments of every enviar call.
     */
    String tokenEmpresa = "YOUR_TOKEN_EMPRESA";
    String tokenPassword = "YOUR_TOKEN_PASSWORD";

    /**
     * The service client and its port are built once, when this controller is constructed, and are
     * reused for every send.
     */
    Service service = new Service();
    IService port = service.getBasicHttpBindingIService();
    /**
     * The port is cast to BindingProvider so that its request context can carry the endpoint
     * address.
     */
    BindingProvider bindingProvider = (BindingProvider) port;
    /**
     * Each buildDocumentoElectronico call fills these two objects in place. Every send therefore
     * reuses the same instances and overwrites the values left by the previous invoice.
     */
    DocumentoElectronico documentoElectronico = new DocumentoElectronico();
    DatosTransaccion datosTransaccion = new DatosTransaccion();

    /**
     * Each createX method wraps a value in the element type that the matching setter of the
     * generated request classes takes.
     */
    ObjectFactory factory = new ObjectFactory();

    Date fechaHoy = new Date();
    /**
     * The offset is quoted literal text, so every formatted date ends in -05:00 whatever the
     * machine's time zone is. The hours themselves come from the default zone.
     */
    SimpleDateFormat fechaHoyFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
    /**
     * This value is fixed at construction. The emission date actually sent is formatted anew
     * inside buildDocumentoElectronico.
     */
    String fechaE = fechaHoyFormat.format(fechaHoy);

    @FXML
    private TableView<Factura> tvFacturas;
    @FXML
    private TableColumn<Factura, String> tcNo;
    @FXML
    private TableColumn<Factura, String> tcCliente;
    @FXML
    private TableColumn<Factura, LocalDate> tcFecha;
    @FXML
    private TableColumn<Factura, Double> tcMonto;
    @FXML
    private TableColumn<Factura, Double> tcMonto1; //Descuento
    @FXML
    private TableColumn<Factura, Double> tcITBMS;
    @FXML
    private TableColumn<Factura, Double> tcTotal;
    @FXML
    private TableColumn<Factura, Boolean> tcAccion;

    /**
     * This column is bound in the FXML but gets no value or cell factory here.
     */
    @FXML
    private TableColumn<Factura, Boolean> fe;
    @FXML
    private JFXDatePicker fechaInicio;
    @FXML
    private JFXDatePicker fechaFinal;

    @FXML
    private JFXTextField tfCliente;
    @FXML
    private AnchorPane ap;
    /**
     * Owner of the detail modal. setStage replaces it with each modal that is opened.
     */
    private Stage primaryStage;

    /**
     * Created by visualize or loadData. filtrarClientes changes only its predicate, so the search
     * applies to whichever list was loaded last.
     */
    private FilteredList<Factura> filter;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        tvFacturas.setEditable(true);

        // Each cell request wraps the value in a new property, so cells show a snapshot of the
        // Factura and do not follow later changes to it.
        tcNo.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getNumero()));

        // Every Factura must have a Cliente, because razonSocial is read through it.
        tcCliente.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getCliente().getRazonSocial()));

        tcFecha.setCellValueFactory(p -> new SimpleObjectProperty<LocalDate>(p.getValue().getFecha()));

        // asObject turns the DoubleProperty into the ObjectProperty<Double> that the Double-typed
        // columns require.
        tcMonto.setCellValueFactory(p -> new SimpleDoubleProperty(p.getValue().getSubtotal()).asObject());
        tcMonto1.setCellValueFactory(p -> new SimpleDoubleProperty(p.getValue().getDescuento()).asObject());
        tcITBMS.setCellValueFactory(p -> new SimpleDoubleProperty(p.getValue().getImpuesto()).asObject());

        tcTotal.setCellValueFactory(p -> new SimpleDoubleProperty(p.getValue().getTotal()).asObject());

        // MoneyTableCell renders only the four amount columns. The number, client and date columns
        // keep the default cells.
        tcMonto1.setCellFactory(column -> new MoneyTableCell<>());
        tcMonto.setCellFactory(column -> new MoneyTableCell<>());
        tcITBMS.setCellFactory(column -> new MoneyTableCell<>());
        tcTotal.setCellFactory(column -> new MoneyTableCell<>());

        // abre el detalle de la factura en una ventana modal
        tcAccion.setCellFactory(column -> new CustomActionTableCell1<>("Ver Detalles",
                (Factura f) -> {
                    try {

                        FXMLLoader fl = new FXMLLoader();
                        // The view is loaded before the stage is built, so that its controller
                        // exists to receive the invoice.
                        fl.setLocation(getClass().getResource("/cma/gestionpos/fxml/DetalleFactura.fxml"));
                        fl.load();
                        Parent root = fl.getRoot();

                        Stage modal_dialog = new Stage(StageStyle.DECORATED);
                        // APPLICATION_MODAL blocks input to every other window of the application
                        // until the detail window closes.
                        modal_dialog.initModality(Modality.APPLICATION_MODAL);
                        // primaryStage holds whatever setStage stored last. After the first detail
                        // window opens, the next one is owned by that earlier modal.
                        modal_dialog.initOwner(primaryStage);
                        modal_dialog.setTitle("Detalles de la Factura");

                        Scene scene = new Scene(root);
                        DetalleFacturaController t1 = fl.getController();

                        System.out.println("--------FCURA");
                        System.out.println(f);

                        // Hands the selected invoice to the detail controller before the window is
                        // shown.
                        t1.showCliente(f);

                        // Stores this modal as primaryStage, so it becomes the owner of the next
                        // detail window.
                        setStage(modal_dialog);
                        modal_dialog.setScene(scene);
                        modal_dialog.show();

                    } catch (IOException ex) {
                        // A failed FXML load is printed and logged, and no window is opened.
                        System.out.println("ERROR");
                        System.out.println(ex);
                        Logger.getLogger(ListaFacturasController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }));

        // Filtering runs only when ENTER is pressed, not on each keystroke.
        tfCliente.setOnKeyPressed(key -> {

            if (key.getCode().equals(KeyCode.ENTER)) {
                filtrarClientes();
            }

        });
    }

    //DOCUMENTO ELECTRONICO
    public EnviarResponse EnviarFE(Factura factura) {

        // The address is set before every send, overriding the port's default address.
        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, wsdl);

        // This call must come first, because the print and the enviar call below read the fields
        // it fills.
        buildDocumentoElectronico(factura);

        // getNumeroDocumentoFiscal returns the wrapper element. getValue yields the invoice number
        // copied from factura.getNumero().
        System.out.println("### Enviando Documento Fiscal: " + datosTransaccion.getNumeroDocumentoFiscal().getValue() + " ###");

        // This is a blocking SOAP call. Nothing in this method catches exceptions, so failures
        // from building or sending reach the caller.
        EnviarResponse enviarResponse = port.enviar(tokenEmpresa, tokenPassword, documentoElectronico);

        return enviarResponse;

    }

    /**
     * Fills documentoElectronico from the invoice in a fixed order: client, transaction data,
     * items, totals, payment and retention. Any exception raised along the way, for example from a
     * null client field, is printed and rethrown wrapped in IllegalStateException.
     */
    private void buildDocumentoElectronico(Factura factura) {
        try {
            //cliente
            Cliente cliente = new Cliente();

            cliente.setTipoClienteFE(factory.createClienteTipoClienteFE(factura.getCliente().getType_client()));
            // Type "04" fills NroIdentificacionExtranjero and PaisExtranjero from the client. Any
            // other type takes the RUC branch below, which sends taxpayer, location and address
            // data instead.
            if (factura.getCliente().getType_client().equals("04")) {

                cliente.setRazonSocial(factory.createClienteRazonSocial(factura.getCliente().getRazonSocial()));
                cliente.setTipoIdentificacion(factory.createClienteTipoIdentificacion("01"));
                cliente.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(factura.getCliente().getCliente()));
                cliente.setPaisExtranjero(factory.createClientePaisExtranjero(factura.getCliente().getCountry()));
                cliente.setTelefono1(factory.createClienteTelefono1(factura.getCliente().getTelefono()));
                cliente.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getCliente().getEmail()));

                cliente.setPais(factory.createClientePais("PA")); //aqui el codigo siempre es PA
                cliente.setPaisOtro(factory.createClientePaisOtro(""));  //esto se deja vacio
            } else {

                // An empty type_contr falls back to "2". A null one throws, and the catch at the
                // end rewraps that exception.
                if (!factura.getCliente().getType_contr().equals("")) {
                    cliente.setTipoContribuyente(factory.createClienteTipoContribuyente(factura.getCliente().getType_contr()));
                } else {
                    cliente.setTipoContribuyente(factory.createClienteTipoContribuyente("2"));
                }
                // The client's getCliente() value is sent here as the RUC number, and in the "04"
                // branch as NroIdentificacionExtranjero.
                cliente.setNumeroRUC(factory.createClienteNumeroRUC(factura.getCliente().getCliente()));
                cliente.setDigitoVerificadorRUC(factory.createClienteDigitoVerificadorRUC(factura.getCliente().getDv()));
                cliente.setRazonSocial(factory.createClienteRazonSocial(factura.getCliente().getRazonSocial()));
                cliente.setCodigoUbicacion(factory.createClienteCodigoUbicacion(factura.getCliente().getCod_direccion()));
                cliente.setDireccion(factory.createClienteDireccion(factura.getCliente().getDireccion()));
                cliente.setCorregimiento(factory.createClienteCorregimiento(factura.getCliente().getCorr()));
                cliente.setDistrito(factory.createClienteDistrito(factura.getCliente().getDis()));
                cliente.setProvincia(factory.createClienteProvincia(factura.getCliente().getProv()));
                cliente.setTelefono1(factory.createClienteTelefono1(factura.getCliente().getTelefono()));
                cliente.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getCliente().getEmail()));

                cliente.setPais(factory.createClientePais("PA")); //aqui el codigo siempre es PA
                // The fields that belong to the other branch are sent as empty strings here.
                cliente.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(""));
                cliente.setPaisExtranjero(factory.createClientePaisExtranjero(""));
            }

            //datosTransaccion
            datosTransaccion.setCliente(factory.createCliente(cliente));
            Random rand = new Random();
            int upperbound = 700;
            int int_random = rand.nextInt(upperbound);
            datosTransaccion.setNumeroDocumentoFiscal(factory.createDatosTransaccionNumeroDocumentoFiscal(factura.getNumero()));
            datosTransaccion.setTipoEmision(factory.createDatosTransaccionTipoEmision("01")); //normal
            datosTransaccion.setFechaInicioContingencia(factory.createDatosTransaccionFechaInicioContingencia("")); //vacio
            datosTransaccion.setMotivoContingencia(factory.createDatosTransaccionMotivoContingencia("")); //vacio

            datosTransaccion.setTipoDocumento(factory.createDatosTransaccionTipoDocumento("01"));  //esto depende del tipo de documento
            datosTransaccion.setPuntoFacturacionFiscal(factory.createDatosTransaccionPuntoFacturacionFiscal("002")); //parametrizacion tfhka
            // The current time is formatted at build time, so each document carries its own
            // emission time rather than the construction time.
            datosTransaccion.setFechaEmision(factory.createDatosTransaccionFechaEmision(fechaHoyFormat.format(new Date())));
            datosTransaccion.setFechaSalida(factory.createDatosTransaccionFechaSalida(""));
            datosTransaccion.setNaturalezaOperacion(factory.createDatosTransaccionNaturalezaOperacion("01")); //parametrizacion tfhka Naturaleza de la venta
            datosTransaccion.setTipoOperacion(factory.createDatosTransaccionTipoOperacion("1")); //venta
            datosTransaccion.setDestinoOperacion(factory.createDatosTransaccionDestinoOperacion("1")); //local
            datosTransaccion.setFormatoCAFE(factory.createDatosTransaccionFormatoCAFE("1")); // fisica
            datosTransaccion.setEntregaCAFE(factory.createDatosTransaccionEntregaCAFE("1")); //en local
            datosTransaccion.setEnvioContenedor(factory.createDatosTransaccionEnvioContenedor("1")); //local
            datosTransaccion.setProcesoGeneracion(factory.createDatosTransaccionProcesoGeneracion("1")); //manual
            datosTransaccion.setTipoVenta(factory.createDatosTransaccionTipoVenta("1")); //interna

            // The invoice comment is sent as InformacionInteres.
            datosTransaccion.setInformacionInteres(factory.createDatosTransaccionInformacionInteres(factura.getComment()));

            //ListaDocsFiscalReferenciados 
            ListaDocsFiscalReferenciados listaDocsFiscalReferenciados = new ListaDocsFiscalReferenciados();

            DocFiscalReferenciado docFiscalReferenciado = new DocFiscalReferenciado();

            docFiscalReferenciado.setCufeFEReferenciada(factory.createDocFiscalReferenciadoCufeFEReferenciada(""));
            docFiscalReferenciado.setFechaEmisionDocFiscalReferenciado(factory.createDocFiscalReferenciadoFechaEmisionDocFiscalReferenciado(""));

            listaDocsFiscalReferenciados.getDocFiscalReferenciado().add(null);

            datosTransaccion.setListaDocsFiscalReferenciados(factory.createListaDocsFiscalReferenciados(null));

            //DocumentoElectronico
            documentoElectronico.setCodigoSucursalEmisor(factory.createDocumentoElectronicoCodigoSucursalEmisor("2020"));
            documentoElectronico.setTipoSucursal(factory.createDocumentoElectronicoTipoSucursal(""));
            // The transaction object filled above is attached as the document's transaction data.
            documentoElectronico.setDatosTransaccion(factory.createDatosTransaccion(datosTransaccion));

            //ListaItems 

            ListaItems items = new ListaItems();

            // Builds one Item per invoice product line. Item amounts come only from unit price,
            // quantity and tax rate; the invoice discount appears only in TotalDescuento.
            factura.getProductos().stream().forEach(p -> {

                Item item = new Item();
                item.setDescripcion(factory.createItemDescripcion(p.getProducto().getDescripcion()));
                item.setCodigo(factory.createItemCodigo(p.getProducto().getCodigo()));
                item.setUnidadMedida(factory.createItemUnidadMedida("und"));
                // The "0.00" pattern rounds half-even by default and uses the default locale's
                // decimal separator.
                DecimalFormat df = new DecimalFormat("0.00");
                
                // For example, price 10.00, quantity 3 and tax 7 give precioIt 30.00, valorITBMS
                // 2.10 and total 32.10. These are sent as "30.00", "2.10" and "32.10".
                double precioIt = p.getProducto().getPrecio()*p.getCantidad();
                double valorITBMS = precioIt * p.getProducto().getImpuesto() / 100.0;
                double total = precioIt + valorITBMS;
                
                // Quantity is also sent with two decimals, so 3 becomes "3.00".
                item.setCantidad(factory.createItemCantidad(df.format(p.getCantidad())));
                item.setFechaFabricacion(factory.createItemFechaFabricacion(""));
                item.setFechaCaducidad(factory.createItemFechaCaducidad(""));
                item.setInfoItem(factory.createItemInfoItem(p.getProducto().getDescripcion()));
                item.setPrecioUnitario(factory.createItemPrecioUnitario(df.format(p.getProducto().getPrecio())));

                item.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento("0.00"));
                item.setPrecioItem(factory.createItemPrecioItem(df.format(precioIt)));
                item.setPrecioAcarreo(factory.createItemPrecioAcarreo("0.00"));
                item.setPrecioSeguro(factory.createItemPrecioSeguro(""));
                item.setValorTotal(factory.createItemValorTotal(df.format(total)));
                item.setCodigoGTIN(factory.createItemCodigoGTIN(""));
                item.setCantGTINCom(factory.createItemCantGTINCom(""));
                item.setCodigoGTINInv(factory.createItemCodigoGTINInv(""));
                item.setCantGTINComInv(factory.createItemCantGTINComInv(""));

                // The rate code comes from the product's percentage. Exact matches of 7, 10 and 15
                // map to "01", "02" and "03". Any other value, such as 5 or 7.5, gives "00", while
                // valorITBMS above still uses the real rate.
                String typeImpuesto = "00"; //itbms 0%

                double itbmsT = p.getProducto().getImpuesto();
                if (itbmsT == 7) {
                    typeImpuesto = "01"; //itbms 7%
                } else if (itbmsT == 10) {
                    typeImpuesto = "02"; // itbms 10%
                } else if (itbmsT == 15) {
                    typeImpuesto = "03"; //itbms 15%            
                } else {
                    typeImpuesto = "00";
                }
                item.setTasaITBMS(factory.createItemTasaITBMS(typeImpuesto));
                item.setValorITBMS(factory.createItemValorITBMS(df.format(valorITBMS)));
                item.setTasaISC(factory.createItemTasaISC(""));
                item.setValorISC(factory.createItemValorISC(""));
                item.setCodigoCPBS(factory.createItemCodigoCPBS(""));
                item.setUnidadMedidaCPBS(factory.createItemUnidadMedidaCPBS(""));

                // Inserting at index 0 reverses the order: products A, B and C are sent as C, B
                // and A.
                items.getItem().add(0, item);

            });

            documentoElectronico.setListaItems(factory.createListaItems(items));

            //TotalesSubTotales 
            DecimalFormat df2 = new DecimalFormat("0.00");
            TotalesSubTotales totalesSubTotales = new TotalesSubTotales();

            // NroItems counts product lines, not the sum of their quantities.
            totalesSubTotales.setNroItems(factory.createTotalesSubTotalesNroItems(String.valueOf(items.getItem().size())));
            totalesSubTotales.setTiempoPago(factory.createTotalesSubTotalesTiempoPago("1"));
            totalesSubTotales.setTotalAcarreoCobrado(factory.createTotalesSubTotalesTotalAcarreoCobrado(""));
            // These totals are taken from the invoice as stored, not summed from the items above.
            // They agree with the items only if the Factura's totals agree with its lines.
            totalesSubTotales.setTotalDescuento(factory.createTotalesSubTotalesTotalDescuento(df2.format(factura.getDescuento())));
            totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df2.format(factura.getTotal())));
            totalesSubTotales.setTotalISC(factory.createTotalesSubTotalesTotalISC(""));
            totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df2.format(factura.getImpuesto())));
            totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df2.format(factura.getImpuesto())));
            totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df2.format(factura.getSubtotal())));
            // The value received equals the invoice total and the change is zero, so every invoice
            // is sent as paid in full.
            totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df2.format(factura.getTotal())));
            totalesSubTotales.setVuelto(factory.createTotalesSubTotalesVuelto("0.00"));
            totalesSubTotales.setValorSeguroCobrado(factory.createTotalesSubTotalesValorSeguroCobrado(""));
            totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df2.format(factura.getTotal())));

            //ListaFormaPago

            FormaPago formaPago = new FormaPago();

            ListaFormaPago listaFormaPago = new ListaFormaPago();
            // A single payment entry covers the whole invoice total.
            formaPago.setFormaPagoFact(factory.createFormaPagoFormaPagoFact("02")); //parametrizado
            formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df2.format(factura.getTotal())));
            formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago(""));

            listaFormaPago.getFormaPago().add(0, formaPago);

            totalesSubTotales.setListaFormaPago(factory.createListaFormaPago(listaFormaPago));

            //Retencion 
            Retencion retencion = new Retencion();
            // A fixed retention code with a zero amount is sent with every document.
            retencion.setCodigoRetencion(factory.createRetencionCodigoRetencion("8"));
            retencion.setMontoRetencion(factory.createRetencionMontoRetencion("0.00"));
            totalesSubTotales.setRetencion(factory.createRetencion(retencion));

            documentoElectronico.setTotalesSubTotales(factory.createTotalesSubTotales(totalesSubTotales));
        } catch (Exception e) {
            System.out.println("Exception :" + e.toString());
            // The original exception is kept as the cause, so callers of EnviarFE can see the root
            // failure.
            throw new IllegalStateException(e);
        }

    }

    /**
     * Also called by the action cell, which stores each detail modal it opens as the next owner.
     */
    public void setStage(Stage temp) {

        primaryStage = temp;

    }

    /**
     * Matches a case-insensitive substring of the client's razonSocial against the trimmed input.
     * Empty text matches every row, because contains("") is true.
     */
    private void filtrarClientes() {

        filter.setPredicate(c -> {

            cma.gestionpos.model.Cliente cl = c.getCliente();
            // Each row needs a Cliente whose razonSocial is not null.
            return cl.getRazonSocial().toLowerCase().contains(tfCliente.getText().trim().toLowerCase());

        });
    }

    /**
     * Runs when the view is shown. It clears the date and client inputs, then loads the invoices
     * from findNotaCreditoFalse, replacing any date-range list and dropping any client filter.
     */
    @Override
    public void visualize(Parent parent) {

        super.visualize(parent);

        fechaInicio.setValue(null);
        fechaFinal.setValue(null);
        tfCliente.setText("");
        ObservableList<Factura> items = FXCollections.observableArrayList(fs.findNotaCreditoFalse());
        filter = new FilteredList(items);
        // The always-true predicate shows every row until a search narrows the list.
        filter.setPredicate(c -> true);
        tvFacturas.setItems(filter);
    }

    //CARGA POR RANGO DE FECHAS
    private void loadData(Parent parent1) {
        try {

            // Empty pickers give null dates, and they are passed to findFacturasFecha unchanged.
            LocalDate fi = fechaInicio.getValue();
            LocalDate ff = fechaFinal.getValue();

            // Builds a new list and filter, so any typed client search is dropped until ENTER is
            // pressed again.
            ObservableList<Factura> items = FXCollections.observableArrayList(fs.findFacturasFecha(fi, ff));
            filter = new FilteredList(items);
            filter.setPredicate(c -> true);
            tvFacturas.setItems(filter);

        } catch (Exception ex) {
            ex.printStackTrace();

            // parent1 must be a StackPane for the error dialog. The cast is done only on this
            // failure path.
            Dialogs.error((StackPane) parent1, "Error leer los datos",
                    "No se ha podido conectar a la base de datos.");
        }
    }

    @FXML
    private void onCargarDatos(ActionEvent event) {
        // parent is inherited from BaseController and is passed along for error dialogs.
        loadData(parent);
    }

    @FXML
    private void onRegistrarFactura(ActionEvent event) {
        // Switches the main window, through the inherited mainController, to the view registered
        // as "archivoFactura".
        mainController.showView("archivoFactura");
    }

}
