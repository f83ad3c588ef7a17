/*
 * Issues an electronic credit note against an invoice that was already issued, for the lines and
 * quantities the user picks, and sends it to one of two fiscal services. The user picks an invoice
 * in a filterable dialog opened by showSearchFactura, then ticks lines and edits quantities in
 * tvFactura. onProcesar totals the ticked lines and sends them in one of two ways: it posts XML
 * built by composeXML over HTTP through EnviarFEDigifact, or it fills JAXB objects in
 * buildDocumentoElectronico and calls the SOAP port through EnviarFE. visualize copies the company
 * and service settings from mainController, and it must run before any send. Each attempt derives
 * the credit-note number from fs.getLastNC(); after a duplicate rejection the errDuplicado flag
 * makes the next attempt skip one number. On success the note is saved through FacturaService, and
 * PDF and XML copies can be written under nc/pdf and nc/xml and opened.
 */
package cma.gestionpos.controller;

import cma.gestionpos.Visualizable;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.ModelStringConverter;
import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.gui.SafeDoubleQTYConverter;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.service.FacturaService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jfoenix.controls.JFXTextField;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.ws.BindingProvider;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringEscapeUtils;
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
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tempuri.IService;
import org.tempuri.Service;

/**
 * Spring component whose FXML fields are injected by the loader. The handlers share state through
 * fields: the selected invoice, running totals, the last number used and the duplicate flag. They
 * therefore rely on the order visualize, then search, then process, with each step reading what
 * the previous one left behind.
 */
@Component
public class ArchivoNotaCreditoFEController extends BaseController implements Initializable, Visualizable {

    /**
     * Supplies the invoices offered in the search dialog (findNotaCreditoFalseFE) and the last
     * stored credit-note number (getLastNC). It also creates the note record from an invoice
     * (notaCreditoFE), saves it, and updates the invoice lines through updateFac after a
     * successful send.
     */
    @Autowired
    private FacturaService fs;
    /**
     * Holds the lines of the chosen invoice. The quantity and check box columns edit these same
     * ProductoFactura objects in place, and onProcesar later reads them back from the table items.
     */
    @FXML
    private TableView<ProductoFactura> tvFactura;
    @FXML
    private TableColumn<ProductoFactura, String> tcCodigo;
    @FXML
    private TableColumn<ProductoFactura, String> tcDescripcion;
    /**
     * Editable column that shows and edits disponible, the quantity to put on the note, not
     * cantidad.
     */
    @FXML
    private TableColumn<ProductoFactura, Double> tcCantidad;
    /**
     * Shows qty_base, the upper bound that the quantity edit checks against once cantdev is
     * subtracted.
     */
    @FXML
    private TableColumn<ProductoFactura, Double> tcCantidadaux;
    @FXML
    private TableColumn<ProductoFactura, Double> tcCantidad1;
    /**
     * Shows cantdev, which is subtracted from qty_base to get the largest quantity the edit
     * accepts.
     */
    @FXML
    private TableColumn<ProductoFactura, Double> tcCantidaddev;
    @FXML
    private TableColumn<ProductoFactura, Double> tcPrecio;
    /**
     * Line total. Its cell recomputes the figure from price, discount, tax and disponible and does
     * not display the bound getTotal value.
     */
    @FXML
    private TableColumn<ProductoFactura, Double> tcTotal;
    /**
     * Check box column bound to each row's getPtPrecesar property. Only ticked rows reach the
     * credit note.
     */
    @FXML
    private TableColumn<ProductoFactura, Boolean> tcSelect;
    /**
     * Its text prefilters the search dialog, and pressing Enter in it opens that dialog.
     */
    @FXML
    private JFXTextField tfFacturaNo;
    /**
     * Its text is copied into the invoice comment and, on the SOAP path, into InformacionInteres.
     * limpiar clears it.
     */
    @FXML
    private JFXTextField tfComment;

    /**
     * Invoice chosen in the search dialog. onProcesar checks it first and does nothing while it is
     * null, and limpiar resets it to null.
     */
    private Factura factura;
    /**
     * Id of the chosen invoice, kept apart from factura so that fs.updateFac can still use it
     * after factura's lines have been narrowed for sending.
     */
    private Long facturaaux;
    /**
     * List shown in the search dialog. It is rebuilt when the dialog shows and refiltered on every
     * keystroke by the search field listener.
     */
    private FilteredList<Factura> filter_factura;

    private String numeroFiscal;
    /**
     * Count of lines being sent. onProcesar sets it before sending, and buildDocumentoElectronico
     * reads it as NroItems, so it must be set before EnviarFE runs.
     */
    private Integer qtyItems = 0;
    /**
     * Running sums filled inside the item lambda of buildDocumentoElectronico. They are fields
     * because a lambda cannot assign local variables, and the builder resets them to zero before
     * each build.
     */
    private double AllITBMS;
    private double allTotalProducts;
    private double allSubtotal = 0d;

    //se crean variable para almacenar informacion de la compania
    String wsdl;
    /**
     * This value and the company values below are copied from mainController in visualize.
     * composeXML puts them into the Seller section of the XML.
     */
    String username;
    String provincia;
    String distrito;
    String codUbicacion;
    String correguimiento = "";
    String estacion;
    String phoneCompany;
    String contri_cia = "";
    String companyName = "";
    String ruc;
    String dv = "";
    String phone = "";
    /**
     * Ten-digit number of the credit note being sent. composeXML or buildDocumentoElectronico
     * writes it, and onProcesar and EnviarFEDigifact read it back after the reply to store on the
     * saved note.
     */
    String newNumberNC = "";
    /**
     * Selects the environment: AdditionalIssueType 1 or 2 in composeXML, and the production or
     * test download URL in getXML and getPDF.
     */
    boolean prod = false;
    /**
     * Credentials passed as arguments to the SOAP enviar call and as request headers to the
     * download services.
     */
    String tokenEmpresa = "";
    String tokenPassword = "";
    String sucursal = "";
    /**
     * onProcesar compares it exactly with one provider name to choose the REST path; any other
     * value, an empty one included, takes the SOAP path.
     */
    String pac = "";
    /**
     * Sent unchanged as the Authorization header of the REST transform request.
     */
    String authdigifact = "";
    /**
     * Base64 PDF and XML from the last REST reply with code 1. The download buttons on that path
     * decode whatever these fields hold when clicked.
     */
    String pdfbase64_export = "";
    String xmlbase64_export = "";
    String address = "";

    //cliente del servicio SOAP
    Service service = new Service();
    /**
     * SOAP client created with the controller. EnviarFE replaces its endpoint address with wsdl
     * before every call.
     */
    IService port = service.getBasicHttpBindingIService();
    /**
     * The same object as port, cast so that its request context can be reached to set the
     * endpoint.
     */
    BindingProvider bindingProvider = (BindingProvider) port;

    /**
     * Document objects reused across sends. buildDocumentoElectronico overwrites each part it sets
     * on every call instead of creating new ones.
     */
    DocumentoElectronico documentoElectronico = new DocumentoElectronico();
    DatosTransaccion datosTransaccion = new DatosTransaccion();
    /**
     * JAXB ObjectFactory that wraps every value in the JAXBElement the generated setters expect.
     */
    ObjectFactory factory = new ObjectFactory();
    Date fechaHoy = new Date();
    /**
     * The quoted '-05:00' is literal text, so that offset is appended whatever the JVM zone, while
     * the date and time fields come from the default zone.
     */
    SimpleDateFormat fechaHoyFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
    /**
     * fechaE is fixed when the controller is built. Both document builders format a fresh
     * timestamp of their own for each send.
     */
    String fechaE = fechaHoyFormat.format(fechaHoy);
    /**
     * Set after a duplicate-number rejection; the next number derivation then adds 2 instead of 1
     * to the last stored number. A success, any other rejection or an exception in onProcesar
     * resets it to false.
     */
    boolean errDuplicado = false;

    /**
     * Wires the table: value factories that copy values out, an editable quantity column with a
     * bound check, a computed total column and a check box column. Values are copied into new
     * properties, so after a row changes the table needs refresh() to show it.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        tvFactura.setEditable(true);
        // Enter in the invoice field opens the same dialog as the search button.
        tfFacturaNo.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                showSearchFactura();
            }
        });
        // Each factory wraps a value read at render time in a new property rather than a property
        // of the row. Setter calls on a row therefore show only after refresh().
        tcCodigo.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getProducto().getCodigo()));
        tcDescripcion.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getProducto().getDescripcion()));
        tcCantidad1.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCantidad()).asObject());
        tcCantidaddev.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCantdev()).asObject());
        tcCantidadaux.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getQty_base()).asObject());
        tcCantidad.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getDisponible()).asObject());
        tcPrecio.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getRealPriceItem()).asObject());

        // This MoneyTableCell factory is replaced by the anonymous cell set a few lines below,
        // because a column keeps only its last cell factory.
        tcTotal.setCellFactory(tc -> new MoneyTableCell());
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotal()).asObject());
        tcTotal.setCellFactory(tc -> new TableCell<ProductoFactura, Double>() {
            @Override
            protected void updateItem(Double total, boolean empty) {
                super.updateItem(total, empty);
                if (empty) {
                    setText(null);
                } else {
                    // Reads the row object by index and recomputes the total instead of using the
                    // bound total value.
                    ProductoFactura prod = getTableView().getItems().get(getIndex());

                    // Each render copies disponible into cantidad. Once a row has been drawn, the
                    // cantidad that onProcesar sums therefore follows the edited column.
                    prod.setCantidad(prod.getDisponible());
                    // Tax is taken on the discounted unit price. For example, precio_item 10,
                    // descuento 1, impuesto 7 and disponible 2 give tax 0.63 and total 2 × 9.63 =
                    // 19.26, shown as $19.26.
                    double _impuesto = ((prod.getPrecio_item() - prod.getDescuento()) * (prod.getImpuesto() / 100));
                    double totalVal = ((prod.getDisponible()) * ((prod.getPrecio_item() - prod.getDescuento()) + _impuesto));

                    setText(String.format("$%.2f", totalVal));
                }
            }
        });

        //editar cantidad y totales
        tcCantidad.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleQTYConverter()));

        // Accepts a new quantity only up to qty_base minus cantdev. With qty_base 5 and cantdev 2
        // the limit is 3: entering 4 shows an error and the refresh redraws the unchanged
        // disponible, while entering 3 sets cantidad, disponible and total.
        tcCantidad.setOnEditCommit(value -> {
            // A null new value changes nothing on the row.
            if (value.getNewValue() != null) {

                double cantVal = value.getRowValue().getQty_base() - value.getRowValue().getCantdev();
                if (value.getNewValue() <= cantVal) {
                    value.getRowValue().setCantidad(value.getNewValue());
                    value.getRowValue().setDisponible(value.getNewValue());
                    // The stored total comes from calculateTotalByNewCantidad. The total column
                    // does not display it because its cell recomputes its own figure.
                    value.getRowValue().setTotal(calculateTotalByNewCantidad(value));
                    value.getTableView().refresh();
                } else {
                    Dialogs.error((StackPane) parent, "Cantidad excedida", "La cantidad excede del disponible para devolver.");
                    value.getTableView().refresh();
                }
            }
        });

        //para seleccionar el producto a devolver
        tcSelect.setCellValueFactory(cell -> cell.getValue().getPtPrecesar());
        // CheckBoxTableCell writes ticks back into the property returned by getPtPrecesar, which
        // is the property onProcesar filters on.
        tcSelect.setCellFactory(CheckBoxTableCell.forTableColumn(tcSelect));

    }

    /**
     * Stores the host pane and copies every company and service setting from mainController. The
     * builders and HTTP calls read only these copies, so this must run before processing. parent
     * is later cast to StackPane for Dialogs.error, so the host must be a StackPane.
     */
    @Override
    public void visualize(Parent parent) {
        this.parent = parent;
        wsdl = mainController.getWsdl();
        tokenEmpresa = mainController.getToken();
        tokenPassword = mainController.getTokenPass();
        sucursal = mainController.getSucursal();
        estacion = mainController.getEstacion();

        prod = mainController.getProd();
        pac = mainController.getPac();

        ruc = mainController.getRUC();
        companyName = mainController.getCompany();
        dv = mainController.getDV();
        codUbicacion = mainController.getCodUbicacion();
        phoneCompany = mainController.getPhone();
        contri_cia = mainController.getContri();
        provincia = mainController.getProvincia();
        distrito = mainController.getDistrito();
        correguimiento = mainController.getCorreguimiento();
        username = mainController.getUsername();
        authdigifact = mainController.getAuthDigifact();
        address = mainController.getAddress();
    }

    @FXML
    private void onBuscarFactura(ActionEvent event) {
        showSearchFactura();
    }

    /**
     * Opens a modal list of invoices filtered by the typed text. On Aceptar with a row selected,
     * that invoice's lines replace the table rows and it becomes factura. On cancel, or OK with no
     * selection, the current selection and table stay as they were.
     */
    private void showSearchFactura() {

        TextField search = new TextField();
        search.setPromptText("Filtro para buscar");

        // The text is set before the listener is added, so the prefill raises no change event and
        // the listener does not touch filter_factura before the dialog builds it.
        search.setText(tfFacturaNo.getText().trim());
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            // Replaces the whole predicate on each keystroke, matching case-insensitively anywhere
            // in the text. For example, filter 12 matches invoice number 0000000123.
            filter_factura.setPredicate(c -> {
                // Sin texto de filtro se muestran todas las facturas.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                // Compara número, CUFE y razón social del cliente con el filtro.
                String lowerCaseFilter = newValue.toLowerCase();

                if (c.getNumero().toLowerCase().indexOf(lowerCaseFilter) != -1) {
                    return true; // Coincide el número.
                } else if (c.getCufe().toLowerCase().indexOf(lowerCaseFilter) != -1) {
                    return true; // Coincide el CUFE.
                } else if (c.getCliente().getRazonSocial().toLowerCase().indexOf(lowerCaseFilter) != -1) {
                    return true; // Coincide el cliente.
                }
                return false;
            });
        });

        // Rows are rendered as text through ModelStringConverter.facturaFE().
        ListView<Factura> clientes = new ListView();
        clientes.setItems(filter_factura);
        clientes.setPrefWidth(700);
        clientes.setPrefHeight(300);
        clientes.setCellFactory(cell -> new TextFieldListCell(ModelStringConverter.facturaFE()));

        VBox root = new VBox(search, clientes);
        root.setSpacing(10);
        root.setPadding(new Insets(10));
        VBox.setVgrow(clientes, Priority.ALWAYS);

        Dialog<Factura> dialog = new Dialog<>();
        dialog.setTitle("Buscar factura");
        dialog.setHeaderText("Busque por número de documento, cliente o documento fiscal.");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true);
        // The supplier builds a fresh FilteredList from fs.findNotaCreditoFalseFE(), with a first
        // predicate that compares only the number against tfFacturaNo. It stores the list in
        // filter_factura, so the search listener later refilters that same list.
        dialog.setOnShowing(event -> fillListFilter(clientes, () -> {
            filter_factura = new FilteredList<>(FXCollections.observableArrayList(fs.findNotaCreditoFalseFE()));
            filter_factura.setPredicate(c -> c.getNumero().toLowerCase().contains(tfFacturaNo.getText().trim().toLowerCase()));
            return filter_factura;
        }));
        dialog.getDialogPane().getStylesheets().add(this.getClass().getResource("/resources/css/dialog.css").toExternalForm());
        ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        // Cancel is added before OK. The buttons looked up below are marked default and cancel so
        // that Enter and Escape map to them.
        dialog.getDialogPane().getButtonTypes().add(btnCl);
        dialog.getDialogPane().getButtonTypes().add(btnOk);

        Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
        buttonOne.setDefaultButton(true);
        Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
        buttonTwo.setCancelButton(true);

        // Enter and Escape pressed in the focused list fire OK and Cancel directly.
        clientes.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                buttonOne.fire();
            } else if (event.getCode().equals(KeyCode.ESCAPE)) {
                buttonTwo.fire();
            }
        });

        // Focus is requested through runLater after the window is shown, so the list takes key
        // presses at once.
        dialog.setOnShown(event -> {
            Platform.runLater(() -> clientes.requestFocus());
        });

        // OK with no selected row yields null, which showAndWait reports as an empty Optional, so
        // nothing changes.
        dialog.setResultConverter(buttonType -> {
            return (buttonType == btnOk) ? clientes.getSelectionModel().getSelectedItem() : null;
        });

        Optional<Factura> result = dialog.showAndWait();
        if (result.isPresent()) {
            // The table receives the invoice's own ProductoFactura objects, so edits made in the
            // table also change the lines of factura.
            tvFactura.getItems().clear();
            tvFactura.getItems().addAll(FXCollections.observableArrayList(result.get().getProductos()));
            facturaaux = result.get().getId();
            factura = result.get();
        }
        // Focus returns to the invoice field whatever the dialog result.
        Platform.runLater(() -> tfFacturaNo.requestFocus());

    }

    /**
     * After confirmation, builds and sends the credit note for the ticked lines. It narrows
     * factura to those lines and sets its subtotal, tax and total. It then takes the REST path
     * when pac names that provider and the SOAP path otherwise. On success each path saves the
     * note through fs, updates the invoice lines with updateFac, clears the screen and offers PDF
     * and XML downloads.
     */
    @FXML
    private void onProcesar(ActionEvent event) {

        if (factura != null) {

            if (Dialogs.confirm("Procesar nota de crédito", "Confirme si desea procesar la nota de crédito seleccionada.")) {

                // Only ticked lines with a positive disponible are counted. A ticked line whose
                // quantity was edited to 0 is left out, and if none remain the user is told to
                // select products.
                Set<ProductoFactura> pds = tvFactura.getItems().stream()
                        .filter(f -> f.getPtPrecesar().get())
                        .filter(f -> f.getDisponible() > 0.0)
                        .collect(Collectors.toSet());
                if (pds.isEmpty()) {
                    Dialogs.error((StackPane) parent, "Seleccione productos", "Debe seleccionar productos para la nota de crédito.");
                    return;
                }

                // These sums use precio_item with no discount. For example, cantidad 2,
                // precio_item 10 and impuesto 7 give subtotal 20, tax 1.4 and total 21.4.
                double subtotal = pds.stream().mapToDouble(m -> (m.getCantidad() * m.getPrecio_item())).sum();

                double total = pds.stream().mapToDouble(m -> {
                    double _impuesto = (m.getPrecio_item() * (m.getImpuesto() / 100d));
                    return m.getCantidad() * (m.getPrecio_item() + _impuesto);
                }).sum();

                double itbms = pds.stream().mapToDouble(m -> {
                    double _impuesto = (m.getPrecio_item() * (m.getImpuesto() / 100d));
                    return m.getCantidad() * (_impuesto);
                }).sum();

                factura.setComment(tfComment.getText());

                // From here factura holds only the chosen lines, so the builders and
                // fs.notaCreditoFE see the returned subset rather than the whole invoice.
                factura.setProductos(pds);
                factura.setSubtotal(subtotal);
                factura.setImpuesto(itbms);
                factura.setTotal(total);

                try {
                    factura.getCliente();
                    // Same filter as pds, but as a list. Its size becomes qtyItems for the SOAP
                    // totals, and the list itself is passed to updateFac.
                    List<ProductoFactura> data = tvFactura.getItems().stream()
                            .filter(f -> f.getPtPrecesar().get())
                            .filter(f -> f.getDisponible() > 0.0)
                            .collect(Collectors.toList());
                    qtyItems = data.size();

                    //se hace proceso de crear comando para caja registradora
                    for (int count = 0; count < data.size(); count++) {

                        ProductoFactura pf = data.get(count);
                        Float precio, cantidad;
                        String nombre;
                        Double impuesto;

                        precio = pf.getPrecio_venta().floatValue();
                        cantidad = pf.getCantidad().floatValue();
                        nombre = pf.getProducto().getDescripcion();
                        impuesto = pf.getImpuesto();

                        facturarArticulo(precio, cantidad, impuesto, nombre);

                    }
                    DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
                    simbolos.setDecimalSeparator('.');

                    DecimalFormat fmt = new DecimalFormat("0000000000.00");
                    fmt.setDecimalFormatSymbols(simbolos);
                    fmt.format(factura.getTotal()).replace(".", "");

                    EnviarResponse er = new EnviarResponse();
                    Factura f = factura;

                    // Exact, case-sensitive match on pac selects the REST path.
                    if (pac.equals("DIGIFACT")) {
                        // newNC is obtained from fs.notaCreditoFE before the send. On success, the
                        // CUFE, QR, number and reception time that the reply put on f are copied
                        // onto it.
                        Factura newNC = fs.notaCreditoFE(factura);
                        String cufeFactura = factura.getCufe();
                        f = EnviarFEDigifact(factura);

                        // f is the same object as factura. It carries the new CUFE, number and
                        // reception date when the response had code 1. A sent invoice already has
                        // estado 1, so the CUFE must also differ from the invoice's own.
                        if (f.getEstado() == 1 && !Objects.equals(cufeFactura, f.getCufe())) {

                            //actualizar factura
                            newNC.setQr(f.getQr());
                            newNC.setProtocolo(f.getProtocolo());
                            newNC.setCufe(f.getCufe());
                            newNC.setNumero(f.getNumero());
                            newNC.setRecepcion(f.getRecepcion());
                            newNC.setEstado(1);

                            // The saved date is the local date at saving time, not the reception
                            // time from the reply.
                            newNC.setFecha(LocalDate.now());
                            // The note is saved first, then updateFac runs with the sent lines and
                            // the kept invoice id, so the invoice lines change only after the note
                            // record has been stored.
                            fs.save(newNC);
                            fs.updateFac(facturaaux, data);

                            // limpiar runs before the dialog opens, so the table is already empty
                            // while it shows. The buttons still work because they read newNC and
                            // the base64 fields.
                            limpiar();

                            Alert alert = new Alert(AlertType.INFORMATION);
                            alert.setTitle("Nota de Crédito Procesada");
                            alert.setHeaderText("CUFE: " + newNC.getCufe());
                            Button btnPDF = new Button("Descargar PDF");
                            Button btnXML = new Button("Descargar XML");

                            btnPDF.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILE_PDF_ALT, "16"));
                            btnXML.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.FILE_XML, "16"));
                            btnPDF.setMaxWidth(160);
                            btnPDF.setMinWidth(160);
                            btnPDF.setMaxHeight(80);
                            btnPDF.setMinHeight(80);
                            btnXML.setMaxWidth(160);
                            btnXML.setMinWidth(160);
                            btnXML.setMaxHeight(80);
                            btnXML.setMinHeight(80);
                            btnPDF.setStyle("-fx-font-size:14px;");
                            btnXML.setStyle("-fx-font-size:14px;");

                            // Writes the PDF held in pdfbase64_export to nc/pdf/<CUFE>.pdf,
                            // relative to the working directory. It then opens the file with open
                            // on Mac OS X or with explorer on any other system.
                            btnPDF.setOnAction(new EventHandler() {
                                @Override
                                public void handle(Event event) {
                                    // Crear el directorio "pdf" si no existe
                                    File file;
                                    try {
                                        // documentFile rejects a CUFE whose name would resolve
                                        // outside nc/pdf; the handler then prints the error and
                                        // returns without writing.
                                        file = documentFile("nc/pdf", newNC.getCufe() + ".pdf");
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    // mkdirs creates nc/pdf on first use. If it fails, the stream
                                    // below throws and the exception is printed.
                                    file.getParentFile().mkdirs();

                                    try (FileOutputStream fos = new FileOutputStream(file)) {
                                        // Recuperar el string base64 devuelto por el servicio
                                        String b64 = pdfbase64_export;
                                        //Decode data to write to file
                                        byte[] decoder = Base64.getDecoder().decode(b64);
                                        // Guardar el contenido en el archivo
                                        fos.write(decoder);

                                        // Only the exact system name Mac OS X uses open; every
                                        // other name goes to explorer.
                                        String os = System.getProperty("os.name");
                                        if (os.equals("Mac OS X")) {
                                            new ProcessBuilder("open", file.getPath()).start();

                                        } else { // abrir modo windows
                                            ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                                            processBuilder.start();

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }

                                }
                            });
                            // Same steps as the PDF button, but with xmlbase64_export and the
                            // nc/xml folder.
                            btnXML.setOnAction(new EventHandler() {
                                @Override
                                public void handle(Event event) {
                                    // Crear el directorio "xml" si no existe
                                    File file;
                                    try {
                                        file = documentFile("nc/xml", newNC.getCufe() + ".xml");
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    file.getParentFile().mkdirs();

                                    try (FileOutputStream fos = new FileOutputStream(file)) {
                                        // Recuperar el string base64 devuelto por el servicio
                                        String b64 = xmlbase64_export;
                                        //Decode data to write to file
                                        byte[] decoder = Base64.getDecoder().decode(b64);
                                        // Guardar el contenido en el archivo
                                        fos.write(decoder);

                                        String os = System.getProperty("os.name");
                                        if (os.equals("Mac OS X")) {
                                            new ProcessBuilder("open", file.getPath()).start();

                                        } else { // abrir modo windows
                                            ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                                            processBuilder.start();

                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }

                                }
                            });

                            // The two buttons are stacked in the alert's content area in place of
                            // its body text.
                            VBox root = new VBox();
                            root.setAlignment(Pos.CENTER);
                            root.setSpacing(10);
                            root.setPadding(new Insets(10));
                            root.getChildren().addAll(btnPDF, btnXML);

                            alert.getDialogPane().setContent(root);

                            // Blocks until the alert is closed; while it is open the buttons can
                            // be pressed any number of times.
                            alert.showAndWait();

                        }

                    } else {
                        // On the SOAP path the note record itself is sent.
                        // buildDocumentoElectronico therefore reads the referenced CUFE, reception
                        // date, branch, station and lines from newNC.
                        Factura newNC = fs.notaCreditoFE(factura);
                        er = EnviarFE(newNC);

                        // Only the string 200 in codigo counts as accepted. A null codigo element
                        // throws and ends in the catch below.
                        if (er.getCodigo().getValue().equals("200")) {

                            //actualizar factura
                            newNC.setQr(er.getQr().getValue());
                            newNC.setProtocolo(er.getNroProtocoloAutorizacion().getValue());
                            newNC.setCufe(er.getCufe().getValue());
                            // newNumberNC was set while the document was built, so it is the
                            // number just sent.
                            newNC.setNumero(newNumberNC);
                            newNC.setRecepcion(er.getFechaRecepcionDGI().getValue());
                            newNC.setEstado(1);

                            newNC.setFecha(LocalDate.now());
                            fs.save(newNC);
                            // A success clears the duplicate flag, so the next note uses last
                            // number plus 1.
                            errDuplicado = false;
                            fs.updateFac(facturaaux, data);

                            limpiar();

                            Alert alert = new Alert(AlertType.INFORMATION);
                            alert.setTitle("Nota de Crédito Procesada");
                            alert.setHeaderText("CUFE: " + er.getCufe().getValue());
                            Button btnPDF = new Button("Descargar PDF");
                            Button btnXML = new Button("Descargar XML");

                            btnPDF.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILE_PDF_ALT, "16"));
                            btnXML.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.FILE_XML, "16"));
                            btnPDF.setMaxWidth(160);
                            btnPDF.setMinWidth(160);
                            btnPDF.setMaxHeight(80);
                            btnPDF.setMinHeight(80);
                            btnXML.setMaxWidth(160);
                            btnXML.setMinWidth(160);
                            btnXML.setMaxHeight(80);
                            btnXML.setMinHeight(80);
                            btnPDF.setStyle("-fx-font-size:14px;");
                            btnXML.setStyle("-fx-font-size:14px;");

                            // On this path the files are not held from the reply. Each click asks
                            // the download services again, by number, CUFE, branch and station.
                            btnPDF.setOnAction(new EventHandler() {
                                @Override
                                public void handle(Event event) {

                                    // Concatenating with "" turns the stored number into the
                                    // numeroDocumentoFiscal string sent to the service.
                                    getPDF(newNC.getNumero() + "", newNC.getCufe(), newNC.getSucursal(), newNC.getEstacion());

                                }
                            });
                            btnXML.setOnAction(new EventHandler() {
                                @Override
                                public void handle(Event event) {

                                    getXML(newNC.getNumero() + "", newNC.getCufe(), newNC.getSucursal(), newNC.getEstacion());

                                }
                            });

                            VBox root = new VBox();
                            root.setAlignment(Pos.CENTER);
                            root.setSpacing(10);
                            root.setPadding(new Insets(10));
                            root.getChildren().addAll(btnPDF, btnXML);

                            alert.getDialogPane().setContent(root);

                            alert.showAndWait();

                        } else {
                            //actualizar factura
                            newNC.setQr(null);
                            newNC.setProtocolo(null);
                            newNC.setCufe(null);
                            // Kept unsent under its own number, which a resend uses; the invoice it
                            // refers to is kept as its fiscal number.
                            newNC.setNumero(newNumberNC);
                            newNC.setNumeroFiscal(factura.getNumero());
                            newNC.setRecepcion(null);
                            newNC.setEstado(0);

                            newNC.setFecha(LocalDate.now());
                            fs.save(newNC);

                            // Exact comparison with the duplicate message. On a match,
                            // errDuplicado makes the next attempt use last number plus 2.
                            if (er.getMensaje().getValue().equals("El documento está duplicado")) {
                                System.out.println("documento duplicado para validar");
                                errDuplicado = true;

                                Alert alert = new Alert(AlertType.WARNING);
                                alert.setTitle("Erorr al procesar Nota de Crédito en DGI");
                                alert.setContentText("Documento existente, intente nuevamente procesar la nota de crédito por favor.");
                                alert.setHeaderText(null);
                                alert.showAndWait();

                            } else {
                                errDuplicado = false;
                                Alert alert = new Alert(AlertType.WARNING);
                                alert.setTitle("Erorr al procesar Nota de Crédito en DGI");
                                alert.setContentText(er.getCodigo().getValue() + " - " + er.getMensaje().getValue());
                                alert.setHeaderText(null);
                                alert.showAndWait();

                            }

                        }

                    }

                } catch (Exception ex) {
                    // Any exception ends here and resets errDuplicado, so the next attempt uses
                    // last number plus 1. This includes the IllegalStateException from
                    // buildDocumentoElectronico and a null field in the SOAP reply.
                    errDuplicado = false;
                    System.err.println(ex);
                    showError("Imprimir factura", "No se ha podido imprimir la nota de crédito.");
                }
            }
        } else {
            // Nothing is built or sent until an invoice has been chosen.
            showInfo("Factura no seleccionada", "Primero debe seleccionar una factura.");
        }

    }

    /**
     * Builds the credit-note XML for the REST transform as one string. It holds a header with
     * number, security code and environment, the company as seller, and the buyer by client type.
     * It then adds one Item per line of factura, the totals, the payment, and a reference to the
     * invoice's CUFE and reception time. As a side effect it writes newNumberNC, which is read
     * after a successful send.
     */
    public String composeXML(Factura factura) {
        //fecha de emision y consecutivo de la nota de credito
        Date fechaHoy2 = new Date();
        SimpleDateFormat fechaHoyFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
        String fechaE2 = fechaHoyFormat2.format(fechaHoy2);
        // prod gives 1, otherwise 2.
        String enviroment = prod ? "1" : "2";

        //codigo para buscar ultimo numero de nota de Credito
        Factura lastNC = fs.getLastNC();
        int lastNumberFact = 0;
        if (lastNC != null) {
            lastNumberFact = Integer.parseInt(lastNC.getNumero());
        }

        if (errDuplicado) {
            lastNumberFact = lastNumberFact + 2;
        } else {
            ++lastNumberFact;
        }

        String nFact = lastNumberFact + "";

        String n_invoice_padded = "";
        // %010d pads to ten digits; a longer number is kept whole.
        n_invoice_padded = String.format("%010d", Long.parseLong(nFact));
        newNumberNC = n_invoice_padded;

        //crear codigo de seguridad
        Random random = new SecureRandom();
        int securityCode = random.nextInt(1_000_000_000);
        String securityCodePadded = String.format("%09d", securityCode);

        int securityCodetmp = random.nextInt(1_000_000_000);
        String.format("%010d", securityCodetmp);

        // #.00 drops the leading zero below 1 (0.5 gives .50), while 0.00 keeps it (0.50), which
        // is why amounts under 1 use df3. Both round half-even and use the default locale's
        // decimal separator.
        DecimalFormat df = new DecimalFormat("#.00");
        DecimalFormat df3 = new DecimalFormat("0.00");

        // Obtenemos el tipo de pago
        String tipoPago = factura.getTipoPago();
        // Payment codes are Efectivo 02, Cheque 09, TC 03, Tarjeta Debito 04 and ACH 08. Any other
        // value gives 01 when getPagoCredito is true and stays 99 otherwise. A null tipoPago
        // throws NullPointerException.
        String pagoF = "99";

        if (tipoPago.equals("Efectivo")) {
            pagoF = "02";
        } else if (tipoPago.equals("Cheque")) {
            pagoF = "09";
        } else if (tipoPago.equals("TC")) {
            pagoF = "03";
        } else if (tipoPago.equals("Tarjeta Debito")) {
            pagoF = "04";
        } else if (tipoPago.equals("ACH")) {
            pagoF = "08";
        } else if (factura.getPagoCredito()) {
            pagoF = "01";
        }

        String xml = "";

        // The header values are fixed except the issue time, environment, padded number, station
        // and security code.
        xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Root>\n"
                + "    <Version>1.00</Version>\n"
                + "    <CountryCode>PA</CountryCode>\n"
                + "    <Header>\n"
                + "        <DocType>04</DocType>\n"
                + "        <IssuedDateTime>" + fechaE2 + "</IssuedDateTime>\n"
                + "        <AdditionalIssueType>" + enviroment + "</AdditionalIssueType>\n"
                + "        <AdditionalIssueDocInfo>\n"
                + "            <Info Name=\"TipoEmision\" Value=\"01\"/>\n"
                + "            <Info Name='NumeroDF' Value='" + n_invoice_padded + "'/>\n"
                + "            <Info Name='PtoFactDF' Value='" + estacion + "'/>\n"
                + "            <Info Name='CodigoSeguridad' Value='" + securityCodePadded + "'/>\n"
                + "            <Info Name='NaturalezaOperacion' Value=\"01\"/>\n"
                + "            <Info Name='TipoOperacion' Value=\"1\"/>\n"
                + "            <Info Name='DestinoOperacion' Value=\"1\"/>\n"
                + "            <Info Name='FormatoGeneracion' Value=\"1\"/>\n"
                + "            <Info Name='ManeraEntrega' Value=\"1\"/>\n"
                + "            <Info Name='EnvioContenedor' Value=\"1\"/>\n"
                + "            <Info Name='ProcesoGeneracion' Value=\"1\"/>\n"
                + "            <Info Name='TipoTransaccion' Value=\"1\"/>\n"
                + "            <Info Name='TipoSucursal' Value=\"2\"/>\n"
                + "        </AdditionalIssueDocInfo>\n"
                + "    </Header>\n"
                + "    <Seller>\n"
                + "        <TaxID>" + ruc + "</TaxID>\n"
                + "        <TaxIDType>" + contri_cia + "</TaxIDType>\n"
                + "        <TaxIDAdditionalInfo>\n"
                + "            <Info Name=\"DigitoVerificador\" Value='" + dv + "'/>\n"
                + "        </TaxIDAdditionalInfo>\n"
                + "        <Name><![CDATA[" + companyName + "]]></Name>\n"
                + "        <Contact>\n"
                + "            <PhoneList>\n"
                + "                <Phone>" + phoneCompany + "</Phone>\n"
                + "            </PhoneList>\n"
                + "        </Contact>\n"
                //sucursal principal
                + "        <BranchInfo>\n"
                + "            <Code>" + sucursal + "</Code>\n"
                + "            <Name>AGENCIA PRINCIPAL</Name>\n"
                + "            <AddressInfo>\n"
                + "                <Address>" + address + "</Address>\n"
                + "\n"
                + "                <City>" + correguimiento + "</City>\n"
                + "                <District>" + distrito + "</District>\n"
                + "\n"
                + "                <State>" + provincia + "</State>\n"
                + "                <Country>PA</Country>\n"
                + "            </AddressInfo>\n"
                + "            <AdditionalBranchInfo>\n"
                + "                <Info Name=\"CoordEm\" Value=\"+8.9892,-79.5201\"/>\n"
                + "                <Info Name=\"CodUbi\" Value='" + codUbicacion + "'/>\n"
                + "            </AdditionalBranchInfo>\n"
                + "        </BranchInfo>\n"
                + "    </Seller>\n"
                + "    <Buyer>\n";

        //comprador pais extranjero
        if (factura.getCliente().getType_client().equals("04")) {
            // Foreign buyers send the fixed TaxID EXTRANJERO, with the client id as passport
            // number and a fixed location code.
            xml = xml
                    + "<TaxID>EXTRANJERO</TaxID>\n"
                    + "        <TaxIDAdditionalInfo>\n"
                    + "            <Info Name='TipoReceptor' Value=\"04\"/>\n"
                    + "            <Info Name='NumPasaporte' Value='" + factura.getCliente().getCliente() + "'/>\n"
                    + "\n"
                    + "            <Info Name='PaisExt' Value='" + factura.getCliente().getCountry() + "'/>\n"
                    + "            <Info Name='CodUbi' Value=\"1-1-2\"/>\n"
                    + "        </TaxIDAdditionalInfo>\n"
                    + "        <Name><![CDATA[" + factura.getCliente().getRazonSocial() + "]]></Name>\n"
                    + "\n";
            if (factura.getCliente().getEmail() != null && factura.getCliente().getEmail().length() > 4) {
                xml = xml
                        + "        <Contact>\n"
                        + "            <EmailList>\n"
                        + "                <Email>" + factura.getCliente().getEmail() + "</Email>\n"
                        + "            </EmailList>\n"
                        + "        </Contact>\n";
            }
            xml = xml
                    + "\n"
                    + "        <AdditionlInfo>\n"
                    + "            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n"
                    + "        </AdditionlInfo>\n"
                    + "        <AddressInfo>\n"
                    + "\n"
                    + "            <City>Ancon</City>\n"
                    + "            <District>Panama</District>\n"
                    + "\n"
                    + "            <State>Panama</State>\n"
                    + "            <Country>PA</Country>\n"
                    + "        </AddressInfo>\n"
                    + "    </Buyer>\n";

            //comprador contribuyente local (01)
        } else if (factura.getCliente().getType_client().equals("01")) {
            // An empty type_contr falls back to 2, while a null one throws NullPointerException on
            // equals.
            String tipoContr = "";
            if (!(factura.getCliente().getType_contr().equals(""))) {
                tipoContr = factura.getCliente().getType_contr();
            } else {
                tipoContr = "2"; // valor por defecto
            }
            xml = xml
                    + "<TaxID>" + factura.getCliente().getCliente() + "</TaxID>\n"
                    + "        <TaxIDType>" + tipoContr + "</TaxIDType>\n"
                    + "        <TaxIDAdditionalInfo>\n"
                    + "            <Info Name='TipoReceptor' Value=\"01\"/>\n"
                    + "            <Info Name='DigitoVerificador' Value='" + factura.getCliente().getDv() + "'/>\n"
                    + "\n"
                    + "            <Info Name='CodUbi' Value='" + factura.getCliente().getCod_direccion() + "'/>\n"
                    + "        </TaxIDAdditionalInfo>\n"
                    + "        <Name><![CDATA[" + factura.getCliente().getRazonSocial() + "]]></Name>\n"
                    + "\n";
            if (factura.getCliente().getEmail() != null && factura.getCliente().getEmail().length() > 4) {
                xml = xml
                        + "        <Contact>\n"
                        + "            <EmailList>\n"
                        + "                <Email>" + factura.getCliente().getEmail() + "</Email>\n"
                        + "            </EmailList>\n"
                        + "        </Contact>\n"
                        + "\n";
            }

            xml = xml
                    + "        <AdditionlInfo>\n"
                    + "            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n"
                    + "        </AdditionlInfo>\n"
                    + "        <AddressInfo>\n"
                    + "            <Address>" + StringEscapeUtils.escapeXml10(factura.getCliente().getDireccion()) + "</Address>\n"
                    + "\n"
                    + "            <City>Ancon</City>\n"
                    + "            <District>Panama</District>\n"
                    + "\n"
                    + "            <State>Panama</State>\n"
                    + "            <Country>PA</Country>\n"
                    + "        </AddressInfo>\n"
                    + "    </Buyer>\n";

        } else if (factura.getCliente().getType_client().equals("02")) {// comprador consumidor local (02 = consumidor final)
            // Final consumers send TaxID CF and the client id as CedulaCF, with no TaxIDType or
            // verifier digit.
            xml = xml
                    + "<TaxID>CF</TaxID>\n"
                    + "        <TaxIDAdditionalInfo>\n"
                    + "            <Info Name='TipoReceptor' Value=\"02\"/>\n"
                    + "            <Info Name='CedulaCF' Value='" + factura.getCliente().getCliente() + "'/>\n"
                    + "\n"
                    + "            <Info Name='CodUbi' Value='" + factura.getCliente().getCod_direccion() + "'/>\n"
                    + "        </TaxIDAdditionalInfo>\n"
                    + "        <Name><![CDATA[" + factura.getCliente().getRazonSocial() + "]]></Name>\n"
                    + "\n";
            if (factura.getCliente().getEmail() != null && factura.getCliente().getEmail().length() > 4) {
                xml = xml
                        + "        <Contact>\n"
                        + "            <EmailList>\n"
                        + "                <Email>" + factura.getCliente().getEmail() + "</Email>\n"
                        + "            </EmailList>\n"
                        + "        </Contact>\n"
                        + "\n";
            }
            xml = xml
                    + "        <AdditionlInfo>\n"
                    + "            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n"
                    + "        </AdditionlInfo>\n"
                    + "        <AddressInfo>\n"
                    + "            <Address>" + StringEscapeUtils.escapeXml10(factura.getCliente().getDireccion()) + "</Address>\n"
                    + "\n"
                    + "            <City>Ancon</City>\n"
                    + "            <District>Panama</District>\n"
                    + "\n"
                    + "            <State>Panama</State>\n"
                    + "            <Country>PA</Country>\n"
                    + "        </AddressInfo>\n"
                    + "    </Buyer>\n";
        } else if (factura.getCliente().getType_client().equals("03")) { // GOBIERNO
            // Government buyers always send TaxIDType 2, and each of their items later carries
            // extra segment and family codes.
            xml = xml
                    + "<TaxID>" + factura.getCliente().getCliente() + "</TaxID>\n"
                    + "        <TaxIDType>2</TaxIDType>\n"
                    + "        <TaxIDAdditionalInfo>\n"
                    + "            <Info Name='TipoReceptor' Value=\"03\"/>\n"
                    + "            <Info Name='DigitoVerificador' Value='" + factura.getCliente().getDv() + "'/>\n"
                    + "\n"
                    + "            <Info Name='CodUbi' Value='" + factura.getCliente().getCod_direccion() + "'/>\n"
                    + "        </TaxIDAdditionalInfo>\n"
                    + "        <Name><![CDATA[" + factura.getCliente().getRazonSocial() + "]]></Name>\n"
                    + "\n";
            if (factura.getCliente().getEmail() != null && factura.getCliente().getEmail().length() > 4) {
                xml = xml
                        + "        <Contact>\n"
                        + "            <EmailList>\n"
                        + "                <Email>" + factura.getCliente().getEmail() + "</Email>\n"
                        + "            </EmailList>\n"
                        + "        </Contact>\n"
                        + "\n";
            }
            xml = xml
                    + "        <AdditionlInfo>\n"
                    + "            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n"
                    + "        </AdditionlInfo>\n"
                    + "        <AddressInfo>\n"
                    + "            <Address>" + StringEscapeUtils.escapeXml10(factura.getCliente().getDireccion()) + "</Address>\n"
                    + "\n"
                    + "            <City>Ancon</City>\n"
                    + "            <District>Panama</District>\n"
                    + "\n"
                    + "            <State>Panama</State>\n"
                    + "            <Country>PA</Country>\n"
                    + "        </AddressInfo>\n"
                    + "    </Buyer>\n";
        }

        xml = xml + "    <Items>\n";
        // Copies the line set into a list so it can be indexed; the order follows the set's
        // iteration order.
        List<ProductoFactura> productos = new ArrayList<>(factura.getProductos());

        // Accumulates each item's TotalWTaxes. The three grand totals and the payment amount all
        // carry this one value.
        double totalNCValue = 0;//calcular total de la nota de credito

        for (int i = 0; i < productos.size(); i++) {//se crea un elemento <Item> para cada producto
            ProductoFactura p = productos.get(i);
            double totalWB = 0;

            // The unit price is the product's catalogue price when it is non-zero, otherwise the
            // line's precio_item; the line discount is subtracted either way. For example,
            // catalogue price 0, precio_item 10, descuento 1 and cantidad 2 give precioIt 9 and
            // totalWB 18.
            double precioIt = p.getProducto().getPrecio();

            System.out.println(precioIt);
            if (precioIt == 0) {
                System.out.println("--- entro al if");
                precioIt = p.getPrecio_item() - p.getDescuento();
                totalWB = ((p.getPrecio_item() - p.getDescuento()) * p.getCantidad());
            } else {
                precioIt = precioIt - p.getDescuento();
                totalWB = ((p.getProducto().getPrecio() - p.getDescuento()) * p.getCantidad());
            }

            // The tax rate prefers the product's impuesto and falls back to the line's. With
            // precioIt 9 and rate 7, valorITBMS is 0.63 per unit.
            double valorITBMS = (precioIt * (p.getProducto().getImpuesto() != null ? p.getProducto().getImpuesto() : p.getImpuesto()) / 100);
            String itbmsV = "";
            String itbmsI = "";
            String totalV = "";
            double tmp_imp = 0;
            double TotalBDiscount = 0;
            double TotalWTaxes = 0;

            double totalWT = 0;

            // Lines with a percentage discount take that percentage off the line tax. For example,
            // valorITBMS 0.63, 10 percent and cantidad 2 give 1.26 − 0.126 = 1.134, formatted as
            // 1.13.
            if (p.getPor_descuento() != null) {

                if (valorITBMS < 1d) {//valorITBMS sin calcular descuento

                    itbmsV = df3.format(valorITBMS);
                    //ITBMS del item con descuento
                    tmp_imp = (((valorITBMS * p.getPor_descuento()) * p.getCantidad()) / 100);
                    tmp_imp = (valorITBMS * p.getCantidad()) - tmp_imp;
                    itbmsI = df3.format(tmp_imp);

                } else {//valorITBMS sin calcular descuento

                    itbmsV = df.format(valorITBMS);
                    //ITBMS del item con descuento
                    tmp_imp = (((valorITBMS * p.getPor_descuento()) * p.getCantidad()) / 100);
                    tmp_imp = (valorITBMS * p.getCantidad()) - tmp_imp;
                    itbmsI = df.format(tmp_imp);
                }

                // Line value before discount, from the catalogue price, or from precio_item ×
                // cantidad when that price is 0.
                TotalBDiscount = (p.getProducto().getPrecio()) * p.getCantidad();
                System.out.println("-----TOTAL DISC");
                System.out.println(TotalBDiscount);

                //valor total sin ITBMS
                if (TotalBDiscount == 0) {
                    TotalBDiscount = (p.getPrecio_item()) * p.getCantidad();//valor total sin ITBMS nota de credito
                }

                // Subtracts the line's discount amount descByLine from the value before discount
                // and adds the discounted tax tmp_imp.
                TotalWTaxes = TotalBDiscount - p.getDescByLine() + tmp_imp;
                totalWT = totalWB + (valorITBMS * p.getCantidad());
            } else {

                // Without a percentage discount, catalogue price 0, precio_item 10, cantidad 2 and
                // 0.63 tax per unit give TotalBDiscount 20, tax 1.26 and TotalWTaxes 21.26.
                TotalBDiscount = (p.getProducto().getPrecio()) * p.getCantidad();
                System.out.println("-----TOTAL DISC");
                System.out.println(TotalBDiscount);

                if (TotalBDiscount == 0) {
                    TotalBDiscount = (p.getPrecio_item()) * p.getCantidad(); //valor total sin ITBMS
                }

                tmp_imp = (valorITBMS * p.getCantidad());
                TotalWTaxes = TotalBDiscount + tmp_imp;//valor total con ITBMS
                totalWT = (valorITBMS * p.getCantidad());

                //crear valorITBMS para cada item
                if (valorITBMS < 1d) {

                    itbmsV = df3.format(valorITBMS);
                    itbmsI = df3.format((valorITBMS * p.getCantidad()));

                } else {
                    itbmsV = df.format(valorITBMS);
                    itbmsI = df.format((valorITBMS * p.getCantidad()));
                }
            }

            //aqui se calcula el total de la nota de credito sumando bienes (B) e itbms (WTaxes)
            totalNCValue = totalNCValue + TotalWTaxes;

            double total = precioIt + valorITBMS;
            if (total < 1d) {
                totalV = df3.format(total);
            } else {
                totalV = df.format(total);
            }

            // Tax code mapping is 7 → 01, 10 → 02, 15 → 03, and anything else, 0 included, → 00.
            // The comparison is exact on doubles, so 7.0 matches and 6.99 does not.
            Double imp = p.getProducto().getImpuesto();
            if (imp == null) {
                imp = p.getImpuesto();
            }
            String typeImpuesto;
            if (imp == 7d) {
                typeImpuesto = "01";
            } else if (imp == 10d) {
                typeImpuesto = "02";
            } else if (imp == 15d) {

                typeImpuesto = "03";
            } else {
                typeImpuesto = "00";
            }

            // Government buyers get segment and family codes next to the product code.
            if (factura.getCliente().getType_client().equals("03")) {
                xml = xml
                        + "        <Item>\n"
                        + "            <Codes>\n"
                        + "                <Code Name=\"CodigoProd\" Value='" + p.getProducto().getCodigo() + "'/>\n"
                        + "                <Code Name=\"CodCPBSabr\" Value='" + p.getCodigo_segmento() + "'/>\n"//esto de aqui es para gobierno
                        + "                <Code Name=\"CodCPBScmp\" Value='" + p.getCodigo_familia() + "'/>\n"//esto de aqui es para gobierno
                        + "            </Codes>\n";
            } else {

                xml = xml
                        + "        <Item>\n"
                        + "            <Codes>\n"
                        + "                <Code Name=\"CodigoProd\" Value='" + p.getProducto().getCodigo() + "'/>\n"
                        + "            </Codes>\n";
            }
            // Qty uses #.00, so a quantity of 0.5 prints as .50.
            xml = xml
                    + "            <Description><![CDATA[" + p.getProducto().getDescripcion() + "]]></Description>\n"
                    + "            <Qty>" + df.format(p.getCantidad()) + "</Qty>\n"
                    + "            <UnitOfMeasure>und</UnitOfMeasure>\n"
                    + "            <Price>" + df.format(precioIt) + "</Price>\n";

            // Amount is the whole-line tax itbmsI and TotalBTaxes is totalWB. TotalWTaxes,
            // SpecificTotal and TotalItem all carry TotalWTaxes.
            xml = xml
                    + "            <Taxes>\n"
                    + "                <Tax>\n"
                    + "                    <Code>" + typeImpuesto + "</Code>\n"
                    + "                    <Description>ITBMS</Description>\n"
                    + "                    <Amount>" + itbmsI + "</Amount>\n"
                    + "                </Tax>\n"
                    + "            </Taxes>\n"
                    + "            <Charges>\n"
                    + "                <Charge>\n"
                    + "                    <Amount>0.00</Amount>\n"
                    + "                </Charge>\n"
                    + "            </Charges>\n"
                    + "            <Totals>\n"
                    + "                <TotalBTaxes>" + df.format(totalWB) + "</TotalBTaxes>\n"
                    + "                <TotalWTaxes>" + df.format(TotalWTaxes) + "</TotalWTaxes>\n"
                    + "                <SpecificTotal>" + df.format(TotalWTaxes) + "</SpecificTotal>\n"
                    + "                <TotalItem>" + df.format(TotalWTaxes) + "</TotalItem>\n"
                    + "            </Totals>\n"
                    + "            <AdditionalInfo>\n"
                    + "                <Info Name=\"PrSegItem\" Value=\"0.00\"/>\n"
                    + "                <Info Name='InfEmFE' Value='" + StringEscapeUtils.escapeXml10(p.getComentario()) + "'/>\n"
                    + "            </AdditionalInfo>\n"
                    + "        </Item>";

        }//fin for principal

        xml = xml + "    </Items>\n";//cierre de tag <ITEMS>

        // QtyItems counts the lines of factura. FechaDFRef and CUFERef point back to the invoice
        // passed in, through its reception time and CUFE.
        xml = xml
                + "    <Totals>\n"
                + "        <QtyItems>" + productos.size() + "</QtyItems>\n" //cantidad de items enviados en la nota de credito
                + "        <GrandTotal>\n"
                + "            <TotalBTaxes>" + df.format(totalNCValue) + "</TotalBTaxes>\n"
                + "            <TotalWTaxes>" + df.format(totalNCValue) + "</TotalWTaxes>\n"
                + "            <InvoiceTotal>" + df.format(totalNCValue) + "</InvoiceTotal>\n"
                + "        </GrandTotal>\n"
                + "    </Totals>\n"
                + "    <Payments>\n"
                + "\n"
                + "        <Payment>\n"
                + "            <Type>" + pagoF + "</Type>\n"
                + "            <Amount>" + df.format(totalNCValue) + "</Amount>\n"
                + "        </Payment>\n"
                + "\n"
                + "    </Payments>\n"
                + "    <AdditionalDocumentInfo>\n"
                + "        <AdditionalInfo>\n"
                + "            <AditionalData>\n"
                + "                <Data> \n"
                + "                    <Info Name=\"NombEmRef\" Value=\"DEVOLUCION\"/>\n"
                + "                    <Info Name=\"FechaDFRef\" Value='" + factura.getRecepcion() + "'/>\n"//aqui esta la fecha del recibido de la factura
                + "                    <Info Name=\"CUFERef\" Value='" + factura.getCufe() + "'/> \n"//CUFE de la factura referenciada
                + "                </Data>\n"
                + "            </AditionalData>\n"
                + "            <AditionalInfo>\n"
                + "                <Info Name=\"TiempoPago\" Value=\"1\"/>\n"
                + "            </AditionalInfo>\n"
                + "        </AdditionalInfo>\n"
                + "    </AdditionalDocumentInfo></Root>";

        return xml;

    }

    /**
     * Posts the composed XML to the REST transform service and reads the JSON reply. Only code 1
     * changes factura: it gets the new CUFE, QR link, reception time, newNumberNC and estado 1,
     * and the base64 PDF and XML are kept for download. Every path returns the same factura
     * object, so callers tell success apart by estado and CUFE. Other outcomes show an alert or
     * are printed.
     */
    public Factura EnviarFEDigifact(Factura factura) {
        try {

            //crear el xml
            String xml = composeXML(factura);
            System.out.println("XML ENVIADO");
            System.out.println(xml);
            // The URL is wsdl plus the transform path, with the user name and RUC as query values
            // and XML|PDF as the requested format.
            String apiUrl = prod ? wsdl + "v2/transform/nuc?FORMAT=XML|PDF&USERNAME=" + username + "&TAXID=" + ruc : wsdl + "v2/transform/nuc?FORMAT=XML|PDF&USERNAME=" + username + "&TAXID=" + ruc;

            // Read timeout of 60 seconds; the call blocks the calling handler until the reply
            // comes or the timeout passes.
            OkHttpClient client = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS)
                    .build();

            // RequestBody.create with a media type that has no charset encodes the text as UTF-8,
            // matching the XML declaration.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/xml"), xml);

            Request request = new Request.Builder()
                    .url(apiUrl)
                    .addHeader("Content-Type", "application/xml")
                    .addHeader("Authorization", authdigifact)
                    .post(requestBody)
                    .build();
            Response response = client.newCall(request).execute();

            int responseCode = response.code();
            System.out.println("RETORNO****");
            System.out.println(response.message());
            // 401 means there is no usable token. The alert says where to generate one, and
            // factura comes back unchanged.
            if (responseCode == 401) {
                Alert alert = new Alert(AlertType.WARNING);
                alert.setTitle("Sin Token DIGIFACT");
                alert.setContentText("Genere el Token del servicio en la configuración. \nMenu:\n-> Configuración\n--> Configurar tipo de facturación\n---> Generar Key");
                alert.setHeaderText(null);
                alert.showAndWait();
            } else if (responseCode == 200) {

                // body().string() reads the whole body once. The reply is parsed as a JSON object
                // with message, code and description.
                String responseBody = response.body().string();
                System.out.println("RETORNO****");
                System.out.println(responseBody);

                // Parsear la respuesta JSON
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(responseBody, JsonObject.class);

                // Obtener los valores deseados
                jsonObject.get("message").getAsString();

                int code = jsonObject.get("code").getAsInt();
                String description = jsonObject.get("description").getAsString();

                // Code 3000 carries its details in infoDetails, and only the first entry is read.
                // Both spellings of the duplicate-number text set errDuplicado.
                if (code == 3000) {
                    //detail_error es un array, se toma el primer elemento
                    JsonArray detail_error = jsonObject.getAsJsonArray("infoDetails");
                    JsonObject firstE = detail_error.get(0).getAsJsonObject();
                    String messageCode = firstE.get("dCodRes").getAsString();
                    String messageVale = firstE.get("dMsgRes").getAsString();

                    if (messageVale.equals("Número del documento fiscal duplicado") || messageVale.equals("Número del docuemnto fiscal duplicado")) {
                        System.out.println("documento duplicado para validar");
                        errDuplicado = true;

                        Alert alert = new Alert(AlertType.WARNING);
                        alert.setTitle("Erorr al procesar Factura en DGI");
                        alert.setContentText("Documento existente, intente nuevamente procesar la factura por favor.");
                        alert.setHeaderText(null);
                        alert.showAndWait();
                    } else {
                        errDuplicado = false;
                        Alert alert = new Alert(AlertType.WARNING);
                        alert.setTitle("Error al procesar Factura en DGI");
                        alert.setContentText("Código: " + messageCode + "\n\n" + messageVale);
                        alert.setHeaderText(null);
                        alert.showAndWait();
                    }

                //si viene en 0 el error de la DGI aquí
                } else if (code == 0) {
                    // Code 0 shows the description text as it is and clears the duplicate flag.
                    errDuplicado = false;
                    Alert alert = new Alert(AlertType.WARNING);
                    alert.setTitle("Error al procesar Factura en DGI");
                    alert.setContentText(description);
                    alert.setHeaderText(null);
                    alert.showAndWait();

                    //si es igual a 1 paso
                } else if (code == 1) {
                    // Code 1 is the only success. It clears the duplicate flag and copies the
                    // reply values onto factura.
                    errDuplicado = false;
                    factura.setCufe(jsonObject.get("authNumber").getAsString());
                    factura.setQr(jsonObject.get("url").getAsString());
                    factura.setRecepcion(jsonObject.get("enrolledTimeStamp").getAsString());
                    factura.setNumero(newNumberNC);
                    factura.setEstado(1);
                    // responseData3 holds the PDF and responseData1 the XML, both base64. They
                    // overwrite whatever an earlier send stored.
                    pdfbase64_export = jsonObject.get("responseData3").getAsString();
                    xmlbase64_export = jsonObject.get("responseData1").getAsString();

                    return factura;

                }

            } else {

                // Other HTTP status codes are only printed, and factura is returned unchanged.
                System.out.println("********");
                System.out.println("Response body: " + response.message());
                System.out.println("OTHER CODE--> " + responseCode);

            }

            System.out.println("ANTES DE RETORNAR");
            return factura;

        } catch (Exception ex) {
            // Exceptions, such as a reply missing a field that is read, are logged, and factura is
            // returned as it was at that moment.
            System.out.println(ex.getMessage());
            Logger.getLogger(ArchivoFacturaFEController.class.getName()).log(Level.SEVERE, null, ex);

        }
        return factura;

    }

    /**
     * Asks the download service for the stored XML of a credit note by number, branch and station.
     * It writes the XML to nc/xml/<fe>.xml and opens it with explorer. It always returns null, so
     * results appear only as files, alerts or printed output.
     */
    public JSONArray getXML(String factura, String fe, String suc, String est) {

        try {

            // If either branch or station is null, both are replaced by this screen's settings, so
            // a stored value is never paired with a configured one.
            if (suc == null || est == null) {
                suc = sucursal;
                est = estacion;
            }

            JSONObject jo = new JSONObject();

            JSONObject jo2 = new JSONObject();

            // tipoEmision 01 and tipoDocumento 04 are the same values the SOAP path sends for the
            // note.
            jo2.put("numeroDocumentoFiscal", factura);
            jo2.put("codigoSucursalEmisor", suc);
            jo2.put("puntoFacturacionFiscal", est);
            jo2.put("tipoEmision", "01");
            jo2.put("tipoDocumento", "04");

            jo.put("datosDocumento", jo2);

            String url = "";
            if (prod) {
                url = "http://203.0.113.10/api/prod/descarga_xml";
            } else {
                url = "http://203.0.113.10/api/descarga_xml";
            }

            URL object = new URL(url);

            HttpURLConnection con = (HttpURLConnection) object.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            // The tokens travel as custom request headers, not in the JSON body.
            con.setRequestProperty("tokenEmpresa", this.tokenEmpresa);
            con.setRequestProperty("tokenPassword", this.tokenPassword);
            con.setRequestMethod("POST");

            // OutputStreamWriter uses the platform default charset. The request goes out when
            // getResponseCode is called below.
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            wr.flush();

            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();
            int HttpResult = con.getResponseCode();
            // Only HTTP 200 is read; the body lines are joined with newlines before JSON parsing.
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                String inline = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline = inline + line + "\n";
                }
                br.close();
                JSONParser parse = new JSONParser();
                JSONObject data_obj = (org.json.simple.JSONObject) parse.parse(inline);
                // The reply nests its result under DescargaXMLResult. That object is serialised
                // and parsed again into the one checked below.
                JSONObject data_result = (org.json.simple.JSONObject) data_obj.get("DescargaXMLResult");

                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());
                // codigo must be the string 200; json-simple parses a bare number as Long, which
                // would not be equal to it.
                if (json.get("codigo").equals("200")) {
                    // Crear el directorio "xml" si no existe
                    File file = documentFile("nc/xml", fe + ".xml");
                    file.getParentFile().mkdirs();

                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // Recuperar el string base64 de la respuesta
                        String b64 = (String) json.get("documento");
                        //Decode data to write to file
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        // Guardar el contenido en el archivo
                        fos.write(decoder);

                        // The XML file is opened with explorer whatever the system.
                        ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                        processBuilder.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Alert alert = new Alert(AlertType.WARNING);
                    alert.setTitle("Error al generar PDF");
                    alert.setContentText("Error al generar PDF");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }
            } else {
                System.out.println(con);
                System.out.println(con.getResponseMessage());
            }

        } catch (Exception e) {

            e.printStackTrace();

        }
        return null;
    }

    /**
     * Same request and reply handling as getXML, but against the PDF endpoint, reading
     * DescargaPDFResult and writing to nc/pdf. The file is opened with open on Mac OS X and with
     * explorer elsewhere. It always returns null.
     */
    public JSONArray getPDF(String factura, String fe, String suc, String est) {

        try {
            // Both values fall back together when either is null, as in getXML.
            if (suc == null || est == null) {
                suc = sucursal;
                est = estacion;
            }

            JSONObject jo = new JSONObject();

            JSONObject jo2 = new JSONObject();

            jo2.put("numeroDocumentoFiscal", factura);
            jo2.put("codigoSucursalEmisor", suc);
            jo2.put("puntoFacturacionFiscal", est);
            jo2.put("tipoEmision", "01");
            jo2.put("tipoDocumento", "04");

            jo.put("datosDocumento", jo2);

            String url = "";
            if (prod) {
                url = "http://203.0.113.10/api/prod/descarga_pdf";
            } else {
                url = "http://203.0.113.10/api/descarga_pdf";
            }

            URL object = new URL(url);

            HttpURLConnection con = (HttpURLConnection) object.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("tokenEmpresa", tokenEmpresa);
            con.setRequestProperty("tokenPassword", tokenPassword);
            con.setRequestMethod("POST");

            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            wr.flush();

            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();
            int HttpResult = con.getResponseCode();

            if (HttpResult == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                String inline = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline = inline + line + "\n";
                }
                br.close();
                JSONParser parse = new JSONParser();
                JSONObject data_obj = (org.json.simple.JSONObject) parse.parse(inline);
                // The result key here is DescargaPDFResult instead of getXML's DescargaXMLResult.
                JSONObject data_result = (org.json.simple.JSONObject) data_obj.get("DescargaPDFResult");
                System.out.println(data_result);

                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());
                // Only the string 200 leads to decoding the documento field into the file.
                if (json.get("codigo").equals("200")) {
                    // Crear el directorio "pdf" si no existe
                    File file = documentFile("nc/pdf", fe + ".pdf");
                    file.getParentFile().mkdirs();

                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // Recuperar el string base64 de la respuesta
                        String b64 = (String) json.get("documento");
                        // Decode data to write to file
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        // Guardar el contenido en el archivo
                        fos.write(decoder);

                        String os = System.getProperty("os.name");
                        if (os.equals("Mac OS X")) {
                            new ProcessBuilder("open", file.getPath()).start();
                        } else { // abrir modo windows
                            ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                            processBuilder.start();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Alert alert = new Alert(AlertType.WARNING);
                    alert.setTitle("Error al generar PDF");
                    alert.setContentText("Error al generar PDF");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }
            } else {
                System.out.println(con);
                System.out.println(con.getResponseMessage());
            }

        } catch (Exception e) {

            e.printStackTrace();

        }
        return null;
    }

    /**
     * Points the SOAP port at wsdl, fills documentoElectronico from factura and sends it with the
     * tokens. The reply is returned as it is, and onProcesar reads its codigo. An exception while
     * building stops the method before port.enviar runs.
     */
    public EnviarResponse EnviarFE(Factura factura) {
        // Setting the endpoint on each call uses whatever wsdl visualize last copied from the
        // settings.
        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, wsdl); //Endpoint de acceso al servicio
        buildDocumentoElectronico(factura);//construye el DocumentoElectronico a enviar
        System.out.println("PASO 3");
        EnviarResponse enviarResponse = port.enviar(tokenEmpresa, tokenPassword, documentoElectronico);
        System.out.println("PASO 4");
        return enviarResponse;
    }

    //Construye el DocumentoElectronico a partir de la factura
    private void buildDocumentoElectronico(Factura factura) {

        // Exceptions in this method are printed and rethrown, so EnviarFE does not send a
        // partly built document. documentoElectronico and datosTransaccion are fields reused
        // across calls.
        try {

            /* ------------------Datos - Cliente----------------------- */
            Cliente cliente = new Cliente();
            // Foreign buyers (04) get id, country and contact. Every other type gets taxpayer type
            // (2 when empty), RUC, verifier digit and full address, with the foreign fields set to
            // empty strings.
            cliente.setTipoClienteFE(factory.createClienteTipoClienteFE(factura.getCliente().getType_client()));
            if (factura.getCliente().getType_client().equals("04")) {
                cliente.setRazonSocial(factory.createClienteRazonSocial(factura.getCliente().getRazonSocial()));
                cliente.setTipoIdentificacion(factory.createClienteTipoIdentificacion("01"));
                cliente.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(factura.getCliente().getCliente()));
                cliente.setPaisExtranjero(factory.createClientePaisExtranjero(factura.getCliente().getCountry()));
                cliente.setTelefono1(factory.createClienteTelefono1(factura.getCliente().getTelefono()));
                cliente.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getCliente().getEmail()));
                cliente.setPais(factory.createClientePais("PA"));
                cliente.setPaisOtro(factory.createClientePaisOtro(""));
            } else {
                if (!(factura.getCliente().getType_contr().equals(""))) {
                    cliente.setTipoContribuyente(factory.createClienteTipoContribuyente(factura.getCliente().getType_contr()));
                } else {
                    cliente.setTipoContribuyente(factory.createClienteTipoContribuyente("2"));
                }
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

                cliente.setPais(factory.createClientePais("PA"));
                cliente.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(""));
                cliente.setPaisExtranjero(factory.createClientePaisExtranjero(""));
            }
            // cliente is new on each call, but datosTransaccion is the shared field, so its client
            // is replaced every time.
            datosTransaccion.setCliente(factory.createCliente(cliente));

            /*codigo para crear la nota de credito*/
            Factura lastNC = fs.getLastNC();
            int lastNumberFact = 0;
            if (lastNC != null) {
                lastNumberFact = Integer.parseInt(lastNC.getNumero());
            }

            if (errDuplicado) {
                lastNumberFact = lastNumberFact + 2;
            } else {
                ++lastNumberFact;
            }

            String nFact = lastNumberFact + "";
            String n_invoice_padded = String.format("%010d", Long.parseLong(nFact));
            newNumberNC = n_invoice_padded;

            /* ------------------Datos - Transacción----------------------- */
            datosTransaccion.setNumeroDocumentoFiscal(factory.createDatosTransaccionNumeroDocumentoFiscal(nFact));
            datosTransaccion.setTipoEmision(factory.createDatosTransaccionTipoEmision("01")); // Valor 01
            datosTransaccion.setFechaInicioContingencia(factory.createDatosTransaccionFechaInicioContingencia(""));
            datosTransaccion.setMotivoContingencia(factory.createDatosTransaccionMotivoContingencia(""));
            datosTransaccion.setTipoDocumento(factory.createDatosTransaccionTipoDocumento("04"));
            // The station and, below, the branch come from the factura passed in, not from the
            // screen settings.
            datosTransaccion.setPuntoFacturacionFiscal(factory.createDatosTransaccionPuntoFacturacionFiscal(factura.getEstacion()));

            Date fechaHoy2 = new Date();
            SimpleDateFormat fechaHoyFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
            String fechaE2 = fechaHoyFormat2.format(fechaHoy2);
            datosTransaccion.setFechaEmision(factory.createDatosTransaccionFechaEmision(fechaE2));

            datosTransaccion.setFechaSalida(factory.createDatosTransaccionFechaSalida(""));
            datosTransaccion.setNaturalezaOperacion(factory.createDatosTransaccionNaturalezaOperacion("01")); // Valor 01
            datosTransaccion.setTipoOperacion(factory.createDatosTransaccionTipoOperacion("1")); // Valor 1
            datosTransaccion.setDestinoOperacion(factory.createDatosTransaccionDestinoOperacion("1")); // Valor 1
            datosTransaccion.setFormatoCAFE(factory.createDatosTransaccionFormatoCAFE("1")); // Valor 1
            datosTransaccion.setEntregaCAFE(factory.createDatosTransaccionEntregaCAFE("1")); // Valor 1
            datosTransaccion.setEnvioContenedor(factory.createDatosTransaccionEnvioContenedor("1")); // Valor 1
            datosTransaccion.setProcesoGeneracion(factory.createDatosTransaccionProcesoGeneracion("1")); // Valor 1
            datosTransaccion.setTipoVenta(factory.createDatosTransaccionTipoVenta("1")); // Valor 1
            // The comment is read from tfComment at build time, so it must still hold the text
            // when EnviarFE runs; limpiar clears it.
            datosTransaccion.setInformacionInteres(factory.createDatosTransaccionInformacionInteres(tfComment.getText()));

            /* ------------------Datos Fiscales Referenciados ---------------------- */
            ListaDocsFiscalReferenciados listaDocsFiscalReferenciados = new ListaDocsFiscalReferenciados();
            DocFiscalReferenciado docFiscalReferenciado = new DocFiscalReferenciado();
            // The referenced document's CUFE and date come from the factura passed in, which
            // onProcesar supplies as newNC.
            docFiscalReferenciado.setCufeFEReferenciada(factory.createDocFiscalReferenciadoCufeFEReferenciada(factura.getCufe()));
            docFiscalReferenciado.setFechaEmisionDocFiscalReferenciado(factory.createDocFiscalReferenciadoFechaEmisionDocFiscalReferenciado(factura.getRecepcion()));
            listaDocsFiscalReferenciados.getDocFiscalReferenciado().add(docFiscalReferenciado);
            datosTransaccion.setListaDocsFiscalReferenciados(factory.createListaDocsFiscalReferenciados(listaDocsFiscalReferenciados));

            /* ------------------Sucursal Emisor----------------------- */
            documentoElectronico.setCodigoSucursalEmisor(factory.createDocumentoElectronicoCodigoSucursalEmisor(factura.getSucursal())); // En caso de tener más de una sucursal, indicar el código de la sucursal.
            documentoElectronico.setTipoSucursal(factory.createDocumentoElectronicoTipoSucursal("")); // Si no tiene información, enviar vacio
            documentoElectronico.setDatosTransaccion(factory.createDatosTransaccion(datosTransaccion));

            /* ------------------Lista de Items----------------------- */
            ListaItems items = new ListaItems();
            // The accumulators are reset here, before the lambda adds each line to them.
            AllITBMS = 0d;
            allTotalProducts = 0d;
            allSubtotal = 0d;
            factura.getProductos().stream().forEach(p -> {
                Item item = new Item();
                item.setDescripcion(factory.createItemDescripcion(p.getProducto().getDescripcion()));
                item.setCodigo(factory.createItemCodigo(p.getProducto().getCodigo()));
                item.setUnidadMedida(factory.createItemUnidadMedida("und"));

                DecimalFormat df = new DecimalFormat("#.00");
                DecimalFormat df3 = new DecimalFormat("0.00");

                // Line amount after discount. For example, precio_item 10, descuento 1 and
                // cantidad 2 give 18; with impuesto 7 the tax is 1.26 and the line total 19.26,
                // which are added to AllITBMS, allSubtotal and allTotalProducts.
                double precioIt = p.getPrecio_item() * p.getCantidad() - (p.getDescuento() * p.getCantidad());
                // Discounted unit price, sent as PrecioUnitario.
                double precioItx2 = p.getPrecio_item() - p.getDescuento();
                double valorITBMS = (precioIt * p.getImpuesto()) / 100;

                AllITBMS = AllITBMS + valorITBMS;

                double total = precioIt + valorITBMS;

                allTotalProducts += total;
                allSubtotal += precioIt;
                item.setCantidad(factory.createItemCantidad(df.format(p.getCantidad())));
                item.setFechaFabricacion(factory.createItemFechaFabricacion(""));
                item.setFechaCaducidad(factory.createItemFechaCaducidad(""));
                item.setInfoItem(factory.createItemInfoItem(""));

                if (p.getPrecio_venta() < 1d) {
                    item.setPrecioUnitario(factory.createItemPrecioUnitario(df3.format(precioItx2)));
                } else {
                    item.setPrecioUnitario(factory.createItemPrecioUnitario(df.format(precioItx2)));
                }
                item.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento("0.00"));

                if (precioIt < 1d) {
                    item.setPrecioItem(factory.createItemPrecioItem(df3.format(precioIt)));
                } else {
                    item.setPrecioItem(factory.createItemPrecioItem(df.format(precioIt)));
                }

                item.setPrecioAcarreo(factory.createItemPrecioAcarreo("0.00"));
                item.setPrecioSeguro(factory.createItemPrecioSeguro(""));

                if (total < 1d) {
                    item.setValorTotal(factory.createItemValorTotal(df3.format(total)));
                } else {
                    item.setValorTotal(factory.createItemValorTotal(df.format(total)));
                }

                item.setCodigoGTIN(factory.createItemCodigoGTIN(""));
                item.setCantGTINCom(factory.createItemCantGTINCom(""));
                item.setCodigoGTINInv(factory.createItemCodigoGTINInv(""));
                item.setCantGTINComInv(factory.createItemCantGTINComInv(""));

                String typeImpuesto = "00";
                double itbmsT = p.getImpuesto();
                // This path reads only the line's impuesto: 7 → 01, 10 → 02, 15 → 03, otherwise
                // 00. composeXML prefers the product's rate.
                if (itbmsT == 7d) {
                    typeImpuesto = "01";
                } else if (itbmsT == 10d) {
                    typeImpuesto = "02";
                } else if (itbmsT == 15d) {
                    typeImpuesto = "03";
                } else {
                    typeImpuesto = "00";
                }

                item.setTasaITBMS(factory.createItemTasaITBMS(typeImpuesto));

                if (valorITBMS < 1d) {
                    item.setValorITBMS(factory.createItemValorITBMS(df3.format(valorITBMS)));
                } else {
                    item.setValorITBMS(factory.createItemValorITBMS(df.format(valorITBMS)));
                }

                item.setTasaISC(factory.createItemTasaISC(""));
                item.setValorISC(factory.createItemValorISC(""));
                item.setUnidadMedidaCPBS(factory.createItemUnidadMedidaCPBS("")); //gobierno
                item.setCodigoCPBSAbrev(factory.createItemCodigoCPBSAbrev(p.getCodigo_segmento())); //Gobierno
                item.setCodigoCPBS(factory.createItemCodigoCPBS(p.getCodigo_familia())); //gobierno
                // Each item is inserted at index 0, so the list ends up in the reverse of
                // getProductos() iteration order.
                items.getItem().add(0, item);
            });
            documentoElectronico.setListaItems(factory.createListaItems(items));

            /* ------------------Totales SubTotales----------------------- */
            DecimalFormat df2 = new DecimalFormat("#.00");
            DecimalFormat df3 = new DecimalFormat("0.00");

            TotalesSubTotales totalesSubTotales = new TotalesSubTotales();
            // NroItems comes from qtyItems, set in onProcesar, not from the size of the item list
            // just built.
            totalesSubTotales.setNroItems(factory.createTotalesSubTotalesNroItems(qtyItems + ""));
            totalesSubTotales.setTiempoPago(factory.createTotalesSubTotalesTiempoPago("1"));
            totalesSubTotales.setTotalAcarreoCobrado(factory.createTotalesSubTotalesTotalAcarreoCobrado(""));
            totalesSubTotales.setTotalDescuento(factory.createTotalesSubTotalesTotalDescuento("0.00"));

            // factura.getTotal() only picks the format pattern; the value sent in all three fields
            // is allTotalProducts.
            if (factura.getTotal() < 1d) {
                totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df3.format(allTotalProducts)));
                totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df3.format(allTotalProducts)));
                totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df3.format(allTotalProducts)));
            } else {
                double _total = factura.getSubtotal() - factura.getDescuento();
                totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df2.format(allTotalProducts)));
                totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df2.format(allTotalProducts)));
                totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df2.format(allTotalProducts)));
            }

            totalesSubTotales.setTotalISC(factory.createTotalesSubTotalesTotalISC(""));

            // factura.getImpuesto() picks the pattern; the value comes from AllITBMS.
            if (factura.getImpuesto() < 1d) {
                totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df3.format(AllITBMS)));
            } else {
                totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df2.format(AllITBMS)));
            }

            if (factura.getImpuesto() < 1d) {
                totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df3.format(AllITBMS)));
            } else {
                totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df2.format(AllITBMS)));
            }

            // TotalPrecioNeto is allSubtotal, the sum of the discounted amounts before tax.
            if (factura.getSubtotal() < 1d) {
                totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df3.format(allSubtotal)));
            } else {
                totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df2.format(allSubtotal)));
            }

            totalesSubTotales.setVuelto(factory.createTotalesSubTotalesVuelto("0.00"));
            totalesSubTotales.setValorSeguroCobrado(factory.createTotalesSubTotalesValorSeguroCobrado(""));

            /* ------------------Forma de Pago----------------------- */
            FormaPago formaPago = new FormaPago();
            ListaFormaPago listaFormaPago = new ListaFormaPago();
            // Same payment-code mapping as composeXML.
            String tipoPago = factura.getTipoPago();
            String pagoF = "99";

            if (tipoPago.equals("Efectivo")) {
                pagoF = "02";
            } else if (tipoPago.equals("Cheque")) {
                pagoF = "09";
            } else if (tipoPago.equals("TC")) {
                pagoF = "03";
            } else if (tipoPago.equals("Tarjeta Debito")) {
                pagoF = "04";
            } else if (tipoPago.equals("ACH")) {
                pagoF = "08";
            } else if (factura.getPagoCredito()) {
                pagoF = "01";
            }

            formaPago.setFormaPagoFact(factory.createFormaPagoFormaPagoFact(pagoF));
            if (factura.getTotal() < 1d) {
                formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df3.format(allTotalProducts))); // Monto Pagado
            } else {
                formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df2.format(allTotalProducts))); // Monto Pagado
            }

            // Only the fallback code 99 carries a fixed description text.
            if (pagoF.equals("99")) {
                formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago("Pago mediante plataforma Yappy"));
            } else {
                formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago(""));
            }

            // A single payment entry covering the full allTotalProducts amount.
            listaFormaPago.getFormaPago().add(0, formaPago);
            totalesSubTotales.setListaFormaPago(factory.createListaFormaPago(listaFormaPago));

            /* ------------------Retencción ----------------------- */
            Retencion retencion = new Retencion();
            retencion.setCodigoRetencion(factory.createRetencionCodigoRetencion("1"));
            retencion.setMontoRetencion(factory.createRetencionMontoRetencion("0.00"));

            // Prints the built parts as formatted XML through toXml; printing leaves them
            // unchanged.
            System.out.println(toXml(documentoElectronico.getListaItems()));

            documentoElectronico.setTotalesSubTotales(factory.createTotalesSubTotales(totalesSubTotales));
            System.out.println(toXml(documentoElectronico.getTotalesSubTotales()));
            System.out.println(toXml(documentoElectronico.getDatosTransaccion()));
        } catch (Exception e) {
            System.out.println("Exception :" + e.toString());
            // Wrapping the error in IllegalStateException aborts EnviarFE, and the catch in
            // onProcesar reports it to the user.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Marshals a JAXBElement with a context made for its value's class, with formatted output. It
     * returns an empty string if marshalling fails. baos.toString() decodes with the platform
     * default charset.
     */
    public String toXml(JAXBElement element) {
        try {
            JAXBContext jc = JAXBContext.newInstance(element.getValue().getClass());
            Marshaller marshaller = jc.createMarshaller();
            marshaller.setProperty("jaxb.formatted.output", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            marshaller.marshal(element, baos);
            return baos.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @FXML
    private void onCancelar(ActionEvent event) {
        limpiar();
    }

    /**
     * Empties the table, sets factura to null and clears the comment. facturaaux and
     * filter_factura keep their values.
     */
    private void limpiar() {
        tvFactura.getItems().clear();
        factura = null;
        tfComment.clear();
    }

    /**
     * Total for an edited quantity, with tax on precio_venta and no discount. For example,
     * precio_venta 10, impuesto 7 and a new quantity of 3 give tax 0.7 and 3 × 10.7 = 32.1.
     */
    private Double calculateTotalByNewCantidad(CellEditEvent<ProductoFactura, Double> value) {
        ProductoFactura _pf = value.getRowValue();
        double _impuesto = (_pf.getPrecio_venta() * ((_pf.getImpuesto()) / 100));
        return value.getNewValue() * (_pf.getPrecio_venta() + _impuesto);
    }

    /**
     * Builds a return-line command in this order: d, a tax digit from getCodigoImpuestoDevolucion,
     * the price as digits with two implied decimals, the quantity with three implied decimals
     * followed by a space, then the description. For example, impuesto 7, precio 12.5, cantidad 2
     * and Cafe give d1, 0000001250, 00002000 and a space, then Cafe.
     */
    public String facturarArticulo(Float precio, Float cantidad, Double impuesto, String descripcion) {
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        simbolos.setDecimalSeparator('.');

        String comando = "d" + this.getCodigoImpuestoDevolucion(impuesto);

        // The integer part is never cut, so a price of 100,000,000 or more yields more than ten
        // digits.
        DecimalFormat fmt = new DecimalFormat("00000000.00");
        fmt.setDecimalFormatSymbols(simbolos);
        comando = comando + fmt.format(precio).replace(".", "");

        // The space inside the pattern is a literal suffix, so the quantity ends with a space that
        // separates it from the description.
        fmt = new DecimalFormat("00000.000 ");
        fmt.setDecimalFormatSymbols(simbolos);
        comando = comando + fmt.format(cantidad).replace(".", "");

        comando = comando + descripcion;

        return comando;
    }

    /**
     * Resolves name inside folder, relative to the working directory. Any name whose canonical
     * parent is not exactly that folder is refused, such as ../x.pdf or a/b.pdf. It does not
     * create the folder.
     */
    private static File documentFile(String folder, String name) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        if (!base.equals(file.getParentFile())) {
            throw new IOException("Nombre de archivo no válido: " + name);
        }
        return file;
    }

    /**
     * Register tax digit: null or 0 → 0, 7 → 1, 10 → 2, and anything else, 15 included, → 0.
     */
    private String getCodigoImpuestoDevolucion(Double impuesto) {
        if (impuesto == null || impuesto == 0.0d) {
            return "0";
        } else if (impuesto == 7d) {
            return "1";
        } else if (impuesto == 10d) {
            return "2";
        } else {
            return "0";
        }
    }

}
