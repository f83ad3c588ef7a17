package cma.gestionpos.controller;
import cma.gestionpos.gui.PercentageDoubleStringCoverter;
import cma.gestionpos.gui.SafeDoubleQTYConverter;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Cotizacion;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoFactura;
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
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javax.xml.ws.BindingProvider;
import org.datacontract.schemas._2004._07.services_objcomprobante.DatosTransaccion;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocumentoElectronico;
import org.datacontract.schemas._2004._07.services_objcomprobante.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tempuri.IService;
import org.tempuri.Service;

@Component
public class ArchivoFacturaFEController extends BaseController implements Initializable {

    @Autowired
    private FacturaService facturas;

    @Autowired
    private CotizacionService cotizacionservice;

    @Autowired
    private SegmentoRepository srepo;

    @Autowired
    private ProductoService ps;

    @Autowired
    private DistritoService dservice;

    @Autowired
    private ProvinciaService pservice;

    @Autowired
    private CorreguimientoService cservice;

    @Autowired
    private ClienteService cs;

    @Autowired
    private SegmentoService sservice;

    @Autowired
    private FamiliaService fservice;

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

    @FXML
    private JFXTextField tfProducto;

    @FXML
    private TableView<ProductoFactura> tvProducto;

    @FXML
    private TableColumn<ProductoFactura, String> tcCodigo;

    @FXML
    private TableColumn<ProductoFactura, String> tcDescripcion;

    @FXML
    private TableColumn<ProductoFactura, Double> tcCantidad;

    @FXML
    private TableColumn<ProductoFactura, Double> tcPrecio;

    @FXML
    private TableColumn<ProductoFactura, Double> tcDescuento;


    @FXML
    private TableColumn<ProductoFactura, Double> tcImpuesto;

    @FXML
    private TableColumn<ProductoFactura, Double> tcTotal;

    @FXML
    private Label tipoPago;

    @FXML
    private JFXComboBox<String> cbxTipoPago;

    @FXML
    private JFXTextField tfMontoRecibido;

    @FXML
    private Label montoRecibido;

    @FXML
    private JFXTextField tfCambio;

    @FXML
    private Label cambio;

    @FXML
    private JFXTextField tfFaccturaNo;

    @FXML
    private JFXTextField tfSubtotal;

    @FXML
    private JFXTextField tfImpuesto;

    @FXML
    private JFXTextField tfTotal;

    @FXML
    private JFXTextField tfDecuento;

    @FXML
    private JFXCheckBox cbxDescuento;

    @FXML
    private TableColumn<?, ?> tcActions;


    @FXML
    private TableColumn<?, ?> tcActions1;

    @FXML
    private JFXButton btnTotalFact;

    @FXML
    private JFXCheckBox cbxPagoCredito;


    private Cliente clienteActual;

    private int producto_index = 0;

    boolean isUpdate;

    private String fromCotizacion;

    public boolean Respuesta;
    public boolean useP;
    public boolean pAutomatic;
    public boolean isZonaLibre;
    private String numeroFiscal;

    /**
     * Shared by all instances and always gives two decimals, e.g. 3.456 becomes "3.46" and 5
     * becomes "5.00".
     */
    private static final DecimalFormat df = new DecimalFormat("0.00");

    private FilteredList<Cliente> filter_cliente;
    private FilteredList<Producto> filter_producto;
    private FilteredList<Cotizacion> filter_cotizacion;
    private Stage primaryStage;

    String wsdl;
    String username;
    String provincia;
    String distrito;
    String codUbicacion;
    String correguimiento = "";
    String tokenEmpresa = "";
    String tokenPassword = "";
    String pac = "";
    String authdigifact = "";
    String sucursal = "";
    String estacion;
    String phoneCompany;

    String contri_cia = "";
    String companyName = "";
    String ruc;
    String dv = "";
    String phone = "";
    String address = "";
    String printer = "";
    String pdfbase64_export = "";
    String xmlbase64_export = "";


    String terminoVenta;
    String direccionEntrega;
    String numpedido;
    String numcajas;
    String pesofact;
    String totalexcol;
    String dochadling;
    String fobcolon;
    String ground;
    String insura;
    String totalcif;

    boolean prod = false;
    boolean errDuplicado = false;


    /**
     * The web service client and its port are built during field initialization, before Spring
     * injects anything. BindingProvider gives access to the port's request context.
     */
    Service service = new Service();
    IService port = service.getBasicHttpBindingIService();

    BindingProvider bindingProvider = (BindingProvider) port;
    DocumentoElectronico documentoElectronico = new DocumentoElectronico();
    DatosTransaccion datosTransaccion = new DatosTransaccion();
    ObjectFactory factory = new ObjectFactory();

    /**
     * The timestamp is taken once, when the bean is constructed, so fechaE keeps that moment for
     * as long as this instance lives. It does not track the time of each invoice.
     */
    Date fechaHoy = new Date();
    /**
     * The "-05:00" offset is a quoted literal, so it is written as-is whatever the JVM time zone
     * is. Only the date and time fields come from the clock.
     */
    SimpleDateFormat fechaHoyFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
    String fechaE = fechaHoyFormat.format(fechaHoy);

    private boolean failedProd = false;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        tfCliente.setOnKeyPressed(event -> _lambda$initialize$0(event));

        tfProducto.setOnKeyPressed(event -> _lambda$initialize$1(event));

        /**
         * definir celdas y datos para columnas y compo editables en la tabla
         */
        tcCodigo.setCellValueFactory(cell -> _lambda$initialize$2(cell));

        tcDescripcion.setCellValueFactory(cell -> _lambda$initialize$3(cell));

        tcPrecio.setCellValueFactory(cell -> _lambda$initialize$4(cell));

        tcTotal.setCellValueFactory(cell -> _lambda$initialize$5(cell));
        tcTotal.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));

        tcDescuento.setCellValueFactory(cell -> _lambda$initialize$6(cell));
        tcDescuento.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));


        tcCantidad.setCellValueFactory(cell -> _lambda$initialize$7(cell));
        tcCantidad.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleQTYConverter()));
        // Quantity, tax, price and description are the only columns given commit handlers.
        tcCantidad.setOnEditCommit(event -> _lambda$initialize$9(event));

        tcImpuesto.setCellValueFactory(cell -> _lambda$initialize$10(cell));
        // Tax can only be one of these four rates, and the combo cell shows them through the
        // percentage converter.
        tcImpuesto.setCellFactory(ComboBoxTableCell.forTableColumn(new PercentageDoubleStringCoverter(), 0d, 7d, 10d, 15d));
        tcImpuesto.setOnEditCommit(event -> _lambda$initialize$12(event));


        tcPrecio.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        tcPrecio.setOnEditCommit(event -> _lambda$initialize$14(event));


        tcDescripcion.setCellFactory(TextFieldTableCell.forTableColumn());
        tcDescripcion.setOnEditCommit(event -> _lambda$initialize$16(event));

        tcActions.setCellFactory(column -> _lambda$initialize$18(column));

        tcActions1.setCellFactory(column -> _lambda$initialize$20(column));

        // Subtotal, total and tax are computed values and cannot be typed.
        tfSubtotal.setEditable(false);
        tfTotal.setEditable(false);
        tfImpuesto.setEditable(false);

        //inicializar combo box de tipo de pago
        cbxTipoPago.getItems().addAll("Seleccionar", "Efectivo", "Cheque", "TC", "Tarjeta Debito", "ACH", "Yappy");
        // The first entry, "Seleccionar", is a placeholder and is selected by default.
        cbxTipoPago.getSelectionModel().selectFirst();
        tfMontoRecibido.textProperty().addListener(
                (observable, oldValue, newValue) -> _lambda$initialize$21(observable, oldValue, newValue));

        cbxPagoCredito.selectedProperty().addListener(
                (observable, oldValue, newValue) -> _lambda$initialize$22(observable, oldValue, newValue));

        cbxDescuento.selectedProperty().addListener(
                (observable, oldValue, newValue) -> _lambda$initialize$23(observable, oldValue, newValue));

        tfDecuento.textProperty().addListener(
                (observable, oldValue, newValue) -> _lambda$initialize$24(observable, oldValue, newValue));
    }

    /**
     * Allows a whole-invoice discount only when no discount amount is already shown. Otherwise it
     * warns, locks the field and unchecks the box.
     */
    @FXML
    void pressDiscount(ActionEvent event) {
        // The check compares the exact text "$0.00", so any other way of writing zero counts as an
        // existing discount. Only one kind of discount is allowed per invoice.
        if (cbxDescuento.selectedProperty().getValue() && !tfDecuento.getText().equals("$0.00")) {
            tfDecuento.setEditable(false);
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Multiples descuentos");
            alert.setContentText("Tiene productos con descuento aplicado, use un solo tipo de descuento para la factura.");
            alert.setHeaderText(null);
            alert.showAndWait();
            // Unchecking here fires the cbxDescuento listener registered in initialize.
            cbxDescuento.selectedProperty().setValue(false);
        } else {
            // This runs both when the box is unchecked and when it is checked with no prior
            // discount, so the field always restarts at "$0.00".
            tfDecuento.setText("$0.00");
        }
    }

    @FXML
    private void onBuscarCliente(ActionEvent event) {
        showSearchClient();
    }

    /**
     * Opens a modal client search whose filter follows the text field and the "Por RUC" box. On OK
     * it copies the chosen client into the customer fields.
     */
    private void showSearchClient() {
        JFXCheckBox checkNombre = new JFXCheckBox("Por RUC");
        TextField search = new TextField();
        search.setMaxWidth(Double.MAX_VALUE);
        // Añaden al texto inicial el valor de busqueda
        search.setPromptText("Filtro para buscar");
        // The search starts from whatever was already typed in the client field.
        search.setText(tfCliente.getText().trim());
        search.textProperty().addListener(
                (observable, oldValue, newValue) -> _lambda$showSearchClient$27(checkNombre, observable, oldValue, newValue));

        HBox hbx = new HBox(search, checkNombre);
        hbx.setSpacing(5.0f);
        hbx.setAlignment(Pos.CENTER);
        HBox.setHgrow(search, Priority.ALWAYS);

        // preparando lista para mostrar los clientes
        ListView<Cliente> clientes = new ListView<>();
        clientes.setPrefWidth(350);
        clientes.setPrefHeight(200);
        clientes.setCellFactory(listView -> _lambda$showSearchClient$28(listView));
        checkNombre.setOnAction(event -> _lambda$showSearchClient$32(checkNombre, clientes, search, event));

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
        dialog.setOnShowing(event -> _lambda$showSearchClient$35(clientes, event));

        dialog.getDialogPane().getStylesheets().add(getClass().getResource("/resources/css/dialog.css").
                toExternalForm());

        ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(btnOk);
        dialog.getDialogPane().getButtonTypes().

                add(btnCl);

        Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
        // The default button responds to Enter and the cancel button responds to Escape.
        buttonOne.setDefaultButton(true);

        Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
        buttonTwo.setCancelButton(true);

        clientes.setOnKeyPressed(event
                -> _lambda$showSearchClient$36(buttonOne, buttonTwo, event));

        clientes.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    // A primary double-click fires the OK button, which accepts the selected row
                    // the same way as pressing Enter.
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
                -> _lambda$showSearchClient$38(clientes, event));
        // The converter decides which client, if any, becomes the dialog result.
        dialog.setResultConverter(
                button
                -> _lambda$showSearchClient$39(btnOk, clientes, button));
        Optional<Cliente> result = dialog.showAndWait();
        // The result is empty on cancel or close, and the customer fields then keep their previous
        // values.
        if (result.isPresent()) {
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

        // Focus is requested later on the FX thread, after the dialog has finished closing, so the
        // dialog's own focus handling cannot undo it. This runs whether or not a client was
        // chosen.
        Platform.runLater(()
                -> tfProducto.
                requestFocus());
    }

    @FXML
    private void onBuscarProducto(ActionEvent event) {
        searchOrInsertProduct();
    }

    /**
     * Looks up the typed code first and only falls back to the search dialog when nothing matches.
     */
    private void searchOrInsertProduct() {
        // Surrounding spaces are trimmed so they don't stop an exact code match. If no product has
        // that code, the search dialog opens instead of adding anything.
        String productCode = tfProducto.getText().trim();
        Producto product = ps.findByCodigo(productCode);
        if (product == null) {
            showSearchProduct();
        } else {
            addProduct(Optional.of(product));
        }
        // Editing starts after both branches, whether the product was added directly or through
        // the search dialog.
        startEditProduct();
    }

}
