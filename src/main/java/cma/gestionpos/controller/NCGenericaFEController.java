/*
 * Drives a JavaFX screen that issues a generic credit note as an electronic fiscal document. The
 * user picks a client and product lines, then edits quantity, price, tax and discount in the
 * table, and the summary fields are recomputed after each edit. Saving checks the form, builds a
 * Factura marked as credit note and, after a confirmation dialog, sends it one of two ways chosen
 * by the configured pac value: as XML over HTTP to a REST provider, or as a SOAP
 * DocumentoElectronico. On success the authorization data is copied onto the Factura, which is
 * then saved, optionally printed on an ESC/POS printer and offered as PDF or XML download.
 * visualize copies endpoints, tokens, branch, station and issuer data from the main controller and
 * must run before any send; the shared errDuplicado flag makes the next attempt skip one number
 * after a duplicate-number rejection.
 */
package cma.gestionpos.controller;

import cma.gestionpos.GestionPos;
import cma.gestionpos.fe.SamplesCommon;
import cma.gestionpos.gui.BorrarActionTableCell;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.FacturaDialog;
import cma.gestionpos.gui.ModelStringConverter;
import cma.gestionpos.gui.PercentageDoubleStringCoverter;
import cma.gestionpos.gui.SafeDoubleQTYConverter;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.gui.UpdateProductActionTableCell;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.Familia;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.model.Segmento;
import cma.gestionpos.repository.SegmentoRepository;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.CorreguimientoService;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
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
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import javax.print.PrintService;
import javax.xml.ws.BindingProvider;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.datacontract.schemas._2004._07.services.EnviarResponse;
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
 * Spring component, so the services below are injected; the FXML fields are bound by the loader,
 * and the inherited parent and mainController fields are used for dialogs, configuration and
 * navigation.
 */
@Component
public class NCGenericaFEController extends BaseController implements Initializable {

    /**
     * Supplies the last stored credit note for numbering, the client and product lists for the
     * search dialogs, and saves each document after a successful send.
     */
    @Autowired
    private FacturaService facturas;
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

    /**
     * Client fields are filled from the chosen client; guardar writes edited name, address, phone
     * and email back to that client before building the document.
     */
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

    /**
     * Its text becomes the Factura comment, which both send paths include as the document's free
     * information.
     */
    @FXML
    private JFXTextField tfComment;
    @FXML
    private JFXTextField tfProducto;
    /**
     * Each row is a ProductoFactura; the price, tax and description columns edit the row's
     * Producto object directly, not a copy held by the row.
     */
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
    private Label montoRecibido;
    @FXML
    private Label cambio;

    /**
     * Holds the 10-digit document number from updateNumFac; the subtotal, tax, total and discount
     * fields hold en-US currency text written by actualizarFactura and parsed back by textNumber.
     */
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
    /**
     * Action columns whose cells delete a row or open the per-line editor.
     */
    @FXML
    private TableColumn<?, ?> tcActions;
    @FXML
    private TableColumn<?, ?> tcActions1;



    /**
     * Client chosen in the search dialog or after registration; guardar refuses to save while it
     * is null, and both a successful send and limpiarGui reset it to null.
     */
    private Cliente clienteActual;
    /**
     * Counter for the codes of ad-hoc lines added by onAgregarProducto; limpiarGui resets it to 0,
     * so codes restart with each new document.
     */
    private int producto_index = 0;
    public boolean Respuesta;
    public boolean useP;
    public boolean pAutomatic;
    private String numeroFiscal;
    private static final DecimalFormat df = new DecimalFormat("0.00"); 

    /**
     * Rebuilt each time a search dialog opens; the search field listeners replace its predicate on
     * every keystroke.
     */
    private FilteredList<Cliente> filter_cliente;
    private FilteredList<Producto> filter_producto;

    /**
     * Owner of the client registration window; setStage replaces it.
     */
    private Stage primaryStage;
    /**
     * Issuer and connection configuration, filled by visualize from mainController and read by
     * composeXML, EnviarFEDigifact, EnviarFE, getXML, getPDF and printFact. newNumberNC carries
     * the number composeXML chose into the success branch of EnviarFEDigifact, and the two base64
     * fields carry the returned PDF and XML to the download buttons.
     */
    String wsdl, username, provincia, distrito, codUbicacion, correguimiento = "",
            tokenEmpresa = "", tokenPassword = "", sucursal = "",
            estacion, phoneCompany, contri_cia = "", companyName = "", ruc, dv = "", phone = "", newNumberNC = "", authdigifact = "", pdfbase64_export = "", xmlbase64_export = "", address = "";
    String printer = "";
     /**
      * Production versus test: composeXML writes "1" or "2" as AdditionalIssueType, and getXML and
      * getPDF pick the production or test download path.
      */
     boolean prod = false;
    /**
     * Set by either send path after a duplicate-number rejection and cleared by most other
     * replies; while set, composeXML and buildDocumentoElectronico use last number plus 2 instead
     * of plus 1.
     */
    boolean errDuplicado = false;
    /**
     * Chooses the send path in onImprimir: one fixed value selects the REST XML flow, anything
     * else the SOAP service.
     */
    String pac = "";
    
    /**
     * SOAP client objects are created once per controller; EnviarFE resets the endpoint on
     * bindingProvider before every call, so the wsdl field alone decides where requests go.
     */
    Service service = new Service();
    IService port = service.getBasicHttpBindingIService(); 
    BindingProvider bindingProvider = (BindingProvider) port;
    /**
     * Request objects are reused rather than recreated; buildDocumentoElectronico overwrites their
     * values on each send.
     */
    DocumentoElectronico documentoElectronico = new DocumentoElectronico();
    DatosTransaccion datosTransaccion = new DatosTransaccion();
    ObjectFactory factory = new ObjectFactory();

    Date fechaHoy = new Date();
    SimpleDateFormat fechaHoyFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
    String fechaE = fechaHoyFormat.format(fechaHoy);
    /**
     * An instance field rather than a local, because guardar sets it inside a forEach lambda, and
     * a lambda cannot assign a local variable.
     */
    private boolean failedProd = false;
 
    /**
     * Wires keyboard shortcuts, table columns and edit handlers once after FXML injection; the
     * configuration is loaded later by visualize.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
       
        // Enter in the client field opens the client search, seeded with the typed text.
        tfCliente.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                showSearchClient();
            }
        });
        // Enter in the product field adds the product with that exact code or, when there is none,
        // opens the product search.
        tfProducto.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                searchOrInsertProduct();
            }
        });

        // Table columns
        tcCodigo.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getProducto().getCodigo()));
        tcDescripcion.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getProducto().getDescripcion()));
        // Price and tax are read from the row's Producto, so edits in these columns change the
        // Producto object the row holds.
        tcPrecio.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getProducto().getPrecio()).asObject());
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotal()).asObject());
        // Total has no commit handler; the other columns' handlers recompute it.
        tcTotal.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        
        
        tcDescuento.setCellValueFactory(cell ->  new SimpleDoubleProperty(cell.getValue().getDescuento()).asObject());
        
        tcCantidad.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCantidad()).asObject());
        tcCantidad.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleQTYConverter()));
        // Order matters: the quantity is stored on the row first, then the total is recomputed
        // from the event, then the table is refreshed and the summary rebuilt from all rows.
        tcCantidad.setOnEditCommit(value -> {
            
            // A null new value is ignored, leaving the row as it was.
            if (value.getNewValue() != null) {
 
                
                value.getRowValue().setCantidad(value.getNewValue());
           
                // Example: new quantity 3, price 2.00, rate 10 gives 3 * (2.00 + 0.20) = 6.60.
                value.getRowValue().setTotal(calculateTotalByNewCantidad(value));
                value.getTableView().refresh();
                actualizarFactura();
                
                // runLater defers the focus change until the table has finished its edit cycle, so
                // the cursor returns to the product field for the next entry.
                Platform.runLater(() -> tfProducto.requestFocus());
            }
        });
        
        
        
       tcImpuesto.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getProducto().getImpuesto()).asObject());
       // Tax is picked from a fixed list. Both send paths map 7, 10 and 15 to distinct tax codes
       // and any other rate, 0 included, to the zero code.
       tcImpuesto.setCellFactory(ComboBoxTableCell.forTableColumn(new PercentageDoubleStringCoverter(), 0.0, 7.0, 10.0, 15.0));
       tcImpuesto.setOnEditCommit(value -> {
           // The new rate is stored on the Producto before the total is recomputed. The total
           // reads the rate from the event, and the per-unit discount is recomputed from the row's
           // stored percentage.
           value.getRowValue().getProducto().setImpuesto(value.getNewValue());
           value.getRowValue().setTotal(calculateTotalByNewImpuesto(value));
           
           value.getRowValue().setDescuento(calculateDiscountByNewPrecio(value));
           
           value.getTableView().refresh();
           actualizarFactura();
           
           Platform.runLater(() -> tfProducto.requestFocus());
       });

        tcPrecio.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        // Same sequence as quantity: the new price goes onto the Producto first, because
        // calculateTotalByNewPrecio and calculateDiscountByNewPrecio both read getPrecio()
        // afterwards.
        tcPrecio.setOnEditCommit(value -> {
            if (value.getNewValue() != null) {
                value.getRowValue().getProducto().setPrecio(value.getNewValue());
                value.getRowValue().setTotal(calculateTotalByNewPrecio(value));
                // The per-unit discount follows the new price: 20 percent of a new price of 5.00
                // gives 1.00; with no percentage stored it becomes 0.
                value.getRowValue().setDescuento(calculateDiscountByNewPrecio(value));
                value.getTableView().refresh();
                actualizarFactura();
                
                Platform.runLater(() -> tfProducto.requestFocus()); 
            }
        });

        tcDescripcion.setCellFactory(TextFieldTableCell.forTableColumn());
        // Description edits change only the text shown and sent; no amounts depend on it.
        tcDescripcion.setOnEditCommit(value -> {
            value.getRowValue().getProducto().setDescripcion(value.getNewValue());
            value.getTableView().refresh();
            Platform.runLater(() -> tfProducto.requestFocus());
        });

        // The callback recomputes the summary fields after the row action has run.
        tcActions.setCellFactory(cell -> new BorrarActionTableCell(item -> {
            actualizarFactura();
        }));
        
        // Opens the per-line editor for description, comment, discount percentage, segment and
        // family.
        tcActions1.setCellFactory(cell -> new UpdateProductActionTableCell(item-> {
            updateItems((ProductoFactura) item);
            
        }));

        // Textfields
        tfSubtotal.setEditable(false);
        tfTotal.setEditable(false);
        tfImpuesto.setEditable(false);
        
         // composeXML and buildDocumentoElectronico translate these exact strings into payment
         // codes, so renaming an entry changes the code that is sent.
         cbxTipoPago.getItems().addAll(
                Arrays.asList("Seleccionar","Efectivo", "Cheque", "TC", "Tarjeta Debito","ACH","Yappy")
        ); 
        
        // Starts on the placeholder, which guardar rejects until a real payment type is chosen.
        cbxTipoPago.getSelectionModel().selectFirst();
    }

    @FXML
    private void onBuscarCliente(ActionEvent event) {
        showSearchClient(); 
       
    }

    /**
     * Modal client picker. The list shows filter_cliente, rebuilt when the dialog opens and
     * narrowed by the search text. The selection is returned on OK, and the chosen client's data
     * is copied into the form fields.
     */
    private void showSearchClient() {

        // Checked filters by client id; unchecked filters by business name and switches the list
        // cells to show the name.
        JFXCheckBox checkNombre = new JFXCheckBox("Por RUC");
        TextField search = new TextField();
        search.setMaxWidth(Double.MAX_VALUE);
        search.setPromptText("Filtro para buscar");
        // Seeded with the client field text, which also feeds the initial predicate built in the
        // showing handler.
        search.setText(tfCliente.getText().trim());
        // Rebuilds the predicate on each text change; toggling the check box alone refilters only
        // at the next keystroke. Matching is a case-insensitive substring test, so "abc" matches
        // "XABCY".
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            if (checkNombre.isSelected()) {
                filter_cliente.setPredicate(c -> c.getCliente().toLowerCase().contains(newValue.trim().toLowerCase()));
            } else {
                filter_cliente.setPredicate(c -> c.getRazonSocial().toLowerCase().contains(newValue.trim().toLowerCase()));
            }
        });

        HBox hbx = new HBox(search, checkNombre);
        hbx.setSpacing(5);
        hbx.setAlignment(Pos.CENTER);
        HBox.setHgrow(search, Priority.ALWAYS);

        ListView<Cliente> clientes = new ListView<>();
        clientes.setPrefWidth(350);
        clientes.setPrefHeight(200);
        clientes.setCellFactory(cell -> new TextFieldListCell<>(ModelStringConverter.cliente()));

        checkNombre.setOnAction(event -> {
            if (checkNombre.isSelected()) {
                clientes.setCellFactory(cell -> new TextFieldListCell<>(ModelStringConverter.cliente()));
            } else {
                clientes.setCellFactory(cell -> new TextFieldListCell<>(ModelStringConverter.clienteRS()));
            }
            Platform.runLater(() -> search.requestFocus());
        });

        VBox root = new VBox(hbx, clientes);
        root.setSpacing(10);
        root.setPadding(new Insets(10));
        VBox.setVgrow(clientes, Priority.ALWAYS);

        Dialog<Cliente> dialog = new Dialog<>();
        dialog.setTitle("Buscar cliente");
        dialog.setHeaderText("Escriba lo que desea buscar...");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true);
        // The list is reloaded from the service every time the dialog opens, so clients registered
        // in the meantime appear.
        dialog.setOnShowing(e -> {
            fillListFilter(clientes, () -> {
       
                filter_cliente = new FilteredList<>(FXCollections.observableArrayList(facturas.findAllClients()));
                // The first filter always matches against client ids, whatever the check box
                // state.
                filter_cliente.setPredicate(c -> c.getCliente().toLowerCase().contains(tfCliente.getText().trim().toLowerCase()));
                return filter_cliente;
            });
        });
        
        dialog.getDialogPane().getStylesheets().add(getClass().getResource("/resources/css/dialog.css").toExternalForm());

        ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(btnOk);
        dialog.getDialogPane().getButtonTypes().add(btnCl);

        // The list's key handler below fires these buttons directly, so Enter and Escape work
        // while the list has focus.
        Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
        buttonOne.setDefaultButton(true);
        Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
        buttonTwo.setCancelButton(true);

        clientes.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                buttonOne.fire();
                // After a pick with Enter, focus moves on to the comment field, the next field to
                // fill.
                tfComment.requestFocus();
            } else if (event.getCode().equals(KeyCode.ESCAPE)) {
                buttonTwo.fire();
            }
        });
        // Focus goes to the list once the dialog is shown, so arrow keys select at once.
        dialog.setOnShown(e -> Platform.runLater(() -> clientes.requestFocus()));

        // OK with nothing selected yields null, and showAndWait then returns an empty Optional,
        // leaving the current client unchanged.
        dialog.setResultConverter(b -> b == btnOk ? clientes.getSelectionModel().getSelectedItem() : null);
        Optional<Cliente> result = dialog.showAndWait();
        if (result.isPresent()) {
            // Only the visible fields are filled here; guardar later writes edited values back to
            // this object.
            clienteActual = result.get();
            tfCliente.setText(clienteActual.getCliente());
            tfRazonSocial.setText(clienteActual.getRazonSocial());
            tfDireccion.setText(clienteActual.getDireccion());
            tfTelefono.setText(clienteActual.getTelefono());
            tfEmail.setText(clienteActual.getEmail());
        }
        Platform.runLater(() -> tfComment.requestFocus());
    }

    @FXML
    private void onBuscarProducto(ActionEvent event) {
        searchOrInsertProduct();
    }

    /**
     * Exact-code lookup first; an empty or unknown code opens the search dialog. In every case the
     * last table row is put into quantity editing afterwards.
     */
    private void searchOrInsertProduct() {
        String productCode = tfProducto.getText().trim();
        var product = ps.findByCodigo(productCode);
        if (product == null) {
            showSearchProduct();
        } else {
            // A found product goes straight into a new line with quantity 1, and the summary is
            // refreshed.
            addProduct(Optional.of(product));
            actualizarFactura();
        }
        startEditProduct();
    }

    /**
     * Product picker built like the client picker. It lists products from
     * facturas.findAllProducts(false) and adds the chosen product as a new line.
     */
    private void showSearchProduct() {

        // Checked filters by code; unchecked filters by description, with the list cells showing
        // descriptions.
        JFXCheckBox checkNombre = new JFXCheckBox("Por código");
        TextField search = new TextField();
        search.setPromptText("Filtro para buscar");
        search.setText(tfProducto.getText().trim());
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            if (checkNombre.isSelected()) {
                filter_producto.setPredicate(c -> c.getCodigo().toLowerCase().contains(newValue.trim().toLowerCase()));
            } else {
                filter_producto.setPredicate(c -> c.getDescripcion().toLowerCase().contains(newValue.trim().toLowerCase()));
            }
        });

        ListView<Producto> productos = new ListView<>();
        productos.setItems(filter_producto);
        productos.setPrefWidth(350);
        productos.setPrefHeight(200);
        productos.setCellFactory(cell -> new TextFieldListCell<>(ModelStringConverter.producto()));

        checkNombre.setOnAction(event -> {
            if (checkNombre.isSelected()) {
                productos.setCellFactory(cell -> new TextFieldListCell<>(ModelStringConverter.producto()));
            } else {
                productos.setCellFactory(cell -> new TextFieldListCell<>(ModelStringConverter.productoDesc()));
            }
            Platform.runLater(() -> search.requestFocus());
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
        dialog.setOnShowing(e -> {
            fillListFilter(productos, () -> {
                // Reloaded every time the dialog opens; the first predicate matches the typed text
                // against product codes.
                filter_producto = new FilteredList<>(FXCollections.observableArrayList(facturas.findAllProducts(false)));
                filter_producto.setPredicate(c -> c.getCodigo().toLowerCase().contains(tfProducto.getText().trim().toLowerCase()));
                return filter_producto;
            });
        });
        dialog.getDialogPane().getStylesheets().add(getClass().getResource("/resources/css/dialog.css").toExternalForm());

        ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(btnOk);
        dialog.getDialogPane().getButtonTypes().add(btnCl);

        Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
        buttonOne.setDefaultButton(true);
        Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
        buttonTwo.setCancelButton(true);

        productos.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                buttonOne.fire();
            } else if (event.getCode().equals(KeyCode.ESCAPE)) {
                buttonTwo.fire();
            }
        });
        dialog.setOnShown(e -> Platform.runLater(() -> productos.requestFocus()));

        dialog.setResultConverter(b -> b == btnOk ? productos.getSelectionModel().getSelectedItem() : null);
        Optional<Producto> result = dialog.showAndWait();
        if (result.isPresent()) {

            // Cancel leaves the table untouched; the summary is still recomputed below.
            addProduct(result);
        }
        Platform.runLater(() -> tfProducto.requestFocus());
         
        actualizarFactura();

    }

    /**
     * Appends a line with quantity 1 and a tax-inclusive total, then clears the product field for
     * the next entry. The Optional must hold a product.
     */
    private void addProduct(Optional<Producto> result) {
        // Per-unit tax: price 5.00 at 7 percent gives 0.35, so the first total is 1 * (5.00 +
        // 0.35) = 5.35.
        double _impuesto = result.get().getPrecio() * (result.get().getImpuesto() / 100);
        var pf = new ProductoFactura();
        pf.setCantidad(1.0);  // 1 por defecto
        pf.setProducto(result.get());
        // The rate is also copied onto the line; composeXML falls back on it when the product's
        // rate is null.
        pf.setImpuesto(result.get().getImpuesto());
        pf.setTotal(pf.getCantidad() * (pf.getProducto().getPrecio() + _impuesto));
        tvProducto.getItems().add(pf);
        tfProducto.clear();
    }

    /**
     * Sends the credit note through the configured path. On success it stores the authorization
     * data, saves and optionally prints the Factura, and shows a dialog with download and print
     * buttons. Returns true only after a successful send; each failure shows a message and returns
     * false.
     */
    @FXML
    private boolean onImprimir(Factura factura) {
        try{
         
        var data = tvProducto.getItems().stream().collect(Collectors.toList());
        
         
        for (int count = 0; count < data.size(); count++) {
            ProductoFactura pf = data.get(count);
            Float precio = pf.getProducto().getPrecio().floatValue();
            Float cantidad = pf.getCantidad().floatValue();
            String nombre = pf.getProducto().getDescripcion();
            Double impuesto = pf.getProducto().getImpuesto();
            
            facturarArticulo(precio, cantidad, impuesto, nombre);
        }
        
 
        String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
  
        String generateCUFE = "";
        
        EnviarResponse er = new EnviarResponse();            
        Factura f = factura;  
  
        
         
        // This string comparison selects the REST XML flow; every other pac value takes the SOAP
        // branch below.
        if(pac.equals("DIGIFACT")){
            System.out.println("LINE 633***");
            // Returns the same Factura instance it was given, so its estado tells whether the send
            // succeeded.
            Factura fdigifact = EnviarFEDigifact(f);
            System.out.println("LINE 635***");
            
            System.out.println(fdigifact);
            
            // Estado 1 is set only by a success reply; failures leave the estado guardar gave, 0
            // when called from onGuardar.
            if (fdigifact.getEstado() == 1) {
                // Copies the authorization data onto f and adds station and branch from the
                // configuration before saving.
                f.setQr(fdigifact.getQr());
                f.setProtocolo(fdigifact.getProtocolo());
                f.setCufe(fdigifact.getCufe());
                f.setEstacion(estacion);
                f.setSucursal(sucursal);
                f.setNumero(fdigifact.getNumero());
                f.setRecepcion(fdigifact.getRecepcion());
                // The Factura is persisted only on this success path.
                facturas.save(f);

                // Prints at once only when printing is enabled and set to automatic; the dialog
                // still offers manual printing whenever useP is set.
                if (useP && pAutomatic == true) {
                    printFact(f);
                }

                // The result dialog shows the CUFE as its header and buttons for the files and the
                // receipt.
                Alert alert = new Alert(AlertType.INFORMATION);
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

                // The PDF comes from the base64 reply kept by EnviarFEDigifact, not from a new
                // request, so it belongs to the last successful send.
                btnPDF.setOnAction(new EventHandler() {
                    @Override
                    public void handle(Event event) {
                        File file;
                        try {
                            // documentFile throws for a name that would resolve outside the target
                            // folder; the handler then stops without writing.
                            file = documentFile("./nc/pdf", f.getCufe() + ".pdf");
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        // Creates the folder on first use.
                        file.getParentFile().mkdirs();
                           try (FileOutputStream fos = new FileOutputStream(file)) {
                                String b64 = pdfbase64_export;
                               
                                // Decodes the whole base64 payload and writes it in one call.
                                byte[] decoder = Base64.getDecoder().decode(b64);
                                fos.write(decoder);
								// Opens the written file with the platform command: open on macOS,
								// explorer otherwise.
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
						 
                    }
                });

                // Same as the PDF button, with the XML payload and the ./nc/xml folder.
                btnXML.setOnAction(new EventHandler() {
                    @Override
                    public void handle(Event event) {
                        File file;
                        try {
                            file = documentFile("./nc/xml", f.getCufe() + ".xml");
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        file.getParentFile().mkdirs();
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                String b64 = xmlbase64_export;
                                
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

                    }
                });

                // Reprints the saved Factura on demand.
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
                // The print button appears only when printing is enabled.
                if (useP) {
                    root.getChildren().addAll(btnPrint, btnPDF, btnXML);
                } else {
                    root.getChildren().addAll(btnPDF, btnXML);
                }

                alert.getDialogPane().setContent(root);

                // Blocks until the user closes the dialog, so guardar resumes only afterwards.
                alert.showAndWait();
            } else {
                System.out.println("LINE 742***");
                return false;
            }
            
    }else{
            // SOAP path: EnviarFE fills the shared request objects from f and sends them.
            er = EnviarFE(f);

            // Any code other than "200" counts as a rejection: the authorization fields are
            // cleared and estado set to 0.
            if (!er.getCodigo().getValue().equals("200")) {

                f.setQr(null);
                f.setProtocolo(null);
                f.setCufe(null);
                f.setEstacion(null);
                f.setSucursal(null);
                f.setRecepcion(null);
                f.setEstado(0);

                // A duplicate-number message sets errDuplicado, so the next attempt asks for last
                // number plus 2.
                if (er.getMensaje().getValue().equals("El documento está duplicado")) {
                    errDuplicado = true;
                    Alert alert = new Alert(AlertType.WARNING);
                    alert.setTitle("Erorr al procesar Nota de Crédito en DGI");
                    alert.setContentText("Documento existente, intente nuevamente procesar la nota de crédito por favor.");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                    return false;
                } else {
                    errDuplicado = false;
                    Alert alert = new Alert(AlertType.WARNING);
                    alert.setTitle("Erorr al procesar Nota de Crédito en DGI");
                    alert.setContentText(er.getCodigo().getValue() + " - " + er.getMensaje().getValue());
                    alert.setHeaderText(null);
                    alert.showAndWait();
                    return false;
                }
            } else {
                // Success: the wrapped reply values are unwrapped onto the Factura, and estado
                // becomes 1 before saving.
                f.setQr(er.getQr().getValue());
                f.setProtocolo(er.getNroProtocoloAutorizacion().getValue());
                f.setCufe(er.getCufe().getValue());
                f.setEstacion(estacion);
                f.setSucursal(sucursal);
                f.setRecepcion(er.getFechaRecepcionDGI().getValue());
                f.setEstado(1);
                facturas.save(f);

                errDuplicado = false;

                if (useP && pAutomatic == true) {
                    printFact(f);
                }

                Alert alert = new Alert(AlertType.INFORMATION);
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

                // Unlike the REST branch, these buttons fetch the files from the provider by
                // number and CUFE each time they are pressed.
                btnPDF.setOnAction(new EventHandler() {
                    @Override
                    public void handle(Event event) {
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
                if (useP) {
                    root.getChildren().addAll(btnPrint, btnPDF, btnXML);
                } else {
                    root.getChildren().addAll(btnPDF, btnXML);
                }

                alert.getDialogPane().setContent(root);

                alert.showAndWait();
            }
    }
            // Reached only after a success dialog; returns focus to the client field for the next
            // document.
            Platform.runLater(() -> tfCliente.requestFocus());
            return true;
    } catch (ClientTransportException ex) {
        // A transport failure of the SOAP client is reported as lost connection to the provider.
        System.err.println(ex);
        Dialogs.error(((StackPane) parent), "Error al generar Factura", "No hay comunicación con el PAC. Verifique su conexión");
        return false;
    } catch (Exception e) {
        // Any other exception, including the RuntimeException rethrown by
        // buildDocumentoElectronico, ends with a generic failure message.
        System.err.println(e);
        Dialogs.error(((StackPane) parent), "Error al generar Factura", "No se ha podido procesar la nota de crédito.");
        return false;

    }
    } 
 
    /**
     * Builds the XML text for the REST flow by string concatenation: a header with number and
     * security code, issuer data, a buyer section chosen by client type, one Item per line,
     * document totals and a single payment. Also stores the chosen number in newNumberNC for the
     * success branch.
     */
    public String composeXML(Factura factura){
         /*****************DigiFact*****************/

         Date fechaHoy2 = new Date();
         // Issue time is formatted in local time with a fixed -05:00 suffix.
         SimpleDateFormat fechaHoyFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
         String fechaE2 = fechaHoyFormat2.format(fechaHoy2);
         // prod gives "1", test gives "2".
         String enviroment =  prod ? "1" : "2";
     
         //Definir el No. de factura. 
 
         Factura lastNC = facturas.getLastNC();
         // Next number is the last stored credit note plus 1, or plus 2 after a duplicate
         // rejection. Example: a last number of "0000000041" gives 42, or 43 with errDuplicado;
         // with none stored it gives 1.
         int lastNumberFact = 0;
         if (lastNC != null) {
             lastNumberFact = Integer.parseInt(lastNC.getNumero());
         }
         if (errDuplicado){
             lastNumberFact = lastNumberFact + 2;
         } else {
             lastNumberFact++;
         }
         String nFact = lastNumberFact + "";
         // Padded to 10 digits: 42 becomes "0000000042".
         String n_invoice_padded = String.format("%010d", Long.parseLong(nFact));
         newNumberNC = n_invoice_padded;
         // Random nine-digit security code from SecureRandom, zero-padded: 4821 becomes
         // "000004821".
         Random random = new SecureRandom();
         int securityCode = random.nextInt(1000000000);
         String securityCodePadded = String.format("%09d", securityCode);
         int securityCodetmp = random.nextInt(1000000000);
         String securityCodeTmp = String.format("%010d", securityCodetmp);
 
         // df2 drops the leading zero below 1 (0.5 gives ".50"), while df3 keeps it ("0.50");
         // amounts under 1 switch to df3.
         DecimalFormat df2 = new DecimalFormat("#.00");
         DecimalFormat df3 = new DecimalFormat("0.00");
         
         // Payment code mapping: Efectivo 02, Cheque 09, TC 03, Tarjeta Debito 04, ACH 08. Any
         // other choice gives 01 when the Factura is on credit, else 99.
         String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
        String pagoF= "99";
         
         if(tipoPago.equals("Efectivo")){
            pagoF="02";
        }else if(tipoPago.equals("Cheque")){
            pagoF="09";
        }else if(tipoPago.equals("TC")){
            pagoF="03";
        }else if(tipoPago.equals("Tarjeta Debito")){
            pagoF="04";
        }else if(tipoPago.equals("ACH")){
            pagoF="08";
        }else if(factura.getPagoCredito() == true){
            pagoF="01";
        }
         
         // The header and seller sections come from the configuration fields; the company name is
         // wrapped in CDATA.
         String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
"<Root>\n" +
"    <Version>1.00</Version>\n" +
"    <CountryCode>PA</CountryCode>\n" +
"    <Header>\n" +
"        <DocType>06</DocType>\n" +
"        <IssuedDateTime>"+fechaE2+"</IssuedDateTime>\n" +
"        <AdditionalIssueType>"+enviroment+"</AdditionalIssueType>\n" +
"        <AdditionalIssueDocInfo>\n" +
"            <Info Name=\"TipoEmision\" Value=\"01\"/>\n" +
"            <Info Name='NumeroDF' Value='"+n_invoice_padded+"'/>\n" +
"            <Info Name='PtoFactDF' Value='"+estacion+"'/>\n" +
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
"        <TaxID>"+ruc+"</TaxID>\n" +
"        <TaxIDType>"+ contri_cia +"</TaxIDType>\n" +
"        <TaxIDAdditionalInfo>\n" +
"            <Info Name=\"DigitoVerificador\" Value='"+dv+"'/>\n" +
"        </TaxIDAdditionalInfo>\n" +
"        <Name><![CDATA["+companyName+"]]></Name>\n" +
"        <Contact>\n" +
"            <PhoneList>\n" +
"                <Phone>"+phoneCompany+"</Phone>\n" +
"            </PhoneList>\n" +
"        </Contact>\n" +
"        <BranchInfo>\n" +
"            <Code>"+sucursal+"</Code>\n" +
"            <Name>AGENCIA PRINCIPAL</Name>\n" +
"            <AddressInfo>\n" +
"                <Address>"+address+"</Address>\n" +
"\n" +
"                <City>"+correguimiento+"</City>\n" +
"                <District>"+distrito+"</District>\n" +
"\n" +
"                <State>"+provincia+"</State>\n" +
"                <Country>PA</Country>\n" +
"            </AddressInfo>\n" +
"            <AdditionalBranchInfo>\n" +
"                <Info Name=\"CoordEm\" Value=\"+8.9892,-79.5201\"/>\n" +
"                <Info Name=\"CodUbi\" Value='"+codUbicacion+"'/>\n" +
"            </AdditionalBranchInfo>\n" +
"        </BranchInfo>\n" +
"    </Seller>\n" +
"    <Buyer>\n";
        
        // The buyer section depends on the client type. 04 is foreign, with passport and country;
        // 01 carries a tax id type; 02 uses a fixed CF tax id plus an id number; 03 uses tax id
        // type 2. Any other type writes no buyer content.
        if(factura.getCliente().getType_client().equals("04")){
             xml+="<TaxID>EXTRANJERO</TaxID>\n" +
"        <TaxIDAdditionalInfo>\n" +
"            <Info Name='TipoReceptor' Value=\"04\"/>\n" +
"            <Info Name='NumPasaporte' Value='"+factura.getCliente().getCliente()+"'/>\n" +
"\n" +
"            <Info Name='PaisExt' Value='"+factura.getCliente().getCountry()+"'/>\n" +
"            <Info Name='CodUbi' Value=\"1-1-2\"/>\n" +
"        </TaxIDAdditionalInfo>\n" +
"        <Name><![CDATA["+factura.getCliente().getRazonSocial()+"]]></Name>\n" +
"\n";

            // Only the foreign branch checks for a missing email, omitting the Contact block when
            // it is null.
            if(factura.getCliente().getEmail() != null){
               xml+="        <Contact>\n" +
"            <EmailList>\n" +
"                <Email>"+factura.getCliente().getEmail()+"</Email>\n" +
"            </EmailList>\n" +
"        </Contact>\n"; 
            }              
xml+="\n" +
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
            
    }else if(factura.getCliente().getType_client().equals("01")){
        // An empty type_contr defaults the tax id type to "2", the same default
        // buildDocumentoElectronico uses.
        String tipoContr = "";
        if(!factura.getCliente().getType_contr().equals("")){
                   tipoContr = factura.getCliente().getType_contr();
                }else{
                    tipoContr = "2";
                }
        xml+="<TaxID>"+factura.getCliente().getCliente()+"</TaxID>\n" +
"        <TaxIDType>"+tipoContr+"</TaxIDType>\n" +
"        <TaxIDAdditionalInfo>\n" +
"            <Info Name='TipoReceptor' Value=\"01\"/>\n" +
"            <Info Name='DigitoVerificador' Value='"+factura.getCliente().getDv()+"'/>\n" +
"\n" +
"            <Info Name='CodUbi' Value='"+   factura.getCliente().getCod_direccion() +   "'/>\n" +
"        </TaxIDAdditionalInfo>\n" +
"        <Name><![CDATA["+factura.getCliente().getRazonSocial()+"]]></Name>\n" +
"\n" +
"        <Contact>\n" +
"            <EmailList>\n" +
"                <Email>"+factura.getCliente().getEmail()+"</Email>\n" +
"            </EmailList>\n" +
"        </Contact>\n" +
"\n" +
"        <AdditionlInfo>\n" +
"            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n" +
"        </AdditionlInfo>\n" +
"        <AddressInfo>\n" +
"            <Address>"+StringEscapeUtils.escapeXml10(factura.getCliente().getDireccion())+"</Address>\n" +
"\n" +
"            <City>Ancon</City>\n" +
"            <District>Panama</District>\n" +
"\n" +
"            <State>Panama</State>\n" +
"            <Country>PA</Country>\n" +
"        </AddressInfo>\n" +
"    </Buyer>\n";
        
    }else if(factura.getCliente().getType_client().equals("02")){
        xml+="<TaxID>CF</TaxID>\n" +
"        <TaxIDAdditionalInfo>\n" +
"            <Info Name='TipoReceptor' Value=\"02\"/>\n" +
"            <Info Name='CedulaCF' Value='"+factura.getCliente().getCliente()+"'/>\n" +
"\n" +
"            <Info Name='CodUbi' Value='"+   factura.getCliente().getCod_direccion() +   "'/>\n" +
"        </TaxIDAdditionalInfo>\n" +
"        <Name><![CDATA["+factura.getCliente().getRazonSocial()+"]]></Name>\n" +
"\n" +
"        <Contact>\n" +
"            <EmailList>\n" +
"                <Email>"+factura.getCliente().getEmail()+"</Email>\n" +
"            </EmailList>\n" +
"        </Contact>\n" +
"\n" +
"        <AdditionlInfo>\n" +
"            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n" +
"        </AdditionlInfo>\n" +
"        <AddressInfo>\n" +
"            <Address>"+StringEscapeUtils.escapeXml10(factura.getCliente().getDireccion())+"</Address>\n" +
"\n" +
"            <City>Ancon</City>\n" +
"            <District>Panama</District>\n" +
"\n" +
"            <State>Panama</State>\n" +
"            <Country>PA</Country>\n" +
"        </AddressInfo>\n" +
"    </Buyer>\n";
        
    }else if(factura.getCliente().getType_client().equals("03")){
        
        // Type 03 also needs segment and family codes on each item, which guardar checks before
        // sending.
        xml+="<TaxID>"+factura.getCliente().getCliente()+"</TaxID>\n" +
"        <TaxIDType>2</TaxIDType>\n" +
"        <TaxIDAdditionalInfo>\n" +
"            <Info Name='TipoReceptor' Value=\"03\"/>\n" +
"            <Info Name='DigitoVerificador' Value='"+factura.getCliente().getDv()+"'/>\n" +
"\n" +
"            <Info Name='CodUbi' Value='"+   factura.getCliente().getCod_direccion() +   "'/>\n" +
"        </TaxIDAdditionalInfo>\n" +
"        <Name><![CDATA["+factura.getCliente().getRazonSocial()+"]]></Name>\n" +
"\n" +
"        <Contact>\n" +
"            <EmailList>\n" +
"                <Email>"+factura.getCliente().getEmail()+"</Email>\n" +
"            </EmailList>\n" +
"        </Contact>\n" +
"\n" +
"        <AdditionlInfo>\n" +
"            <Info Name=\"PaisReceptorFE\" Value=\"PA\"/>\n" +
"        </AdditionlInfo>\n" +
"        <AddressInfo>\n" +
"            <Address>"+StringEscapeUtils.escapeXml10(factura.getCliente().getDireccion())+"</Address>\n" +
"\n" +
"            <City>Ancon</City>\n" +
"            <District>Panama</District>\n" +
"\n" +
"            <State>Panama</State>\n" +
"            <Country>PA</Country>\n" +
"        </AddressInfo>\n" +
"    </Buyer>\n"; 
    }

xml+="    <Items>\n" ;
          

          // Item order follows the iteration order of the Factura's product collection.
          List<ProductoFactura> productos = new ArrayList<>(factura.getProductos());
 
            for (int i = 0; i < productos.size(); i++) {
                ProductoFactura p = productos.get(i);
                double total = 0.0;
                double precioIt = 0.0;
                double valorITBMS = 0.0;
                double TotalBDiscount = 0.0, TotalWTaxes = 0.0, totalWB = 0.0, totalWT = 0.0;
                String itbmsV = "", itbmsI = "", totalV = "";
                precioIt = p.getProducto().getPrecio();
                 
                // Line total after the per-unit discount: price 10, discount 1, quantity 2 gives
                // 18.
                totalWB = (p.getProducto().getPrecio() - p.getDescuento()) * p.getCantidad();
                // Per-unit tax is taken on the undiscounted price: 10 at 7 percent gives 0.70.
                valorITBMS = (precioIt * p.getProducto().getImpuesto()) / 100;
                
                double tmp_imp = 0;
                // With a discount percentage, the line tax is cut by that percentage. Example:
                // 0.70 * 2 = 1.40, minus 10 percent of it (0.14), gives 1.26.
                if (p.getPor_descuento() != null) {
                    // Below 1, df3 keeps the leading zero; the same split by size repeats for each
                    // amount below.
                    if (valorITBMS < 1) {
                        itbmsV = df3.format(valorITBMS);
                        tmp_imp = (valorITBMS * p.getPor_descuento() * p.getCantidad()) / 100;
                        tmp_imp = (valorITBMS * p.getCantidad()) - tmp_imp;
                        itbmsI = df3.format(tmp_imp);
                    } else {
                        itbmsV = df2.format(valorITBMS);
                        tmp_imp = (valorITBMS * p.getPor_descuento() * p.getCantidad()) / 100;
                        tmp_imp = (valorITBMS * p.getCantidad()) - tmp_imp;
                        itbmsI = df2.format(tmp_imp);
                    }

                    // Gross line total 20.00; the taxed total is that, minus the line discount
                    // from getDescByLine, plus 1.26.
                    TotalBDiscount = (p.getProducto().getPrecio() * p.getCantidad());
                    TotalWTaxes = (TotalBDiscount - p.getDescByLine() + tmp_imp);
                    totalWT = totalWB + (valorITBMS * p.getCantidad());
                } else {
                    // Without a percentage: price 10, quantity 2, rate 7 gives gross 20.00, tax
                    // 1.40 and a taxed total of 21.40.
                    TotalBDiscount = (p.getProducto().getPrecio() * p.getCantidad());
                    tmp_imp = (valorITBMS * p.getCantidad());
                    TotalWTaxes = (TotalBDiscount + tmp_imp);
                    totalWT = (valorITBMS * p.getCantidad());

                    if (valorITBMS < 1) {
                        itbmsV = df3.format(valorITBMS);
                        itbmsI = df3.format(valorITBMS * p.getCantidad());
                    } else {
                        itbmsV = df2.format(valorITBMS);
                        itbmsI = df2.format(valorITBMS * p.getCantidad());
                    }
                }

                total = precioIt + valorITBMS;

                if (total < 1) {
                    totalV = df3.format(total);
                } else {
                    totalV = df2.format(total);
                }
                
                // The tax code uses the product rate, falling back to the rate saved on the line
                // when the product has none.
                Double imp = p.getProducto().getImpuesto();
                if (imp == null) {
                    //si esta null tomar el guardado en la factura
                    imp = p.getImpuesto();
                }

                 String typeImpuesto;
                 
                 // 7 maps to 01, 10 to 02, 15 to 03 and anything else to 00, the same mapping
                 // buildDocumentoElectronico uses.
                 if(imp == 7.0){
                        typeImpuesto = "01";
                    } else if(imp == 10.0){
                        typeImpuesto = "02";
                    }else if(imp == 15.0){
                        typeImpuesto = "03";
                    }else{
                        typeImpuesto = "00";
                    }
                 
                // Only type 03 buyers get the segment and family codes inside Codes.
                if(factura.getCliente().getType_client().equals("03")){
                    
                    xml+="        <Item>\n" +
"            <Codes>\n" +
"                <Code Name=\"CodigoProd\" Value='"+p.getProducto().getCodigo()+"'/>\n" +
"                <Code Name=\"CodCPBSabr\" Value='"+p.getCodigo_segmento()+"'/>\n" +
"                <Code Name=\"CodCPBScmp\" Value='"+p.getCodigo_familia()+"'/>\n" +
"            </Codes>\n";
                            
                    
                }else{
                    xml+="        <Item>\n" +
"            <Codes>\n" +
"                <Code Name=\"CodigoProd\" Value='"+p.getProducto().getCodigo()+"'/>\n" +
"            </Codes>\n";
                }
                
                    
 // The description is wrapped in CDATA; quantity and price always use df2.
 xml+="            <Description><![CDATA["+p.getProducto().getDescripcion()+"]]></Description>\n" +
"            <Qty>"+df2.format(p.getCantidad()  )+"</Qty>\n" +
"            <UnitOfMeasure>und</UnitOfMeasure>\n" +
"            <Price>"+df2.format(precioIt )+"</Price>\n" +
""; 
// The discount amount is per unit and is formatted by size like the other amounts.
if (p.getDescuento() < 1) {      
  
        xml+="<Discounts>\n" +
"                <Discount>\n" +
"                    <Amount>"+df3.format(p.getDescuento()  )+"</Amount>\n" +
"                </Discount>\n" +
"            </Discounts>";
                          } else { 
       
        xml+="<Discounts>\n" +
"                <Discount>\n" +
"                    <Amount>"+df2.format(p.getDescuento()  )+"</Amount>\n" +
"                </Discount>\n" +
"            </Discounts>";

                               }
// TotalWDiscount and TotalBTaxes both carry the discounted line total; TotalWTaxes, SpecificTotal
// and TotalItem carry the taxed one. The line comment is escaped for XML.
xml+="            <Taxes>\n" +
"                <Tax>\n" +
"                    <Code>"+typeImpuesto+"</Code>\n" +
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
"                <TotalBDiscount>"+df2.format( TotalBDiscount  )+"</TotalBDiscount>\n" +
"                <TotalWDiscount>"+df2.format( totalWB  )+"</TotalWDiscount>\n" +
"                <TotalBTaxes>"+df2.format( totalWB  )+"</TotalBTaxes>\n" +
"                <TotalWTaxes>"+df2.format( TotalWTaxes  )+"</TotalWTaxes>\n" +
"                <SpecificTotal>"+df2.format( TotalWTaxes  )+"</SpecificTotal>\n" +
"                <TotalItem>"+df2.format( TotalWTaxes  )+"</TotalItem>\n" +
"            </Totals>\n" +
"            <AdditionalInfo>\n" +
"                <Info Name=\"PrSegItem\" Value=\"0.00\"/>\n" +
"                <Info Name='InfEmFE' Value='"+StringEscapeUtils.escapeXml10(p.getComentario())+"'/>\n" +
"            </AdditionalInfo>\n" +
"        </Item>";
 
                 
            }
            
            xml+="    </Items>\n" ;
            
            // Document totals come from the Factura, which guardar filled by parsing the summary
            // fields, not from the item sums above.
            xml+="    <Totals>\n" +
"        <QtyItems>"+productos.size()+"</QtyItems>\n" +
"        <GrandTotal>\n" +
"            <TotalBTaxes>"+df2.format( factura.getSubtotal() )+"</TotalBTaxes>\n" +
"            <TotalWTaxes>"+df2.format( factura.getTotal() )+"</TotalWTaxes>\n" +
"            <InvoiceTotal>"+df2.format( factura.getTotal() )+"</InvoiceTotal>\n" +
"        </GrandTotal>\n" +
"    </Totals>\n" ;

// A single payment covers the whole total with the code chosen above; the free comment goes into
// the addendum, escaped for XML.
xml+="    <Payments>\n" +
"\n" +
"        <Payment>\n" +
"            <Type>"+pagoF+"</Type>\n" +
"            <Amount>"+df2.format( factura.getTotal() )+"</Amount>\n" +
"        </Payment>\n" +
"\n" +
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
"                <Data Name=\"INFORMACION_ADICIONAL\">\n" +
"                    <Info Name='OBSERVACIONES' Value='"+StringEscapeUtils.escapeXml10(factura.getComment()) +"'/>\n" +
"                </Data>\n" +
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
    * Posts the XML from composeXML to the provider and turns the JSON reply into authorization
    * data on the same Factura, showing a warning for each failure. Returns the Factura in every
    * case; its estado is 1 only after a code 1 reply.
    */
   public Factura EnviarFEDigifact(Factura factura){
       try { 
           // Composing first also fixes newNumberNC, which the success branch copies onto the
           // Factura.
           String xml = composeXML(factura);
            String apiUrl;
            
               if(prod == true){
                      apiUrl = wsdl+"v2/transform/nuc?FORMAT=XML|PDF&USERNAME="+username+"&TAXID="+ruc;
                    }else{
                      apiUrl = wsdl+"v2/transform/nuc?FORMAT=XML|PDF&USERNAME="+username+"&TAXID="+ruc;   
                }
 
            OkHttpClient client = new OkHttpClient();  

            MediaType mediaType = MediaType.parse("application/xml");
            RequestBody requestBody = RequestBody.create(mediaType, xml);

            // The XML is the body, and authdigifact is sent unchanged as the Authorization header.
            Request request = new Request.Builder()
                    .url(apiUrl)
                    .addHeader("Content-Type", "application/xml")
                    .addHeader("Authorization", authdigifact)
                    .post(requestBody)
                    .build();

            // Synchronous call on the calling thread, which is the FX thread when reached from the
            // save dialog, so the window waits for the reply.
            Response response = client.newCall(request).execute();

            int responseCode = response.code();
            // 401 means no valid token: the user is told where to generate one, and the Factura
            // comes back unchanged.
            if(responseCode == 401){
                Alert alert = new Alert(AlertType.WARNING);
                alert.setTitle("Sin Token DIGIFACT");
                alert.setContentText("Genere el Token del servicio en la configuración. \nMenu:\n-> Configuración\n--> Configurar tipo de facturación\n---> Generar Key");
                                alert.setHeaderText(null);
                                alert.showAndWait();
            }else if (responseCode == 200) {
                // A 200 status does not mean acceptance; the code field inside the JSON body
                // decides.
                String responseBody = response.body().string();
                
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(responseBody, JsonObject.class);

                // Code 3000 is a rejection with details, 0 a generic error, 1 success. A missing
                // field makes get return null, and the handler below then returns the Factura
                // unchanged.
                String status = jsonObject.get("message").getAsString();
                int code = jsonObject.get("code").getAsInt();
                String description = jsonObject.get("description").getAsString();

                if(code == 3000){
                    // Only the first entry of infoDetails is reported.
                    JsonArray detail_error = jsonObject.getAsJsonArray("infoDetails");
                    JsonObject firstE = detail_error.get(0).getAsJsonObject();
                    
                    String messageCode = firstE.get("dCodRes").getAsString();
                    String messageVale = firstE.get("dMsgRes").getAsString();
                    
                    // A rejection clears the authorization fields and the number, and sets estado
                    // 0.
                    factura.setCufe(null);
                        factura.setQr(null);
                        factura.setRecepcion(null);
                        factura.setNumero(null);
                        factura.setEstado(0);
                    
                    //3000 = error
                    //si es por duplicado entonces...
                    
                    if(messageVale.equals("Número del documento fiscal duplicado") || messageVale.equals("Número del docuemnto fiscal duplicado")){
                        //genera una alerta para reportar 
                        System.out.println("documento duplicado para validar");
                         // Both spellings of the duplicate message are accepted; the flag makes
                         // the next composeXML skip one number.
                         errDuplicado = true;
                         Alert alert = new Alert(AlertType.WARNING);
                            alert.setTitle("Erorr al procesar Factura en DGI");
                            alert.setContentText("Documento existente, intente nuevamente procesar la factura por favor.");
                            alert.setHeaderText(null);
                            alert.showAndWait();
                            return factura;
                    }else{
                        errDuplicado = false;
                        Alert alert = new Alert(AlertType.WARNING);
                        alert.setTitle("Error al procesar Factura en DGI");
                        alert.setContentText("Código: " + messageCode + "\n\n" + messageVale);
                        alert.setHeaderText(null);
                        alert.showAndWait();
                    }
                }else if(code == 0){
                    errDuplicado = false;
                    Alert alert = new Alert(AlertType.WARNING);
                    alert.setTitle("Error al procesar Factura en DGI");
                    alert.setContentText(description);
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }else if(code == 1){
                    errDuplicado = false;
                   // Success: authNumber becomes the CUFE, url the QR content, enrolledTimeStamp
                   // the reception time, and the number composed for this send the document
                   // number.
                   factura.setCufe(jsonObject.get("authNumber").getAsString());
                   factura.setQr(jsonObject.get("url").getAsString());
                   factura.setRecepcion(jsonObject.get("enrolledTimeStamp").getAsString());
                   factura.setNumero(newNumberNC);
                   factura.setEstado(1);

                    //base64 del PDF y del XML
                    pdfbase64_export = jsonObject.get("responseData3").getAsString();
                    // The base64 XML and PDF are kept on the controller for the download buttons
                    // of the result dialog.
                    xmlbase64_export = jsonObject.get("responseData1").getAsString();
                    
                   return factura;
                }
                
            } else {
                // Other HTTP statuses are only logged, and the Factura is returned as it was.
                System.out.println("********");
                 
                System.out.println("Response body: " + response.message());
                System.out.println("OTHER CODE--> " + responseCode);
            }
            System.out.println("ANTES DE RETORNAR");
            
            return factura;
        } catch (Exception ex) {
            
            System.out.println(ex.getMessage());
            // Any network or parse failure is logged and the Factura returned, so onImprimir sees
            // an unchanged estado and reports failure.
            Logger.getLogger(ArchivoFacturaFEController.class.getName()).log(Level.SEVERE, null, ex);
            return factura;
        }
   }
    
    
    /**
     * Prints a receipt on the configured ESC/POS printer. It writes the logo, issuer, client,
     * number and date, one block per line, totals and payment type, then a QR code of the
     * Factura's QR text and the CUFE, and cuts the paper. An error alert appears when an
     * IOException stops it before the cut.
     */
    private void printFact(Factura factura) {
       PrinterOutputStream printerOutputStream = null;
       // Becomes true only after the cut command is sent; the finally block reads it to decide
       // whether to warn.
       Boolean printFile = false;
try {            
            
            // The printer is looked up by the name stored in the configuration.
            PrintService printService = PrinterOutputStream.getPrintServiceByName(printer);
            printerOutputStream = new PrinterOutputStream(printService);
            EscPos escpos = new EscPos(printerOutputStream);

            Style title = new Style()
                    .setFontSize(Style.FontSize._1, Style.FontSize._1)
                    .setJustification(EscPosConst.Justification.Center);
       
            Style subtitle = new Style(escpos.getStyle()).setBold(true); 
  
            Style center = new Style(escpos.getStyle()).setJustification(EscPosConst.Justification.Center); 
            Style bold = new Style(escpos.getStyle()).setBold(true); 
            
            Style title2 = new Style()
                    .setFontSize(Style.FontSize._1, Style.FontSize._1)
                    .setJustification(EscPosConst.Justification.Center);
            
            BufferedImage imageBufferedImage = SamplesCommon.getImage(SamplesCommon.sampleImages.logo);
            RasterBitImageWrapper imageWrapper = new RasterBitImageWrapper();
            imageWrapper.setJustification(EscPosConst.Justification.Center);
            // Image pixels become printed dots by a brightness threshold of 200 before raster
            // output.
            Bitonal algorithm = new BitonalThreshold(200);
            
            EscPosImage escposImage = new EscPosImage(new CoffeeImageImpl(imageBufferedImage), algorithm);
            escpos.write(imageWrapper, escposImage);
            escpos.feed(2);  
            
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat time = new SimpleDateFormat("HH:mm");
            
            
            // Date and time both come from the Factura's creation date.
            String strDate = formatter.format(factura.getCreatedDate());  
            String strtime = time.format(factura.getCreatedDate());  
            
            // Amounts print with thousands separators and two decimals: 1234.5 becomes "1,234.50".
            DecimalFormat df3 = new DecimalFormat("#,###.00");  
            
            escpos.writeLF(title2, "Comprobante Auxiliar de Facturación Electrónica").feed(1) 
                        .writeLF(title, companyName).feed(1)
                        .writeLF(center, "RUC: " + ruc).feed(1)
                        .writeLF(center, address).feed(1)
                        .writeLF(center, phone).feed(2)
                    .write(subtitle, "Cliente: ")
                        .writeLF(factura.getCliente().getRazonSocial()).feed(1)
                    .write(subtitle, "RUC/DNI: ")
                        .writeLF(factura.getCliente().getCliente() + " DV " + factura.getCliente().getDv()).feed(1) 
                    .write(subtitle, "Dirección: ") 
                        .writeLF(factura.getCliente().getDireccion()).feed(1)
                    .write(subtitle, "Teléfono: ")
                        .writeLF(factura.getCliente().getTelefono()).feed(1)
                    .write(subtitle, "Email: ")
                        .writeLF(factura.getCliente().getEmail()).feed(1)
                    .writeLF("------------------------------------------------")
                    .write(subtitle, "Nº: ") 
                        .writeLF(factura.getNumero()).feed(1)
                    .writeLF(subtitle, "Fecha                             Hora")
                        .writeLF(strDate + "                        " + strtime).feed(1); 
            escpos.writeLF(subtitle, "Descripción                       Precio")
                    .writeLF("------------------------------------------------");

            // A write failure on one line is logged, and the remaining lines still print.
            factura.getProductos().stream().forEach(p -> { 
            try {
                    escpos.writeLF(p.getCantidad() + " x $ " + df3.format(p.getProducto().getPrecio()) + "                       $ " + df3.format(p.getTotal()))
                            .writeLF(p.getProducto().getCodigo() + " " + p.getProducto().getDescripcion()).feed(1);
                } catch (IOException ex) {
                Logger.getLogger(NCGenericaFEController.class.getName()).log(Level.SEVERE, null, ex);
                }
            });

            escpos.writeLF("------------------------------------------------").feed(1)
                    .writeLF(bold, "SUBTOTAL                          $ " + df3.format(factura.getSubtotal())).feed(1)
                    .writeLF(bold, "ITBMS                             $ " + df3.format(factura.getImpuesto())).feed(1)
                    .writeLF(bold, "DESCUENTO                         $ " + df3.format(factura.getDescuento())).feed(1)
                    .writeLF(bold, "TOTAL                             $ " + df3.format(factura.getTotal()))
                    
                    .writeLF("------------------------------------------------").feed(2)
                    .writeLF(bold, "Medio de Pago: " + factura.getTipoPago()).feed(3);
  
            escpos.writeLF(title2, "Puede consultar la validez del documento");
            escpos.writeLF(title2, "escaneando el código QR");
                
            escpos.feed(2);

            QRCode qrcode = new QRCode();
            qrcode.setSize(6);
            qrcode.setJustification(EscPosConst.Justification.Center);

            // The QR code encodes the Factura's QR text at module size 6, centered.
            escpos.write(qrcode, factura.getQr());
            escpos.feed(3);
                    
            escpos.writeLF("CUFE: " + factura.getCufe());
  
            escpos.feed(2);

            qrcode.setJustification(EscPosConst.Justification.Center);
            
            escpos.feed(10);
           escpos.cut(EscPos.CutMode.FULL);
           
           printFile = true;
                 
            escpos.close();
          
        } catch (IOException ex) {
            Logger.getLogger(GestionPosController.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Shown while the flag is still false, which covers an IOException from any earlier
            // step.
            if(printFile == false){
                    Alert dg = new Alert(Alert.AlertType.ERROR);
                    dg.setTitle("Conexión Fallida");
                    dg.setHeaderText(null);
                    dg.setContentText("Verifique la conexión y nombre de la impresora");
                    dg.showAndWait();
                    
                }
           
            // The stream is closed here on every path, after escpos.close on the normal one.
            try {
                if (printerOutputStream != null) {
                    printerOutputStream.close();
                }
            } catch (IOException ex) {
                 Logger.getLogger(GestionPosController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Requests the stored XML of a credit note from the provider's download service by number,
     * branch and station. It decodes the base64 document into a file named after the CUFE and
     * opens it.
     */
    public JSONArray getXML(String factura, String fe)  {
        try{
        URL object;
        JSONObject jo = new JSONObject();
        JSONObject jo2 = new JSONObject();

        // The request body is datosDocumento with the fiscal number, branch, station, emission
        // type 01 and document type 06.
        jo2.put("numeroDocumentoFiscal", factura);
        jo2.put("codigoSucursalEmisor", sucursal);
        jo2.put("puntoFacturacionFiscal", estacion);
        jo2.put("tipoEmision", "01");
        jo2.put("tipoDocumento", "06");
        jo.put("datosDocumento", jo2);

        String url = "";
           

            // prod picks the production path of the download service.
            if(prod == true){
                  url = "http://203.0.113.10/api/prod/descarga_xml";
                }else{
                  url = "http://203.0.113.10/api/descarga_xml";   
            }
           
            object = new URL(url);

            HttpURLConnection con = (HttpURLConnection) object.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            // The company token and password travel as request headers.
            con.setRequestProperty("tokenEmpresa", tokenEmpresa);
            con.setRequestProperty("tokenPassword", tokenPassword);
            con.setRequestMethod("POST");

            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            wr.flush();

            //display what returns the POST request
            StringBuilder sb = new StringBuilder();
            // Reading the status completes the request; non-200 replies are only logged.
            int HttpResult = con.getResponseCode();

            if (HttpResult == HttpURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                String inline = "";
                // The whole reply is read into a string before parsing.
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline += line + "\n";
                }
                br.close();
                JSONParser parse = new JSONParser();
                JSONObject data_obj = (JSONObject) parse.parse(inline);

                // The result object is reparsed from its string form, giving a plain JSONObject
                // with codigo and documento.
                JSONObject data_result = (JSONObject) data_obj.get("DescargaXMLResult");

                JSONParser parser = new JSONParser();
                JSONObject json = (JSONObject) parser.parse(data_result.toString());
                
               // codigo "200" means the document is included; any other value shows a warning.
               if (json.get("codigo").equals("200")) {
                        
                        // Saved under ./facturas/xml with the CUFE as file name; documentFile
                        // throws for a name resolving outside that folder, and the outer handler
                        // catches it.
                        File file = documentFile("./facturas/xml", fe + ".xml");
                        file.getParentFile().mkdirs();

                    
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            String b64 = (String) json.get("documento");
                            byte[] decoder = Base64.getDecoder().decode(b64);
                            fos.write(decoder); 
                            
							
                            // The XML file is opened with explorer.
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
        
        }catch(Exception e){e.printStackTrace();}
 
        
        return null;
    }

    
    /**
     * Same request and handling as getXML, with the PDF download path and result key; the file is
     * saved under ./facturas/pdf.
     */
    public JSONArray getPDF(String factura, String fe)  {
        try{
        URL object;
        JSONObject jo = new JSONObject();
        JSONObject jo2 = new JSONObject();

        jo2.put("numeroDocumentoFiscal", factura);
        jo2.put("codigoSucursalEmisor", sucursal);
        jo2.put("puntoFacturacionFiscal", estacion);
        jo2.put("tipoEmision", "01");
        jo2.put("tipoDocumento", "06");
        jo.put("datosDocumento", jo2);

        String url = "";
           

            if(prod == true){
                  url = "http://203.0.113.10/api/prod/descarga_pdf";
                }else{
                  url = "http://203.0.113.10/api/descarga_pdf";   
            }
           
            object = new URL(url);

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

            //display what returns the POST request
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

                JSONParser parser = new JSONParser();
                JSONObject json = (JSONObject) parser.parse(data_result.toString());
                
               if (json.get("codigo").equals("200")) {
                        
                    File file = documentFile("./facturas/pdf", fe + ".pdf");
                    file.getParentFile().mkdirs();

                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            String b64 = (String) json.get("documento");
                            byte[] decoder = Base64.getDecoder().decode(b64);
                            fos.write(decoder);

                                // Opens the PDF with open on macOS and explorer otherwise.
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
        
        }catch(Exception e){e.printStackTrace();}
 
        
        return null;
    }
    
    
    /**
     * Sends the credit note through the SOAP service and returns its reply as it is; onImprimir
     * interprets the code and message.
     */
    public EnviarResponse EnviarFE(Factura factura) {
         
        // The endpoint is reset from wsdl on every call, so the configuration loaded in visualize
        // takes effect.
        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, wsdl);
        // Must run before enviar: it fills documentoElectronico, and any failure inside it throws,
        // so nothing is sent.
        buildDocumentoElectronico(factura);
        EnviarResponse enviarResponse = port.enviar(tokenEmpresa, tokenPassword, documentoElectronico);
        return enviarResponse;
    }

    /**
     * Fills the shared datosTransaccion and documentoElectronico from the factura, the screen
     * fields and the configuration. Any exception is printed and rethrown, so EnviarFE sends
     * nothing and onImprimir reports the failure.
     */
    private void buildDocumentoElectronico(Factura factura) {
        try {

            // Client section: type 04 sends the name, foreign id and country; every other type
            // sends RUC data, address and location.
            org.datacontract.schemas._2004._07.services_objcomprobante.Cliente cliente = new org.datacontract.schemas._2004._07.services_objcomprobante.Cliente();
            cliente.setTipoClienteFE(factory.createClienteTipoClienteFE(factura.getCliente().getType_client()));
            System.out.println(factura.getCliente().getType_client());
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
                
                //chequear si es juridica puede tener un typeContr.. 
                
                if (!factura.getCliente().getType_contr().equals("")) {
                    // An empty type_contr defaults to "2".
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

            datosTransaccion.setCliente(factory.createCliente(cliente));

            // After a duplicate rejection the number field moves to last number plus 2 and is
            // copied onto the Factura before the number is read below.
            if (errDuplicado) {
                sumNumberDocument();
                factura.setNumero(tfFaccturaNo.getText().trim());

            }
           
            // The fiscal number sent is the screen field, which guardar set through updateNumFac
            // to the last number plus 1, padded to 10 digits.
            datosTransaccion.setNumeroDocumentoFiscal(factory.createDatosTransaccionNumeroDocumentoFiscal(tfFaccturaNo.getText().trim()));
             

            // Issue time uses local time with a fixed -05:00 suffix, as in composeXML.
            Date fechaHoy2 = new Date();
            SimpleDateFormat fechaHoyFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
            String fechaE2 = fechaHoyFormat2.format(fechaHoy2);
            datosTransaccion.setTipoEmision(factory.createDatosTransaccionTipoEmision("01"));
            datosTransaccion.setFechaInicioContingencia(factory.createDatosTransaccionFechaInicioContingencia(""));
            datosTransaccion.setMotivoContingencia(factory.createDatosTransaccionMotivoContingencia(""));
            // Document type 06, the same type used in composeXML and the download requests.
            datosTransaccion.setTipoDocumento(factory.createDatosTransaccionTipoDocumento("06"));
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
            // The free comment becomes the transaction's information field.
            datosTransaccion.setInformacionInteres(factory.createDatosTransaccionInformacionInteres(factura.getComment()));

            ListaDocsFiscalReferenciados listaDocsFiscalReferenciados = new ListaDocsFiscalReferenciados();
            DocFiscalReferenciado docFiscalReferenciado = new DocFiscalReferenciado();
            docFiscalReferenciado.setCufeFEReferenciada(factory.createDocFiscalReferenciadoCufeFEReferenciada(""));
            docFiscalReferenciado.setFechaEmisionDocFiscalReferenciado(factory.createDocFiscalReferenciadoFechaEmisionDocFiscalReferenciado(""));
            listaDocsFiscalReferenciados.getDocFiscalReferenciado().add(null);

            datosTransaccion.setListaDocsFiscalReferenciados(factory.createListaDocsFiscalReferenciados(null));

            documentoElectronico.setCodigoSucursalEmisor(factory.createDocumentoElectronicoCodigoSucursalEmisor(sucursal));
            documentoElectronico.setTipoSucursal(factory.createDocumentoElectronicoTipoSucursal(""));
            documentoElectronico.setDatosTransaccion(factory.createDatosTransaccion(datosTransaccion));

            // One Item per product line; amounts are built from the line's price, per-unit
            // discount, quantity and rate.
            ListaItems items = new ListaItems();

            factura.getProductos().stream().forEach(p -> {
                Item item = new Item();

                item.setDescripcion(factory.createItemDescripcion(p.getProducto().getDescripcion()));
                item.setCodigo(factory.createItemCodigo(p.getProducto().getCodigo()));
                item.setUnidadMedida(factory.createItemUnidadMedida("und"));
                DecimalFormat df2 = new DecimalFormat("#.00");
                DecimalFormat df3 = new DecimalFormat("0.00");
                // Discounted line total: price 10, discount 1, quantity 2 gives 18; tax at 7
                // percent is 1.26, so the item total is 19.26.
                double precioIt = (p.getProducto().getPrecio() - p.getDescuento()) * p.getCantidad();

                double precioItem = p.getProducto().getPrecio() - p.getDescuento();
                double valorITBMS = (precioIt * p.getProducto().getImpuesto()) / 100;
                double total = precioIt + valorITBMS;

                item.setCantidad(factory.createItemCantidad(df2.format(p.getCantidad())));
                item.setFechaFabricacion(factory.createItemFechaFabricacion(""));
                item.setFechaCaducidad(factory.createItemFechaCaducidad(""));
                item.setInfoItem(factory.createItemInfoItem(p.getComentario()));

                // Amounts under 1 use df3 to keep the leading zero (0.50 instead of .50); the same
                // split repeats for each value below.
                if (p.getProducto().getPrecio() < 1) {
                    item.setPrecioUnitario(factory.createItemPrecioUnitario(df3.format(p.getProducto().getPrecio())));
                } else {
                    item.setPrecioUnitario(factory.createItemPrecioUnitario(df2.format(p.getProducto().getPrecio())));
                }

                double precioIt_discount = precioIt - p.getDescuento();

                if (p.getDescuento() < 1) {
                    item.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento(df3.format(p.getDescuento())));
                } else {
                    item.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento(df2.format(p.getDescuento())));
                }

                if (precioIt < 1) {
                    item.setPrecioItem(factory.createItemPrecioItem(df3.format(precioIt)));
                } else {
                    item.setPrecioItem(factory.createItemPrecioItem(df2.format(precioIt)));
                }

                item.setPrecioAcarreo(factory.createItemPrecioAcarreo("0.00"));
                item.setPrecioSeguro(factory.createItemPrecioSeguro(""));

                if (total < 1) {
                    item.setValorTotal(factory.createItemValorTotal(df3.format(total)));
                } else {
                    item.setValorTotal(factory.createItemValorTotal(df2.format(total)));
                }

                item.setCodigoGTIN(factory.createItemCodigoGTIN(""));
                item.setCantGTINCom(factory.createItemCantGTINCom(""));
                item.setCodigoGTINInv(factory.createItemCodigoGTINInv(""));
                item.setCantGTINComInv(factory.createItemCantGTINComInv(""));
                // Same rate-to-code mapping as composeXML: 7 is 01, 10 is 02, 15 is 03, anything
                // else 00.
                String typeImpuesto = "00";
                double itbmsT = p.getProducto().getImpuesto();
                if (itbmsT == 7) {
                    typeImpuesto = "01";
                } else if (itbmsT == 10) {
                    typeImpuesto = "02";
                } else if (itbmsT == 15) {
                    typeImpuesto = "03";
                } else {
                    typeImpuesto = "00";
                }
                item.setTasaITBMS(factory.createItemTasaITBMS(typeImpuesto));

                if (valorITBMS < 1) {
                    item.setValorITBMS(factory.createItemValorITBMS(df3.format(valorITBMS)));
                } else {
                    item.setValorITBMS(factory.createItemValorITBMS(df2.format(valorITBMS)));
                }

                item.setTasaISC(factory.createItemTasaISC(""));
                item.setValorISC(factory.createItemValorISC(""));
                // Segment and family codes are sent for every line; guardar checks them for null
                // only for type 03 clients.
                item.setCodigoCPBSAbrev(factory.createItemCodigoCPBSAbrev(p.getCodigo_segmento()));
                item.setCodigoCPBS(factory.createItemCodigoCPBS(p.getCodigo_familia()));
                item.setUnidadMedidaCPBS(factory.createItemUnidadMedidaCPBS("und"));

                // Each item is inserted at index 0, so the list holds the lines in reverse
                // iteration order.
                items.getItem().add(0, item);
               
            });

            documentoElectronico.setListaItems(factory.createListaItems(items));

            DecimalFormat df2 = new DecimalFormat("#.00");
            DecimalFormat df3 = new DecimalFormat("0.00");
            TotalesSubTotales totalesSubTotales = new TotalesSubTotales();
            // The item count is taken from the table rows.
            totalesSubTotales.setNroItems(factory.createTotalesSubTotalesNroItems(tvProducto.getItems().size() + ""));
            totalesSubTotales.setTiempoPago(factory.createTotalesSubTotalesTiempoPago("1"));
            totalesSubTotales.setTotalAcarreoCobrado(factory.createTotalesSubTotalesTotalAcarreoCobrado(""));
            totalesSubTotales.setTotalDescuento(factory.createTotalesSubTotalesTotalDescuento("0.00"));

            // Invoice total, received value and all-items total are all the Factura total.
            if (factura.getTotal() < 1) {
                totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df3.format(factura.getTotal())));
                totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df3.format(factura.getTotal())));
                totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df3.format(factura.getTotal())));
            } else {
                totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df2.format(factura.getTotal())));
                totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df2.format(factura.getTotal())));
                totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df2.format(factura.getTotal())));
            }

            totalesSubTotales.setTotalISC(factory.createTotalesSubTotalesTotalISC(""));

            if (factura.getImpuesto() < 1) {
                totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df3.format(factura.getImpuesto())));
            } else {
                totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df2.format(factura.getImpuesto())));
            }

            if (factura.getImpuesto() < 1) {
                totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df3.format(factura.getImpuesto())));
            } else {
                totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df2.format(factura.getImpuesto())));
            }

            // Net price is subtotal minus discount: 20.00 - 2.00 = 18.00.
            double totalPrecioNeto = factura.getSubtotal() - factura.getDescuento();

            if (totalPrecioNeto < 1) {
                totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df3.format(totalPrecioNeto)));
            } else {
                totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df2.format(totalPrecioNeto)));
            }

            totalesSubTotales.setVuelto(factory.createTotalesSubTotalesVuelto("0.00"));
            totalesSubTotales.setValorSeguroCobrado(factory.createTotalesSubTotalesValorSeguroCobrado(""));
            FormaPago formaPago = new FormaPago();
            ListaFormaPago listaFormaPago = new ListaFormaPago();
            
                   
                    
                    // Same payment code mapping as composeXML.
                    String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
                    String pagoF= "99";
                    
                    if(tipoPago.equals("Efectivo")){
                        pagoF="02";
                    }else if(tipoPago.equals("Cheque")){
                        pagoF="09";
                    }else if(tipoPago.equals("TC")){
                        pagoF="03";
                    }else if(tipoPago.equals("Tarjeta Debito")){
                        pagoF="04";
                    }else if(tipoPago.equals("ACH")){
                        pagoF="08";
                    }else if(factura.getPagoCredito() == true){
                        pagoF="01";
                    }
                    
                    formaPago.setFormaPagoFact(factory.createFormaPagoFormaPagoFact(pagoF));
                    if (factura.getTotal() < 1) {
                        formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df3.format(factura.getTotal())));// esto es igual que el valor recibido
                    } else {
                        formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df2.format(factura.getTotal())));// esto es igual que el valor recibido
                    }

                    // Code 99 carries a fixed description text; every other code sends an empty
                    // one.
                    if (pagoF.equals("99")) {
                        formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago("Pago mediante plataforma Yappy"));
                    } else {
                        formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago(""));
                    }

                    listaFormaPago.getFormaPago().add(0, formaPago);

            totalesSubTotales.setListaFormaPago(factory.createListaFormaPago(listaFormaPago));
            Retencion retencion = new Retencion();
            retencion.setCodigoRetencion(factory.createRetencionCodigoRetencion("1"));
            retencion.setMontoRetencion(factory.createRetencionMontoRetencion("0.00"));
            documentoElectronico.setTotalesSubTotales(factory.createTotalesSubTotales(totalesSubTotales));

        } catch (Exception e) {
            System.out.println("Exception :" + e.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * New documents start with estado 0; guardar raises it to 1 only after a successful send.
     */
    @FXML
    private void onGuardar(ActionEvent event) {
        guardar(0);
    }

    /**
     * Opens the client registration form in an application-modal window owned by primaryStage;
     * when it hides, selectClient offers to use the newest client.
     */
    @FXML
    private void onNewClient(ActionEvent event) throws IOException {
        try {
            FXMLLoader fl = new FXMLLoader();
            fl.setLocation(getClass().getResource("/cma/gestionpos/fxml/ClienteFERegistrar.fxml"));
            Parent parent = fl.load();
            Parent root = (Parent) fl.getRoot();

            Stage modal_dialog = new Stage(StageStyle.DECORATED);

            modal_dialog.initModality(Modality.APPLICATION_MODAL);
            modal_dialog.initOwner(primaryStage);
            modal_dialog.setTitle("Registrar Cliente");

            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("/resources/css/gestionpos.css").toExternalForm());

            ClienteFERegistrarController t1 = fl.getController();
            t1.showScreen("dialog", pservice, dservice, cservice, cs);
            t1.setParent(mainController);
            t1.visualize(this.parent);

            // The new window becomes primaryStage, so a later registration window is owned by it.
            setStage(modal_dialog);
            modal_dialog.setScene(scene);

            modal_dialog.setOnHidden(e -> {
                selectClient();
            });

            modal_dialog.show();

        } catch (IOException ex) {
            Logger.getLogger(ListaFacturasFEController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * OK loads cs.lastClient() into the form; any other answer clears the client and its fields
     * and puts focus back on the client field.
     */
    public void selectClient() {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle("Facturar a cliente");
        alert.setContentText("¿Desea usar el último cliente registrado?");
        alert.setHeaderText(null);

        alert.showAndWait();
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

    public void setStage(Stage temp) {
        primaryStage = temp;
    }

    @FXML
    private void onSearchFact(ActionEvent event) {
        // Picks the list view by the configured billing type string.
        if(mainController.getTypeFac().equals("Impresora Fiscal")){
            mainController.showView("listaFacturas");
        }else{
            mainController.showView("listaFacturasFE");
        }
    }

    /**
     * Checks the form, then builds a credit-note Factura from the client, the table lines and the
     * parsed summary fields. After confirmation through FacturaDialog it sends the Factura through
     * onImprimir. The form is cleared only when the send succeeds, so a failed attempt keeps the
     * lines for a retry.
     */
    private void guardar(int estado) {
        if (clienteActual == null) {
            Dialogs.error(((StackPane) parent), "Sin cliente", "Seleccione el cliente a facturar.");
            return;
        }
        // An empty number field stops the save; updateNumFac normally fills it.
        if (tfFaccturaNo.getText().trim().isEmpty()) {
            Dialogs.error(((StackPane) parent), "Falta No. factura", "Se requiere indicar el número de factura.");
            return;
        }
        
        // Stops a null email text, such as one copied from a client without email; an empty string
        // passes.
        if (tfEmail.getText() == null) {
            Dialogs.error(((StackPane) parent), "Revisar información", "Debe agregar un email en el cliente.");
            return;
        }
        clienteActual.setEmail(tfEmail.getText());
       
        // Permitir guardar cliente, si han cambiado algunos datos
        if (!clienteActual.getRazonSocial().equals(tfRazonSocial.getText())
                || !clienteActual.getDireccion().equals(tfDireccion.getText())
                || !clienteActual.getEmail().equals(tfEmail.getText())
                || !clienteActual.getTelefono().equals(tfTelefono.getText())
                ) {

            // Edited name, address, phone and email are saved to the client before the document is
            // built, and the object cs.save returns replaces clienteActual.
            clienteActual.setRazonSocial(tfRazonSocial.getText());
            clienteActual.setDireccion(tfDireccion.getText());
            clienteActual.setTelefono(tfTelefono.getText());
            clienteActual.setEmail(tfEmail.getText());

            clienteActual = cs.save(clienteActual);
        }
        
        // Productos
         var items = tvProducto.getItems().stream().collect(Collectors.toSet());
      

         // Type 03 clients need segment and family codes on every line; a single line missing
         // either stops the save.
         if (clienteActual.getType_client().equals("03")) {
             failedProd = false;
             items.stream().forEach(p -> {
                 if (p.getCodigo_familia() == null || p.getCodigo_segmento() == null) {
                     failedProd = true;
                 }
             });
             if (failedProd == true) {
                 Dialogs.error(((StackPane) parent), "Productos", "Para clientes tipo gobierno se requiere seleccionar la familia y segmento de cada producto. Puede marcarlo en la opción de editar en cada linea del producto.");
                 return;
             }
         }
             
        String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
        
        // The placeholder entry blocks the save until a payment type is chosen.
        if ("Seleccionar".equals(tipoPago)) {
            Dialogs.error(((StackPane) parent), "Tipo de pago", "Seleccione el tipo de pago.");
            return;
        }

        // The Factura is marked as a credit note of type "G" and not returned; its amounts come
        // from the formatted summary fields through textNumber.
        Factura factura = new Factura();
        factura.setCliente(clienteActual);
        factura.setProductos(items);
        factura.setFecha(LocalDate.now());
        factura.setSubtotal(textNumber(tfSubtotal));
        factura.setTotal(textNumber(tfTotal));
        factura.setImpuesto(textNumber(tfImpuesto));
        factura.setDescuento(textNumber(tfDecuento)); 
        factura.setComment(tfComment.getText().trim());
        factura.setDevuelta(false);
        factura.setNotaCredito(true);
        factura.setTypeNC("G");
        factura.setTipoPago(tipoPago);
        factura.setEstado(estado);

        var dialog = FacturaDialog.create(factura);
        // Proceeds only when the confirmation dialog gives true.
        dialog.showAndWait().ifPresent(res -> {
            if (res) {
                // The number is refreshed just before sending so it follows the last stored credit
                // note, then copied onto the Factura.
                updateNumFac();
                factura.setNumero(tfFaccturaNo.getText().trim());
                // onImprimir saves the Factura itself on success; the estado set here only drives
                // the cleanup below.
                if (onImprimir(factura) == true) {
                    factura.setEstado(1);
                }
             
                if (numeroFiscal != null) {
                    factura.setNumeroFiscal(numeroFiscal);
                } else {
                    factura.setNumeroFiscal("");
                }
                 
                if (factura.getEstado() == 1) {
                    // After success the next number is shown and the form cleared for a new
                    // document.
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
     * Resets the form for a new document: empty table and fields, payment placeholder, ad-hoc code
     * counter at 0 and no client. The number field keeps its value.
     */
    private void limpiarGui() {
        tvProducto.getItems().clear();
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
        cbxTipoPago.getSelectionModel().selectFirst();
        producto_index = 0;
        clienteActual = null;

    }

    /**
     * Parses a currency-formatted field back to a number by removing $ and commas: "$1,234.50"
     * gives 1234.5, and empty or unparseable text gives 0.0.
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
     * Pushes an editable spinner's typed text through its converter into the value factory, so a
     * value typed without pressing Enter is kept when focus leaves.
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
     * Opens an application-modal editor for one line. Guardar copies the description, comment,
     * discount percentage and chosen segment and family codes onto the line, recomputes its
     * per-unit discount and total, and refreshes the summary.
     */
    private void updateItems(ProductoFactura item) {
        Label lblDetalles = new Label("Descripción del producto:");
        Label lblComentario = new Label("Comentario del producto:");
        
         Label lblSegmento = new Label("Seleccione Segmento:");
         Label lblFamilia = new Label("Seleccione Familia:");

        Label lblDescuento = new Label("% Descuento: (Ingrese el % de descuento a aplicar en el producto)");

        lblFamilia.setStyle("-fx-font-weight: bold");
        lblSegmento.setStyle("-fx-font-weight: bold");
        
        lblDescuento.setStyle("-fx-font-weight: bold");
        lblComentario.setStyle("-fx-font-weight: bold");

        double initValue = 0;

        int valueSelected = 0;

        // A missing percentage starts the spinner at 0.
        if (item.getPor_descuento() == null) {
            initValue = 0;
        } else {
            initValue = item.getPor_descuento();
        }

        //100 es el maximo , 0 minimo
        Spinner<Double> descuento = new Spinner<Double>(0, 100, initValue);
        // Range is 0 to 100 percent, typed or stepped.
        descuento.setEditable(true);

        TextArea message = new TextArea();
        message.setText(item.getProducto().getDescripcion());

        TextArea commentProducto = new TextArea();

        final int MAX_CHARS = 100;
        // Product comments are limited to 100 characters; any change that would go past that is
        // rejected.
        commentProducto.setTextFormatter(new TextFormatter<String>(change -> change.getControlNewText().length() <= MAX_CHARS ? change : null));
        commentProducto.setText(item.getComentario());
        // On focus loss the typed text is committed to the spinner value.
        descuento.focusedProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (newValue)
                        return;
                    commitEditorText(descuento);
                });

        // The line's percentage follows the spinner at once, even if the window is then closed
        // without saving.
        descuento.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue obs, Double oldValue, Double newValue) {

                item.setPor_descuento(newValue);

            }
        });
        
        //SEGMENTOS PARA SELECCIONAR
        JFXComboBox segmentobox = new JFXComboBox();
        JFXComboBox familia = new JFXComboBox();
        
        // Segments are copied with upper-case names for display.
        ObservableList<Segmento> segmentos = FXCollections.observableArrayList(sservice.findAll());   
        
        for (Segmento s : segmentos) {
            segmentobox.getItems().add(new Segmento(s.getId().intValue(), s.getName().toUpperCase(), s.getCode()));
        }
        
        segmentobox.getSelectionModel().selectFirst(); 
        // Choosing a segment reloads the family list with that segment's families. The listener is
        // added after the first segment is selected, so families fill only once the user picks a
        // segment.
        segmentobox.valueProperty().addListener(new ChangeListener<Segmento>() {
          @Override
          public void changed(ObservableValue<? extends Segmento> observable, Segmento oldValue, Segmento newValue) {
              Segmento s_seleted = (Segmento)segmentobox.getSelectionModel().getSelectedItem();
              ObservableList<Familia> familias = FXCollections.observableArrayList(fservice.findBySegmento(s_seleted.getId().intValue()));   
              familia.getItems().clear();
                for (Familia s : familias) {
                       familia.getItems().add(new Familia(s.getId().intValue(), s.getName().toUpperCase(), s.getCode()));
                   }
                
          }
        });
      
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

        btnAceptar.setOnAction(event -> {

            item.getProducto().setDescripcion(message.getText());

            item.setComentario(commentProducto.getText());

            item.setPor_descuento(descuento.getValue());

            Familia f_seleted = (Familia) familia.getSelectionModel().getSelectedItem();
            Segmento s_seleted = (Segmento) segmentobox.getSelectionModel().getSelectedItem();

            // Codes are written only when something is selected, so an empty family box keeps the
            // line's earlier family code.
            if (familia.getSelectionModel().getSelectedItem() != null) {
                item.setCodigo_familia(f_seleted.getCode());
                
            }

            if (segmentobox.getSelectionModel().getSelectedItem() != null) {
                item.setCodigo_segmento(s_seleted.getCode());
            }

            // Worked case: price 10, 15 percent, quantity 3, rate 7. Per-unit discount 1.50; tax
            // (10 - 1.50) * 0.07 * 3 = 1.785; gross 30 minus 4.50 gives 25.50; total 27.285.
            if (descuento.getValue() >= 0) {
                NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
                DecimalFormat df2 = new DecimalFormat("#.##"); 

                double pordesc = descuento.getValue();
                pordesc = (pordesc / 100);

                double totalDes = item.getProducto().getPrecio() * pordesc;

                double newTotal = item.getProducto().getPrecio() * item.getCantidad();
                
                double _impuesto = (item.getProducto().getPrecio() - totalDes) * (item.getProducto().getImpuesto() / 100);
                
                _impuesto = _impuesto * item.getCantidad();
                // The per-unit discount is rounded to at most two decimals through a string; the
                // tax above used the unrounded value.
                totalDes = Double.valueOf(df2.format(totalDes));
                
                //Actualizo el nuevo descuento 
                item.setDescuento(totalDes);
                newTotal = newTotal - (totalDes * item.getCantidad());

                item.setTotal(newTotal + _impuesto);
            }

            // The summary and table are refreshed before the window closes.
            actualizarFactura();
            tvProducto.refresh();
            // Closing reuses the Cerrar button's handler, which hides the window holding the
            // button.
            btnCancelar.fire();

            tfProducto.requestFocus();
        });
        btnCancelar.setOnAction(event -> {
            ((Button) event.getSource()).getScene().getWindow().hide();
        });

        HBox bar = new HBox(lblInfo, btnCancelar, btnAceptar);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setSpacing(10);

        VBox root = new VBox(lblDetalles, message, lblComentario, commentProducto, lblDescuento, descuento,
                lblSegmento, segmentobox,
                lblFamilia, familia, bar);
        root.setSpacing(16);
        root.setPadding(new Insets(16));
        VBox.setVgrow(message, Priority.ALWAYS);

        Scene escene = new Scene(root, 600, 540);

        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.setScene(escene);
        stage.setTitle("Editar Producto");
        stage.getIcons().addAll(GestionPos.icons());
        stage.show();
    }

    /**
     * Recomputes the summary fields from all table rows and writes them as en-US currency text.
     */
    private void actualizarFactura() {
        Double total = 0.0, discount = 0.0;
        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
        Double impuesto = 0.0;
        for (int i = 0; i < tvProducto.getItems().size(); i++) {
            // Tax is charged on the discounted price and only for positive rates: price 10,
            // discount 1, quantity 2, rate 7 gives (10 - 1) * 0.07 * 2 = 1.26.
            if (tvProducto.getItems().get(i).getProducto().getImpuesto() != null) {
                if (tvProducto.getItems().get(i).getProducto().getImpuesto() > 0) {
                    impuesto += ((tvProducto.getItems().get(i).getProducto().getPrecio() - tvProducto.getItems().get(i).getDescuento()) * (tvProducto.getItems().get(i).getProducto().getImpuesto() / 100))
                            * tvProducto.getItems().get(i).getCantidad();
                }
            } else {
                if (tvProducto.getItems().get(i).getProducto().getImpuesto() > 0) {
                    impuesto += (tvProducto.getItems().get(i).getProducto().getPrecio() * (tvProducto.getItems().get(i).getProducto().getImpuesto() / 100))
                            * tvProducto.getItems().get(i).getCantidad();
                }
            }

            // The subtotal uses undiscounted prices; discounts are summed separately as per-unit
            // amount times quantity.
            total += tvProducto.getItems().get(i).getProducto().getPrecio() * tvProducto.getItems().get(i).getCantidad();

            discount += tvProducto.getItems().get(i).getDescuento() * tvProducto.getItems().get(i).getCantidad();
        }

        tfSubtotal.setText(nf.format(total));
        tfImpuesto.setText(nf.format(impuesto));
        tfDecuento.setText(nf.format(discount));
        // Total = subtotal + tax - discount: 20.00 + 1.26 - 2.00 = 19.26, shown as "$19.26".
        tfTotal.setText(nf.format(total + impuesto - discount));
    }

    /**
     * Adds an ad-hoc line with a generated code, a placeholder description, price 1.00, rate 7 and
     * quantity 1, then starts editing its quantity.
     */
    @FXML
    private void onAgregarProducto(ActionEvent event) {
        // Codes are the counter padded to 4 digits: 0 gives "0000", 12 gives "0012".
        String code = StringUtils.leftPad(Integer.toString(producto_index++), 4, '0');
        Producto producto = new Producto();
        producto.setCodigo(code);
        producto.setDescripcion("DETALLE PRODUCTO");
        producto.setPrecio(1.0);
        producto.setExistencia(0.0);
        producto.setImpuesto(7.0);
        producto.setCosto(0.0);
        producto.setReference(Boolean.TRUE);

        ProductoFactura pf = new ProductoFactura();
        pf.setCantidad(1.0);  // 1 por defecto
        pf.setTotal(1.0);
        pf.setProducto(producto);
        tvProducto.getItems().add(pf);
        startEditProduct();
        actualizarFactura();
    }

    /**
     * Starts editing the quantity cell of the last row. A short wait on a background thread lets
     * the table lay out the row just added, and the table calls run back on the FX thread.
     */
    private void startEditProduct() {
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Platform.runLater(() -> {
                int row = tvProducto.getItems().size() - 1;
                tvProducto.scrollTo(row);
                tvProducto.getSelectionModel().select(row);
                tvProducto.getSelectionModel().focus(row);
                tvProducto.edit(row, tcCantidad);
            });
        }).start();
    }

    /**
     * Shows the view, sets the next number, clears the form and loads the configuration fields
     * from mainController. Every send and print method reads these fields, so this must run before
     * a document is saved.
     */
    @Override
    public void visualize(Parent parent) {
        super.visualize(parent);
        updateNumFac();
        limpiarGui();

        wsdl = mainController.getWsdl();
        tokenEmpresa = mainController.getToken();
        tokenPassword = mainController.getTokenPass();
        sucursal = mainController.getSucursal();
        estacion = mainController.getEstacion();

        printer = mainController.getImpresora();

        phone = mainController.getPhone();

        // Printing flags: useP enables printing, and pAutomatic prints right after a successful
        // send.
        pAutomatic = mainController.getPrintAutomatic();
        useP = mainController.getUsePrint();
        prod = mainController.getProd();
        pac = mainController.getPac();

        ruc = mainController.getRUC();
        companyName = mainController.getCompany();
        dv = mainController.getDV();
        codUbicacion = mainController.getCodUbicacion();
        phoneCompany = mainController.getPhone();
        provincia = mainController.getProvincia();
        distrito = mainController.getDistrito();
        correguimiento = mainController.getCorreguimiento(); 
        username = mainController.getUsername();
        authdigifact = mainController.getAuthDigifact();
        address = mainController.getAddress();
        contri_cia = mainController.getContri();
        

    }

    /**
     * Shows the next number: last stored credit note plus 1, padded to 10 digits. "0000000041"
     * gives "0000000042", and none gives "0000000001"; a non-numeric stored number throws
     * NumberFormatException.
     */
    private void updateNumFac() {
        String nf = Optional.ofNullable(facturas.getLastNC()).map(Factura::getNumero).orElse(null);
        int lastNumberFact = 0;
        if (nf != null) {
            lastNumberFact = Integer.parseInt(nf);
        }
        lastNumberFact++;
        String nFact = lastNumberFact + "";

        tfFaccturaNo.setText(StringUtils.leftPad(nFact, 10, '0'));
    }

    /**
     * Like updateNumFac but skips one number, for use after a duplicate rejection: "0000000041"
     * gives "0000000043".
     */
    private void sumNumberDocument() {
        String nf = Optional.ofNullable(facturas.getLastNC()).map(Factura::getNumero).orElse(null);
        int lastNumberFact = 0;
        if (nf != null) {
            lastNumberFact = Integer.parseInt(nf);
        }
        lastNumberFact = lastNumberFact + 2;
        String nFact = lastNumberFact + "";

        tfFaccturaNo.setText(StringUtils.leftPad(nFact, 10, '0'));

    }
    
    /**
     * Taxed line total for a new quantity: 3 * (2.00 + 0.20) = 6.60 for price 2.00 and rate 10.
     */
    private Double calculateTotalByNewCantidad(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
        ProductoFactura _pf = value.getRowValue();
        double _impuesto = _pf.getProducto().getPrecio() * (_pf.getProducto().getImpuesto() / 100);
        return value.getNewValue() * (_pf.getProducto().getPrecio() + _impuesto);
    }

    /**
     * Line total for a new price. The handler has already stored that price, so getPrecio() and
     * the event value agree: quantity 2, price 5.00, rate 7 gives 2 * 5.35 = 10.70.
     */
    private Double calculateTotalByNewPrecio(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
        ProductoFactura _pf = value.getRowValue();
        double _impuesto = _pf.getProducto().getPrecio() * (_pf.getProducto().getImpuesto() / 100);
        return _pf.getCantidad() * (value.getNewValue() + _impuesto);
    }
    
    
/**
 * Per-unit discount from the stored percentage and current price; 0 when no percentage is set.
 */
private Double calculateDiscountByNewPrecio(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
        ProductoFactura _pf = value.getRowValue();
        double discount = 0.0;
       
        if (_pf.getPor_descuento() != null) {
            discount = _pf.getProducto().getPrecio() * _pf.getPor_descuento() / 100;

        }
        return discount;
    }

    /**
     * Line total for a new rate read from the event: quantity 2, price 5.00, rate 15 gives 2 *
     * 5.75 = 11.50.
     */
    private Double calculateTotalByNewImpuesto(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
        ProductoFactura _pf = value.getRowValue();
        double _impuesto = _pf.getProducto().getPrecio() * (value.getNewValue() / 100);
        return _pf.getCantidad() * (_pf.getProducto().getPrecio() + _impuesto);
    }
    
        /**
         * Builds a fixed-width line command: a one-character tax prefix, then the price as 8
         * integer and 2 decimal digits without the point, then the quantity as 5 integer and 3
         * decimal digits without the point plus a trailing space, then the description.
         */
        public String facturarArticulo(Float precio, Float cantidad, Double impuesto, String descripcion) {
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        // Forcing '.' as the decimal separator lets the replace calls below remove it under any
        // locale.
        simbolos.setDecimalSeparator('.');
        String comando = getCodigoImpuesto(impuesto);

        DecimalFormat fmt = new DecimalFormat("00000000.00");
        fmt.setDecimalFormatSymbols(simbolos);
        // Price 12.5 becomes "00000012.50" and then "0000001250".
        comando += fmt.format(precio).replace(".", "");

        // The space after the pattern is a literal suffix: quantity 2 becomes "00002.000 " and
        // then "00002000 ".
        fmt = new DecimalFormat("00000.000 ");
        fmt.setDecimalFormatSymbols(simbolos);
        comando += fmt.format(cantidad).replace(".", "");

        comando += descripcion;
        return comando;
    }
 
    /**
     * Resolves name inside folder and returns it only when its canonical parent is exactly that
     * folder; a name such as "../x.pdf", or one with a subfolder, throws IOException.
     */
    private static File documentFile(String folder, String name) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        if (!base.equals(file.getParentFile())) {
            throw new IOException("Nombre de documento no válido: " + name);
        }
        return file;
    }

    /**
     * Maps 7, 10 and 15 to three distinct one-character prefixes; any other nonzero rate gets the
     * prefix of 7, and null or 0 gets a space.
     */
    private String getCodigoImpuesto(Double impuesto) {
        if (impuesto != null && impuesto != 0) {
            if (impuesto == 7) {
                return "!";
            }else if (impuesto == 10) {
                return "\"";
            }else if (impuesto == 15) {
                return "#";
            }
            
            return "!";
        }
        return " ";
    }
    
    @FXML
    private void onChangePago(ActionEvent event) {
           String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
         
    }


}
