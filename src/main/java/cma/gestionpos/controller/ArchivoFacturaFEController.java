/*
 * Runs an invoice form: a client, a table of ProductoFactura lines and a payment type, with
 * subtotal, tax, discount and total fields recomputed from the table after each edit. guardar
 * validates the form, builds a Factura and, once FacturaDialog confirms, onImprimir sends it.
 * Depending on pac, it goes either as the XML string from composeXML posted over HTTP, or as the
 * JAXB DocumentoElectronico from buildDocumentoElectronico sent through the SOAP port. Accepted
 * invoices are saved with estado 1 and offered for PDF and XML download and, when enabled, ticket
 * printing. visualize must run first, since it numbers the invoice and copies the endpoint, tokens
 * and company values the builders read.
 */
package cma.gestionpos.controller;
import cma.gestionpos.GestionPos;
import cma.gestionpos.gui.BorrarActionTableCell;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.FacturaDialog;
import cma.gestionpos.gui.ModelStringConverter;
import cma.gestionpos.gui.PercentageDoubleStringCoverter;
import cma.gestionpos.gui.SafeDoubleQTYConverter;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.gui.UpdateProductActionTableCell;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Cotizacion;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.Familia;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.model.Segmento;
import cma.gestionpos.repository.SegmentoRepository;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.CorreguimientoService;
import cma.gestionpos.service.CotizacionService;
import cma.gestionpos.service.DistritoService;
import cma.gestionpos.service.FacturaService;
import cma.gestionpos.service.FamiliaService;
import cma.gestionpos.service.ProductoService;
import cma.gestionpos.service.ProvinciaService;
import cma.gestionpos.service.SegmentoService;
import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;
import com.github.anastaciocintra.output.PrinterOutputStream;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.sun.xml.ws.client.ClientTransportException;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;
import java.awt.image.BufferedImage;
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
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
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
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;
import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.ws.BindingProvider;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.apache.commons.lang3.StringUtils;
import org.datacontract.schemas._2004._07.services.EnviarResponse;
import org.datacontract.schemas._2004._07.services_objcomprobante.DatosTransaccion;
import org.datacontract.schemas._2004._07.services_objcomprobante.DescuentoBonificacion;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocFiscalReferenciado;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocumentoElectronico;
import org.datacontract.schemas._2004._07.services_objcomprobante.FormaPago;
import org.datacontract.schemas._2004._07.services_objcomprobante.Item;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaDescBonificacion;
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
 * A Spring component that is also a JavaFX controller, with its fields injected from FXML.
 * Builds the electronic invoice XML. The seller and branch fields are read as they are, with no
 * defaults applied here.
 */
@Component
public class ArchivoFacturaFEController extends BaseController implements Initializable {

    /**
     * Saves each accepted invoice and returns the last stored number that updateNumFac and
     * sumNumberDocument increment. It also supplies the product and client lists behind the search
     * dialogs.
     */
    @Autowired
    private FacturaService facturas;

    /**
     * Gives the quotes listed by loadBudget through findNotaCreditoFalse. Once an invoice built
     * from a quote reaches estado 1, it marks that quote as invoiced through updateStatusFac.
     */
    @Autowired
    private CotizacionService cotizacionservice;

    @Autowired
    private SegmentoRepository srepo;

    /**
     * Looked up by exact code in searchOrInsertProduct; a null result falls back to the product
     * search dialog.
     */
    @Autowired
    private ProductoService ps;

    /**
     * Handed, together with pservice, cservice and cs, to ClienteFERegistrarController.showScreen
     * in onNewClient.
     */
    @Autowired
    private DistritoService dservice;

    @Autowired
    private ProvinciaService pservice;

    @Autowired
    private CorreguimientoService cservice;

    /**
     * Provides lastClient for selectClient and persists client edits in guardar; the saved
     * instance it returns replaces clienteActual.
     */
    @Autowired
    private ClienteService cs;

    /**
     * Source of every segment listed in the item editor; each is copied with its name upper-cased.
     */
    @Autowired
    private SegmentoService sservice;

    /**
     * Queried with the chosen segment id each time the editor's segment selection changes, to
     * refill the family box.
     */
    @Autowired
    private FamiliaService fservice;

    //CONTROLES DEL FORMULARIO

    @FXML
    private JFXButton btnDetailFact;

    @FXML
    private JFXTextField tfCliente;

    @FXML
    private JFXTextField tfRazonSocial;

    @FXML
    private JFXTextField tfEmail;

    @FXML
    private JFXTextField tfDireccion;

    @FXML
    private JFXTextField tfTelefono;

    @FXML
    private JFXTextField tfComment;

    /**
     * Its trimmed text is the exact code searchOrInsertProduct looks up and the first filter of
     * the product dialog; pressing Enter here runs that search.
     */
    @FXML
    private JFXTextField tfProducto;

    /**
     * The table rows are the invoice lines. actualizarFactura recomputes every total from them,
     * and guardar copies them into the Factura when saving.
     */
    @FXML
    private TableView<ProductoFactura> tvProducto;

    @FXML
    private TableColumn<ProductoFactura, String> tcCodigo;

    @FXML
    private TableColumn<ProductoFactura, String> tcDescripcion;

    /**
     * startEditProduct opens this column's editor on the last row, so a newly added line starts
     * with its quantity.
     */
    @FXML
    private TableColumn<ProductoFactura, Double> tcCantidad;

    @FXML
    private TableColumn<ProductoFactura, Double> tcPrecio;

    @FXML
    private TableColumn<ProductoFactura, Double> tcDescuento;


    /**
     * Edits are limited to the 0, 7, 10 and 15 choices given in initialize. The builders map 7, 10
     * and 15 to tax codes and any other rate to "00".
     */
    @FXML
    private TableColumn<ProductoFactura, Double> tcImpuesto;

    @FXML
    private TableColumn<ProductoFactura, Double> tcTotal;

    @FXML
    private Label tipoPago;

    /**
     * Its entry strings are compared literally in composeXML, buildDocumentoElectronico and
     * onChangePago, so renaming an entry changes the payment code sent.
     */
    @FXML
    private JFXComboBox<String> cbxTipoPago;

    /**
     * Every text change recomputes tfCambio through updateChange.
     */
    @FXML
    private JFXTextField tfMontoRecibido;

    @FXML
    private Label montoRecibido;

    @FXML
    private JFXTextField tfCambio;

    @FXML
    private Label cambio;

    /**
     * Holds the ten-digit, zero-padded number written by updateNumFac or sumNumberDocument.
     * buildDocumentoElectronico reads the number to send from here rather than from the Factura.
     */
    @FXML
    private JFXTextField tfFaccturaNo;

    @FXML
    private JFXTextField tfSubtotal;

    @FXML
    private JFXTextField tfImpuesto;

    /**
     * Shows an en-US currency string such as "$1,234.50"; textNumber strips the dollar sign and
     * commas before parsing.
     */
    @FXML
    private JFXTextField tfTotal;

    /**
     * Normally written by actualizarFactura as a currency string. With cbxDescuento checked the
     * user types a plain amount instead, which actualizarFacturaDiscount and
     * buildDocumentoElectronico parse as a bare number, so a "$" in it makes the parse throw.
     */
    @FXML
    private JFXTextField tfDecuento;

    /**
     * When checked, the discount becomes one invoice-wide amount typed into tfDecuento instead of
     * the sum of line discounts.
     */
    @FXML
    private JFXCheckBox cbxDescuento;

    /**
     * Holds the delete button of each row; its callback recalculates the totals.
     */
    @FXML
    private TableColumn<?, ?> tcActions;


    /**
     * Holds the edit button of each row, which opens updateItems for that line.
     */
    @FXML
    private TableColumn<?, ?> tcActions1;

    /**
     * Shown only when isZonaLibre is set. It opens the dialog for the extra totals that are joined
     * into the zona libre information string.
     */
    @FXML
    private JFXButton btnTotalFact;

    /**
     * Checking it hides the payment combo and makes guardar save the invoice as credit and unpaid.
     */
    @FXML
    private JFXCheckBox cbxPagoCredito;


    /**
     * The client being invoiced. It is null until chosen from the search, a quote or selectClient,
     * and guardar refuses to save while it is null.
     */
    private Cliente clienteActual;

    //datos auxiliares
    private int producto_index = 0;

    /**
     * Set by loadBudgetFact and cleared by limpiarGui; while true, guardar marks the invoice as
     * made from quote fromCotizacion.
     */
    boolean isUpdate;

    /**
     * Number of the quote loaded into the form; after the invoice reaches estado 1, guardar passes
     * it to updateStatusFac.
     */
    private String fromCotizacion;

    public boolean Respuesta;
    /**
     * Copied from configuration. When false, the success dialog offers only PDF and XML and no
     * ticket is printed.
     */
    public boolean useP;
    /**
     * With useP also set, the ticket prints as soon as the invoice is accepted.
     */
    public boolean pAutomatic;
    /**
     * Switches on the extra detail and totals buttons, the lote and formulación fields in the item
     * editor, and the adx-coded information strings in the SOAP document.
     */
    public boolean isZonaLibre;
    /**
     * guardar copies it onto the invoice after sending, writing an empty string when it is null.
     */
    private String numeroFiscal;

    /**
     * Shared by all instances and always gives two decimals, e.g. 3.456 becomes "3.46" and 5
     * becomes "5.00".
     * This class-level "0.00" format is shadowed by a local df inside the item loop.
     */
    private static final DecimalFormat df = new DecimalFormat("0.00");

    private FilteredList<Cliente> filter_cliente;
    /**
     * Rebuilt by loadProductList each time the product search dialog is shown.
     */
    private FilteredList<Producto> filter_producto;
    private FilteredList<Cotizacion> filter_cotizacion;
    private Stage primaryStage;

    //VARIABLES PARA LA COMPOSICION DEL ARCHIVO

    String wsdl;
    /**
     * Sent as the USERNAME query parameter of the HTTP transform URL.
     */
    String username;
    /**
     * provincia, distrito and correguimiento are written into the seller address of composeXML as
     * State, District and City.
     */
    String provincia;
    String distrito;
    /**
     * Written as the CodUbi value of the seller branch.
     */
    String codUbicacion;
    String correguimiento = "";
    /**
     * tokenEmpresa and tokenPassword are sent as request headers by getPDF and getXML, and as the
     * first two arguments of the SOAP enviar call.
     */
    String tokenEmpresa = "";
    String tokenPassword = "";
    /**
     * Compared with one fixed string in onImprimir and visualize to choose the HTTP transform
     * path; any other value uses the SOAP path.
     */
    String pac = "";
    /**
     * Sent verbatim as the Authorization header of the HTTP transform request; a 401 reply leads
     * to the alert asking to generate a key.
     */
    String authdigifact = "";
    /**
     * Branch code written into both documents and sent when downloading a PDF or XML.
     */
    String sucursal = "";
    /**
     * Billing point code, written as PtoFactDF or PuntoFacturacionFiscal and stored on each saved
     * invoice.
     */
    String estacion;
    /**
     * Filled from the same getPhone value as phone. This copy goes into the seller contact of
     * composeXML; the other goes onto the printed ticket.
     */
    String phoneCompany;

    /**
     * Written as the seller TaxIDType in composeXML.
     */
    String contri_cia = "";
    String companyName = "";
    String ruc;
    String dv = "";
    String phone = "";
    String address = "";
    /**
     * Name used to look up the print service in printFact.
     */
    String printer = "";
    /**
     * Base64 PDF of the most recent accepted HTTP-path invoice, set by EnviarFEDigifact and
     * decoded when the dialog's PDF button is clicked; xmlbase64_export does the same for the XML.
     */
    String pdfbase64_export = "";
    String xmlbase64_export = "";


    /**
     * Terms, address, order number, box count and weight are edited in addInfoFac and joined as
     * adx01 to adx05 in the zona libre information string; limpiarGui blanks them.
     */
    String terminoVenta;
    String direccionEntrega;
    String numpedido;
    String numcajas;
    String pesofact;
    /**
     * The six totals sent as adx06 to adx11 are edited in addInfoTotal; like the fields above,
     * they last until limpiarGui clears them.
     */
    String totalexcol;
    String dochadling;
    String fobcolon;
    String ground;
    String insura;
    String totalcif;

    // true: production environment, false: test environment
    boolean prod = false;
    //VARIABLES FACTURA DUPLICADA
    /**
     * Set to true only when the service reports a duplicate, and reset to false on success or any
     * other error.
     * When set, the next build advances the document number before using it.
     */
    boolean errDuplicado = false;


    /**
     * Created when the controller is built, so the service and its port exist before visualize
     * supplies the endpoint that EnviarFE sets on every call.
     */
    Service service = new Service();
    IService port = service.getBasicHttpBindingIService();

    /**
     * The same port object viewed as a BindingProvider, through which EnviarFE points each request
     * at wsdl.
     */
    BindingProvider bindingProvider = (BindingProvider) port;
    /**
     * One document instance is reused by every SOAP send; buildDocumentoElectronico overwrites its
     * parts on each call rather than starting a new one.
     */
    DocumentoElectronico documentoElectronico = new DocumentoElectronico();
    /**
     * Also reused across sends: a field set in one build keeps its value until a later build sets
     * it again.
     */
    DatosTransaccion datosTransaccion = new DatosTransaccion();
    /**
     * JAXB factory that wraps each value in the JAXBElement the generated setters require.
     */
    ObjectFactory factory = new ObjectFactory();

    /**
     * Taken once when the controller is built. The builders each format a fresh Date instead, so
     * these three fields do not follow the clock.
     */
    Date fechaHoy = new Date();
    /**
     * The offset is a quoted literal, so the string always ends in -05:00 whatever the JVM time
     * zone is, while the hour itself comes from that zone.
     */
    SimpleDateFormat fechaHoyFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
    String fechaE = fechaHoyFormat.format(fechaHoy);

    /**
     * Kept as a field because guardar sets it from inside a lambda, where a local could not be
     * assigned; guardar resets it before each check.
     */
    private boolean failedProd = false;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Enter in the client field opens the client search dialog, prefilled with this text.
        tfCliente.setOnKeyPressed(event -> onClientKeyPressed(event));

        // Enter in the product field adds the product with that exact code, or opens the search
        // dialog when none matches.
        tfProducto.setOnKeyPressed(event -> onProductKeyPressed(event));

        /**
         * definir celdas y datos para columnas y compo editables en la tabla
         */
        tcCodigo.setCellValueFactory(cell -> codeValueFactory(cell));

        // Each value factory wraps the line's current value in a new property, so the table does
        // not follow model changes by itself. The commit handlers write to the model and then call
        // refresh.
        tcDescripcion.setCellValueFactory(cell -> descriptionValueFactory(cell));

        tcPrecio.setCellValueFactory(cell -> priceValueFactory(cell));

        tcTotal.setCellValueFactory(cell -> totalValueFactory(cell));
        tcTotal.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));

        tcDescuento.setCellValueFactory(cell -> discountValueFactory(cell));
        tcDescuento.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));


        tcCantidad.setCellValueFactory(cell -> quantityValueFactory(cell));
        tcCantidad.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleQTYConverter()));
        // Quantity edits go through onQuantityEdited, which recomputes the line total and then the
        // invoice totals.
        tcCantidad.setOnEditCommit(event -> onQuantityEdited(event));

        tcImpuesto.setCellValueFactory(cell -> taxValueFactory(cell));
        // Tax cells offer only these four rates, shown as percentages by
        // PercentageDoubleStringCoverter; onTaxEdited writes the chosen rate onto the product.
        tcImpuesto.setCellFactory(ComboBoxTableCell.forTableColumn(new PercentageDoubleStringCoverter(), 0d, 7d, 10d, 15d));
        tcImpuesto.setOnEditCommit(event -> onTaxEdited(event));


        tcPrecio.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        // Price edits are applied by onPriceEdited, which also recomputes the line total and
        // discount.
        tcPrecio.setOnEditCommit(event -> onPriceEdited(event));


        tcDescripcion.setCellFactory(TextFieldTableCell.forTableColumn());
        // Description edits are written into the line's Producto.
        tcDescripcion.setOnEditCommit(event -> onDescriptionEdited(event));

        // Delete cells call actualizarFactura as their callback, so the totals follow the removal.
        tcActions.setCellFactory(column -> createDeleteCell(column));

        tcActions1.setCellFactory(column -> createUpdateProductCell(column));

        // These three are read-only because actualizarFactura rewrites them from the table after
        // every change.
        tfSubtotal.setEditable(false);
        tfTotal.setEditable(false);
        tfImpuesto.setEditable(false);

        //inicializar combo box de tipo de pago
        cbxTipoPago.getItems().addAll("Seleccionar", "Efectivo", "Cheque", "TC", "Tarjeta Debito", "ACH", "Yappy");
        // Starts on "Seleccionar", which guardar rejects unless the credit box is checked.
        cbxTipoPago.getSelectionModel().selectFirst();
        // The change field follows every keystroke in the amount received.
        tfMontoRecibido.textProperty().addListener(
                (observable, oldValue, newValue) -> updateChange(observable, oldValue, newValue));

        // Toggling credit hides or shows the payment choice.
        cbxPagoCredito.selectedProperty().addListener(
                (observable, oldValue, newValue) -> onPaymentTypeToggled(observable, oldValue, newValue));

        // Checking the discount box makes tfDecuento editable and focuses it.
        cbxDescuento.selectedProperty().addListener(
                (observable, oldValue, newValue) -> onDiscountEditableChanged(observable, oldValue, newValue));

        // Typing in tfDecuento recomputes the totals only while the discount box is checked.
        tfDecuento.textProperty().addListener(
                (observable, oldValue, newValue) -> onDiscountTextChanged(observable, oldValue, newValue));
    }

    @FXML
    void pressDiscount(ActionEvent event) {
        // "$0.00" is exactly what actualizarFactura writes when the line discounts sum to zero, so
        // any other text means line discounts exist. In that case the invoice-wide discount is
        // refused so two kinds are not applied at once.
        if (cbxDescuento.selectedProperty().getValue() && !tfDecuento.getText().equals("$0.00")) {
            tfDecuento.setEditable(false);
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Multiples descuentos");
            alert.setContentText("Tiene productos con descuento aplicado, use un solo tipo de descuento para la factura.");
            alert.setHeaderText(null);
            alert.showAndWait();
            // Unchecking fires onDiscountEditableChanged with false, which makes tfDecuento
            // read-only again.
            cbxDescuento.selectedProperty().setValue(false);
        } else {
            // Resets the field so the typed invoice-wide amount starts from zero.
            tfDecuento.setText("$0.00");
        }
    }

    @FXML
    private void onBuscarCliente(ActionEvent event) {
        showSearchClient();
    }

    /**
     * Shows a modal client picker. When a client is accepted it becomes clienteActual and its id,
     * name, address, phone and email are copied into the form. Focus moves to the product field
     * whether or not a client was chosen.
     */
    private void showSearchClient() {
        JFXCheckBox checkNombre = new JFXCheckBox("Por RUC");
        TextField search = new TextField();
        search.setMaxWidth(Double.MAX_VALUE);
        // Añaden al texto inicial el valor de busqueda
        search.setPromptText("Filtro para buscar");
        // The text is set before the listener below is attached, so the initial filtering comes
        // only from loadClientList, which matches on the client id.
        search.setText(tfCliente.getText().trim());
        // Typing refilters by client id when "Por RUC" is checked and by razón social otherwise.
        search.textProperty().addListener(
                (observable, oldValue, newValue) -> filterClients(checkNombre, observable, oldValue, newValue));

        HBox hbx = new HBox(search, checkNombre);
        hbx.setSpacing(5.0f);
        hbx.setAlignment(Pos.CENTER);
        HBox.setHgrow(search, Priority.ALWAYS);

        // preparando lista para mostrar los clientes
        ListView<Cliente> clientes = new ListView<>();
        clientes.setPrefWidth(350);
        clientes.setPrefHeight(200);
        clientes.setCellFactory(listView -> createClientCellDefault(listView));
        // Toggling the checkbox only changes how each client is displayed; the filter changes on
        // the next keystroke.
        checkNombre.setOnAction(event -> applyClientCellFactory(checkNombre, clientes, search, event));

        VBox root = new VBox(hbx, clientes);
        root.setSpacing(10.0f);
        root.setPadding(new Insets(10,
                10, 10,
                10));
        VBox.setVgrow(clientes,
                Priority.ALWAYS);

        Dialog<Cliente> dialog = new Dialog<>();
        dialog.setTitle("Buscar cliente");
        dialog.setHeaderText("Escriba lo que desea buscar...");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true);
        // The client list is built when the dialog is about to show, so each opening reads current
        // data.
        dialog.setOnShowing(event -> loadClientList(clientes, event));

        dialog.getDialogPane().getStylesheets().add(getClass().getResource("/resources/css/dialog.css").
                toExternalForm());

        ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(btnOk);
        dialog.getDialogPane().getButtonTypes().

                add(btnCl);

        Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
        // Enter and Escape reach these two buttons through the default and cancel flags and
        // through handleClientKey on the list.
        buttonOne.setDefaultButton(true);

        Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
        buttonTwo.setCancelButton(true);

        clientes.setOnKeyPressed(event
                -> handleClientKey(buttonOne, buttonTwo, event));

        // A double click with the primary button accepts the highlighted client, as Aceptar would.
        clientes.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    if (mouseEvent.getClickCount() == 2) {
                        buttonOne.fire();
                        tfProducto.requestFocus();
                    }
                }
            }
        }
        );

        dialog.setOnShown(
                event
                -> requestClientListFocus(clientes, event));
        // Only Aceptar produces a result. Cancelar or closing the window yields null, which
        // showAndWait reports as an empty Optional.
        dialog.setResultConverter(
                button
                -> selectedClient(btnOk, clientes, button));
        Optional<Cliente> result = dialog.showAndWait();
        if (result.isPresent()) {
            // The chosen Cliente replaces any earlier one. Fields not copied into the form, such
            // as its type, still come from this object when saving.
            clienteActual = result.get();
            tfCliente.

                    setText(clienteActual.getCliente());
            tfRazonSocial.

                    setText(clienteActual.getRazonSocial());
            tfDireccion.

                    setText(clienteActual.getDireccion());
            tfTelefono.

                    setText(clienteActual.getTelefono());
            tfEmail.

                    setText(clienteActual.getEmail());

        }

        // Deferred so the focus request runs after the dialog has closed.
        Platform.runLater(()
                -> tfProducto.
                requestFocus());
    }

    @FXML
    private void onBuscarProducto(ActionEvent event) {
        searchOrInsertProduct();
    }

    /**
     * Adds the product whose code equals the trimmed field text, or lets the user pick one when no
     * code matches. Either way it then starts the quantity edit on the last row.
     */
    private void searchOrInsertProduct() {
        String productCode = tfProducto.getText().trim();
        Producto product = ps.findByCodigo(productCode);
        if (product == null) {
            showSearchProduct();
        } else {
            // Optional.of guarantees addProduct a present value; the totals are refreshed right
            // after.
            addProduct(Optional.of(product));
            actualizarFactura();
        }
        // Runs on both paths, so after a cancelled search the editor opens on whichever line is
        // last.
        startEditProduct();
    }


    /**
     * Buscar producto dialog
     */
    private void showSearchProduct() {
        // Checked filters by code and unchecked by description; the rows always show descriptions.
        JFXCheckBox checkNombre = new JFXCheckBox("Por código");

        TextField search = new TextField();
        search.setPromptText("Filtro para buscar");
        // This text is set before the listener below is attached, so the list keeps the code
        // filter of loadProductList until the text or the checkbox changes.
        search.setText(tfProducto.getText().trim());
        // The predicate captures this keystroke's text and is set on whichever list
        // filter_producto holds when the key is pressed.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            if (checkNombre.isSelected()) {
                filter_producto.setPredicate(producto -> {
                    // Null, empty or blank text shows every product.
                    if (newValue == null || newValue.isEmpty() || newValue.isBlank()) {
                        return true;
                    }

                    String searchKeyword = newValue.toLowerCase();

                    // Products without a code are left out when filtering by code, rather than
                    // failing the predicate.
                    return producto.getCodigo() != null && producto.getCodigo().toLowerCase().contains(searchKeyword);
                });
            } else {
                filter_producto.setPredicate(producto -> {
                    if (newValue == null || newValue.isEmpty() || newValue.isBlank()) {
                        return true;
                    }

                    String searchKeyword = newValue.toLowerCase();

                    return producto.getDescripcion() != null && producto.getDescripcion().toLowerCase().contains(searchKeyword);
                });
            }
        });

        ListView<Producto> productos = new ListView<>();
        // Binds the list to the filter held now. Each listener reads the field again when it runs,
        // so filtering targets the list current at that moment.
        productos.setItems(filter_producto);
        productos.setPrefWidth(350);
        productos.setPrefHeight(200);
        // Each row shows only the description; empty rows are blanked so reused cells do not keep
        // old text.
        productos.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(Producto item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    setText(item.getDescripcion());
                } else {
                    setText("");
                }
            }
        });
        // Switching modes reapplies the filter to the text already typed, so the list changes at
        // once.
        checkNombre.setOnAction(event -> {
            boolean b = checkNombre.isSelected();
            if (b) {
                filter_producto.setPredicate(producto -> {

                    String newValue = search.getText();
                    if (newValue == null || newValue.isEmpty() || newValue.isBlank()) {
                        return true;
                    }

                    String searchKeyword = newValue.toLowerCase();

                    return producto.getCodigo() != null && producto.getCodigo().toLowerCase().contains(searchKeyword);
                });
            } else {
                filter_producto.setPredicate(producto -> {

                    String newValue = search.getText();
                    if (newValue == null || newValue.isEmpty() || newValue.isBlank()) {
                        return true;
                    }

                    String searchKeyword = newValue.toLowerCase();

                    return producto.getDescripcion() != null && producto.getDescripcion().toLowerCase().contains(searchKeyword);
                });
            }
        });


        HBox hbx = new HBox(search, checkNombre);
        hbx.setSpacing(5);
        hbx.setAlignment(Pos.CENTER);
        HBox.setHgrow(search, Priority.ALWAYS);

        VBox root = new VBox(hbx, productos);
        root.setSpacing(10);
        root.setPadding(new Insets(10));
        VBox.setVgrow(productos, Priority.ALWAYS);

        Dialog<Producto> dialog = new Dialog<>();
        dialog.setTitle("Buscar producto");
        dialog.setHeaderText("Escriba lo que desea buscar...");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true);
        // loadProductList fills the list in the background, so it is still empty when the first
        // row is selected here: nothing is preselected and the result is null until a row is chosen.
        dialog.setOnShowing(event -> {
            loadProductList(productos, event);
            productos.getSelectionModel().select(0);
        });
        dialog.getDialogPane().getStylesheets().add(
                getClass().getResource("/resources/css/dialog.css").toExternalForm());
        ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(btnOk);
        dialog.getDialogPane().getButtonTypes().add(btnCl);
        final Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
        buttonOne.setDefaultButton(true);
        Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
        buttonTwo.setCancelButton(true);

        // Enter accepts and Escape cancels from within the list.
        productos.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                buttonOne.fire();
            } else if (keyEvent.getCode() == KeyCode.ESCAPE) {
                buttonTwo.fire();
            }
        });

        productos.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {

                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    if (mouseEvent.getClickCount() == 2) {
                        buttonOne.fire();
                    }
                }
            }
        });


        dialog.setOnShown(event -> productos.requestFocus());
        // Returns the highlighted product only for Aceptar; otherwise null, giving an empty
        // result.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == btnOk) {
                return productos.getSelectionModel().getSelectedItem();
            }
            return null;
        });
        Optional<Producto> result = dialog.showAndWait();

        if (result.isPresent()) {
            // isPresent was checked, so the get inside addProduct finds a value.
            addProduct(result);
        }

        Platform.runLater(() -> tfProducto.requestFocus());

        // Totals are recomputed even when the dialog was cancelled.
        actualizarFactura();
    }

    /**
     * Appends a new line with quantity 1 for the chosen product and clears the product field. Its
     * total is the price plus tax on the undiscounted price: price 10 at 7 % gives 0.70 tax and a
     * total of 10.70. The product's tax rate is unboxed for the multiplication, so it must not be
     * null.
     */
    private void addProduct(Optional<Producto> result) {
        double _impuesto = result.get().getPrecio()
                * (result.get().getImpuesto() / 100.0);
        ProductoFactura pf = new ProductoFactura();
        pf.setCantidad(1d);
        pf.setProducto(result.get());
        pf.setImpuesto(result.get().getImpuesto());
        pf.setTotal(pf.getCantidad()
                * (pf.getProducto().getPrecio() + _impuesto));

        // The new line goes to the end of the table, which is the row startEditProduct opens.
        tvProducto.getItems().add(pf);
        tfProducto.clear();
    }


    /**
     * Envía la factura al PAC, la guarda y muestra las opciones de descarga e impresión.
     *
     * @param factura factura a procesar
     * @return true si el documento fue aceptado
     */

    @FXML
    private boolean onImprimir(Factura factura) {

        // Every exception below, including the IllegalStateException thrown by
        // buildDocumentoElectronico, ends in one of the two catch blocks with an error dialog and
        // a false result.
        try {
            List<ProductoFactura> data = tvProducto.getItems().stream().collect(Collectors.toList());

            for (int count = 0; count < data.size(); count++) {
                ProductoFactura pf = data.get(count);
                System.out.println("cp2");
                System.out.println(pf.getProducto().getDescripcion());

                pf.getProducto().getPrecio().floatValue();
                pf.getCantidad().floatValue();
            }


            String tipoPago;
            // This local shadows the tipoPago label field for the rest of the method.
            tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
            String generateCUFE = "";

            EnviarResponse er = new EnviarResponse();
            Factura f = factura;


            // pac chooses the path. The HTTP transform service returns an updated Factura, while
            // the SOAP path returns an EnviarResponse that is handled after this if/else.
            if (pac.equals("DIGIFACT")) {
                Factura fdigifact = EnviarFEDigifact(f);

                // A CUFE is set only when the HTTP reply reported success. Each failure has
                // already shown its own alert inside EnviarFEDigifact, so nothing more is shown
                // here.
                if (fdigifact.getCufe() != null) {
                    // Estado, station and branch are set before saving. EnviarFEDigifact returns
                    // the same object it was given, so f carries these values too.
                    fdigifact.setEstado(1);
                    fdigifact.setEstacion(estacion);
                    fdigifact.setSucursal(sucursal);
                    facturas.save(fdigifact);

                    // f is the same object as fdigifact, so the printed ticket has the CUFE and QR
                    // just received.
                    if (useP && pAutomatic) printFact(f);

                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Documento Procesado");
                    alert.setHeaderText("CUFE: " + fdigifact.getCufe());
                    Button btnPDF = new Button("Descargar PDF");
                    Button btnXML = new Button("Descargar XML");
                    Button btnPrint = new Button("Imprimir Comprobante");

                    btnPDF.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILE_PDF_ALT, "16"));
                    btnXML.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.FILE_XML, "16"));
                    btnPrint.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.PRINTER, "16"));

                    btnPDF.setMaxWidth(220);
                    btnPDF.setMinWidth(220);
                    btnPDF.setMaxHeight(80);
                    btnPDF.setMinHeight(80);
                    btnXML.setMaxWidth(220);
                    btnXML.setMinWidth(220);
                    btnXML.setMaxHeight(80);
                    btnXML.setMinHeight(80);

                    btnPrint.setMaxWidth(220);
                    btnPrint.setMinWidth(220);
                    btnPrint.setMaxHeight(80);
                    btnPrint.setMinHeight(80);

                    btnPDF.setStyle("-fx-font-size:14px;");
                    btnXML.setStyle("-fx-font-size:14px;");
                    btnPrint.setStyle("-fx-font-size:14px;");

                    // At click time, decodes pdfbase64_export and writes it under ./facturas/pdf,
                    // named by the CUFE, creating folders as needed. It then opens the file; any
                    // error is only printed.
                    btnPDF.setOnAction(new EventHandler() {
                        @Override
                        public void handle(Event event) {

                            File file = new File("./facturas/pdf/" + fdigifact.getCufe() + ".pdf");
                            file.getParentFile().mkdirs();

                            try (FileOutputStream fos = new FileOutputStream(file)) {

                                String b64 = pdfbase64_export;
                                byte[] decoder = Base64.getDecoder().decode(b64);
                                fos.write(decoder);
                                String os = System.getProperty("os.name");
                                // Only the exact name "Mac OS X" uses open; any other system name
                                // falls to explorer.
                                if (os.equals("Mac OS X")) {
                                    new ProcessBuilder("open", file.getPath()).start();
                                } else {
                                    ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                                    processBuilder.start();
                                }



                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Same as the PDF button, but uses xmlbase64_export and the xml folder, and
                    // always opens the file with explorer.
                    btnXML.setOnAction(new EventHandler() {
                        @Override
                        public void handle(Event event) {
                            File file = new File("./facturas/xml/" + fdigifact.getCufe() + ".xml");
                            file.getParentFile().mkdirs();

                            try (FileOutputStream fos = new FileOutputStream(file)) {

                                String b64 = xmlbase64_export;
                                byte[] decoder = Base64.getDecoder().decode(b64);
                                fos.write(decoder);

                                ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                                processBuilder.start();


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    btnPrint.setOnAction(new EventHandler() {
                        @Override
                        public void handle(Event event) {
                            printFact(fdigifact);
                        }
                    });

                    VBox root = new VBox();
                    root.setAlignment(Pos.CENTER);

                    root.setSpacing(10);
                    root.setPadding(new Insets(10));
                    // The print button is offered only when printing is enabled in configuration.
                    if (useP) root.getChildren().addAll(btnPrint, btnPDF, btnXML);
                    else
                        root.getChildren().addAll(btnPDF, btnXML);

                    alert.getDialogPane().setContent(root);
                    alert.showAndWait();

                }

                // Returns false even after a successful save. guardar still sees estado 1 because
                // estado 1 was set on this same Factura object above, so the form is cleared
                // anyway.
                return false;
            } else {
                // The SOAP path builds documentoElectronico from the invoice and sends it; its
                // reply is examined below.
                er = EnviarFE(f);
            }

            // Success is the string code "200". The reply's QR, protocol number, CUFE and
            // reception date are stored on the invoice before saving.
            if (er.getCodigo().getValue().equals("200")) {
                f.setQr(er.getQr().getValue());
                f.setProtocolo(er.getNroProtocoloAutorizacion().getValue());
                f.setCufe(er.getCufe().getValue());
                f.setEstacion(estacion);
                f.setSucursal(sucursal);
                f.setRecepcion(er.getFechaRecepcionDGI().getValue());
                f.setEstado(1);
                facturas.save(f);

                errDuplicado = false;

                if (useP && pAutomatic) printFact(f);

                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Documento Procesado");
                alert.setHeaderText("CUFE: " + er.getCufe().getValue());
                Button btnPDF = new Button("Descargar PDF");
                Button btnXML = new Button("Descargar XML");
                Button btnPrint = new Button("Imprimir Comprobante");

                btnPDF.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILE_PDF_ALT, "16"));
                btnXML.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.FILE_XML, "16"));
                btnPrint.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.PRINTER, "16"));

                btnPDF.setMaxWidth(220);
                btnPDF.setMinWidth(220);
                btnPDF.setMaxHeight(80);
                btnPDF.setMinHeight(80);
                btnXML.setMaxWidth(220);
                btnXML.setMinWidth(220);
                btnXML.setMaxHeight(80);
                btnXML.setMinHeight(80);

                btnPrint.setMaxWidth(220);
                btnPrint.setMinWidth(220);
                btnPrint.setMaxHeight(80);
                btnPrint.setMinHeight(80);

                btnPDF.setStyle("-fx-font-size:14px;");
                btnXML.setStyle("-fx-font-size:14px;");
                btnPrint.setStyle("-fx-font-size:14px;");

                btnPDF.setOnAction(new EventHandler() {
                    @Override
                    public void handle(Event event) {
                        // The SOAP path downloads the PDF from the service by number and CUFE
                        // instead of using a stored copy.
                        getPDF(f.getNumero(), f.getCufe());
                    }
                });

                btnXML.setOnAction(new EventHandler() {
                    @Override
                    public void handle(Event event) {
                        getXML(f.getNumero(), f.getCufe());
                    }
                });

                btnPrint.setOnAction(new EventHandler() {
                    @Override
                    public void handle(Event event) {
                        printFact(f);
                    }
                });

                VBox root = new VBox();
                root.setAlignment(Pos.CENTER);

                root.setSpacing(10);
                root.setPadding(new Insets(10));
                if (useP) root.getChildren().addAll(btnPrint, btnPDF, btnXML);
                else
                    root.getChildren().addAll(btnPDF, btnXML);

                alert.getDialogPane().setContent(root);
                alert.showAndWait();

                Platform.runLater(() -> tfCliente.requestFocus());
                return true;

            } else if (er.getMensaje().getValue().equals("El documento está duplicado")) {
                System.out.println("documento duplicado para validar");
                errDuplicado = true;

                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Erorr al procesar Factura en DGI");
                alert.setContentText("Documento existente, intente nuevamente procesar la factura por favor.");
                alert.setHeaderText(null);
                alert.showAndWait();

                return false;
            } else {

                errDuplicado = false;

                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Erorr al procesar Factura en DGI");
                alert.setContentText(er.getCodigo().getValue() + " - " + er.getMensaje().getValue());
                alert.setHeaderText(null);
                alert.showAndWait();

                return false;
            }
        } catch (ClientTransportException ex) {
            System.err.println(ex);
            // parent comes from BaseController and is cast to StackPane for Dialogs.error.
            Dialogs.error(((StackPane) parent), "Error al generar Factura", "No hay comunicación con el PAC. Verifique su conexión");

            return false;
        } catch (Exception e) {
            System.err.println(e);
            Dialogs.error(((StackPane) parent), "Error al generar Factura", "No se ha prodido procesar la factura.");
        }


        return false;
    }
    
    /**
     * Prints a receipt ticket for a sent invoice as ESC/POS on the configured printer. In order it
     * writes the logo, company data, client data, number and time, two rows per line, totals and
     * payment, then the QR and the CUFE, and ends with a pin pulse and a full cut.
     */
    private void printFact(Factura factura){
        // Set to true only after the whole ticket has been written, so any earlier IOException
        // leaves it false and the finally block shows the connection alert.
        Boolean printFile = false;
        PrinterOutputStream printerOutputStream = null;
        try {
            // Looked up by the printer name copied from configuration in visualize.
            PrintService printService = PrinterOutputStream.getPrintServiceByName(printer);
            printerOutputStream = new PrinterOutputStream(printService);
            EscPos escpos = new EscPos(printerOutputStream);
            Style title = new Style()
                    .setFontSize(Style.FontSize._1, Style.FontSize._1)
                    .setJustification(EscPosConst.Justification.Center);
            // subtitle, center and bold each copy the stream's current style and change one
            // attribute; title and title2 start from a default style.
            Style subtitle = new Style(escpos.getStyle()).setBold(true);
            Style center = new Style(escpos.getStyle()).setJustification(EscPosConst.Justification.Center);
            Style bold = new Style(escpos.getStyle()).setBold(true);
            Style title2 = new Style()
                    .setFontSize(Style.FontSize._1, Style.FontSize._1)
                    .setJustification(EscPosConst.Justification.Center);
            //Imagen
            BufferedImage imageBufferedImage = ImageIO.read(new File("src/resources/images/logo.png"));
            RasterBitImageWrapper imageWrapper = new RasterBitImageWrapper();
            imageWrapper.setJustification(EscPosConst.Justification.Center);
            // The image is reduced to black and white by comparing each pixel with the threshold
            // given to BitonalThreshold.
            Bitonal algorithm = new BitonalThreshold(200);
            EscPosImage escposImage = new EscPosImage(new CoffeeImageImpl(imageBufferedImage), algorithm);
            escpos.write(imageWrapper, escposImage); 
            escpos.feed(2);
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");  
            SimpleDateFormat time = new SimpleDateFormat("HH:mm");  
            String strDate= formatter.format(factura.getCreatedDate()); 
            String strtime= time.format(factura.getCreatedDate()); 
            // Grouped with two fixed decimals and no forced integer digit: 1234.5 prints as
            // 1,234.50 and 0.5 as .50.
            DecimalFormat df3 = new DecimalFormat("#,###.00");
            // Column alignment relies on fixed runs of spaces in these strings, sized to the width
            // of the dashed separators.
            escpos.writeLF(title2, "Comprobante Auxiliar de Facturación Electrónica").feed(1)
                .writeLF(title, companyName)
                .writeLF(center, "RUC: " + ruc)
                .writeLF(center, address)
                .writeLF(center, phone)
                .feed(2)
                .write(subtitle, "Cliente: ").writeLF(factura.getCliente().getRazonSocial())
                .write(subtitle, "RUC/DNI: ").writeLF(factura.getCliente().getCliente() + " DV " + factura.getCliente().getDv())
                .write(subtitle, "Dirección: ").writeLF(factura.getCliente().getDireccion())
                .write(subtitle, "Teléfono: ").writeLF(factura.getCliente().getTelefono())
                .write(subtitle, "Email: ").writeLF(factura.getCliente().getEmail())
                .feed(1)
                .writeLF("------------------------------------------------")
                .write(subtitle, "Nº: ").writeLF(factura.getNumero())
                .writeLF(subtitle, "Fecha                             Hora")
                .writeLF(strDate + "                        " + strtime)
                .feed(1); 
                escpos.writeLF(subtitle, "Descripción                       Precio")
                .writeLF("------------------------------------------------");
                // Lines print in the set's iteration order, which for the LinkedHashSet built in
                // guardar is the table order. An IOException on one line is logged and the
                // remaining lines still print.
                factura.getProductos().stream().forEach((p) -> {
                    try {
                        escpos.writeLF(p.getCantidad() + " x $ " + df3.format(p.getProducto().getPrecio()) + "                       $ " + df3.format(p.getTotal()))
                                .writeLF(p.getProducto().getCodigo()+ " " + p.getProducto().getDescripcion());
                    } catch (IOException ex) {
                        Logger.getLogger(ArchivoFacturaFEController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
                escpos.writeLF("------------------------------------------------")
                .feed(1)
                .writeLF(bold, "SUBTOTAL                          $ " + df3.format(factura.getSubtotal()))
                .writeLF(bold, "ITBMS                             $ " + df3.format(factura.getImpuesto()))
                .writeLF(bold, "DESCUENTO                         $ " + df3.format(factura.getDescuento()))
                .writeLF(bold, "TOTAL                             $ " + df3.format(factura.getTotal()))
                .writeLF("------------------------------------------------")
                .feed(1)
                .writeLF(bold, "Medio de Pago: " + factura.getTipoPago())
                .feed(1);
                escpos.writeLF(title2, "Puede consultar la validez del documento");
                escpos.writeLF(title2, "escaneando el código QR");
                escpos.feed(1);
                QRCode qrcode = new QRCode();
                qrcode.setSize(6);
                qrcode.setJustification(EscPosConst.Justification.Center);
                // The QR encodes whatever factura.getQr holds: the QR text from the SOAP reply, or
                // the url field from the HTTP reply.
                escpos.write(qrcode, factura.getQr());
                escpos.feed(1);
                escpos.writeLF("CUFE: " + factura.getCufe());
                escpos.feed(2);
                qrcode.setJustification(EscPosConst.Justification.Center);
                escpos.feed(8);
                // Sends a pulse on connector pin 2 before cutting the paper fully.
                escpos.pulsePin(EscPos.PinConnector.Pin_2, 25, 250);
                escpos.cut(EscPos.CutMode.FULL);
            printFile = true;
            // Closing through EscPos ends the job; the finally block closes the underlying stream
            // as well.
            escpos.close();
        } catch (IOException ex) {
            Logger.getLogger(cma.gestionpos.controller.GestionPosController.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if(!printFile){
                Alert dg = new Alert(Alert.AlertType.ERROR);
                dg.setTitle("Conexión Fallida");
                dg.setHeaderText(null);
                dg.setContentText("Verifique la conexión y nombre de la impresora");
                dg.showAndWait();
            }
            try {
                // Closed here too, so the stream is released even when writing failed part way.
                if (printerOutputStream != null) {
                    printerOutputStream.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(cma.gestionpos.controller.GestionPosController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

     /**
      * Downloads the XML of an issued invoice. It posts the fiscal number with branch, station and
      * fixed type codes as JSON, with the tokens as headers. On HTTP 200 with an inner codigo of
      * "200", it decodes the base64 documento into ./facturas/xml/<fe>.xml and opens it with
      * explorer. factura is the document number and fe the CUFE; the method returns null in every
      * case and only prints failures.
      */
     public JSONArray getXML(String factura, String fe) {
        try {
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();
            jo2.put("numeroDocumentoFiscal", factura);
            jo2.put("codigoSucursalEmisor", sucursal);
            jo2.put("puntoFacturacionFiscal", estacion);
            // The emission and document type codes are fixed at "01", the same values the builders
            // write.
            jo2.put("tipoEmision", "01");
            jo2.put("tipoDocumento", "01");
            jo.put("datosDocumento", jo2);
            String url = "";
            // prod chooses between the production and the test path on the same host.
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
            con.setRequestProperty("tokenEmpresa", tokenEmpresa);
            con.setRequestProperty("tokenPassword", tokenPassword);
            con.setRequestMethod("POST");

            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            wr.flush();

            StringBuilder sb = new StringBuilder();
            // Reading the response code waits for the server's reply to the body written above.
            int HttpResult = con.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                String inline = "";
                // Reads the whole body line by line into one string for the JSON parser.
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline += line + "\n";
                }
                br.close();

                JSONParser parse = new JSONParser();
                JSONObject data_obj = (JSONObject) parse.parse(inline);

                // The useful fields sit inside the DescargaXMLResult object, which is parsed again
                // from its text form before codigo and documento are read.
                JSONObject data_result = (JSONObject) data_obj.get("DescargaXMLResult");

                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());

                if (json.get("codigo").equals("200")) {
                    // resolverArchivo keeps the CUFE-based name inside the xml folder or throws,
                    // and the inner catch prints that exception.
                    File file = resolverArchivo("./facturas/xml/", fe + ".xml");
                    file.getParentFile().mkdirs();
                    try ( FileOutputStream fos = new FileOutputStream(file)) {

                        // Get the base64 encoded data as a string
                        String b64 = (String) json.get("documento");

                        // Decode data to binary
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        fos.write(decoder);

                        ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                        processBuilder.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al generar PDF");
                    alert.setContentText("Error al generar PDF");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }

            } else {
                // Any other HTTP status is only printed; no dialog is shown.
                System.out.println(con);
                System.out.println(con.getResponseMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Same request as getXML, but sent to the descarga_pdf path. It reads DescargaPDFResult and
     * writes ./facturas/pdf/<fe>.pdf, opened with open on Mac OS X and with explorer elsewhere. It
     * also returns null in every case.
     */
    public JSONArray getPDF(String factura, String fe) {
        try {
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();
            jo2.put("numeroDocumentoFiscal", factura);
            jo2.put("codigoSucursalEmisor", sucursal);
            jo2.put("puntoFacturacionFiscal", estacion);
            jo2.put("tipoEmision", "01");
            jo2.put("tipoDocumento", "01");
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

            StringBuilder sb = new StringBuilder();
            int HttpResult = con.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                String inline = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline += line + "\n";
                }
                br.close();

                JSONParser parse = new JSONParser();
                JSONObject data_obj = (JSONObject) parse.parse(inline);

                JSONObject data_result = (JSONObject) data_obj.get("DescargaPDFResult");

                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());
                System.out.println("datos descargados");
                System.out.println(json);
                // An inner codigo other than "200" shows a warning, while an HTTP error status is
                // only printed.
                if (json.get("codigo").equals("200")) {
                    File file = resolverArchivo("./facturas/pdf/", fe + ".pdf");
                    file.getParentFile().mkdirs();
                    try ( FileOutputStream fos = new FileOutputStream(file)) {

                        // Get the base64 encoded data as a string
                        String b64 = (String) json.get("documento");

                        // Decode data to binary
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        fos.write(decoder);
                        
                        String os = System.getProperty("os.name");
                        if(os.equals("Mac OS X")){
                            new ProcessBuilder("open", file.getPath()).start();
                        }else{
                            ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                            processBuilder.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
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
     * Resolves nombre inside carpeta and returns the file. Both paths are made canonical first, so
     * dots and links are resolved before comparing. "../x.pdf" ends outside carpeta and is
     * refused, and an empty name resolves to the folder itself and is refused too; either case
     * throws IOException.
     */
    private static File resolverArchivo(String carpeta, String nombre) throws IOException {
        File base = new File(carpeta).getCanonicalFile();
        File file = new File(base, nombre).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling such as facturas/pdf2 does
        // not count as inside facturas/pdf.
        if (!file.toPath().startsWith(base.toPath()) || file.equals(base)) {
            throw new IOException("Nombre de archivo no válido: " + nombre);
        }
        return file;
    }
    
    /**
     * Sends the current invoice over SOAP. It points the port at wsdl, fills the shared
     * documentoElectronico from the invoice, then calls enviar with the two tokens and returns the
     * reply as it is.
     */
    public EnviarResponse EnviarFE(Factura factura){
        EnviarResponse enviarResponse;
        // Set on every call because the endpoint comes from configuration loaded in visualize,
        // after the port was created.
        bindingProvider.getRequestContext().put("javax.xml.ws.service.endpoint.address", wsdl);
        
        // Must run before enviar, which sends the shared document object this call overwrites; a
        // build failure reaches the caller as IllegalStateException.
        buildDocumentoElectronico(factura);
        
        enviarResponse = port.enviar(tokenEmpresa, tokenPassword, documentoElectronico);
        return enviarResponse;
    }
   



    /**
     * Builds the XML document for an electronic invoice from the invoice, its client and its items.
     */
    public String composeXML(Factura factura){
        // Uses a fresh time for each build, formatted with the same literal -05:00 offset as the
        // field.
        Date fechaHoy2 = new Date();
        SimpleDateFormat fechaHoyFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");


        String fechaE2 = fechaHoyFormat2.format(fechaHoy2);


        String enviroment = "";
        // AdditionalIssueType is "1" in production and "2" otherwise.
        if(prod){
            enviroment = "1";
        }
        else{
            enviroment = "2";
        }





        String n_invoice_padded = "";
        // After a reported duplicate, the number is advanced before use. sumNumberDocument writes
        // the last stored number plus two into tfFaccturaNo ("0000000041" becomes "0000000043"),
        // and the invoice takes that number.
        if(errDuplicado){
            sumNumberDocument();
            factura.setNumero(tfFaccturaNo.getText().trim());
            // Padded to ten digits, so "43" gives "0000000043"; a non-numeric number makes
            // parseLong throw NumberFormatException.
            n_invoice_padded = String.format("%010d", Long.parseLong(factura.getNumero()));
        }
        else{
            n_invoice_padded = String.format("%010d", Long.parseLong(factura.getNumero()));

        }



        // random security code of the document
        Random r = new SecureRandom();
        // A security code from 0 to 999999999 drawn from SecureRandom, padded to nine digits:
        // 12345 becomes "000012345".
        int securityCode = r.nextInt(1000000000);

        String securityCodePadded = String.format("%09d", securityCode);

        securityCode = r.nextInt(1000000000);


        String consec = String.format("%010d", securityCode);




        
        // Two formats are needed because "#.00" drops a zero integer part. 0.5 becomes ".50" with
        // df but "0.50" with df3, which is why amounts below 1 use df3 throughout.
        DecimalFormat df = new DecimalFormat("#.00");

        DecimalFormat df3 = new DecimalFormat("0.00");


        String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
        // Payment code from the combo text: Efectivo 02, Cheque 09, TC 03, Tarjeta Debito 04, ACH
        // 08. Anything else, such as Seleccionar or the last entry, stays 99 unless the invoice is
        // on credit, which gives 01.
        String pagoF = "99";
        if(tipoPago.equals("Efectivo")){
            pagoF = "02";
        }
        else if(tipoPago.equals("Cheque")){
            pagoF = "09";
        }
        else if(tipoPago.equals("TC")){
            pagoF = "03";
        }
        else if(tipoPago.equals("Tarjeta Debito")){
            pagoF = "04";
        }
        else if(tipoPago.equals("ACH")){
            pagoF = "08";
        }
        else{
            //CREDITO
            if(factura.getPagoCredito()){
                pagoF = "01";
            }
        }




        //ENCABEZADO

        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<Root>\n" +
                "    <Version>1.00</Version>\n" +
                "    <CountryCode>PA</CountryCode>\n" +
                "    <Header>\n" +
                "        <DocType>01</DocType>\n" +
                "        <IssuedDateTime>"+fechaE2+"</IssuedDateTime>\n" +
                "        <AdditionalIssueType>"+ enviroment +"</AdditionalIssueType>\n" +
                "        <AdditionalIssueDocInfo>\n" +
                "            <Info Name=\"TipoEmision\" Value=\"01\"/>\n" +
                "            <Info Name='NumeroDF' Value='"+n_invoice_padded+"'/>\n" +
                "            <Info Name='PtoFactDF' Value='"+escapeXml(estacion)+"'/>\n" +
                "            <Info Name='CodigoSeguridad' Value='"+securityCodePadded+"'/>\n" +
                "            <Info Name='NaturalezaOperacion' Value=\"01\"/>\n" +
                "            <Info Name='TipoOperacion' Value=\"1\"/>\n" +
                "            <Info Name='DestinoOperacion' Value=\"1\"/>\n" +
                "            <Info Name='FormatoGeneracion' Value=\"1\"/>\n" +
                "            <Info Name='ManeraEntrega' Value=\"1\"/>\n" +
                "            <Info Name='EnvioContenedor' Value=\"1\"/>\n" +
                "            <Info Name='ProcesoGeneracion' Value=\"1\"/>\n" +
                "            <Info Name='TipoTransaccion' Value=\"1\"/>\n" +
                "            <Info Name='TipoSucursal' Value=\"2\"/>\n" +
                "        </AdditionalIssueDocInfo>\n" +
                "    </Header>\n" +
                "    <Seller>\n" +
                "        <TaxID>"+ escapeXml(ruc) +"</TaxID>\n" +
                "        <TaxIDType>"+ escapeXml(contri_cia) +"</TaxIDType>\n" +
                "        <TaxIDAdditionalInfo>\n" +
                "            <Info Name=\"DigitoVerificador\" Value='"+escapeXml(dv)+"'/>\n" +
                "        </TaxIDAdditionalInfo>\n" +
                "        <Name><![CDATA["+ cdata(companyName) +"]]></Name>\n" +
                "        <Contact>\n" +
                "            <PhoneList>\n" +
                "                <Phone>"+ escapeXml(phoneCompany) +"</Phone>\n" +
                "            </PhoneList>\n" +
                "        </Contact>\n" +
                "        <BranchInfo>\n" +
                "            <Code>"+escapeXml(sucursal)+"</Code>\n" +
                "            <Name>AGENCIA PRINCIPAL</Name>\n" +
                "            <AddressInfo>\n" +
                "                <Address>"+escapeXml(address)+"</Address>\n" +
                "\n" +
                "                <City>"+ escapeXml(correguimiento) +"</City>\n" +
                "                <District>"+escapeXml(distrito)+"</District>\n" +
                "\n" +
                "                <State>"+ escapeXml(provincia) +"</State>\n" +
                "                <Country>PA</Country>\n" +
                "            </AddressInfo>\n" +
                "            <AdditionalBranchInfo>\n" +
                "                <Info Name=\"CoordEm\" Value=\"+9.0000,-79.0000\"/>\n" +
                "                <Info Name=\"CodUbi\" Value='"+escapeXml(codUbicacion)+"'/>\n" +
                "            </AdditionalBranchInfo>\n" +
                "        </BranchInfo>\n" +
                "    </Seller>\n" +
                "    <Buyer>\n";


        // Only client types "04", "01", "02" and "03" produce a buyer body. Each writes its own id
        // fields, an email contact only when the email is non-empty, and a fixed city, district
        // and state.
        if(factura.getCliente().getType_client().equals("04")){
            // Type "04" sends the literal EXTRANJERO as TaxID, the client id as NumPasaporte, the
            // client's country and a fixed CodUbi, with no street address.
            xml += "<TaxID>EXTRANJERO</TaxID>\n" +
                    "        <TaxIDAdditionalInfo>\n" +
                    "            <Info Name='TipoReceptor' Value=\"04\"/>\n" +
                    "            <Info Name='NumPasaporte' Value='"+escapeXml(factura.getCliente().getCliente())+"'/>\n" +
                    "\n" +
                    "            <Info Name='PaisExt' Value='"+ escapeXml(factura.getCliente().getCountry()) +"'/>\n" +
                    "            <Info Name='CodUbi' Value=\"1-1-2\"/>\n" +
                    "        </TaxIDAdditionalInfo>\n" +
                    "        <Name><![CDATA["+cdata(factura.getCliente().getRazonSocial())+"]]></Name>\n" +
                    "\n";
            // The Contact element is written only for a non-empty email; an empty string omits it.
            if(!factura.getCliente().getEmail().equals("")){
                xml+="        <Contact>\n" +
                        "            <EmailList>\n" +
                        "                <Email>"+escapeXml(factura.getCliente().getEmail())+"</Email>\n" +
                        "            </EmailList>\n" +
                        "        </Contact>\n";
            }
            xml += "\n" +
                    "        <AdditionlInfo>\n" +
                    "            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n" +
                    "        </AdditionlInfo>\n" +
                    "        <AddressInfo>\n" +
                    "\n" +
                    "            <City>Ancon</City>\n" +
                    "            <District>Panama</District>\n" +
                    "\n" +
                    "            <State>Panama</State>\n" +
                    "            <Country>PA</Country>\n" +
                    "        </AddressInfo>\n" +
                    "    </Buyer>\n";
        }
        else if(factura.getCliente().getType_client().equals("01")){
            // Type "01" uses the client's contributor type as TaxIDType, defaulting to "2" when it
            // is empty.
            String tipoContr = "";
            if(!factura.getCliente().getType_contr().equals("")){
                tipoContr = factura.getCliente().getType_contr();
            }
            else{
                tipoContr = "2";
            }
            xml += "<TaxID>"+escapeXml(factura.getCliente().getCliente())+"</TaxID>\n" +
                    "        <TaxIDType>"+escapeXml(tipoContr)+"</TaxIDType>\n" +
                    "        <TaxIDAdditionalInfo>\n" +
                    "            <Info Name='TipoReceptor' Value=\"01\"/>\n" +
                    "            <Info Name='DigitoVerificador' Value='"+escapeXml(factura.getCliente().getDv())+"'/>\n" +
                    "\n" +
                    "            <Info Name='CodUbi' Value='"+escapeXml(factura.getCliente().getCod_direccion())+"'/>\n" +
                    "        </TaxIDAdditionalInfo>\n" +
                    "        <Name><![CDATA["+cdata(factura.getCliente().getRazonSocial())+"]]></Name>\n" +
                    "\n";
            if(!factura.getCliente().getEmail().equals("")){
                xml+="        <Contact>\n" +
                        "            <EmailList>\n" +
                        "                <Email>"+escapeXml(factura.getCliente().getEmail())+"</Email>\n" +
                        "            </EmailList>\n" +
                        "        </Contact>\n";
            }
            xml += "\n" +
                    "        <AdditionlInfo>\n" +
                    "            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n" +
                    "        </AdditionlInfo>\n" +
                    "        <AddressInfo>\n" +
                    "            <Address>"+escapeXml(factura.getCliente().getDireccion())+"</Address>\n" +
                    "\n" +
                    "            <City>Ancon</City>\n" +
                    "            <District>Panama</District>\n" +
                    "\n" +
                    "            <State>Panama</State>\n" +
                    "            <Country>PA</Country>\n" +
                    "        </AddressInfo>\n" +
                    "    </Buyer>\n";
        }
        else if(factura.getCliente().getType_client().equals("02")){
            // Type "02" sends CF as TaxID and the client id as CedulaCF, with no TaxIDType and no
            // verifier digit.
            xml += "<TaxID>CF</TaxID>\n" +
                    "        <TaxIDAdditionalInfo>\n" +
                    "            <Info Name='TipoReceptor' Value=\"02\"/>\n" +
                    "            <Info Name='CedulaCF' Value='"+escapeXml(factura.getCliente().getCliente())+"'/>\n" +
                    "\n" +
                    "            <Info Name='CodUbi' Value='"+escapeXml(factura.getCliente().getCod_direccion())+"'/>\n" +
                    "        </TaxIDAdditionalInfo>\n" +
                    "        <Name><![CDATA["+cdata(factura.getCliente().getRazonSocial())+"]]></Name>\n" +
                    "\n";
            if(!factura.getCliente().getEmail().equals("")){
                xml+="        <Contact>\n" +
                        "            <EmailList>\n" +
                        "                <Email>"+escapeXml(factura.getCliente().getEmail())+"</Email>\n" +
                        "            </EmailList>\n" +
                        "        </Contact>\n";
            }
            xml += "\n" +
                    "        <AdditionlInfo>\n" +
                    "            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n" +
                    "        </AdditionlInfo>\n" +
                    "        <AddressInfo>\n" +
                    "            <Address>"+escapeXml(factura.getCliente().getDireccion())+"</Address>\n" +
                    "\n" +
                    "            <City>Ancon</City>\n" +
                    "            <District>Panama</District>\n" +
                    "\n" +
                    "            <State>Panama</State>\n" +
                    "            <Country>PA</Country>\n" +
                    "        </AddressInfo>\n" +
                    "    </Buyer>\n";
        }
        else if(factura.getCliente().getType_client().equals("03")){
            // Type "03" always sends TaxIDType 2; its items below also carry the segment and
            // family codes that guardar requires for this type.
            xml += "<TaxID>"+escapeXml(factura.getCliente().getCliente())+"</TaxID>\n" +
                    "        <TaxIDType>2</TaxIDType>\n" +
                    "        <TaxIDAdditionalInfo>\n" +
                    "            <Info Name='TipoReceptor' Value=\"03\"/>\n" +
                    "            <Info Name='DigitoVerificador' Value='"+escapeXml(factura.getCliente().getDv())+"'/>\n" +
                    "\n" +
                    "            <Info Name='CodUbi' Value='"+escapeXml(factura.getCliente().getCod_direccion())+"'/>\n" +
                    "        </TaxIDAdditionalInfo>\n" +
                    "        <Name><![CDATA["+cdata(factura.getCliente().getRazonSocial())+"]]></Name>\n" +
                    "\n";
            if(!factura.getCliente().getEmail().equals("")){
                xml+="        <Contact>\n" +
                        "            <EmailList>\n" +
                        "                <Email>"+escapeXml(factura.getCliente().getEmail())+"</Email>\n" +
                        "            </EmailList>\n" +
                        "        </Contact>\n";
            }
            xml += "\n" +
                    "        <AdditionlInfo>\n" +
                    "            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n" +
                    "        </AdditionlInfo>\n" +
                    "        <AddressInfo>\n" +
                    "            <Address>"+escapeXml(factura.getCliente().getDireccion())+"</Address>\n" +
                    "\n" +
                    "            <City>Ancon</City>\n" +
                    "            <District>Panama</District>\n" +
                    "\n" +
                    "            <State>Panama</State>\n" +
                    "            <Country>PA</Country>\n" +
                    "        </AddressInfo>\n" +
                    "    </Buyer>\n";
        }


        /*
         * COMPOSICION DEL PRODUCTO
         */



        xml += "    <Items>\n";

        ProductoFactura p;
        // Copied into a list so the lines can be read by index in the set's iteration order.
        List<ProductoFactura> productos = new ArrayList<>(factura.getProductos());

        for(int x =0 ; x< productos.size() ; x++){
            p = productos.get(x);

            // Per unit, precioIt is the list price and valorITBMS the tax on the undiscounted
            // price; totalWB is the discounted line amount. For price 10, discount 1, quantity 3
            // at 7 %, this gives totalWB 27 and valorITBMS 0.70.
            double precioIt = p.getProducto().getPrecio();
            double totalWB = ((p.getProducto().getPrecio() - p.getDescuento()) * p.getCantidad());
            double valorITBMS = (precioIt * p.getProducto().getImpuesto() / 100);

            String itbmsV = "";
            String itbmsI = "";
            String totalV = "";

            double tmp_imp = 0;
            double TotalBDiscount = 0;
            double TotalWTaxes = 0;
            double totalWT = 0;


            // The discounted-tax branch is chosen by whether a discount percentage is recorded,
            // not by the discount amount itself.
            if (p.getPor_descuento() != null){

                // Tax on the discounted unit price times quantity. With the numbers above, (10 -
                // 1) × 7 / 100 = 0.63, and × 3 = 1.89, which becomes the line's tax amount.
                double valorITBMSaux = ((precioIt - p.getDescuento()) * p.getProducto().getImpuesto() / 100);
                valorITBMSaux =valorITBMSaux*p.getCantidad();

                System.out.println("VALOR ***");
                System.out.println(valorITBMSaux);
                // The "< 1" test looks at the undiscounted unit tax, while itbmsI formats the line
                // tax. With 0.70 per unit, the 1.89 line tax is written with df3 as "1.89".
                if(valorITBMS < 1){
                    itbmsV = df3.format(valorITBMSaux);
                    tmp_imp = valorITBMSaux;
                    itbmsI = df3.format(tmp_imp);

                }
                else {
                    itbmsV = df.format(valorITBMS);
                    tmp_imp = valorITBMSaux ;
                    itbmsI = df.format((tmp_imp));

                }

                TotalBDiscount = p.getProducto().getPrecio() * p.getCantidad();
                // Line total with tax: the undiscounted 30, less getDescByLine, plus 1.89. If
                // getDescByLine returns 3, this gives 28.89.
                TotalWTaxes = TotalBDiscount - p.getDescByLine() + tmp_imp;
                totalWT = totalWB + (valorITBMS * p.getCantidad());



            }
            else{
                // Without a percentage, the tax ignores the discount: 0.70 × 3 = 2.10 and
                // TotalWTaxes is 30 + 2.10 = 32.10, while TotalWDiscount still shows the
                // discounted 27.
                TotalBDiscount = p.getProducto().getPrecio() * p.getCantidad();
                tmp_imp = valorITBMS * p.getCantidad() ;
                TotalWTaxes = TotalBDiscount + tmp_imp;
                totalWT = valorITBMS * p.getCantidad();

                if(valorITBMS < 1){
                    itbmsV = df3.format(valorITBMS);
                    itbmsI = df3.format(valorITBMS * p.getCantidad());
                }
                else {
                    itbmsV = df.format(valorITBMS);
                    itbmsI = df.format(valorITBMS * p.getCantidad());

                }

            }


            double total = precioIt + valorITBMS;

            if(total < 1){
                totalV = df3.format(total);
            }
            else {
                totalV = df.format(total);
            }


            String typeImpuesto = "";

            // Takes the product's rate, falling back to the line's own rate when the product has
            // none.
            Double imp = p.getProducto().getImpuesto();
            if(imp == null){
                imp = p.getImpuesto();
            }



            // Comparing a Double with an int literal unboxes to a numeric comparison, so 7.0
            // matches. 7, 10 and 15 give codes 01, 02 and 03; any other rate, including 0, gives
            // 00.
            if(imp ==  7){
                typeImpuesto = "01";
            }
            else if(imp == 10){
                typeImpuesto = "02";
            }
            else if(imp == 15){
                typeImpuesto = "03";
            }
            else{
                typeImpuesto = "00";
            }

            // Type "03" lines also carry the segment and family codes, as CodCPBSabr and
            // CodCPBScmp.
            if(factura.getCliente().getType_client().equals("03")){
                xml += "        <Item>\n" +
                        "            <Codes>\n" +
                        "                <Code Name=\"CodigoProd\" Value='"+escapeXml(p.getProducto().getCodigo())+"'/>\n" +
                        "                <Code Name=\"CodCPBSabr\" Value='"+escapeXml(p.getCodigo_segmento())+"'/>\n" +
                        "                <Code Name=\"CodCPBScmp\" Value='"+escapeXml(p.getCodigo_familia())+"'/>\n" +
                        "            </Codes>\n";
            }
            else{
                xml += "        <Item>\n" +
                        "            <Codes>\n" +
                        "                <Code Name=\"CodigoProd\" Value='"+escapeXml(p.getProducto().getCodigo())+"'/>\n" +
                        "            </Codes>\n";
            }

            // Quantity and price use df, so a quantity of 1 is written "1.00".
            xml +=   "            <Description><![CDATA["+cdata(p.getProducto().getDescripcion())+"]]></Description>\n" +
                        "            <Qty>"+df.format(p.getCantidad())+"</Qty>\n" +
                        "            <UnitOfMeasure>und</UnitOfMeasure>\n" +
                        "            <Price>"+df.format(precioIt)+"</Price>\n" ;

            // A discount under 1, including 0, uses df3, so zero reads "0.00" rather than ".00".
            if(p.getDescuento()< 1){
                xml+="<Discounts>\n" +
                        "                <Discount>\n" +
                        "                    <Amount>"+df3.format(p.getDescuento())+"</Amount>\n" +
                        "                </Discount>\n" +
                        "            </Discounts>";

            }
            else {
                xml+="<Discounts>\n" +
                        "                <Discount>\n" +
                        "                    <Amount>"+df.format(p.getDescuento())+"</Amount>\n" +
                        "                </Discount>\n" +
                        "            </Discounts>";
            }


                    // The tax Amount is the line tax itbmsI. TotalBTaxes repeats TotalWDiscount,
                    // and TotalWTaxes is repeated as SpecificTotal and TotalItem.
                    xml+=  "            <Taxes>\n" +
                        "                <Tax>\n" +
                        "                    <Code>"+ typeImpuesto +"</Code>\n" +
                        "                    <Description>ITBMS</Description>\n" +
                        "                    <Amount>"+itbmsI+"</Amount>\n" +
                        "                </Tax>\n" +
                        "            </Taxes>\n" +
                        "            <Charges>\n" +
                        "                <Charge>\n" +
                        "                    <Amount>0.00</Amount>\n" +
                        "                </Charge>\n" +
                        "            </Charges>\n" +
                        "            <Totals>\n" +
                        "                <TotalBDiscount>"+df.format(TotalBDiscount)+"</TotalBDiscount>\n" +
                        "                <TotalWDiscount>"+df.format(totalWB)+"</TotalWDiscount>\n" +
                        "                <TotalBTaxes>"+df.format(totalWB)+"</TotalBTaxes>\n" +
                        "                <TotalWTaxes>"+df.format(TotalWTaxes)+"</TotalWTaxes>\n" +
                        "                <SpecificTotal>"+df.format(TotalWTaxes)+"</SpecificTotal>\n" +
                        "                <TotalItem>"+df.format(TotalWTaxes)+"</TotalItem>\n" +
                        "            </Totals>\n" +
                        "            <AdditionalInfo>\n" +
                        "                <Info Name=\"PrSegItem\" Value=\"0.00\"/>\n" +
                        "                <Info Name='InfEmFE' Value='"+escapeXml(p.getComentario())+"'/>\n" +
                        "            </AdditionalInfo>\n" +
                        "        </Item>";

        }


        xml += "    </Items>\n";


        // QtyItems counts the invoice's lines. The grand totals come from the subtotal and total
        // fields saved by guardar, not from the per-item sums above.
        xml += "    <Totals>\n" +
                "        <QtyItems>"+productos.size()+"</QtyItems>\n" +
                "        <GrandTotal>\n" +
                "            <TotalBTaxes>"+df.format(factura.getSubtotal())+"</TotalBTaxes>\n" +
                "            <TotalWTaxes>"+df.format(factura.getTotal())+"</TotalWTaxes>\n" +
                "            <InvoiceTotal>"+df.format(factura.getTotal())+"</InvoiceTotal>\n" +
                "        </GrandTotal>\n" +
                "    </Totals>\n" +
                "    <Payments>\n" +
                "\n";

                // Code 99 gets a fixed Description text; every other payment has only a type and
                // an amount, always the full invoice total.
                if(pagoF.equals("99")) {
                    String desc = "Pago con Yappy";
                    xml += "        <Payment>\n" +
                            "            <Type>" + pagoF + "</Type>\n" +
                            "            <Description>" + desc + "</Description>\n" +
                            "            <Amount>" + df.format(factura.getTotal()) + "</Amount>\n" +
                            "        </Payment>\n";
                } else {
                    xml += "        <Payment>\n" +
                            "            <Type>" + pagoF + "</Type>\n" +
                            "            <Amount>" + df.format(factura.getTotal()) + "</Amount>\n" +
                            "        </Payment>\n";
                }


        xml += "\n" +
                "    </Payments>\n" +
                "    <AdditionalDocumentInfo>\n" +
                "        <AdditionalInfo>\n" +
                "\n" +
                "            <AditionalInfo>\n" +
                "                <Info Name=\"TiempoPago\" Value=\"1\"/>\n" +
                "            </AditionalInfo>\n" +
                "        </AdditionalInfo>\n" +
                "        <AdditionalInfo>\n" +
                "            <Code>9999999999</Code>\n" +
                "            <Type>ADENDA</Type>\n" +
                "            <AditionalData>\n" +
                "                <Data Name=\"INFORMACION_ADICIONAL\">\n";

                // Both branches write the invoice comment, escaped, as OBSERVACIONES; an empty
                // comment gives an empty Value.
                if (factura.getComment().equals("")){

                    factura.setComment("");

                    xml += "                    <Info Name='OBSERVACIONES' Value='" + escapeXml(factura.getComment()) +"'/>\n";
                }
                else {

                    xml += "                    <Info Name='OBSERVACIONES' Value='" + escapeXml(factura.getComment()) + "'/>\n";
                }



                xml+= "                </Data>\n" +
                "\n" +
                "            </AditionalData>\n" +
                "            <AditionalInfo>\n" +
                "                <Info Name=\"VALIDAR_REFERENCIA_INTERNA\" Value=\"NO_VALIDAR\"/>\n" +
                "            </AditionalInfo>\n" +
                "        </AdditionalInfo>\n" +
                "    </AdditionalDocumentInfo>\n" +
                "</Root>";


        return xml;
    }

    /**
     * Escapes the five XML special characters so a value can sit in element text or in either kind
     * of quoted attribute: A&B's becomes A&amp;B&apos;s. Every other character passes through
     * unchanged, and null is returned as null.
     */
    private static String escapeXml(Object value) {
        if (value == null) {
            return null;
        }
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Lets text sit inside a CDATA section by splitting each "]]>" across two sections. a]]>b
     * becomes a]]]]><![CDATA[>b, which reads back as a]]>b inside the surrounding section; null is
     * returned as null.
     */
    private static String cdata(Object value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
    }





    /**
     * Sends the invoice to the HTTP transform service: composes the XML, posts it with the
     * Authorization header and reads the JSON reply. On code 1 it sets CUFE, QR url and reception
     * time on the invoice and keeps the base64 PDF and XML for the download buttons; a 401 and
     * codes 3000 and 0 show alerts. It always returns the Factura it received, and onImprimir
     * detects success by a non-null CUFE.
     */
    public Factura EnviarFEDigifact(Factura factura) {
        try {
            // Componer el XML de la factura

            String xml = composeXML(factura);
            System.out.println("XML ENVIADO");
            System.out.println(xml);
            // The address is wsdl followed directly by the transform path, the format list,
            // USERNAME and TAXID, so wsdl must end with a slash.
            String apiUrl =prod?
                wsdl + "v2/transform/nuc?FORMAT=XML|PDF&USERNAME=" + username + "&TAXID=" + ruc
                    :
                wsdl+"v2/transform/nuc?FORMAT=XML|PDF&USERNAME=" + username + "&TAXID="  + ruc;
            // Crear una instancia de OkHttpClient con un tiempo de espera personalizado
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS) // Establece el tiempo de espera para leer la respuesta en segundos
                    .build();
            // Crear un objeto RequestBody para enviar el contenido del XML
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/xml"), xml
            );
            // Crear un objeto Request para enviar la solicitud POST con el RequestBody
            Request request = new Request.Builder()
                    .url(apiUrl)
                    .addHeader("Content-Type", "application/xml")
                    .addHeader("Authorization", authdigifact)
                    .post(requestBody)
                    .build(); // Método POST

            // Ejecutar la solicitud y obtener la respuesta
            Response response = client.newCall(request).execute();

            // Obtener el código de respuesta del servicio
            int responseCode = response.code();

            // A 401 reply means no valid key, and nothing is set on the invoice.
            if (responseCode == 401) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Sin Token DIGIFACT");
                alert.setContentText("Genere el Token del servicio en la configuración. \nMenu:\n-> Configuración\n--> Configurar tipo de facturación\n---> Generar Key");
                alert.setHeaderText(null);
                alert.showAndWait();
            } else if (responseCode == 200) {
                // Leer el cuerpo de la respuesta
                String responseBody = response.body().string();
                // Crear una instancia de Gson
                Gson gson = new Gson();
                // Convertir el String de JSON en un objeto JsonObject
                JsonObject jsonObject = gson.fromJson(responseBody, JsonObject.class);

                // Obtener el valor de cada clave
                jsonObject.get("message").getAsString();
                
                
                // Inside an HTTP 200, the JSON code decides the outcome: 3000 means validation
                // errors, 0 a general error and 1 success. Any other code sets nothing and shows
                // nothing.
                int code = jsonObject.get("code").getAsInt();
                String description = jsonObject.get("description").getAsString();
                if (code == 3000) {
                    // Only the first entry of infoDetails is shown; an empty array makes get(0)
                    // throw, which the outer catch logs.
                    JsonArray detail_error = jsonObject.getAsJsonArray("infoDetails");
                    JsonObject firstE = detail_error.get(0).getAsJsonObject();
                    String messageCode = firstE.get("dCodRes").getAsString();
                    String messageVale = firstE.get("dMsgRes").getAsString();
                    // Duplicates are recognised by two exact spellings of the message. A match
                    // sets errDuplicado, so the next composeXML advances the number.
                    if (messageVale.equals("Número del documento fiscal duplicado") || messageVale.equals("Número del docuemnto fiscal duplicado")) {
                        System.out.println("documento duplicado para validar");
                        errDuplicado = true;
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle("Erorr al procesar Factura en DGI");
                        alert.setContentText("Documento existente, intente nuevamente procesar la factura por favor.");
                        alert.setHeaderText(null);
                        alert.showAndWait();
                    } else {
                        errDuplicado=false;
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle("Error al procesar Factura en DGI");
                        alert.setContentText("Código: " + messageCode + "\n\n" + messageVale);
                        alert.setHeaderText(null);
                        alert.showAndWait();
                    }


                } else if (code == 0) {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al procesar Factura en DGI");
                    alert.setContentText(description);
                    alert.setHeaderText(null);
                    alert.showAndWait();
                } else if (code == 1) {
                    // CUFE, QR url and reception time come from authNumber, url and
                    // enrolledTimeStamp. responseData3 is kept as the PDF and responseData1 as the
                    // XML, both base64.
                    factura.setCufe(jsonObject.get("authNumber").getAsString());
                    factura.setQr(jsonObject.get("url").getAsString()); /*qr url */
                    factura.setRecepcion(jsonObject.get("enrolledTimeStamp").getAsString());
                    pdfbase64_export = jsonObject.get("responseData3").getAsString();
                    xmlbase64_export = jsonObject.get("responseData1").getAsString();
                    errDuplicado= false;
                }

            } else {
                // Si la respuesta no es exitosa, imprimir el código de estado y el mensaje de error

                System.out.println("********");
                // Statuses other than 200 and 401 are only printed, leaving the invoice without a
                // CUFE.
                System.out.println("Response body: " + response.message());
                System.out.println("OTHER CODE--> " + responseCode);
            }
        } catch (Exception ex) {
            // Network and parsing failures are logged, and the invoice is returned with whatever
            // had been set before the failure.
            System.out.println( ex.getMessage());
            Logger.getLogger(ArchivoFacturaFEController.class.getName()).log(Level.SEVERE, null, ex);
        }
        return factura;
    }

	
	/**
	 * Fills the shared datosTransaccion and documentoElectronico from the invoice: the client
	 * block, the transaction codes and information text, one Item per line, then the totals and
	 * payment. Failures are rethrown as IllegalStateException, which onImprimir reports as a
	 * generic error.
	 */
	private void buildDocumentoElectronico(Factura factura) {
		try {
			//----Cliente---
			org.datacontract.schemas._2004._07.services_objcomprobante.Cliente clienteFE = new org.datacontract.schemas._2004._07.services_objcomprobante.Cliente();
			// The client type string is sent as TipoClienteFE unchanged.
			clienteFE.setTipoClienteFE(factory.createClienteTipoClienteFE(factura.getCliente().getType_client()));
			
			// Type "04" gets foreign-id fields and no RUC. Every other type gets RUC, verifier
			// digit and address codes, with empty foreign fields.
			if(factura.getCliente().getType_client().equals("04")){
				//Extranjero
				clienteFE.setRazonSocial(factory.createClienteRazonSocial(factura.getCliente().getRazonSocial()));
				clienteFE.setTipoIdentificacion(factory.createClienteTipoIdentificacion("01"));
				clienteFE.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(factura.getCliente().getCliente()));
				clienteFE.setPaisExtranjero(factory.createClientePaisExtranjero(factura.getCliente().getCountry()));
				clienteFE.setTelefono1(factory.createClienteTelefono1(factura.getCliente().getTelefono()));
				clienteFE.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getCliente().getEmail()));
				clienteFE.setPais(factory.createClientePais("PA"));
				clienteFE.setPaisOtro(factory.createClientePaisOtro(""));							
			} else {
				//Panama
				if(!factura.getCliente().getType_contr().equals("")) {
					clienteFE.setTipoContribuyente(factory.createClienteTipoContribuyente(factura.getCliente().getType_contr()));
				} else {
					clienteFE.setTipoContribuyente(factory.createClienteTipoContribuyente("2"));
				}
				
				clienteFE.setNumeroRUC(factory.createClienteNumeroRUC(factura.getCliente().getCliente()));
				clienteFE.setDigitoVerificadorRUC(factory.createClienteDigitoVerificadorRUC(factura.getCliente().getDv()));
				clienteFE.setRazonSocial(factory.createClienteRazonSocial(factura.getCliente().getRazonSocial()));
				//Direccion
				clienteFE.setCodigoUbicacion(factory.createClienteCodigoUbicacion(factura.getCliente().getCod_direccion()));
				clienteFE.setDireccion(factory.createClienteDireccion(factura.getCliente().getDireccion()));
				clienteFE.setCorregimiento(factory.createClienteCorregimiento(factura.getCliente().getCorr()));
				clienteFE.setDistrito(factory.createClienteDistrito(factura.getCliente().getDis()));
				clienteFE.setProvincia(factory.createClienteProvincia(factura.getCliente().getProv()));
				
				clienteFE.setTelefono1(factory.createClienteTelefono1(factura.getCliente().getTelefono()));		
				clienteFE.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getCliente().getEmail()));
				clienteFE.setPais(factory.createClientePais("PA"));
				clienteFE.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(""));
				clienteFE.setPaisExtranjero(factory.createClientePaisExtranjero(""));
			}	
			
			datosTransaccion.setCliente(factory.createCliente(clienteFE));
			
			// Same advance as in composeXML: after a reported duplicate the form number becomes
			// the last stored number plus two, and the invoice takes it.
			if(errDuplicado) {			
				sumNumberDocument();
				factura.setNumero(tfFaccturaNo.getText().trim());
			}
			
			// The number sent is always the form's field, which guardar sets with updateNumFac
			// before calling onImprimir.
			datosTransaccion.setNumeroDocumentoFiscal(factory.createDatosTransaccionNumeroDocumentoFiscal(tfFaccturaNo.getText().trim()));
			Random rand = new Random();
			int upperbound = 9999999;
			rand.nextInt(upperbound);
			
			// Fresh emission time with the literal -05:00 offset.
			Date fechaHoy2 = new Date();
			SimpleDateFormat fechaHoyFormat2 = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
			String fechaE2 = fechaHoyFormat2.format(fechaHoy2);
			
			datosTransaccion.setTipoEmision(factory.createDatosTransaccionTipoEmision("01"));	
			datosTransaccion.setFechaInicioContingencia(factory.createDatosTransaccionFechaInicioContingencia(""));
			datosTransaccion.setMotivoContingencia(factory.createDatosTransaccionMotivoContingencia(""));		
					
			datosTransaccion.setTipoDocumento(factory.createDatosTransaccionTipoDocumento("01"));	
			datosTransaccion.setPuntoFacturacionFiscal(factory.createDatosTransaccionPuntoFacturacionFiscal(estacion));	
			datosTransaccion.setFechaEmision(factory.createDatosTransaccionFechaEmision(fechaE2));		
			datosTransaccion.setFechaSalida(factory.createDatosTransaccionFechaSalida(""));			
			datosTransaccion.setNaturalezaOperacion(factory.createDatosTransaccionNaturalezaOperacion("01"));
			
			datosTransaccion.setTipoOperacion(factory.createDatosTransaccionTipoOperacion("1"));
			datosTransaccion.setDestinoOperacion(factory.createDatosTransaccionDestinoOperacion("1"));
			datosTransaccion.setFormatoCAFE(factory.createDatosTransaccionFormatoCAFE("1"));
			datosTransaccion.setEntregaCAFE(factory.createDatosTransaccionEntregaCAFE("1"));
			datosTransaccion.setEnvioContenedor(factory.createDatosTransaccionEnvioContenedor("1"));
			datosTransaccion.setProcesoGeneracion(factory.createDatosTransaccionProcesoGeneracion("1"));
			datosTransaccion.setTipoVenta(factory.createDatosTransaccionTipoVenta("1"));
			
			// Zona libre invoices send one string of adx-coded parts ending in the comment, shaped
			// as adx01:<terms>;adx02:<address>; … ;adi:<comment>. Other invoices send only the
			// comment.
			if(isZonaLibre) {
				String infoInteres = "adx01:" + terminoVenta +";adx02:" + direccionEntrega +";adx03:" + numpedido +";adx04:" + numcajas 
						+";adx05:" + pesofact +";adx06:" + totalexcol + ";adx07:" + dochadling + ";adx08:" + fobcolon + ";adx09:" + ground
						+ ";adx10:" + insura +";adx11:" + totalcif + ";adi:" + factura.getComment();
				
				datosTransaccion.setInformacionInteres(factory.createDatosTransaccionInformacionInteres(infoInteres));
			} else {
				datosTransaccion.setInformacionInteres(factory.createDatosTransaccionInformacionInteres(factura.getComment()));
			}
				
			ListaDocsFiscalReferenciados listaDocsFiscalReferenciados = new ListaDocsFiscalReferenciados();
			
			DocFiscalReferenciado docFiscalReferenciado = new DocFiscalReferenciado();
			docFiscalReferenciado.setCufeFEReferenciada(factory.createDocFiscalReferenciadoCufeFEReferenciada(""));
			docFiscalReferenciado.setFechaEmisionDocFiscalReferenciado(factory.createDocFiscalReferenciadoFechaEmisionDocFiscalReferenciado(""));
			
			listaDocsFiscalReferenciados.getDocFiscalReferenciado().add(null);						
			datosTransaccion.setListaDocsFiscalReferenciados(factory.createListaDocsFiscalReferenciados(null));
					
			// Branch code from configuration.
			documentoElectronico.setCodigoSucursalEmisor(factory.createDocumentoElectronicoCodigoSucursalEmisor(sucursal));
			documentoElectronico.setTipoSucursal(factory.createDocumentoElectronicoTipoSucursal(""));
			
			documentoElectronico.setDatosTransaccion(factory.createDatosTransaccion(datosTransaccion));
			
			ListaItems items = new ListaItems();
			// Each line becomes an Item with its amounts taken on the discounted price. For price
			// 10, discount 1, quantity 3 at 7 %: PrecioItem 27.00, ValorITBMS 1.89 and ValorTotal
			// 28.89, while PrecioUnitario stays 10.00 and PrecioUnitarioDescuento is the 1.00
			// discount.
			factura.getProductos().stream().forEach((p) -> { 
				Item item = new Item();
				item.setDescripcion(factory.createItemDescripcion(p.getProducto().getDescripcion()));
				item.setCodigo(factory.createItemCodigo(p.getProducto().getCodigo()));
				item.setUnidadMedida(factory.createItemUnidadMedida("und"));
				
				DecimalFormat df =new DecimalFormat("#.00");	
				DecimalFormat df31 =new DecimalFormat("0.00");
				
				double precioIt = (p.getProducto().getPrecio() - p.getDescuento()) * p.getCantidad();
				double precioItem = p.getProducto().getPrecio() - p.getDescuento();
				double valorITBMS = precioIt * p.getProducto().getImpuesto() / 100;
				double total = precioIt + valorITBMS;
				
				item.setCantidad(factory.createItemCantidad(df.format(p.getCantidad())));
				item.setFechaFabricacion(factory.createItemFechaFabricacion(""));
				item.setFechaCaducidad(factory.createItemFechaCaducidad(""));
				
				// Zona libre items carry lote, formulación, vence and cajas as adx01 to adx04,
				// plus the comment after adi.
				if(isZonaLibre) {
					String infoItem = "adx01:" + p.getLote() +";adx02:" + p.getFormulacion() +";adx03:" + p.getVence() +";adx04:" + p.getCajas() 
							+";adi:" + p.getComentario();
					
					item.setInfoItem(factory.createItemInfoItem(infoItem));
				} else {
					item.setInfoItem(factory.createItemInfoItem(p.getComentario()));
				}
				
				// Each amount below 1 uses the "0.00" format so it keeps its leading zero.
				if(p.getProducto().getPrecio()<1) {
					item.setPrecioUnitario(factory.createItemPrecioUnitario(df31.format(p.getProducto().getPrecio())));
				} else{
					item.setPrecioUnitario(factory.createItemPrecioUnitario(df.format(p.getProducto().getPrecio())));
				}
				
				double precioIt_discount = (precioIt - p.getDescuento()) ;
				if(p.getDescuento()<1) {
					item.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento(df31.format(p.getDescuento())));
				} else {
					item.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento(df.format(p.getDescuento())));
				}
				
				if(precioIt<1) {
					item.setPrecioItem(factory.createItemPrecioItem(df31.format(precioIt)));
				} else {
					item.setPrecioItem(factory.createItemPrecioItem(df.format(precioIt)));
				}
				
				item.setPrecioAcarreo(factory.createItemPrecioAcarreo("0.00"));
				item.setPrecioSeguro(factory.createItemPrecioSeguro(""));
				
				if(total<1) {
					item.setValorTotal(factory.createItemValorTotal(df31.format(total)));
				} else {
					item.setValorTotal(factory.createItemValorTotal(df.format(total)));
				}
				
				item.setCodigoGTIN(factory.createItemCodigoGTIN(""));
				item.setCantGTINCom(factory.createItemCantGTINCom(""));
				item.setCodigoGTINInv(factory.createItemCodigoGTINInv(""));
				item.setCantGTINComInv(factory.createItemCantGTINComInv(""));
				
				// Reads only the product's rate, with no fallback to the line's rate as in
				// composeXML. 7, 10 and 15 map to 01, 02 and 03, and any other rate to 00.
				String typeImpuesto = "00";
				double itbmsT = p.getProducto().getImpuesto();
				if(itbmsT == 7.00) {
					typeImpuesto = "01";
				} else if(itbmsT == 10.00) {
					typeImpuesto = "02";
				} else if(itbmsT == 15.00) {
					typeImpuesto = "03";
				} else {
					typeImpuesto = "00";
				}
				
				item.setTasaITBMS(factory.createItemTasaITBMS(typeImpuesto));
				
				if(valorITBMS<1) {
					item.setValorITBMS(factory.createItemValorITBMS(df31.format(valorITBMS)));				
				} else {
					item.setValorITBMS(factory.createItemValorITBMS(df.format(valorITBMS)));
				}
				
				item.setTasaISC(factory.createItemTasaISC(""));
				item.setValorISC(factory.createItemValorISC(""));
				
				// Segment and family codes go into every item, whatever the client type.
				item.setCodigoCPBSAbrev(factory.createItemCodigoCPBSAbrev(p.getCodigo_segmento()));
				item.setCodigoCPBS(factory.createItemCodigoCPBS(p.getCodigo_familia()));
				item.setUnidadMedidaCPBS(factory.createItemUnidadMedidaCPBS("und"));	
				//Lista Items
				items.getItem().add(0, item);
			});
			
			// Items were inserted at the front; restore the original order
			List<Item> itemList = items.getItem();
			Collections.reverse(itemList);
			documentoElectronico.setListaItems(factory.createListaItems(items));
			// Prints the marshalled item list to standard output.
			System.out.println(toXml(documentoElectronico.getListaItems()));
			
			DecimalFormat df2 =new DecimalFormat("#.00");
			DecimalFormat df3 =new DecimalFormat("0.00");
			
			TotalesSubTotales totalesSubTotales = new TotalesSubTotales();
			
			// Counts the rows in tvProducto at the moment of building, not the invoice's own set.
			totalesSubTotales.setNroItems(factory.createTotalesSubTotalesNroItems(tvProducto.getItems().size()+""));
			totalesSubTotales.setTiempoPago(factory.createTotalesSubTotalesTiempoPago("1"));
			totalesSubTotales.setTotalAcarreoCobrado(factory.createTotalesSubTotalesTotalAcarreoCobrado(""));
			
			// Invoice total, amount received and all-items total are the same value here; amounts
			// under 1 keep their leading zero.
			if(factura.getTotal() < 1) {
				totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df3.format(factura.getTotal())));
				totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df3.format(factura.getTotal())));
				totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df3.format(factura.getTotal())));
			} else {
				totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df2.format(factura.getTotal())));
				totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df2.format(factura.getTotal())));
				totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df2.format(factura.getTotal())));
			}	
					
			totalesSubTotales.setTotalISC(factory.createTotalesSubTotalesTotalISC(""));
			
			if(factura.getImpuesto() < 1) {			
				totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df3.format(factura.getImpuesto())));
			} else {
				totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df2.format(factura.getImpuesto())));
			}
			
			// TotalMontoGravado is written with the invoice's tax amount, the same figure as
			// TotalITBMS.
			if(factura.getImpuesto()<1) {
				totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df3.format(factura.getImpuesto())));
			} else {
				totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df2.format(factura.getImpuesto())));
			}
			
			double totalPrecioNeto = 0.00;
			// In invoice-wide discount mode, the typed amount becomes TotalDescuento and one
			// DescuentoBonificacion. The all-items total is raised back by the discount (total 95
			// with discount 5 gives 100.00), and the net price is the full subtotal.
			if(cbxDescuento.selectedProperty().getValue()) { 
				totalPrecioNeto = factura.getSubtotal();
				// tfDecuento must hold a plain number here, such as 5 or 5.00; the currency form
				// $5.00 throws NumberFormatException.
				double desc = Double.parseDouble(tfDecuento.getText());
				totalesSubTotales.setTotalDescuento(factory.createTotalesSubTotalesTotalDescuento(df2.format(desc)));
				
				//Lista descuento
				DescuentoBonificacion dbon = new DescuentoBonificacion();
				dbon.setMontoDescuento(factory.createDescuentoBonificacionMontoDescuento(df2.format(desc)));
				dbon.setDescDescuento(factory.createDescuentoBonificacionDescDescuento("Descuento aplicado a factura"));	
				
				ListaDescBonificacion listaBoni = new ListaDescBonificacion();
				listaBoni.getDescuentoBonificacion().add(dbon);
				
				totalesSubTotales.setListaDescBonificacion(factory.createListaDescBonificacion(listaBoni));
				
				double totalItemsDesc = factura.getTotal() + factura.getDescuento(); 				
				totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df3.format(totalItemsDesc)));
			} else {
				// Otherwise the net price is the subtotal minus the summed line discounts, so
				// subtotal 30 with discount 3 gives 27.00, and TotalDescuento is 0.00.
				totalPrecioNeto = factura.getSubtotal() - factura.getDescuento();
				totalesSubTotales.setTotalDescuento(factory.createTotalesSubTotalesTotalDescuento("0.00"));
			}
			
			if(totalPrecioNeto<1) {
				totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df3.format(totalPrecioNeto)));
			} else {
				totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df2.format(totalPrecioNeto)));
			}
			
			totalesSubTotales.setVuelto(factory.createTotalesSubTotalesVuelto("0.00"));
			totalesSubTotales.setValorSeguroCobrado(factory.createTotalesSubTotalesValorSeguroCobrado(""));
			
			//Forma pago
			FormaPago formaPago = new FormaPago();
			ListaFormaPago listaFormaPago = new ListaFormaPago();
			
			// Same mapping as in composeXML: the credit code 01 is used only when the combo text
			// matches none of the listed payments.
			String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
			String pagoF="99";
			if(tipoPago.equals("Efectivo")) {
				pagoF="02";
			} else if(tipoPago.equals("Cheque")) {
				pagoF="09";
			} else if(tipoPago.equals("TC")) {
				pagoF="03";
			} else if(tipoPago.equals("Tarjeta Debito")) {
				pagoF="04";
			} else if(tipoPago.equals("ACH")) {
				pagoF="08";
			} else if(factura.getPagoCredito()){
				pagoF="01";
			}
			formaPago.setFormaPagoFact(factory.createFormaPagoFormaPagoFact(pagoF));

			// The single payment always covers the whole invoice total.
			if(factura.getTotal() < 1) {
				formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df3.format(factura.getTotal())));
			} else {
				formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df2.format(factura.getTotal())));
			}
		
			if(pagoF.equals("99")) {
				formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago("Pago mediante plataforma Yappy"));
			} else {
				formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago(""));
			}
			
			
			// Only one payment form is sent.
			listaFormaPago.getFormaPago().add(0, formaPago);
			totalesSubTotales.setListaFormaPago(factory.createListaFormaPago(listaFormaPago));
			
			//Retencion
			Retencion retencion = new Retencion();
			retencion.setCodigoRetencion(factory.createRetencionCodigoRetencion("1"));
			retencion.setMontoRetencion(factory.createRetencionMontoRetencion("0.00"));
			
			documentoElectronico.setTotalesSubTotales(factory.createTotalesSubTotales(totalesSubTotales));
			
			System.out.println(toXml(documentoElectronico.getTotalesSubTotales()));
		} catch (Exception e) {
			System.out.println("Exception :"+e.toString());
			// The cause is kept, and the general catch in onImprimir turns it into an error
			// dialog.
			throw new IllegalStateException(e);
        }
		
	}

    @FXML
    private void onGuardar(ActionEvent event) {
        // Saves a new invoice starting in estado 0; it reaches estado 1 only when sending
        // succeeds.
        guardar(0);
    }

    /**
     * Marshals a JAXB element to indented XML text for logging, using a context built from the
     * runtime class of its value. Any failure is printed and yields an empty string.
     */
    public String toXml(JAXBElement element) {

        try {
            JAXBContext jc = JAXBContext.newInstance(element.getValue().getClass());
            Marshaller marshaller = jc.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            marshaller.marshal(element, baos);

            // ByteArrayOutputStream.toString decodes with the platform's default charset.
            return baos.toString();
        } catch (Exception e) {

            e.printStackTrace();
            return "";
        }
    }

    @FXML
    private void onNewClient(ActionEvent event) throws IOException {
        // Opens the client registration form in an application-modal window owned by primaryStage.
        // When that window is hidden, selectClient offers the most recently registered client.
        try {

            FXMLLoader fl = new FXMLLoader();
            fl.setLocation(getClass().getResource("/cma/gestionpos/fxml/ClienteFERegistrar.fxml"));

           
            Parent parent = fl.load();
            Parent root = fl.getRoot();
            Stage modal_dialog = new Stage(StageStyle.DECORATED);
            modal_dialog.initModality(Modality.APPLICATION_MODAL);
            modal_dialog.initOwner(primaryStage);
            modal_dialog.setTitle("Registrar Cliente");
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("/resources/css/gestionpos.css").toExternalForm());
            ClienteFERegistrarController t1 = ((ClienteFERegistrarController) fl.getController());
            // The registration controller gets the address and client services, the main
            // controller and this view's parent before it is shown.
            t1.showScreen("dialog", pservice, dservice, cservice, cs);
            t1.setParent(mainController);
            t1.visualize(this.parent);
            setStage(modal_dialog);
            modal_dialog.setScene(scene);
            // Runs when the window is hidden, whether or not a client was saved.
            modal_dialog.setOnHidden(e -> onNewClientClosed(e));
            modal_dialog.show();
            
        } catch (IOException ex) {
            Logger.getLogger(ListaFacturasFEController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Asks whether to invoice the last registered client. OK loads cs.lastClient into
     * clienteActual and the form; any other answer clears the client and its fields.
     */
    public void selectClient() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Facturar a cliente");
        alert.setContentText("¿Desea usar el último cliente registrado?");
        alert.setHeaderText(null);
        alert.showAndWait();
        // Only OK counts; Cancel or closing the alert goes to the clearing branch.
        if (alert.getResult() == ButtonType.OK) {
            clienteActual = cs.lastClient();
            tfCliente.setText(clienteActual.getCliente());
            tfRazonSocial.setText(clienteActual.getRazonSocial());
            tfDireccion.setText(clienteActual.getDireccion());
            tfTelefono.setText(clienteActual.getTelefono());
            tfEmail.setText(clienteActual.getEmail());
            tfProducto.requestFocus();
        } else {
            clienteActual = null;
            tfCliente.setText("");
            tfRazonSocial.setText("");
            tfDireccion.setText("");
            tfTelefono.setText("");
            tfEmail.setText("");
            tfCliente.requestFocus();
        }
        
    }
    /**
     * Stores the stage used as the owner of the next registration window.
     */
    public void setStage(Stage Stage) {
        primaryStage=Stage;
    }

    @FXML
    private void onSearchFact(ActionEvent event) {
        // Opens the invoice list that fits the billing type: the fiscal printer list for
        // "Impresora Fiscal", otherwise the electronic list.
        if (mainController.getTypeFac().equals("Impresora Fiscal")) {
            mainController.showView("listaFacturas");
        } else {
            mainController.showView("listaFacturasFE");
        }
    }

    /**
     * Lets the user pick a quote and loads it into the form with loadBudgetFact, replacing the
     * current lines and client; the totals are recomputed afterwards either way.
     */
    @FXML
    private void loadBudget(ActionEvent event) {
        JFXCheckBox checkNombre = new JFXCheckBox("Por número");
        TextField search = new TextField();
        search.setPromptText("Filtro para buscar por cliente...");

        // Filters by quote number when "Por número" is checked, otherwise by the client's razón
        // social.
        search.textProperty().addListener((p, o, n) -> filterBudgets(checkNombre, p, o, n));

        ListView<Cotizacion> cotizaciones = new ListView<>();
        // Bound to the list held now; loadBudgetList builds a new filter_cotizacion when the
        // dialog shows.
        cotizaciones.setItems(filter_cotizacion);
        cotizaciones.setPrefWidth(400.0);
        cotizaciones.setPrefHeight(300.0);
        cotizaciones.setCellFactory(cell -> createBudgetCellDefault(cell));
        checkNombre.setOnAction(value -> applyBudgetCellFactory(checkNombre, cotizaciones, search, value));

        HBox hbx = new HBox(search, checkNombre);
        hbx.setSpacing(5.0);
        hbx.setAlignment(Pos.CENTER);
        HBox.setHgrow(search, Priority.ALWAYS);
        VBox root = new VBox(hbx, cotizaciones);
        root.setSpacing(10.0);
        root.setPadding(new Insets(10.0));
        VBox.setVgrow(cotizaciones, Priority.ALWAYS);

        Dialog<Cotizacion> dialog = new Dialog<>();
        dialog.setTitle("Buscar Cotización");
        dialog.setHeaderText("Busque por cliente o número de cotización");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true);
        // Quotes are reloaded on every opening.
        dialog.setOnShowing(e -> loadBudgetList(cotizaciones, e));

        dialog.getDialogPane().getStylesheets()
                .add(getClass().getResource("/resources/css/dialog.css").toExternalForm());

        ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);

        dialog.getDialogPane().getButtonTypes().add(btnOk);
        dialog.getDialogPane().getButtonTypes().add(btnCl);

        Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
        buttonOne.setDefaultButton(true);
        Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
        buttonTwo.setCancelButton(true);
        cotizaciones.setOnKeyPressed(k -> handleOkCancelKey(buttonOne, buttonTwo, k));
        cotizaciones.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    if (mouseEvent.getClickCount() == 2) {
                        buttonOne.fire();
                    }
                }
            }
        });

        dialog.setOnShown(v -> requestListFocus(cotizaciones, v));

        // Only Aceptar returns the highlighted quote.
        dialog.setResultConverter(b -> selectedBudget(btnOk, cotizaciones, b));

        Optional<Cotizacion> result = dialog.showAndWait();
        if (result.isPresent()) {
            System.out.println(result);
            loadBudgetFact(result);
        }
        Platform.runLater(() -> tfProducto.requestFocus());
        actualizarFactura();

    }

    /**
     * Replaces the form with a quote: its client, its comment, and a new ProductoFactura for each
     * quote line. Each new line copies quantity, comment, discount, tax, percentage, prices,
     * product and totals, so later edits change the new line objects rather than the quote's own
     * lines.
     */
    public void loadBudgetFact(Optional<Cotizacion> cot) {
        // Marks the invoice as coming from a quote; fromCotizacion keeps the quote number for
        // guardar.
        isUpdate = true;
        tvProducto.getItems().clear();
        clienteActual = cot.get().getCliente();
        tfCliente.setText(clienteActual.getCliente());
        tfRazonSocial.setText(clienteActual.getRazonSocial());
        tfDireccion.setText(clienteActual.getDireccion());
        tfTelefono.setText(clienteActual.getTelefono());
        tfEmail.setText(clienteActual.getEmail());
        tfComment.setText(cot.get().getComment());
        fromCotizacion = cot.get().getNumero();

        cot.get().getProductos().forEach((pf) -> {
            ProductoFactura p = new ProductoFactura();
            p.setCantidad(pf.getCantidad());
            p.setComentario(pf.getComentario());
            p.setDescuento(pf.getDescuento());
            p.setImpuesto(pf.getImpuesto());
            p.setImpuesto_linea(pf.getImpuesto_linea());
            p.setPor_descuento(pf.getPor_descuento());
            p.setPrecio_item(pf.getPrecio_item());
            p.setPrecio_venta(pf.getPrecio_venta());
            p.setProducto(pf.getProducto());
            p.setTotal(pf.getTotal());
            p.setTotal_linea(pf.getTotal_linea());
            tvProducto.getItems().add(p);

        });

        actualizarFactura();
        Platform.runLater(() -> tfProducto.requestFocus());
    }

    /**
     * Validates the form and builds a Factura with the given estado. If FacturaDialog confirms, it
     * numbers and sends the invoice; when sending leaves estado 1, it marks the source quote
     * invoiced, renumbers and clears the form. Each failed check shows an error and returns
     * without saving.
     */
    private void guardar(int estado) {
        if (clienteActual == null) {
            Dialogs.error((StackPane) parent, "Sin cliente", "Seleccione el cliente a facturar.");
            return;
        }

        // A number must be present before the dialog, although it is refreshed again before
        // sending.
        if (tfFaccturaNo.getText().trim().isEmpty()) {
            Dialogs.error((StackPane) parent, "Falta No. factura", "Se requiere indicar el número de factura.");
            return;
        }

        if (tfEmail.getText() == null) {
            Dialogs.error((StackPane) parent, "Revisar información", "Debe agregar un email en el cliente.");
            return;
        }

        clienteActual.setEmail(tfEmail.getText());

        // When the stored name, address, email or phone differ from the form, the four form values
        // are copied and the client is saved, with the returned instance replacing clienteActual.
        if (!clienteActual.getRazonSocial().equals(tfRazonSocial.getText())
                || !clienteActual.getDireccion().equals(tfDireccion.getText())
                || !clienteActual.getEmail().equals(tfEmail.getText())
                || !clienteActual.getTelefono().equals(tfTelefono.getText())) {
            clienteActual.setRazonSocial(tfRazonSocial.getText());
            clienteActual.setDireccion(tfDireccion.getText());
            clienteActual.setTelefono(tfTelefono.getText());
            clienteActual.setEmail(tfEmail.getText());
            clienteActual = cs.save(clienteActual);

        }
        // A LinkedHashSet keeps the table order but drops any row equal to an earlier one.
        Set<ProductoFactura> items = tvProducto.getItems().stream().collect(Collectors.toCollection(LinkedHashSet::new));
        
        // Type "03" clients need a family and a segment code on every line; a single missing code
        // stops the save.
        if (clienteActual.getType_client().equals("03")) {
            failedProd=false;
            items.stream().forEach(p -> { 
                if(p.getCodigo_familia()== null || p.getCodigo_segmento()==null){
                    failedProd=true;
                }
            });
            
            if(failedProd){
                Dialogs.error((StackPane) parent, "Productos", "Para clientes tipo gobierno se requiere seleccionar la familia y segmento de cada producto. Puede marcarlo en la opción de editar en cada linea del producto.");
                return;
            }
        }
        
        
        String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();

        // A real payment type is required unless the invoice is on credit.
        if ("Seleccionar".equals(tipoPago) && !cbxPagoCredito.selectedProperty().getValue()) {
            Dialogs.error((StackPane) parent, "Tipo de pago", "Seleccione el tipo de pago.");
            return;
        }

        textNumber(tfMontoRecibido);
        textNumber(tfTotal);
        Factura factura = new Factura();
        factura.setCliente(clienteActual);
        factura.setProductos(items);
        factura.setFecha(LocalDate.now());
        // textNumber turns "$1,234.50" into 1234.5 and anything it cannot parse into 0.0.
        factura.setSubtotal(textNumber(tfSubtotal));
        factura.setTotal(textNumber(tfTotal));
        factura.setImpuesto(textNumber(tfImpuesto));
        // In invoice-wide discount mode this is the typed amount; otherwise it is the summed line
        // discounts.
        factura.setDescuento(textNumber(tfDecuento));
        factura.setComment(tfComment.getText().trim());
        factura.setPagoCredito(cbxPagoCredito.isSelected());
        factura.setDevuelta(false);
        if (isUpdate) {
            factura.setFromCotizacion(true);
            factura.setCotNumber(fromCotizacion);
        }

        // Credit invoices record the literal "Crédito" and are saved unpaid; other invoices record
        // the combo text and are saved as paid.
        if (!cbxPagoCredito.selectedProperty().getValue()) {
            factura.setTipoPago(tipoPago);
        } else {
            factura.setTipoPago("Crédito");
        }

        if (cbxPagoCredito.isSelected()) {
            factura.setPagado(false);
        } else {
            factura.setPagado(true);
        }

        factura.setEstado(estado);
        // Sending happens only when the confirmation dialog returns true; cancelling leaves the
        // form as it is.
        Dialog<Boolean> dialog = FacturaDialog.create(factura);

        dialog.showAndWait().ifPresent((res) -> {
            if (res) {
                // The number is refreshed from storage right before sending, so a last saved
                // number of 41 gives 0000000042.
                updateNumFac();
                factura.setNumero(tfFaccturaNo.getText().trim());
                // On the SOAP path a true result sets estado 1 here. On the HTTP path onImprimir
                // returns false, but has already set estado 1 on this same object when the invoice
                // was accepted.
                if (onImprimir(factura)) {
                    factura.setEstado(1);
                }

                if (numeroFiscal != null) {
                    factura.setNumeroFiscal(numeroFiscal);
                } else {
                    factura.setNumeroFiscal("");
                }

                // Estado 1 means the invoice was accepted and saved; any other outcome keeps the
                // form for another attempt.
                if (factura.getEstado() == 1) {
                    if (fromCotizacion != null) {
                        cotizacionservice.updateStatusFac(fromCotizacion);
                    }
                    // Shows the next free number after the save, such as 0000000043 once 42 is
                    // stored.
                    updateNumFac();
                    limpiarGui();
                    clienteActual = null;
                }
            }
        });

        Platform.runLater(() -> tfCliente.requestFocus());

    }

    @FXML
    private void onLimpiar(ActionEvent event) {
        // Clears the whole form and puts focus on the client field.
        limpiarGui();
        Platform.runLater(() -> tfCliente.requestFocus());

    }

    private void showAlert(String msg) {
        Alert dg = new Alert(Alert.AlertType.ERROR);
        dg.setTitle("Error al guardar");
        dg.setHeaderText("Compo requerido");
        dg.setContentText(msg);
        dg.showAndWait();
    }

    /**
     * Returns the form to an empty invoice: no lines, client, quote link, discounts, credit or
     * zona libre data. Payment goes back to Seleccionar and the totals are recomputed to zero.
     */
    private void limpiarGui() {
        tvProducto.getItems().clear();
        fromCotizacion = null;
        isUpdate = false;
        tfSubtotal.clear();
        tfImpuesto.clear();
        tfTotal.clear();
        tfCliente.clear();
        tfRazonSocial.clear();
        tfEmail.clear();
        tfDireccion.clear();
        tfTelefono.clear();
        tfComment.clear();
        tfDecuento.clear();
        tfProducto.clear();
        tfCliente.clear();
        // Unchecking these fires their listeners, which bring back the payment combo and lock
        // tfDecuento; the selection is then set to Seleccionar two lines down.
        cbxPagoCredito.setSelected(false);
        cbxDescuento.setSelected(false);
        tfDecuento.setEditable(false);
        cbxTipoPago.getSelectionModel().selectFirst();
        tfMontoRecibido.clear();
        tfCambio.clear();
        // Placeholder product codes restart at 0000.
        producto_index = 0;
        clienteActual=null;
        
        terminoVenta ="";
    direccionEntrega="";
        numpedido="";
        numcajas = "";
        pesofact = "";
        totalexcol = "";
        dochadling = "";
        fobcolon = "";
        ground = "";
        insura = "";
        totalcif = "";
        // With the table empty, this writes $0.00 into the subtotal, tax, discount and total
        // fields.
        actualizarFactura();

    }

    /**
     * Parses a currency field by removing dollar signs and commas: "$1,234.50" gives 1234.5, and
     * empty or other unparsable text gives 0.0.
     */
    private Double textNumber(TextField field) {
        try {
            String text = field.getText().replaceAll("\\$", "").replaceAll(",", "");
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }


    /**
     * Pushes the spinner editor's text through its value factory's converter, so the typed value
     * becomes the spinner's value. Read-only spinners, and those without a factory or a converter,
     * are left alone.
     */
    private <T> void commitEditorText(Spinner<T> spinner) {
        if (!spinner.isEditable()) {
            return;
        }
        String text = spinner.getEditor().getText();
        SpinnerValueFactory<T> valueFactory = spinner.getValueFactory();
        if (valueFactory != null) {
            StringConverter<T> converter = valueFactory.getConverter();
            if (converter != null) {
                T value = converter.fromString(text);
                valueFactory.setValue(value);
            }
        }
    }

    /**
     * Builds the same editor controls as updateItems, wired to applyItemEdits, which stores the
     * discount without comparing it to the price.
     */
    private void updateItemsxx(ProductoFactura item) {

        Label lblDetalles = new Label("Descripción del producto:");
        Label lblComentario = new Label("Comentario del producto:");
        Label lblSegmento = new Label("Seleccione Segmento:");
        Label lblFamilia = new Label("Seleccione Familia:");
        Label lblDescuento = new Label("Descuento: (Ingrese el monto de descuento a aplicar en el producto)");
        Label lblLote = new Label("Lote:");
        Label lblFormula = new Label("Formulación:");
        Label lblVence = new Label("Vencimiento:");
        Label lblCajas = new Label("Cajas:");

        lblLote.setStyle("-fx-font-weight: bold");
        lblFormula.setStyle("-fx-font-weight: bold");
        lblVence.setStyle("-fx-font-weight: bold");
        lblCajas.setStyle("-fx-font-weight: bold");

        TextField lote = new TextField();
        lote.setText(item.getLote());

        TextField formula = new TextField();
        formula.setText(item.getFormulacion());

        TextField vence = new TextField();
        vence.setText(item.getVence());

        TextField cajas = new TextField();
        cajas.setText(item.getCajas());

        lblFamilia.setStyle("-fx-font-weight: bold");
        lblSegmento.setStyle("-fx-font-weight: bold");
        lblDescuento.setStyle("-fx-font-weight: bold");
        lblComentario.setStyle("-fx-font-weight: bold");

        double initValue = 0.0;

        System.out.println("VALOR REGISTRADO");
        System.out.println(item.getPor_descuento());

        // Here the initial discount is the stored amount, or 0.0 when none is set.
        if (item.getDescuento() == null) {
            initValue = 0.0;
        } else {
            initValue = item.getDescuento();
        }
        TextField descuento = new TextField();
        descuento.setText(String.valueOf(initValue));
        descuento.setEditable(true);

        TextField message = new TextField();
        message.setText(item.getProducto().getDescripcion());

        JFXComboBox<Segmento> segmentobox = new JFXComboBox();
        JFXComboBox<Familia> familia = new JFXComboBox();

        ObservableList<Segmento> segmentos
                = FXCollections.observableArrayList(sservice.findAll());
        for (Segmento s : segmentos) {
            segmentobox.getItems().add(new Segmento(s.getId(), s.getName().toUpperCase(), s.getCode()));
        }

        segmentobox.getSelectionModel().selectFirst();
        segmentobox.valueProperty().addListener(new ChangeListener<Segmento>() {
            @Override
            public void changed(ObservableValue<? extends Segmento> observable, Segmento oldValue, Segmento newValue) {
                Segmento s_seleted = segmentobox.getSelectionModel().getSelectedItem();

                ObservableList<Familia> familias
                        = FXCollections.observableArrayList(fservice.findBySegmento(s_seleted.getId()));

                familia.getItems().clear();

                for (Familia s : familias) {
                    familia.getItems().add(new Familia(s.getId(), s.getName().toUpperCase(), s.getCode()));
                }
                
            }
        });

        TextArea commentProducto = new TextArea();

        // Crear un TextFormatter para limitar la longitud del mensaje
        int MAX_CHARS = 100;
        commentProducto.setTextFormatter(new TextFormatter<String>(change
                -> change.getControlNewText().length() <= MAX_CHARS ? change : null));
        commentProducto.setText(item.getComentario());

        descuento.focusedProperty().addListener((observable, oldValue, newValue)
                -> onItemEditorFocusChangedAlt(observable, oldValue, newValue));

        Button btnAceptar = new Button("Guardar");
        Button btnCancelar = new Button("Cerrar");

        MaterialDesignIconView icon2 = new MaterialDesignIconView(MaterialDesignIcon.CHECKBOX_MULTIPLE_MARKED_OUTLINE);
        btnAceptar.setGraphic(icon2);

        MaterialDesignIconView icon3 = new MaterialDesignIconView(MaterialDesignIcon.CLOSE);
        btnCancelar.setGraphic(icon3);

        Label lblInfo = new Label("");
        lblInfo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(lblInfo, Priority.ALWAYS);

        btnAceptar.setOnAction((event) -> applyItemEdits(item, message, commentProducto, descuento, lote,
                formula, vence, cajas, familia, segmentobox, btnCancelar, event));
        btnCancelar.setOnAction((event) -> hideOwnerWindow(event));

        HBox bar = new HBox(lblInfo, btnCancelar, btnAceptar);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setSpacing(10);

        VBox root = null;
        Scene escene = null;

        if (isZonaLibre) {
            escene = new Scene(root, 600, 700);
        } else {
            escene = new Scene(root, 450, 400);
        }
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.setScene(escene);
        stage.setTitle("Editar Producto");
        stage.getIcons().addAll(GestionPos.icons());
        stage.show();

    }

    /**
     * Opens a modal editor for one line: description, comment, discount amount, segment and
     * family, plus lote, formulación, vence and cajas in zona libre mode. Guardar applies the
     * values through applyItemEditsChecked; this method returns as soon as the window is shown.
     */
    private void updateItems(ProductoFactura item) {

        Label lblDetalles = new Label("Descripción del producto:");
        Label lblComentario = new Label("Comentario del producto:");
        Label lblSegmento = new Label("Seleccione Segmento:");
        Label lblFamilia = new Label("Seleccione Familia:");
        Label lblDescuento = new Label("Descuento: (Ingrese el monto de descuento a aplicar en el producto)");
        Label lblLote = new Label("Lote:");
        Label lblFormula = new Label("Formulación:");
        Label lblVence = new Label("Vencimiento:");
        Label lblCajas = new Label("Cajas:");

        lblLote.setStyle("-fx-font-weight: bold");
        lblFormula.setStyle("-fx-font-weight: bold");
        lblVence.setStyle("-fx-font-weight: bold");
        lblCajas.setStyle("-fx-font-weight: bold");

        TextField lote = new TextField();
        lote.setText(item.getLote());

        TextField formula = new TextField();
        formula.setText(item.getFormulacion());

        TextField vence = new TextField();
        vence.setText(item.getVence());

        TextField cajas = new TextField();
        cajas.setText(item.getCajas());

        lblFamilia.setStyle("-fx-font-weight: bold");
        lblSegmento.setStyle("-fx-font-weight: bold");
        lblDescuento.setStyle("-fx-font-weight: bold");
        lblComentario.setStyle("-fx-font-weight: bold");

        double initValue = 0.0;

        // The current discount is shown only when a percentage is recorded; otherwise the field
        // starts at 0.0, even if the line has a discount amount.
        if (item.getPor_descuento() == null) {
            initValue = 0.0;
        } else {
            initValue = item.getDescuento();
        }
        TextField descuento = new TextField();
        descuento.setText(String.valueOf(initValue));
        descuento.setEditable(true);

        TextField message = new TextField();
        message.setText(item.getProducto().getDescripcion());

        TextArea commentProducto = new TextArea();

        // Crear un TextFormatter para limitar la longitud del mensaje
        int MAX_CHARS = 100;
        // A change that would make the text longer than 100 characters is rejected whole, not
        // trimmed, so a paste reaching 101 characters adds nothing.
        commentProducto.setTextFormatter(new TextFormatter<String>(change
                -> change.getControlNewText().length() <= MAX_CHARS ? change : null));
        commentProducto.setText(item.getComentario());

        descuento.focusedProperty().addListener((observable, oldValue, newValue)
                -> onItemEditorFocusChanged(observable, oldValue, newValue));

        JFXComboBox<Segmento> segmentobox = new JFXComboBox();
        JFXComboBox<Familia> familia = new JFXComboBox();

        ObservableList<Segmento> segmentos
                = FXCollections.observableArrayList(sservice.findAll());
        for (Segmento s : segmentos) {
            segmentobox.getItems().add(new Segmento(s.getId(), s.getName().toUpperCase(), s.getCode()));
        }

        // The first segment is selected before the listener exists, so its families are not
        // loaded; the family box fills only after the user picks a segment.
        segmentobox.getSelectionModel().selectFirst();
        // Each segment change clears the family box and refills it with that segment's families,
        // names upper-cased.
        segmentobox.valueProperty().addListener(new ChangeListener<Segmento>() {
            @Override
            public void changed(ObservableValue<? extends Segmento> observable, Segmento oldValue, Segmento newValue) {
                Segmento s_seleted = segmentobox.getSelectionModel().getSelectedItem();

                ObservableList<Familia> familias
                        = FXCollections.observableArrayList(fservice.findBySegmento(s_seleted.getId()));

                familia.getItems().clear();

                for (Familia s : familias) {
                    familia.getItems().add(new Familia(s.getId(), s.getName().toUpperCase(), s.getCode()));
                }
            }
        });

        // Runs while the family box is still empty, so no family starts selected.
        familia.getSelectionModel().selectFirst();

        TextField email = new TextField("correo");
        email.setPromptText("cuenta de correo");

        Button btnAceptar = new Button("Guardar");
        Button btnCancelar = new Button("Cerrar");

        MaterialDesignIconView icon2 = new MaterialDesignIconView(MaterialDesignIcon.CHECKBOX_MULTIPLE_MARKED_OUTLINE);
        btnAceptar.setGraphic(icon2);

        MaterialDesignIconView icon3 = new MaterialDesignIconView(MaterialDesignIcon.CLOSE);
        btnCancelar.setGraphic(icon3);

        Label lblInfo = new Label("");
        lblInfo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(lblInfo, Priority.ALWAYS);

        btnAceptar.setOnAction((event) -> applyItemEditsChecked(item, message, commentProducto, descuento, lote,
                formula, vence, cajas, familia, segmentobox, btnCancelar, event));
        btnCancelar.setOnAction((event) -> hideOwnerWindow(event));

        HBox bar = new HBox(lblInfo, btnCancelar, btnAceptar);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setSpacing(10);

        VBox root = null;

        // Zona libre adds the four lot fields to the layout and uses a larger window.
        if (isZonaLibre) {
            root = new VBox(lblDetalles, message, lblComentario, commentProducto, lblDescuento, descuento, lblLote, lote, lblFormula, formula, lblVence,
                    vence, lblCajas, cajas, lblSegmento, segmentobox, lblFamilia, familia, bar);
        } else {
            root = new VBox(lblDetalles, message, lblComentario, commentProducto, lblDescuento, descuento, lblSegmento, segmentobox, lblFamilia, familia, bar);
        }
        root.setSpacing(10);
        root.setPadding(new Insets(10));
        VBox.setVgrow(message, Priority.ALWAYS);

        Scene escene = null;

        if (isZonaLibre) {
            escene = new Scene(root, 600, 700);
        } else {
            escene = new Scene(root, 450, 400);
        }

        Stage stage = new Stage();
        // Application-modal, but show returns at once; the Guardar handler applies the edits
        // later.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.setScene(escene);
        stage.setTitle("Editar Producto");
        stage.getIcons().addAll(GestionPos.icons());
        stage.show();

    }

    /**
     * Opens a modal window to edit the six zona libre totals, starting from the stored strings;
     * Guardar stores them through applyInfoTotal.
     */
    private void addInfoTotal() {

        Label lbltventa = new Label("Total EX Colon:");
        Label lbladdress = new Label("Documentation & Handling:");
        Label lblpedido = new Label("Total FOB Colon:");
        Label lblcajas = new Label("Ground Transportation:");
        Label lblpeso = new Label("Insurance:");
        Label lblcif = new Label("TOTAL CIF:");
        
        lblpeso.setStyle("-fx-font-weight: bold");
        lblcajas.setStyle("-fx-font-weight: bold");
        lblpedido.setStyle("-fx-font-weight: bold");
        lbltventa.setStyle("-fx-font-weight: bold");
        lblcif.setStyle("-fx-font-weight: bold");
        
        TextField totalexcolon = new TextField();
        totalexcolon.setText(totalexcol);

        TextField dochandling = new TextField();
        dochandling.setText(dochadling);

        TextField fodcolon = new TextField();
        fodcolon.setText(fobcolon);

        TextField groundtrans = new TextField();
        groundtrans.setText(ground);

        TextField insurance = new TextField();
        insurance.setText(insura);

        TextField cif = new TextField();
        cif.setText(totalcif);

        Button btnAceptar = new Button("Guardar");
        Button btnCancelar = new Button("Cerrar");

        MaterialDesignIconView icon2 = new MaterialDesignIconView(MaterialDesignIcon.CHECKBOX_MULTIPLE_MARKED_OUTLINE);
        btnAceptar.setGraphic(icon2);

        MaterialDesignIconView icon3 = new MaterialDesignIconView(MaterialDesignIcon.CLOSE);
        btnCancelar.setGraphic(icon3);

        Label lblInfo = new Label("");
        lblInfo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(lblInfo, Priority.ALWAYS);

        btnAceptar.setOnAction((event) -> applyInfoTotal(totalexcolon, dochandling, fodcolon, groundtrans,
                insurance, cif, btnCancelar, event));
        btnCancelar.setOnAction((event) -> hideOwnerWindow(event));

        HBox bar = new HBox(lblInfo, btnCancelar, btnAceptar);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setSpacing(10);

        VBox root = new VBox(lbltventa, totalexcolon, lbladdress, dochandling, lblpedido, fodcolon
         , lblcajas, groundtrans, lblpeso, insurance, lblcif, cif,  bar);
        root.setSpacing(10);
        root.setPadding(new Insets(10));
        VBox.setVgrow(totalexcolon, Priority.ALWAYS);

        Scene escene = new Scene(root, 400, 500);

        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.setScene(escene);
        stage.setTitle("Información Adicional de Totales");
        stage.getIcons().addAll(GestionPos.icons());
        stage.show();

    }




	/**
	 * Opens a modal window to edit the five zona libre delivery fields, starting from their stored
	 * values.
	 */
	private void addInfoFac() {

		Label lbltventa = new Label("Términos de venta:");
		Label	lbladdress = new Label("Dirección de entrega:");
		Label	lblpedido = new Label("Número de pedido:");
		Label	lblcajas = new Label("Total de Cajas:");
		Label	lblpeso = new Label("Peso bruto");

		lblpeso.setStyle("-fx-font-weight: bold");
		lblcajas.setStyle("-fx-font-weight: bold");
		lblpedido.setStyle("-fx-font-weight: bold");
		lbltventa.setStyle("-fx-font-weight: bold");

		TextArea termino = new TextArea();
		termino.setText(terminoVenta);
		TextArea addressx = new TextArea();
		addressx.setText(direccionEntrega);
		TextField npedido = new TextField();
		npedido.setText(numpedido);
		TextField ncajas = new TextField();
		ncajas.setText(numcajas);
		TextField peso = new TextField();
		peso.setText(pesofact);

		Button btnAceptar = new Button("Guardar");
		Button btnCancelar = new Button("Cerrar");
		MaterialDesignIconView icon2 = new MaterialDesignIconView(MaterialDesignIcon.CHECKBOX_MULTIPLE_MARKED_OUTLINE);
		btnAceptar.setGraphic(icon2);
		MaterialDesignIconView icon3 = new MaterialDesignIconView(MaterialDesignIcon.CLOSE);
		btnCancelar.setGraphic(icon3);

		Label lblInfo = new Label("");
		lblInfo.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(lblInfo, Priority.ALWAYS);

		// Copies the five values back, then closes the window through Cerrar's handler.
		btnAceptar.setOnAction((event) -> {
			terminoVenta = termino.getText();
			direccionEntrega = addressx.getText();
			numpedido = npedido.getText();
			numcajas = ncajas.getText();
			pesofact = peso.getText();

			btnCancelar.fire();

		});

		btnCancelar.setOnAction((event) -> {
			((Button) event.getSource()).getScene().getWindow().hide();
		});

		HBox bar = new HBox(lblInfo, btnCancelar, btnAceptar);
		bar.setAlignment(Pos.CENTER_RIGHT);
		bar.setSpacing(10);

		VBox root = new VBox(lbltventa, termino, lbladdress, addressx, lblpedido,npedido,lblcajas, ncajas,lblpeso,peso, bar);
		root.setSpacing(16);
		root.setPadding(new Insets(16));
		VBox.setVgrow(termino, Priority.ALWAYS);

		Scene escene = new Scene(root, 600, 540);
		Stage stage = new Stage();
		stage.initModality(Modality.APPLICATION_MODAL);//bloquea las demas ventanas
		stage.setResizable(false);
		stage.setScene(escene);
		stage.setTitle("Información Adicional");
		stage.getIcons().addAll(GestionPos.icons());
		stage.show();

	}

	//metodo para actualizar la factura mediante productos
	private void actualizarFactura(){
		// Subtotal sums price × quantity and discount sums line discount × quantity. Tax applies
		// the product's rate to the discounted price, or the line's rate to the full price when
		// the product has none. For price 10, discount 1, quantity 3 at 7 %: subtotal $30.00,
		// discount $3.00, tax (10 - 1) × 0.07 × 3 = 1.89, total $28.89.
		Double total = 0.0;
		Double discount  = 0.0;
		// The en-US currency format gives a leading dollar sign, comma grouping and two decimals,
		// as in $1,234.50.
		NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
		DecimalFormat decfor = new DecimalFormat("0.00");
		Double impuesto = 0.0;
		for (int i = 0; i < tvProducto.getItems().size(); i++) {
			if(tvProducto.getItems().get(i).getProducto().getImpuesto() == null){
				// Zero and null rates add no tax.
				if(tvProducto.getItems().get(i).getImpuesto() != null && tvProducto.getItems().get(i).getImpuesto() > 0){
					impuesto += tvProducto.getItems().get(i).getProducto().getPrecio() * (tvProducto.getItems().get(i).getImpuesto() / 100) * tvProducto.getItems().get(i).getCantidad();
				}
			}else{
				if(tvProducto.getItems().get(i).getProducto().getImpuesto()>0){
					impuesto+=(tvProducto.getItems().get(i).getProducto().getPrecio()-tvProducto.getItems().get(i).getDescuento())*(tvProducto.getItems().get(i).getProducto().getImpuesto()/100)*tvProducto.getItems().get(i).getCantidad();
				}
			}
			total += tvProducto.getItems().get(i).getProducto().getPrecio() * tvProducto.getItems().get(i).getCantidad();
			discount += tvProducto.getItems().get(i).getDescuento() * tvProducto.getItems().get(i).getCantidad();
		}
		tfSubtotal.setText(nf.format(total));
		tfImpuesto.setText(nf.format(impuesto));
		// Writing tfDecuento fires onDiscountTextChanged, which acts only in invoice-wide discount
		// mode.
		tfDecuento.setText(nf.format(discount));

		// The tax is rounded to two decimals before entering the total. DecimalFormat rounds
		// half-even, so 0.125 becomes 0.12.
		String roundImpuesto  = decfor.format(impuesto);
		impuesto = Double.parseDouble(roundImpuesto);
		tfTotal.setText(nf.format(total+impuesto-discount));
	}

	//metodo para actualizar la factura usando el descuento ingresado
	private void actualizarFacturaDiscount(){
		// Same as actualizarFactura, except the discount is the amount typed in tfDecuento rather
		// than the line discounts: subtotal 30 with tax 1.89 and 5 typed gives $26.89.
		Double total = 0.0;
		NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
		DecimalFormat decfor = new DecimalFormat("0.00");
		Double impuesto = 0.0;
		for (int i = 0; i < tvProducto.getItems().size(); i++) {
			if(tvProducto.getItems().get(i).getProducto().getImpuesto() == null){
				if(tvProducto.getItems().get(i).getImpuesto() != null && tvProducto.getItems().get(i).getImpuesto() > 0){
					impuesto += tvProducto.getItems().get(i).getProducto().getPrecio() * (tvProducto.getItems().get(i).getImpuesto() / 100) * tvProducto.getItems().get(i).getCantidad();
				}
			}else{
				if(tvProducto.getItems().get(i).getProducto().getImpuesto()>0){
					impuesto+=(tvProducto.getItems().get(i).getProducto().getPrecio()-tvProducto.getItems().get(i).getDescuento())*(tvProducto.getItems().get(i).getProducto().getImpuesto()/100)*tvProducto.getItems().get(i).getCantidad();
				}
			}
			total += tvProducto.getItems().get(i).getProducto().getPrecio() * tvProducto.getItems().get(i).getCantidad();
		}
		tfSubtotal.setText(nf.format(total));
		tfImpuesto.setText(nf.format(impuesto));
		double di_value=0.0;
		// Double.valueOf needs a plain number, so "$5.00" or an empty field throws
		// NumberFormatException; onDiscountTextChanged catches it and only prints the message.
		di_value  =	Double.valueOf(tfDecuento.getText());
		String roundImpuesto  = decfor.format(impuesto);
		impuesto = Double.parseDouble(roundImpuesto);
		tfTotal.setText(nf.format(total+impuesto-di_value));
	}

	//metodo cuando se da click por mas informaciones
	@FXML private void onDetailsFact(ActionEvent event){
		// Opens the zona libre delivery-detail dialog.
		addInfoFac();
	}

	@FXML private void onTotalFact(ActionEvent event){
		// Opens the zona libre totals dialog.
		addInfoTotal();
	}

	//metodo para agregar productos a la factura
	@FXML private void onAgregarProducto(ActionEvent event) {
		// The index is post-incremented, so the first placeholder gets 0000 and the next 0001,
		// until limpiarGui resets the counter.
		String code = StringUtils.leftPad(Integer.toString(producto_index++), 4, "0");
		// A placeholder product with price 1 and 7 % tax, marked as a reference, for the user to
		// edit in the row.
		Producto producto = new Producto();
		producto.setCodigo(code);
		producto.setDescripcion("DETALLE PRODUCTO");
		producto.setPrecio(1D);
		producto.setExistencia(0D);
		producto.setImpuesto(7D);
		producto.setCosto(0D);
		producto.setReference(Boolean.TRUE);

		ProductoFactura pf = new ProductoFactura();
		pf.setCantidad(1D);
		// The line total starts at 1, without tax, until a quantity, price or tax edit recomputes
		// it.
		pf.setTotal(1D);
		pf.setProducto(producto);

		tvProducto.getItems().add(pf);

		// abrir editor de cantidad
		startEditProduct();
		// recalcular factura
		actualizarFactura();
	}

	//metodo editar producto en factura
	private void startEditProduct() {
		// Waits briefly on a background thread, then returns to the FX thread, so the edit request
		// comes after the current event has finished and the added row can be laid out.
		new Thread(() -> {
			try { Thread.sleep(50); } catch (InterruptedException e) { e.printStackTrace(); }
			Platform.runLater(() -> {
				// Targets the last row; with an empty table this is -1.
				int row = tvProducto.getItems().size() - 1;
				tvProducto.scrollTo(row);
				tvProducto.getSelectionModel().select(row);
				tvProducto.getSelectionModel().focus(row);
				tvProducto.edit(row, tcCantidad);
			});
		}).start();
	}

	@Override
	public void visualize(Parent parent) {
		super.visualize(parent);

		//numerar factura
		updateNumFac();
		// Clears the form. The configuration below is then copied from mainController into the
		// fields the document builders read, so these values come from the last visualize call.
		limpiarGui();
		wsdl = mainController.getWsdl();
		codUbicacion  = mainController.getCodUbicacion();
		phoneCompany = mainController.getPhone();
		provincia=mainController.getProvincia();
		distrito=mainController.getDistrito();
		correguimiento=mainController.getCorreguimiento();
	  username = mainController.getUsername();
		tokenEmpresa=mainController.getToken();
		tokenPassword=mainController.getTokenPass();
		pac=mainController.getPac();
		authdigifact=mainController.getAuthDigifact();
    sucursal = mainController.getSucursal();
		estacion=mainController.getEstacion();
		contri_cia = mainController.getContri();
		printer=mainController.getImpresora();
		companyName = mainController.getCompany();
		ruc = mainController.getRUC();
		dv = mainController.getDV();
		phone = mainController.getPhone();
		address = mainController.getAddress();
	  pAutomatic = mainController.getPrintAutomatic();
	  isZonaLibre=mainController.getZonaLibre();
		useP = mainController.getUsePrint();
		prod = mainController.getProd();
		actualizarFactura();

		if(isZonaLibre){
			btnDetailFact.setVisible(true);
			btnTotalFact.setVisible(true);
		}else{
			btnDetailFact.setVisible(false);
			btnTotalFact.setVisible(false);
			// Only btnTotalFact stops taking space when hidden; btnDetailFact keeps its place.
			btnTotalFact.managedProperty().bind(btnTotalFact.visibleProperty());
		}


		// On the HTTP transform path, the invoice-wide discount checkbox is hidden.
		if(pac.equals("DIGIFACT")){

			cbxDescuento.setVisible(false);
		}

	}

	/**
	 * Shows the next invoice number, the last stored number plus one, padded to ten digits.
	 * "0000000041" gives "0000000042", and no stored number gives "0000000001"; Integer.parseInt
	 * limits the stored number to 2147483647.
	 */
	private void updateNumFac() {
		String nf = facturas.getLastFAC();
		int lastNumberFact = 0;
		if (nf != null) {
			lastNumberFact = Integer.parseInt(nf);
		}
		lastNumberFact++;
		String nFact = lastNumberFact + "";
		tfFaccturaNo.setText(StringUtils.leftPad(nFact, 10, '0'));
	}

	/**
	 * Like updateNumFac, but adds two; used after a reported duplicate, so "0000000041" gives
	 * "0000000043".
	 */
	private void sumNumberDocument() {
		String nf = facturas.getLastFAC();
		int lastNumberFact = 0;
		if (nf != null) {
			lastNumberFact = Integer.parseInt(nf);
		}
		lastNumberFact=lastNumberFact+2;
		String nFact = lastNumberFact + "";
		tfFaccturaNo.setText(StringUtils.leftPad(nFact, 10, '0'));
	}

	//metodo para calcular el total del producto a comprar (suma)
	private Double calculateTotalByNewCantidad(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
		ProductoFactura _pf = value.getRowValue();
		double _impuesto = _pf.getProducto().getPrecio() * (_pf.getProducto().getImpuesto() / 100);
		return value.getNewValue() * (_pf.getProducto().getPrecio() + _impuesto);
	}

	//metodo para calcular el total del producto a comprar (suma)
	private Double calculateTotalByNewPrecio(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
		ProductoFactura _pf = value.getRowValue();
		double _impuesto = _pf.getProducto().getPrecio() * (_pf.getProducto().getImpuesto() / 100);
		return _pf.getCantidad() * (value.getNewValue() + _impuesto);
	}

	//metodo para calcular el total del descuento
	private Double calculateDiscountByNewPrecio(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
		ProductoFactura _pf = value.getRowValue();
		double discount = 0;
		if (_pf.getPor_descuento() != null) {
			discount = (_pf.getProducto().getPrecio()) * _pf.getPor_descuento() / 100;
		}
		return discount;
	}

	//metodo para calcular el total del producto a comprar (suma)
	private Double calculateTotalByNewImpuesto(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
		ProductoFactura _pf = value.getRowValue();
		double  _impuesto  =  (_pf.getProducto().getPrecio()) * (value.getNewValue() / 100);
		return _pf.getCantidad() * (_pf.getProducto().getPrecio() + _impuesto);
	}

	/**
	 * Builds a command string from a tax character, the price as ten digits without its decimal
	 * point, the quantity digits and the description. Price 12.5 formats as 00000012.50 and
	 * becomes 0000001250; quantity 2 formats as "00002.000 " and becomes "00002000 ".
	 */
	public String facturarArticulo(Float precio, Float cantidad, Double impuesto, String descripcion){
		String comando;
		DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
		simbolos.setDecimalSeparator('.');
		comando = getCodigoImpuesto(impuesto);
		DecimalFormat fmt = new DecimalFormat("00000000.00");
		fmt.setDecimalFormatSymbols(simbolos);
		comando +=  fmt.format(precio).replace(".","");
		// The trailing space in the pattern is a literal suffix, so every quantity ends with a
		// space before the description.
		fmt = new DecimalFormat("00000.000 ");
		fmt.setDecimalFormatSymbols(simbolos);
		comando += fmt.format(cantidad).replace(".","");
		comando += descripcion;
		return  comando;
	}

	/**
	 * Null or zero gives a space, 7 gives "!", 10 a double quote and 15 "#"; any other rate falls
	 * back to "!".
	 */
	private String getCodigoImpuesto(Double impuesto){
		// The null test runs first so the unboxing comparison never sees null.
		if (impuesto==null || impuesto==0d){
			return " "; //no grava
		}else{

			if (impuesto==7d){
				return "!";  //7%
			}else if(impuesto==10d){
				return "\"";  //10%
			}else if(impuesto==15d){
				return "#"; //15%
			}else{
				return "!";
			}
		}
	}

	@FXML
	private void onChangePago(ActionEvent event) {
		String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
		// si el tipo de pago es efectivo mostrar monto cambio
		if (tipoPago.contains("Efectivo")) {
			changePagoFields(true);
		} else {
			changePagoFields(false);
		}
	}

	//cambio de pago por fields
	private void changePagoFields(Boolean state) {
		tfMontoRecibido.setVisible(state);
		tfCambio.setVisible(state);
		montoRecibido.setVisible(state);
		cambio.setVisible(state);
	}


    /**
     * Copies the six totals back into their fields, then closes the window through Cerrar, like
     * addInfoFac does for its own fields.
     */
    private void applyInfoTotal(TextField totalexcolon, TextField dochandling, TextField fodcolon, TextField groundtrans, TextField insurance, TextField cif, Button btnCancelar, ActionEvent event) {
        totalexcol = totalexcolon.getText();
        dochadling = dochandling.getText();
        fobcolon = fodcolon.getText();
        ground = groundtrans.getText();
        insura = insurance.getText();
        totalcif = cif.getText();
        btnCancelar.fire();
    }
    
    /**
     * Applies the editor values to the line. Description and comment are written first, so a
     * non-numeric discount, which makes parseDouble throw, leaves those two changed and the rest
     * untouched, with the window still open. A discount above the product's price is refused with
     * an error while the other values are still saved; a discount equal to the price is accepted.
     */
    private void applyItemEditsChecked(ProductoFactura item, TextField message, TextArea commentProducto, TextField descuento, TextField lote, TextField formula, TextField vence, TextField cajas, JFXComboBox familia, JFXComboBox segmentobox, Button btnCancelar, ActionEvent event) {
        item.getProducto().setDescripcion(message.getText());
        item.setComentario(commentProducto.getText());
        double montoDescuento = Double.parseDouble(descuento.getText());
        System.out.println("precio del item");
        System.out.println(item.getPrecio_item());
        System.out.println(item);
        if (montoDescuento > item.getProducto().getPrecio()) {
            showError("Error en descuento", "El monto del descuento no puede ser mayor al precio del producto.");
        } else {
            item.setDescuento(montoDescuento);
        }
        item.setLote(lote.getText());
        item.setFormulacion(formula.getText());
        item.setVence(vence.getText());
        item.setCajas(cajas.getText());
        // Family and segment codes are replaced only when the boxes have a selection; an empty box
        // keeps the existing code.
        Familia f_seleted = (Familia) familia.getSelectionModel().getSelectedItem();
        Segmento s_seleted = (Segmento) segmentobox.getSelectionModel().getSelectedItem();
        if (familia.getSelectionModel().getSelectedItem() != null) {
            item.setCodigo_familia(f_seleted.getCode());
        }
        if (segmentobox.getSelectionModel().getSelectedItem() != null) {
            item.setCodigo_segmento(s_seleted.getCode());
        }
        // Recomputes the totals and refreshes the table, whose cells hold snapshots of the values.
        actualizarFactura();
        tvProducto.refresh();
        btnCancelar.fire();
        //Se envía el foco a la caja de texto
        tfProducto.requestFocus();
    }

    private static void onItemEditorFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            return;
        }
    }

    /**
     * Hides whichever window contains the button that fired.
     */
    private static void hideOwnerWindow(ActionEvent event) {
        ((Button) event.getSource()).getScene().getWindow().hide();
    }
    
    /**
     * Same as applyItemEditsChecked, but stores any discount amount without comparing it to the
     * price.
     */
    private void applyItemEdits(ProductoFactura item, TextField message, TextArea commentProducto, TextField descuento, TextField lote, TextField formula, TextField vence, TextField cajas, JFXComboBox familia, JFXComboBox segmentobox, Button btnCancelar, ActionEvent event) {
        item.getProducto().setDescripcion(message.getText());
        item.setComentario(commentProducto.getText());
        double montoDescuento = Double.parseDouble(descuento.getText());
        item.setDescuento(montoDescuento);
        item.setLote(lote.getText());
        item.setFormulacion(formula.getText());
        item.setVence(vence.getText());
        item.setCajas(cajas.getText());
        Familia f_seleted = (Familia) familia.getSelectionModel().getSelectedItem();
        Segmento s_seleted = (Segmento) segmentobox.getSelectionModel().getSelectedItem();
        if (familia.getSelectionModel().getSelectedItem() != null) {
            item.setCodigo_familia(f_seleted.getCode());
        }
        if (segmentobox.getSelectionModel().getSelectedItem() != null) {
            item.setCodigo_segmento(s_seleted.getCode());
        }
        actualizarFactura();
        tvProducto.refresh();
        btnCancelar.fire();
        //Se envía el foco a la caja de texto
        tfProducto.requestFocus();
    }

    private static void onItemEditorFocusChangedAlt(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            return;
        }
    }

    /**
     * Returns the highlighted quote for Aceptar and null for any other button.
     */
    private static Cotizacion selectedBudget(ButtonType okButton, ListView cotizaciones, ButtonType buttonType) {
        return buttonType == okButton ? (Cotizacion) cotizaciones.getSelectionModel().getSelectedItem() : null;
    }
    
    /**
     * Deferred so focus is requested after the dialog has been shown.
     */
    private static void requestListFocus(ListView cotizaciones, DialogEvent event) {
        //Colocar el foco en la lista
        Platform.runLater(() -> cotizaciones.requestFocus());
    }
    
    /**
     * Enter fires Aceptar and Escape fires Cancelar from the list.
     */
    private static void handleOkCancelKey(Button buttonOne, Button buttonTwo, KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            buttonOne.fire();
        } else if (event.getCode().equals(KeyCode.ESCAPE)) {
            buttonTwo.fire();
        }
    }
    
    /**
     * Builds a new filter_cotizacion over the quotes from findNotaCreditoFalse each time the
     * dialog shows.
     */
    private void loadBudgetList(ListView cotizaciones, DialogEvent e) {
        fillListFilter(cotizaciones, () -> {
            filter_cotizacion = new FilteredList<>(FXCollections.observableArrayList(cotizacionservice.findNotaCreditoFalse()));
            return filter_cotizacion;
        });
    }
    
    /**
     * All three budget cell factories use the same converter, so toggling leaves the rows
     * unchanged; only filterBudgets reads the checkbox.
     */
    private static void applyBudgetCellFactory(JFXCheckBox checkNombre, ListView cotizaciones, TextField search, ActionEvent event) {
        if (checkNombre.isSelected()) {
            cotizaciones.setCellFactory((view) -> createBudgetCellChecked((ListView) view));
        } else {
            cotizaciones.setCellFactory((view) -> createBudgetCellUnchecked((ListView) view));
        }
        
        //Colocar el foco en la caja de texto
        Platform.runLater(() -> search.requestFocus());
    }

    private static ListCell createBudgetCellUnchecked(ListView cell) {
        return new TextFieldListCell<>(ModelStringConverter.clienteCotizacion());
    }

    private static ListCell createBudgetCellChecked(ListView cell) {
        return new TextFieldListCell<>(ModelStringConverter.clienteCotizacion());
    }

    private static ListCell createBudgetCellDefault(ListView cell) {
        return new TextFieldListCell<>(ModelStringConverter.clienteCotizacion());
    }
    
    /**
     * Matches the trimmed, lower-cased text as a substring of the quote number or of the client's
     * razón social.
     */
    private void filterBudgets(JFXCheckBox checkNombre, ObservableValue observable, String oldValue, String newValue) {
        if (checkNombre.isSelected()) {
            filter_cotizacion.setPredicate(c -> c.getNumero().toLowerCase().contains(newValue.trim().toLowerCase()));
        } else {
            filter_cotizacion.setPredicate(c -> c.getCliente().getRazonSocial().toLowerCase().contains(newValue.trim().toLowerCase()));
        }
    }

    /**
     * After the registration window closes, offers the newly registered client.
     */
    private void onNewClientClosed(WindowEvent e) {
        selectClient();
    }
    
    /**
     * Returns the highlighted product for Aceptar and null otherwise.
     */
    private static Producto selectedProduct(ButtonType okButton, ListView productos, ButtonType buttonType) {
        return buttonType == okButton ? (Producto) productos.getSelectionModel().getSelectedItem() : null;
    }
    
    private static void requestProductListFocus(ListView productos, DialogEvent event) {
        //Colocar el foco en la lista
        Platform.runLater(() -> productos.requestFocus());
    }
    
    /**
     * Enter accepts and Escape cancels.
     */
    private static void handleProductKey(Button buttonOne, Button buttonTwo, KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            buttonOne.fire();
        } else if (event.getCode().equals(KeyCode.ESCAPE)) {
            buttonTwo.fire();
        }
    }
    
    /**
     * Loads every product from findAllProducts(false) into a new filter_producto, first filtered
     * to codes containing the product field text, so 12 keeps A120 and 0125.
     */
    private void loadProductList(ListView productos, DialogEvent e) {
        fillListFilter(productos, () -> {
            filter_producto = new FilteredList<>(FXCollections.observableArrayList(facturas.findAllProducts(false)));
            filter_producto.setPredicate(c -> c.getCodigo().toLowerCase().contains(tfProducto.getText().trim().toLowerCase()));
            return filter_producto;
        });
    }
    
    /**
     * Checked shows codes and unchecked shows descriptions; focus then returns to the search
     * field.
     */
    private static void applyProductCellFactory(JFXCheckBox checkNombre, ListView productos, TextField search, ActionEvent event) {
        if (checkNombre.isSelected()) {
            productos.setCellFactory((view) -> createProductCell((ListView) view));
        } else {
            productos.setCellFactory((view) -> createProductDescCell((ListView) view));
        }
        
        //Colocar el foco en la caja de texto
        Platform.runLater(() -> search.requestFocus());
    }

    private static ListCell createProductDescCell(ListView cell) {
        return new TextFieldListCell<>(ModelStringConverter.productoDesc());
    }

    private static ListCell createProductCell(ListView cell) {
        return new TextFieldListCell<>(ModelStringConverter.producto());
    }

    private static ListCell createProductCellDefault(ListView cell) {
        return new TextFieldListCell<>(ModelStringConverter.producto());
    }
    
    /**
     * Case-insensitive substring match of the trimmed text on the code or the description.
     */
    private void filterProducts(JFXCheckBox checkNombre, ObservableValue observable, String oldValue, String newValue) {
        if (checkNombre.isSelected()) {
            filter_producto.setPredicate(c -> c.getCodigo().toLowerCase().contains(newValue.trim().toLowerCase()));
        } else {
            filter_producto.setPredicate(c -> c.getDescripcion().toLowerCase().contains(newValue.trim().toLowerCase()));
        }
    }

    /**
     * Returns the highlighted client for Aceptar and null otherwise.
     */
    private static Cliente selectedClient(ButtonType okButton, ListView clientes, ButtonType buttonType) {
        return buttonType == okButton ? (Cliente) clientes.getSelectionModel().getSelectedItem() : null;
    }
    
    private static void requestClientListFocus(ListView clientes, DialogEvent event) {
        //Colocar el foco en la lista
        Platform.runLater(() -> clientes.requestFocus());
    }
    
    /**
     * Enter also moves focus to the product field after accepting.
     */
    private void handleClientKey(Button buttonOne, Button buttonTwo, KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            buttonOne.fire();
            tfProducto.requestFocus();
        } else if (event.getCode().equals(KeyCode.ESCAPE)) {
            buttonTwo.fire();
        }
    }
    
    /**
     * Loads all clients into a new filter_cliente, first filtered to ids containing the client
     * field text.
     */
    private void loadClientList(ListView clientes, DialogEvent e) {
        fillListFilter(clientes, () -> {
            filter_cliente = new FilteredList<>(FXCollections.observableArrayList(facturas.findAllClients()));
            filter_cliente.setPredicate(c -> c.getCliente().toLowerCase().contains(tfCliente.getText().trim().toLowerCase()));
            return filter_cliente;
        });
    }
    
    /**
     * Checked shows rows with the cliente converter and unchecked with razón social; filtering is
     * unaffected.
     */
    private static void applyClientCellFactory(JFXCheckBox checkNombre, ListView clientes, TextField search, ActionEvent event) {
        if (checkNombre.isSelected()) {
            clientes.setCellFactory((view) -> createClientCell((ListView) view));
        } else {
            clientes.setCellFactory((view) -> createClientRazonSocialCell((ListView) view));
        }
        
        //Colocar el foco en la caja de texto
        Platform.runLater(() -> search.requestFocus());
    }

    private static ListCell createClientRazonSocialCell(ListView cell) {
        return new TextFieldListCell<>(ModelStringConverter.clienteRS());
    }

    private static ListCell createClientCell(ListView cell) {
        return new TextFieldListCell<>(ModelStringConverter.cliente());
    }

    private static ListCell createClientCellDefault(ListView cell) {
        return new TextFieldListCell<>(ModelStringConverter.cliente());
    }
    
    /**
     * Checked matches on the client id and unchecked on razón social, both as case-insensitive
     * substrings of the trimmed text.
     */
    private void filterClients(JFXCheckBox checkNombre, ObservableValue observable, String oldValue, String newValue) {
        if (checkNombre.isSelected()) {
            filter_cliente.setPredicate(c -> c.getCliente().toLowerCase().contains(newValue.trim().toLowerCase()));
        } else {
            filter_cliente.setPredicate(c -> c.getRazonSocial().toLowerCase().contains(newValue.trim().toLowerCase()));
        }
    }
    
    /**
     * Acts only in invoice-wide discount mode. A parse failure in actualizarFacturaDiscount is
     * caught and printed, leaving the totals as they were.
     */
    private void onDiscountTextChanged(ObservableValue observable, String oldValue, String newValue) {
        if (cbxDescuento.selectedProperty().getValue()) {
            try {
                actualizarFacturaDiscount();
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    }
    
    /**
     * The field is editable exactly while the box is checked.
     */
    private void onDiscountEditableChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        NumberFormat.getCurrencyInstance(new Locale("en", "US"));
        tfDecuento.setEditable(newValue);
        //Le damos el foco al textbox
        tfDecuento.requestFocus();
    }
    
    /**
     * Turning credit on hides the combo and selects Seleccionar; turning it off shows the combo
     * again and selects the entry after Seleccionar, which is Efectivo.
     */
    private void onPaymentTypeToggled(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        cbxTipoPago.setVisible(!newValue);
        tipoPago.setVisible(!newValue);
        cbxTipoPago.getSelectionModel().selectFirst();
        if (!newValue) {
            cbxTipoPago.getSelectionModel().selectNext();
        }
    }
    
    /**
     * Change is the amount received minus the total: 20 received against $17.50 shows $ 2.50,
     * while zero or a shortfall shows $ 0.
     */
    private void updateChange(ObservableValue observable, String oldValue, String newValue) {
        Double montoRecibidoValue = textNumber(tfMontoRecibido);
        Double totalValue = textNumber(tfTotal);
        Double result = montoRecibidoValue - totalValue;
        if (result > 0) {
            tfCambio.setText("$ " + df.format(result));
        } else {
            tfCambio.setText("$ 0");
        }
    }
    
    /**
     * Each edit button opens updateItems for its row's line.
     */
    private TableCell createUpdateProductCell(TableColumn cell) {
        return new UpdateProductActionTableCell<>(item -> updateItems((ProductoFactura) item));
    }
    
    private TableCell createDeleteCell(TableColumn cell) {
        return new BorrarActionTableCell<>(item -> actualizarFactura());
    }

    /**
     * Writes the edited text into the line's product description and refreshes the table.
     */
    private void onDescriptionEdited(TableColumn.CellEditEvent event) {
        ((ProductoFactura) event.getRowValue()).getProducto().setDescripcion((String) event.getNewValue());
        event.getTableView().refresh();
        //Se envía el foco a la caja de texto
        Platform.runLater(() -> tfProducto.requestFocus());
    }

    /**
     * A null value is ignored. The new price is stored before the total and discount are
     * recomputed, because those helpers read it back.
     */
    private void onPriceEdited(TableColumn.CellEditEvent event) {
        if (event.getNewValue() != null) {
            ((ProductoFactura) event.getRowValue()).getProducto().setPrecio((Double) event.getNewValue());
            ((ProductoFactura) event.getRowValue()).setTotal(calculateTotalByNewPrecio(event));
            ((ProductoFactura) event.getRowValue()).setDescuento(calculateDiscountByNewPrecio(event));
            event.getTableView().refresh();
            //Actualiza la factura al actualizar precio
            actualizarFactura();

            //Se envía el foco a la caja de texto
            Platform.runLater(() -> tfProducto.requestFocus());
        }
    }
    
    /**
     * Stores the new rate on the product, then recomputes the total with it and the discount from
     * the percentage.
     */
    private void onTaxEdited(TableColumn.CellEditEvent event) {
        ((ProductoFactura) event.getRowValue()).getProducto().setImpuesto((Double) event.getNewValue());
        ((ProductoFactura) event.getRowValue()).setTotal(calculateTotalByNewImpuesto(event));
        ((ProductoFactura) event.getRowValue()).setDescuento(calculateDiscountByNewPrecio(event));
        event.getTableView().refresh();
        //Actualiza la factura al actualizar impuesto
        actualizarFactura();
        //Se envía el foco a la caja de texto
        Platform.runLater(() -> tfProducto.requestFocus());
    }
    
    /**
     * Cell values are snapshots; the column shows the product's rate, not the line's own impuesto.
     */
    private static ObservableValue taxValueFactory(TableColumn.CellDataFeatures cell) {
        return new SimpleDoubleProperty(((ProductoFactura) cell.getValue()).getProducto().getImpuesto()).asObject();
    }
    
    /**
     * Stores the new quantity, then the line total, then the invoice totals; a null value is
     * ignored.
     */
    private void onQuantityEdited(TableColumn.CellEditEvent event) {
        if (event.getNewValue() != null) {
            ((ProductoFactura) event.getRowValue()).setCantidad((Double) event.getNewValue());
            ((ProductoFactura) event.getRowValue()).setTotal(calculateTotalByNewCantidad(event));
            event.getTableView().refresh();
            //Actualiza la factura al actualizar cantidad
            actualizarFactura();
            //Se envía el foco a la caja de texto
            Platform.runLater(() -> tfProducto.requestFocus());
        }
    }
    
    private static ObservableValue quantityValueFactory(TableColumn.CellDataFeatures cell) {
        return new SimpleDoubleProperty(((ProductoFactura) cell.getValue()).getCantidad()).asObject();
    }
    
    private static ObservableValue discountValueFactory(TableColumn.CellDataFeatures cell) {
        return new SimpleDoubleProperty(((ProductoFactura) cell.getValue()).getDescuento()).asObject();
    }
    
    private static ObservableValue totalValueFactory(TableColumn.CellDataFeatures cell) {
        return new SimpleDoubleProperty(((ProductoFactura) cell.getValue()).getTotal()).asObject();
    }
    
    private static ObservableValue priceValueFactory(TableColumn.CellDataFeatures cell) {
        return new SimpleDoubleProperty(((ProductoFactura) cell.getValue()).getProducto().getPrecio()).asObject();
    }
    
    private static ObservableValue descriptionValueFactory(TableColumn.CellDataFeatures cell) {
        return new SimpleStringProperty(((ProductoFactura) cell.getValue()).getProducto().getDescripcion());
    }

    private static ObservableValue codeValueFactory(TableColumn.CellDataFeatures cell) {
        return new SimpleStringProperty(((ProductoFactura) cell.getValue()).getProducto().getCodigo());
    }

    /**
     * Enter runs the exact-code lookup or opens the search dialog.
     */
    private void onProductKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            searchOrInsertProduct();
        }
    }

    /**
     * Enter opens the client search dialog.
     */
    private void onClientKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            showSearchClient();
        }
    }
}
