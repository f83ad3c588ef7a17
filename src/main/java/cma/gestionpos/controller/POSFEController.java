/*
 * Runs the electronic-invoicing point-of-sale screen. Sale lines enter the table from the catalog
 * button grid, from an exact product code or the search dialog, or as editable placeholder rows,
 * and changes recompute the subtotal, tax and total fields. Saving goes through guardar, which
 * validates the client, invoice number and payment, builds a Factura and, after the confirmation
 * dialog, calls onImprimir. onImprimir sends the document assembled by buildDocumentoElectronico
 * through EnviarFE and, on an accepted reply, stores the invoice and offers PDF and XML downloads
 * through getPDF and getXML. The connection settings are copied from the main controller in
 * visualize, so that must run before any send, and clienteActual carries the chosen client between
 * the search dialog, the registration window and guardar.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.BorrarActionTableCell;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.FacturaDialog;
import cma.gestionpos.gui.ModelStringConverter;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.CorreguimientoService;
import cma.gestionpos.service.DistritoService;
import cma.gestionpos.service.FacturaService;
import cma.gestionpos.service.ProductoService;
import cma.gestionpos.service.ProvinciaService;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.sun.xml.ws.client.ClientTransportException;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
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
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.xml.ws.BindingProvider;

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

@Component
public class POSFEController extends BaseController implements Initializable {

    /**
     * Supplies the catalog for the button grid and the search dialog, the client list, the next
     * invoice number and the save of an accepted invoice.
     */
    @Autowired
    private FacturaService facturas;
    @Autowired
    private ProductoService ps;
    /**
     * This service and the province and corregimiento services below are not called here;
     * onNewClient hands them, with the client service, to the registration screen.
     */
    @Autowired
    private DistritoService dservice;
    @Autowired
    private ProvinciaService pservice;
    @Autowired
    private CorreguimientoService cservice;
    /**
     * Checks and saves clients typed directly in guardar, and returns the latest registered client
     * for selectClient.
     */
    @Autowired
    private ClienteService cs;

    @FXML
    private JFXTextField tfRazonSocial;
    @FXML
    private JFXTextField tfEmail;
    @FXML
    private JFXTextField tfDireccion;
    @FXML
    private JFXTextField tfTelefono;
    @FXML
    private JFXTextField tfProducto;
    @FXML
    private TableView<ProductoFactura> tvProducto;
    @FXML
    private TableColumn<ProductoFactura, String> tcDescripcion;
    @FXML
    private TableColumn<ProductoFactura, Double> tcCantidad;
    @FXML
    private TableColumn<ProductoFactura, Double> tcPrecio;
    @FXML
    private TableColumn<ProductoFactura, Double> tcImpuesto;
    @FXML
    private TableColumn<ProductoFactura, Double> tcTotal;
    // tipo de pago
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
    /**
     * Holds the next invoice number as eight zero-padded digits from updateNumFac; guardar
     * requires it to be non-blank, and both the Factura and the electronic document take its
     * trimmed text.
     */
    @FXML
    private JFXTextField tfFaccturaNo;
    /**
     * These three fields are made read-only in initialize and written only by actualizarFactura as
     * en-US currency text, which textNumber parses back when guardar fills the Factura.
     */
    @FXML
    private JFXTextField tfSubtotal;
    @FXML
    private JFXTextField tfImpuesto;
    @FXML
    private JFXTextField tfTotal;
    @FXML
    private TableColumn<?, ?> tcActions;
    /**
     * When checked, the payment-type combo is hidden and reset, guardar skips the payment checks,
     * and the invoice is stored unpaid with payment type "Crédito".
     */
    @FXML
    private JFXCheckBox cbxPagoCredito;
    /**
     * Receives one button per catalog product, three per row, built in initialize.
     */
    @FXML
    private GridPane gridProducts;

    // variables
    private Cliente clienteActual;
    /**
     * Counter for the codes of placeholder products added by onAgregarProducto; limpiarGui resets
     * it, so each new sale starts again at "0000".
     */
    private int producto_index = 0;
    public boolean Respuesta;
    /**
     * Copied into the Factura after a confirmed save when not null; otherwise an empty string is
     * stored.
     */
    private String numeroFiscal;
    /**
     * Formats the change shown in tfCambio with two decimals, for example 9.3 as "9.30".
     */
    private static final DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Rebuilt from the service each time the client dialog is shown; the dialog's search listener
     * narrows it by replacing its predicate.
     */
    private FilteredList<Cliente> filter_cliente;
    /**
     * Rebuilt each time the product dialog is shown, starting with a predicate on the code typed
     * in tfProducto.
     */
    private FilteredList<Producto> filter_producto;
    /**
     * Catalog list loaded once in initialize to build the button grid; products added to the
     * catalog later get no button until the controller is initialized again.
     */
    private FilteredList<Producto> filter_producto2;
    /**
     * Owner for the client registration window; onNewClient passes that window to setStage, so
     * afterwards this field refers to the registration window itself.
     */
    private Stage primaryStage;
    /**
     * Endpoint address, credentials, branch and station for electronic invoicing; visualize fills
     * them from the main controller, and EnviarFE, buildDocumentoElectronico, getPDF, getXML and
     * onImprimir read them.
     */
    String wsdl = "";
    String tokenEmpresa = "";
    String tokenPassword = "";
    String sucursal = "";
    String estacion = "";

    /**
     * The SOAP service and port are created when the controller is constructed; the
     * BindingProvider view of the same port lets EnviarFE set the endpoint address before each
     * call.
     */
    Service service = new Service();
    IService port = service.getBasicHttpBindingIService();
    BindingProvider bindingProvider = (BindingProvider) port;

    /**
     * One document, transaction block and factory are kept for the whole controller, and every
     * buildDocumentoElectronico call overwrites their properties before the send.
     */
    DocumentoElectronico documentoElectronico = new DocumentoElectronico();
    DatosTransaccion datosTransaccion = new DatosTransaccion();
    ObjectFactory factory = new ObjectFactory();

    Date fechaHoy = new Date();
    /**
     * The offset in this pattern is quoted literal text, so hours and minutes come from the JVM's
     * default time zone while the suffix stays the same.
     */
    SimpleDateFormat fechaHoyFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
    String fechaE = fechaHoyFormat.format(fechaHoy);

    /**
     * Wires keyboard entry, builds the catalog button grid, sets up how table cells show and
     * commit edits, and attaches the listeners for the change calculation and the credit checkbox.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Pressing Enter in the product field behaves like the search button: an exact code adds
        // the product, and anything else opens the search dialog.
        tfProducto.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                searchOrInsertProduct();
            }
        });

        /*
         * Manejo de Venta con imagenes
         */
        int i = 0, j = 0;
        /*
         * Obtiene y Enumera listado de Productos
         */

        filter_producto2 = new FilteredList<>(FXCollections.observableArrayList(facturas.findAllProductsPOS()));
        // The loop variable is final, so each button's handler keeps its own product.
        for (final Producto p : filter_producto2) {
            /*
             * Cargar los productos para Botones
             */
            JFXButton tempButton = new JFXButton(p.getDescripcion() + "\n$" + p.getPrecio());
            // The handler adds one unit of the product and opens the quantity editor on the new
            // row; the totals fields are recalculated when that edit commits.
            tempButton.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent e) {
                    addProduct(Optional.of(p));
                    startEditProduct();
                }
            });
            tempButton.setMaxWidth(100);
            tempButton.setMinWidth(100);
            tempButton.setMaxHeight(10);
            tempButton.setMinHeight(100);
            tempButton.setStyle("-fx-wrap-text : true;-fx-alignment: CENTER;-fx-background-color:#ff9a47;-fx-font-size:12px;");
            gridProducts.add(tempButton, i, j);
            i++;
            // i / 3 equals 1 only when i reaches 3, so buttons wrap after three columns: the
            // fourth product goes to column 0 of row 1 and the seventh to column 0 of row 2.
            if (i / 3 == 1) {
                j++;
                i = 0;
            }
        }

        // fill table
        // descripcion
        tcDescripcion.setCellValueFactory(
                cell -> new SimpleStringProperty(cell.getValue().getProducto().getDescripcion())
        );
        // precio
        tcPrecio.setCellValueFactory(
                cell -> new SimpleDoubleProperty(cell.getValue().getProducto().getPrecio()).asObject()
        );
        // total
        tcTotal.setCellValueFactory(
                cell -> new SimpleDoubleProperty(cell.getValue().getTotal()).asObject()
        );
        // Like the quantity and price columns, the total column parses typed text with
        // SafeDoubleStringConverter.
        tcTotal.setCellFactory(
                TextFieldTableCell.<ProductoFactura, Double>forTableColumn(new SafeDoubleStringConverter())
        );
        // cantidad
        tcCantidad.setCellValueFactory(
                cell -> new SimpleDoubleProperty(cell.getValue().getCantidad()).asObject()
        );
        tcCantidad.setCellFactory(
                TextFieldTableCell.<ProductoFactura, Double>forTableColumn(new SafeDoubleStringConverter())
        );
        // A null new value leaves the row untouched. Otherwise the quantity is stored before the
        // row total is recomputed, and then the table is redrawn and the invoice totals
        // recalculated.
        tcCantidad.setOnEditCommit(event -> {
            if (event.getNewValue() != null) {
                event.getRowValue().setCantidad(event.getNewValue());
                event.getRowValue().setTotal(calculateTotalByNewCantidad(event));
                event.getTableView().refresh();
                actualizarFactura();
                // Focus returns to the product field once the edit finishes, ready for the next
                // code.
                Platform.runLater(() -> tfProducto.requestFocus());
            }
        });
        // precio
        tcPrecio.setCellFactory(
                TextFieldTableCell.<ProductoFactura, Double>forTableColumn(new SafeDoubleStringConverter())
        );
        tcPrecio.setOnEditCommit(event -> {
            if (event.getNewValue() != null) {
                // The price is written to the product before the total is computed, so
                // calculateTotalByNewPrecio already sees the new price when it works out the tax
                // part.
                event.getRowValue().getProducto().setPrecio(event.getNewValue());
                event.getRowValue().setTotal(calculateTotalByNewPrecio(event));
                event.getTableView().refresh();
                actualizarFactura();
                Platform.runLater(() -> tfProducto.requestFocus());
            }
        });
        // descripcion
        tcDescripcion.setCellFactory(TextFieldTableCell.forTableColumn());
        // Edits here and in the price column write into the Producto object the row holds; for
        // rows added from a catalog button that object is the one the button keeps, so later
        // clicks of that button carry the edited values.
        tcDescripcion.setOnEditCommit(event -> {
            event.getRowValue().getProducto().setDescripcion(event.getNewValue());
            event.getTableView().refresh();
            Platform.runLater(() -> tfProducto.requestFocus());
        });
        // actions
        tcActions.setCellFactory(cell -> new BorrarActionTableCell<>(item -> {
            // Runs after the action cell removes a row, so the totals fields drop that line.
            actualizarFactura();
        }));

        // Deshabilitar edicion
        tfSubtotal.setEditable(false);
        // The totals are computed, never typed; guardar reads them back from these fields.
        tfTotal.setEditable(false);
        tfImpuesto.setEditable(false);
        //combo box
        cbxTipoPago.getItems().addAll("Seleccionar","Efectivo" ,"Cheque", "TC", "Tarjeta Debito", "ACH", "Yappy");
        // The first entry, "Seleccionar", is a placeholder that guardar rejects unless the sale is
        // on credit.
        cbxTipoPago.getSelectionModel().selectFirst();
        //seteo de listener a tf de monto recibido para calcular vuelto
        tfMontoRecibido.textProperty().addListener((observable, oldValue, newValue) -> {
            // Recomputes the change on every keystroke. Example: total "$26.40" and received "30"
            // give 3.60, shown as "$ 3.60"; a shortfall, or text that does not parse while a total
            // is present, shows "$ 0".
            Double montoRecibidoValue = textNumber(tfMontoRecibido);
            Double totalValue = textNumber(tfTotal);
            Double result = montoRecibidoValue - totalValue;
            if (result > 0) {
                tfCambio.setText("$ " + df.format(result));
            } else {
                tfCambio.setText("$ 0");
            }
        });
        //listener a checkbox crédito para ocultar los campos de tipo de pago
        cbxPagoCredito.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Checking credit hides the combo and its label. The combo is first reset to
            // "Seleccionar" and, when credit is cleared, moved one step to "Efectivo".
            cbxTipoPago.setVisible(!newValue);
            tipoPago.setVisible(!newValue);
            cbxTipoPago.getSelectionModel().selectFirst();
            if (!newValue) {
                cbxTipoPago.getSelectionModel().selectNext();
            }
        });
    }

    /**
     * Evento click del boton buscar cliente
     *
     * @param event
     */
    @FXML
    private void onBuscarCliente(ActionEvent event) {
        // Opens the client search dialog; a confirmed choice becomes clienteActual.
        showSearchClient();
    }

    /**
     * Dialogo para buscar cliente por nombre
     */
    private void showSearchClient() {
        // The checkbox switches the search between getCliente and getRazonSocial; checked means
        // getCliente.
        JFXCheckBox checkNombre = new JFXCheckBox("Por RUC");
        TextField search = new TextField();
        //se agrega el listener al textfield de búsqueda
        search.setMaxWidth(Double.MAX_VALUE);
        search.setPromptText("Filtro para buscar");
        // Matching is a case-insensitive substring test on the trimmed text, so " tienda " matches
        // "Mi Tienda Central". The listener uses filter_cliente, which is set once the dialog has
        // started showing.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            if (checkNombre.isSelected()) {
                filter_cliente.setPredicate(c -> c.getCliente().toLowerCase().contains(newValue.trim().toLowerCase()));
            } else {
                filter_cliente.setPredicate(c -> c.getRazonSocial().toLowerCase().contains(newValue.trim().toLowerCase()));
            }
        });
        HBox hbx = new HBox(search, checkNombre);
        hbx.setSpacing(5d);
        hbx.setAlignment(Pos.CENTER);
        HBox.setHgrow(search, Priority.ALWAYS);
        ListView<Cliente> clientes = new ListView<>();
        clientes.setPrefWidth(350);
        clientes.setPrefHeight(200);
        clientes.setCellFactory(cell -> new TextFieldListCell<>(ModelStringConverter.cliente()));
        // Toggling only swaps the display converter and returns focus to the search box; the
        // predicate changes at the next keystroke.
        checkNombre.setOnAction(event -> {
            if (checkNombre.isSelected()) {
                clientes.setCellFactory(cell -> new TextFieldListCell<>(ModelStringConverter.cliente()));
            } else {
                clientes.setCellFactory(cell -> new TextFieldListCell<>(ModelStringConverter.clienteRS()));
            }
            Platform.runLater(() -> search.requestFocus());
        });
        VBox root = new VBox(hbx, clientes);
        root.setSpacing(10d);
        root.setPadding(new Insets(10d));
        VBox.setVgrow(clientes, Priority.ALWAYS);

        Dialog<Cliente> dialog = new Dialog<>();
        dialog.setTitle("Buscar cliente");
        dialog.setHeaderText("Escriba lo que desea buscar...");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true);
        // Each opening reloads every client through the service into a fresh filtered list, which
        // is handed to fillListFilter together with the list view.
        dialog.setOnShowing(event -> fillListFilter(clientes, () -> {
            filter_cliente = new FilteredList<>(FXCollections.observableArrayList(facturas.findAllClients()));
            return filter_cliente;
        }));
        dialog.getDialogPane().getStylesheets().add(getClass().getResource("/resources/css/dialog.css").toExternalForm());

        ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(btnOk);
        dialog.getDialogPane().getButtonTypes().add(btnCl);

        Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
        buttonOne.setDefaultButton(true);

        Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
        buttonTwo.setCancelButton(true);
        // Enter confirms the selected client and Escape cancels, so the dialog can be driven from
        // the keyboard.
        clientes.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                buttonOne.fire();
                tfProducto.requestFocus();
            } else if (event.getCode().equals(KeyCode.ESCAPE)) {
                buttonTwo.fire();
            }
        });
        // Focus moves to the list once the dialog is shown, so arrow keys and Enter act on it
        // right away.
        dialog.setOnShown(event -> Platform.runLater(() -> clientes.requestFocus()));
        // OK returns the selected client, which may be none, and Cancel returns null; in both
        // empty cases showAndWait yields an empty Optional and the current client is kept.
        dialog.setResultConverter(b -> b == btnOk ? clientes.getSelectionModel().getSelectedItem() : null);

        Optional<Cliente> result = dialog.showAndWait();
        if (result.isPresent()) {
            clienteActual = result.get();
            tfRazonSocial.setText(clienteActual.getRazonSocial());
        }
        // Focus goes back to product entry whether or not a client was chosen.
        Platform.runLater(() -> tfProducto.requestFocus());
    }

    @FXML
    private void onBuscarProducto(ActionEvent event) {
        searchOrInsertProduct();
    }

    /**
     * Looks up the trimmed text as an exact product code. A hit is added with quantity 1 and the
     * totals are refreshed; a miss opens the search dialog. Either way the quantity editor then
     * opens on the last row, which is the new one when a product was added.
     */
    private void searchOrInsertProduct() {
        final String productCode = tfProducto.getText().trim();
        Producto product = ps.findByCodigo(productCode);
        if (product == null) {
            //mostrar dialogo para seleccionar producto
            showSearchProduct();
        } else {
            addProduct(Optional.of(product));
            actualizarFactura();
        }
        startEditProduct();
    }

    /**
     * Muestra el dialogo para buscar productos por descripción o código
     */
    private void showSearchProduct() {
        // Labeled "Por código": checked filters by code and shows the producto converter,
        // unchecked filters by description.
        JFXCheckBox checkNombre = new JFXCheckBox("Por código");
        //buscar
        TextField search = new TextField();
        search.setPromptText("Filtro para buscar");
        // The dialog opens with the unmatched code text and its list filtered to codes containing
        // it; as soon as the user types, the checkbox decides the field, which is the description
        // while unchecked.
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
        hbx.setSpacing(5d);
        hbx.setAlignment(Pos.CENTER);
        HBox.setHgrow(search, Priority.ALWAYS);

        VBox root = new VBox(hbx, productos);
        root.setSpacing(10d);
        root.setPadding(new Insets(10d));
        VBox.setVgrow(productos, Priority.ALWAYS);

        Dialog<Producto> dialog = new Dialog<>();
        dialog.setTitle("Buscar producto");
        dialog.setHeaderText("Escriba lo que desea buscar...");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true);
        // Each opening reloads products through findAllProducts(false) into a new filtered list.
        dialog.setOnShowing(event -> fillListFilter(productos, () -> {
            filter_producto = new FilteredList<>(FXCollections.observableArrayList(facturas.findAllProducts(false)));
            filter_producto.setPredicate(c -> c.getCodigo().toLowerCase().contains(tfProducto.getText().trim().toLowerCase()));
            return filter_producto;
        }));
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
        dialog.setOnShown(event -> Platform.runLater(() -> productos.requestFocus()));
        dialog.setResultConverter(b -> b == btnOk ? productos.getSelectionModel().getSelectedItem() : null);
        // A confirmed choice is added as one unit; the totals are recalculated even after a
        // cancel, which leaves them as they were.
        Optional<Producto> result = dialog.showAndWait();
        if (result.isPresent()) {
            addProduct(result);
        }
        Platform.runLater(() -> tfProducto.requestFocus());
        actualizarFactura();
    }

    /**
     * Adds a line with quantity 1 and the product's tax percentage, with a row total that includes
     * tax. Example: price 10 and tax 7 give a tax part of 0.70 and a total of 10.70. The Optional
     * must hold a product with a tax percentage, since both are read unconditionally.
     * searchOrInsertProduct and showSearchProduct recalculate the invoice totals after calling
     * this.
     */
    private void addProduct(Optional<Producto> result) {
        // Obtiene el valor del impuesto
        double _impuesto = result.get().getPrecio() * (result.get().getImpuesto() / 100);
        ProductoFactura pf = new ProductoFactura();
        pf.setCantidad(1.0);
        pf.setProducto(result.get());
        pf.setImpuesto(result.get().getImpuesto());
        pf.setTotal(pf.getCantidad() * (pf.getProducto().getPrecio() + (_impuesto)));
        // Agrega la información del prodcuto al listado
        tvProducto.getItems().add(pf);
        tfProducto.clear();
    }

    /**
     * Builds a fiscal command string for each row, sends the invoice electronically and, when the
     * reply code is "200", stores the authorization data and shows download buttons. It returns
     * true only then; a rejected reply, a transport failure or any other exception, including one
     * thrown while building the document, returns false after a message.
     */
    @FXML
    private boolean onImprimir(Factura factura) {
        try {
            // Datos del cliente actual
            clienteActual.getCliente();
            clienteActual.getRazonSocial();
            clienteActual.getDireccion();
            clienteActual.getTelefono();
            // Lista de Productos que seran imrpesos en la factura
            List<ProductoFactura> data = tvProducto.getItems().stream().collect(Collectors.toList());
            // Each row's price and quantity are narrowed to Float and passed, with the product's
            // tax rate and description, to facturarArticulo.
            for (int count = 0; count < data.size(); count++) {
                ProductoFactura pf = data.get(count);
                Float precio = pf.getProducto().getPrecio().floatValue();
                Float cantidad = pf.getCantidad().floatValue();
                String nombre = pf.getProducto().getDescripcion();
                Double impuesto = pf.getProducto().getImpuesto();
                // Arma el comando fiscal del articulo
                facturarArticulo(precio, cantidad, impuesto, nombre);
            }
            String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
            /// FACT ELECTRONICA
            EnviarResponse er = new EnviarResponse();
            Factura f = factura;
            // EnviarFE reads the form as well as the Factura: the invoice number field, the
            // payment combo and the number of table rows all go into the document.
            er = EnviarFE(f);

            // The reply code is compared as text; any other value is shown to the user with the
            // reply message, and the invoice is not saved.
            if (er.getCodigo().getValue().equals("200")) {
                f.setQr(er.getQr().getValue());
                f.setProtocolo(er.getNroProtocoloAutorizacion().getValue());
                f.setCufe(er.getCufe().getValue());
                f.setEstacion(estacion);
                f.setSucursal(sucursal);
                f.setRecepcion(er.getFechaRecepcionDGI().getValue());
                // The invoice is saved only after acceptance, with estado 1 and the returned QR,
                // protocol number, CUFE and reception date, plus the station and branch.
                f.setEstado(1);

                facturas.save(f);

                Alert alert2 = new Alert(Alert.AlertType.INFORMATION);
                alert2.setTitle("Documento Procesado");
                alert2.setHeaderText("CUFE: " + er.getCufe().getValue());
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
                // Both handlers capture f, so each download asks for the saved invoice's number
                // and names the file after its CUFE.
                btnPDF.setOnAction(new EventHandler() {
                    public void handle(Event event) {
                        getPDF(f.getNumero(), f.getCufe());
                    }
                });
                btnXML.setOnAction(new EventHandler() {
                    public void handle(Event event) {
                        getXML(f.getNumero(), f.getCufe());
                    }
                });
                VBox root = new VBox();
                root.setAlignment(Pos.CENTER);
                root.setSpacing(10d);
                root.setPadding(new Insets(10d));
                root.getChildren().addAll(btnPDF, btnXML);
                alert2.getDialogPane().setContent(root);
                // The method returns only after this dialog closes, so downloads happen before
                // guardar clears the screen.
                alert2.showAndWait();
                return true;
            } else {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Erorr al procesar Factura en DGI");
                alert.setContentText(er.getCodigo().getValue() + " - " + er.getMensaje().getValue());
                alert.setHeaderText(null);
                alert.showAndWait();
                return false;
            }
        } catch (ClientTransportException ex) {
            // ClientTransportException comes from the SOAP client when the transport fails and
            // gets a connection message; other failures get a generic one. The inherited parent
            // must be a StackPane for these dialogs.
            System.err.println(ex);
            Dialogs.error((StackPane) parent, "Error al generar Factura", "No hay comunicación con el PAC. Verifique su conexión");
        } catch (Exception e) {
            System.err.println(e);
            Dialogs.error((StackPane) parent, "Error al generar Factura", "No se ha prodido procesar la factura.");
        }
        return false;
    }

    /**
     * Requests the PDF of an invoice identified by number, branch, station and fixed emission and
     * document types, saves it under ./facturas/pdf named after the CUFE, and opens it. Everything
     * runs on the calling thread, which for the alert button is the FX thread, so the screen waits
     * for the download. Errors are printed, and the method always returns null.
     */
    public JSONArray getPDF(String factura, String fe) {
        try {
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();
            jo2.put("numeroDocumentoFiscal", factura);
            jo2.put("codigoSucursalEmisor", sucursal);
            jo2.put("puntoFacturacionFiscal", estacion);
            // These "01" values match the emission and document types buildDocumentoElectronico
            // sends, so the request names the same document.
            jo2.put("tipoEmision", "01");
            jo2.put("tipoDocumento", "01");
            jo.put("datosDocumento", jo2);

            String url = "http://203.0.113.10/api/descarga_pdf";
            URL object = new URL(url);
            HttpURLConnection con = (HttpURLConnection) object.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            // The credentials travel as request headers: the same tokens EnviarFE passes to the
            // SOAP call.
            con.setRequestProperty("tokenEmpresa", tokenEmpresa);
            con.setRequestProperty("tokenPassword", tokenPassword);
            con.setRequestMethod("POST");

            // The body must be written before getResponseCode, because that call completes the
            // request and waits for the reply.
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            wr.flush();
            //display what returns the POST request

            StringBuilder sb = new StringBuilder();
            // Only HTTP 200 is read; other statuses are printed to standard output and nothing is
            // saved.
            int HttpResult = con.getResponseCode();
            if (HttpResult == 200) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                String inline = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline += line + "\n";
                }
                br.close();
                JSONParser parse = new JSONParser();
                // The reply wraps the result under "DescargaPDFResult"; it is turned back into
                // text and parsed again to get the object holding "codigo" and "documento".
                JSONObject data_obj = (JSONObject) parse.parse(inline);
                JSONObject data_result = (JSONObject) data_obj.get("DescargaPDFResult");
                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());

                // A result code other than "200" shows a warning and writes no file.
                if (json.get("codigo").equals("200")) {
                    File file = new File("./facturas/pdf/" + fe + ".pdf");
                    // Creates the pdf folder, and ./facturas if needed, so the file stream can
                    // open on first use.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        String b64 = (String) json.get("documento");
                        // "documento" holds the file as Base64; the decoded bytes are written
                        // unchanged.
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        //will write the data to the file in bytes
                        fos.write(decoder);
                        // The file is opened through cmd.exe and explorer, which needs Windows; a
                        // failure to start is caught and printed like a write failure.
                        ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/C", "explorer .\\facturas\\pdf\\" + fe + ".pdf");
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
                System.out.println(con);
                System.out.println(con.getResponseMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same request, parsing and saving as getPDF, but for the XML: it posts to the XML endpoint,
     * reads "DescargaXMLResult" and writes ./facturas/xml/<CUFE>.xml before opening it.
     */
    public JSONArray getXML(String factura, String fe) {
        try {
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();
            jo2.put("numeroDocumentoFiscal", factura);
            jo2.put("codigoSucursalEmisor", sucursal);
            jo2.put("puntoFacturacionFiscal", estacion);
            jo2.put("tipoEmision", "01");
            jo2.put("tipoDocumento", "01");
            jo.put("datosDocumento", jo2);

            String url = "http://203.0.113.10/api/descarga_xml";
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
            //display what returns the POST request

            StringBuilder sb = new StringBuilder();
            int HttpResult = con.getResponseCode();
            if (HttpResult == 200) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                String inline = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline += line + "\n";
                }
                br.close();
                JSONParser parse = new JSONParser();
                JSONObject data_obj = (JSONObject) parse.parse(inline);
                JSONObject data_result = (JSONObject) data_obj.get("DescargaXMLResult");
                System.out.println(data_result);
                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());

                if (json.get("codigo").equals("200")) {
                    File file = new File("./facturas/xml/" + fe + ".xml");
                    file.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        String b64 = (String) json.get("documento");
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        //will write the data to the file in bytes
                        fos.write(decoder);
                        ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/C", "explorer .\\facturas\\xml\\" + fe + ".xml");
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
                System.out.println(con);
                System.out.println(con.getResponseMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Points the port at the configured endpoint, rebuilds the shared document from the invoice
     * and the form, and sends it with the company tokens. Any exception from building or sending
     * reaches onImprimir, which reports it.
     */
    public EnviarResponse EnviarFE(Factura factura) {
        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, wsdl);
        buildDocumentoElectronico(factura);
        EnviarResponse enviarResponse = port.enviar(tokenEmpresa, tokenPassword, documentoElectronico);
        return enviarResponse;
    }

    /**
     * Fills the shared documentoElectronico from the Factura (client, items, totals) and from the
     * form (invoice number, payment combo, row count), together with fixed codes. Amounts are sent
     * as text with two decimals. Any failure is printed and rethrown as IllegalStateException, so
     * EnviarFE stops before calling the service.
     */
    private void buildDocumentoElectronico(Factura factura) {
        try {
            org.datacontract.schemas._2004._07.services_objcomprobante.Cliente cliente = new org.datacontract.schemas._2004._07.services_objcomprobante.Cliente();
            cliente.setTipoClienteFE(factory.createClienteTipoClienteFE(factura.getCliente().getType_client()));
            // When the client type is "04", the identification goes into the foreign fields with
            // identification type "01" and the client's country; otherwise the RUC, check digit,
            // location and address fields are filled and the foreign fields are sent empty.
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
                // An empty contributor type on the client is sent as "2".
                if (!factura.getCliente().getType_contr().equals("")) {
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

            // The same trimmed number guardar stored in the Factura, since nothing changes the
            // field between saving and sending.
            datosTransaccion.setNumeroDocumentoFiscal(factory.createDatosTransaccionNumeroDocumentoFiscal(tfFaccturaNo.getText().trim()));
            datosTransaccion.setTipoEmision(factory.createDatosTransaccionTipoEmision("01"));
            datosTransaccion.setFechaInicioContingencia(factory.createDatosTransaccionFechaInicioContingencia(""));
            datosTransaccion.setMotivoContingencia(factory.createDatosTransaccionMotivoContingencia(""));
            datosTransaccion.setTipoDocumento(factory.createDatosTransaccionTipoDocumento("01"));
            datosTransaccion.setPuntoFacturacionFiscal(factory.createDatosTransaccionPuntoFacturacionFiscal(estacion));
            // Fecha de emision al momento de generar el documento
            datosTransaccion.setFechaEmision(factory.createDatosTransaccionFechaEmision(fechaHoyFormat.format(new Date())));
            datosTransaccion.setFechaSalida(factory.createDatosTransaccionFechaSalida(""));
            datosTransaccion.setNaturalezaOperacion(factory.createDatosTransaccionNaturalezaOperacion("01"));
            datosTransaccion.setTipoOperacion(factory.createDatosTransaccionTipoOperacion("1"));
            datosTransaccion.setDestinoOperacion(factory.createDatosTransaccionDestinoOperacion("1"));
            datosTransaccion.setFormatoCAFE(factory.createDatosTransaccionFormatoCAFE("1"));
            datosTransaccion.setEntregaCAFE(factory.createDatosTransaccionEntregaCAFE("1"));
            datosTransaccion.setEnvioContenedor(factory.createDatosTransaccionEnvioContenedor("1"));
            datosTransaccion.setProcesoGeneracion(factory.createDatosTransaccionProcesoGeneracion("1"));
            datosTransaccion.setTipoVenta(factory.createDatosTransaccionTipoVenta("1"));
            datosTransaccion.setInformacionInteres(factory.createDatosTransaccionInformacionInteres(factura.getComment()));

            ListaDocsFiscalReferenciados listaDocsFiscalReferenciados = new ListaDocsFiscalReferenciados();
            DocFiscalReferenciado docFiscalReferenciado = new DocFiscalReferenciado();
            docFiscalReferenciado.setCufeFEReferenciada(factory.createDocFiscalReferenciadoCufeFEReferenciada(""));
            docFiscalReferenciado.setFechaEmisionDocFiscalReferenciado(factory.createDocFiscalReferenciadoFechaEmisionDocFiscalReferenciado(""));

            listaDocsFiscalReferenciados.getDocFiscalReferenciado().add(null);
            datosTransaccion.setListaDocsFiscalReferenciados(factory.createListaDocsFiscalReferenciados(null));

            // The branch code comes from the sucursal setting loaded in visualize.
            documentoElectronico.setCodigoSucursalEmisor(factory.createDocumentoElectronicoCodigoSucursalEmisor(sucursal));
            documentoElectronico.setTipoSucursal(factory.createDocumentoElectronicoTipoSucursal(""));

            documentoElectronico.setDatosTransaccion(factory.createDatosTransaccion(datosTransaccion));

            // setting items
            ListaItems items = new ListaItems();
            // Builds one Item per invoice line. Example: price 2.00, quantity 3 and tax 7 give
            // precioIt 6.00, valorITBMS 0.42 and total 6.42. Each item is inserted at the front of
            // the list, so the list ends up in reverse of the product collection's iteration
            // order.
            factura.getProductos().stream().forEach((p) -> {
                Item item = new Item();
                item.setDescripcion(factory.createItemDescripcion(p.getProducto().getDescripcion()));
                item.setCodigo(factory.createItemCodigo(p.getProducto().getCodigo()));
                item.setUnidadMedida(factory.createItemUnidadMedida("und"));

                // "#.00" drops the leading zero below one, so 0.42 would become ".42". The "0.00"
                // pattern is therefore used for values under 1.0, sending "0.42", and "#.00" for
                // the rest, for example "6.00".
                DecimalFormat df = new DecimalFormat("#.00");
                DecimalFormat df31 = new DecimalFormat("0.00");

                double precioIt = p.getProducto().getPrecio() * p.getCantidad();
                double valorITBMS = (precioIt * p.getProducto().getImpuesto()) / 100.0;
                double total = precioIt + valorITBMS;

                item.setCantidad(factory.createItemCantidad(df.format(p.getCantidad())));
                item.setFechaFabricacion(factory.createItemFechaFabricacion(""));
                item.setFechaCaducidad(factory.createItemFechaCaducidad(""));
                item.setInfoItem(factory.createItemInfoItem(p.getProducto().getDescripcion()));

                if (p.getProducto().getPrecio() < 1.0) {
                    item.setPrecioUnitario(factory.createItemPrecioUnitario(df31.format(p.getProducto().getPrecio())));
                } else {
                    item.setPrecioUnitario(factory.createItemPrecioUnitario(df.format(p.getProducto().getPrecio())));
                }

                item.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento("0.00"));

                if (precioIt < 1.0) {
                    item.setPrecioItem(factory.createItemPrecioItem(df31.format(precioIt)));
                } else {
                    item.setPrecioItem(factory.createItemPrecioItem(df.format(precioIt)));
                }

                item.setPrecioAcarreo(factory.createItemPrecioAcarreo("0.00"));
                item.setPrecioSeguro(factory.createItemPrecioSeguro(""));

                if (total < 1.0) {
                    item.setValorTotal(factory.createItemValorTotal(df31.format(total)));
                } else {
                    item.setValorTotal(factory.createItemValorTotal(df.format(total)));
                }

                item.setCodigoGTIN(factory.createItemCodigoGTIN(""));
                item.setCantGTINCom(factory.createItemCantGTINCom(""));
                item.setCodigoGTINInv(factory.createItemCodigoGTINInv(""));
                item.setCantGTINComInv(factory.createItemCantGTINComInv(""));

                String typeImpuesto = "00";
                double itbmsT = p.getProducto().getImpuesto();
                // The tax percentage is compared exactly: 7 maps to "01", 10 to "02", 15 to "03",
                // and any other value, including 0, to "00".
                if (itbmsT == 7.0) {
                    typeImpuesto = "01";
                } else if (itbmsT == 10.0) {
                    typeImpuesto = "02";
                } else if (itbmsT == 15.0) {
                    typeImpuesto = "03";
                } else {
                    typeImpuesto = "00";
                }
                item.setTasaITBMS(factory.createItemTasaITBMS(typeImpuesto));

                if (valorITBMS < 1.0) {
                    item.setValorITBMS(factory.createItemValorITBMS(df31.format(valorITBMS)));
                } else {
                    item.setValorITBMS(factory.createItemValorITBMS(df.format(valorITBMS)));
                }

                item.setTasaISC(factory.createItemTasaISC(""));
                item.setValorISC(factory.createItemValorISC(""));
                item.setCodigoCPBS(factory.createItemCodigoCPBS(""));
                item.setUnidadMedidaCPBS(factory.createItemUnidadMedidaCPBS(""));
                items.getItem().add(0, item);
            });
            documentoElectronico.setListaItems(factory.createListaItems(items));
            // end items
            DecimalFormat df2 = new DecimalFormat("#.00");
            // The totals follow the same two-pattern rule as the items: "0.00" below 1.0 and
            // "#.00" otherwise.
            DecimalFormat df3 = new DecimalFormat("0.00");

            TotalesSubTotales totalesSubTotales = new TotalesSubTotales();
            // The item count is taken from the table rows, not from the Factura's product
            // collection.
            totalesSubTotales.setNroItems(factory.createTotalesSubTotalesNroItems(tvProducto.getItems().size() + ""));
            totalesSubTotales.setTiempoPago(factory.createTotalesSubTotalesTiempoPago("1"));
            totalesSubTotales.setTotalAcarreoCobrado(factory.createTotalesSubTotalesTotalAcarreoCobrado(""));
            totalesSubTotales.setTotalDescuento(factory.createTotalesSubTotalesTotalDescuento("0.00"));
            // The invoice total is sent as the invoice total, the amount received and the sum of
            // all items, and later as the paid instalment.
            if (factura.getTotal() < 1.0) {
                totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df3.format(factura.getTotal())));
                totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df3.format(factura.getTotal())));
                totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df3.format(factura.getTotal())));
            } else {
                totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df2.format(factura.getTotal())));
                totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df2.format(factura.getTotal())));
                totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df2.format(factura.getTotal())));
            }
            totalesSubTotales.setTotalISC(factory.createTotalesSubTotalesTotalISC(""));

            // The invoice tax amount fills both the total ITBMS field and the taxed-amount field
            // below, while the subtotal goes to the net price total.
            if (factura.getImpuesto() < 1.0) {
                totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df3.format(factura.getImpuesto())));
            } else {
                totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df2.format(factura.getImpuesto())));
            }
            // MONTO GRAVABLE
            if (factura.getImpuesto() < 1.0) {
                totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df3.format(factura.getImpuesto())
                ));
            } else {
                totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(
                        df2.format(factura.getImpuesto())
                ));
            }
            //TOTALNETO
            if (factura.getSubtotal() < 1.0) {
                totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(
                        df3.format((factura.getSubtotal()))
                ));
            } else {
                totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(
                        df2.format((factura.getSubtotal()))
                ));
            }
            totalesSubTotales.setVuelto(factory.createTotalesSubTotalesVuelto("0.00"));
            totalesSubTotales.setValorSeguroCobrado(factory.createTotalesSubTotalesValorSeguroCobrado(""));

            FormaPago formaPago = new FormaPago();
            ListaFormaPago listaFormaPago = new ListaFormaPago();
            // The payment code follows the combo text: Efectivo "02", Cheque "09", TC "03",
            // Tarjeta Debito "04", ACH "08". A credit sale leaves the combo on "Seleccionar",
            // reaches the credit test and gets "01"; any other text keeps "99".
            String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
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
            if (factura.getTotal() < 1.0) {
                formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df3.format(factura.getTotal())));
            } else {
                formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df2.format(factura.getTotal())));
            }
            // Code "99" gets a fixed payment description; every other code sends an empty one.
            if (pagoF.equals("99")) {
                formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago("Pago mediante plataforma Yappy"));
            } else {
                formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago(""));
            }
            listaFormaPago.getFormaPago().add(0, formaPago);

            totalesSubTotales.setListaFormaPago(factory.createListaFormaPago(listaFormaPago));

            // A single retention with code "8" and amount "0.00" is attached to every document.
            Retencion retencion = new Retencion();
            retencion.setCodigoRetencion(factory.createRetencionCodigoRetencion("8"));
            retencion.setMontoRetencion(factory.createRetencionMontoRetencion("0.00"));

            totalesSubTotales.setRetencion(factory.createRetencion(retencion));

            documentoElectronico.setTotalesSubTotales(factory.createTotalesSubTotales(totalesSubTotales));
        } catch (Exception e) {
            System.out.println("Exception :" + e.toString());
            throw new IllegalStateException(e);
        }
    }

    /**
     * Evento del boton guardar
     *
     * @param event
     */
    @FXML
    private void onGuardar(ActionEvent event) {
        // Saves with initial estado 0; onImprimir raises it to 1 when the document is accepted.
        guardar(0);
    }

    @FXML
    private void onNewClient(ActionEvent event) throws IOException {
        try {
            // Loads the client registration form and opens it as an application-modal window.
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

            // The registration controller receives the province, district, corregimiento and
            // client services, the main controller and this screen's parent node before the window
            // is shown.
            ClienteFERegistrarController t1 = fl.getController();
            t1.showScreen("dialog", pservice, dservice, cservice, cs);
            t1.setParent(mainController);
            t1.visualize(this.parent);
            // After this call primaryStage refers to the registration window, so a later
            // registration window is owned by this one.
            setStage(modal_dialog);
            modal_dialog.setScene(scene);
            // However the window closes, the user is then asked whether to invoice the last
            // registered client.
            modal_dialog.setOnHidden(e -> {
                selectClient();
            });
            modal_dialog.show();

        } catch (IOException ex) {
            Logger.getLogger(ListaFacturasFEController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * OK loads the most recent client from the service and shows its company name; any other
     * answer clears the current client and the name field. lastClient must return a client, since
     * its name is read at once.
     */
    public void selectClient() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Facturar a cliente");
        alert.setContentText("¿Desea usar el último cliente registrado?");
        alert.setHeaderText(null);
        alert.showAndWait();
        if (alert.getResult() == ButtonType.OK) {
            clienteActual = cs.lastClient();
            tfRazonSocial.setText(clienteActual.getRazonSocial());
            tfProducto.requestFocus();
        } else {
            // ... user chose CANCEL or closed the dialog
            clienteActual = null;
            tfRazonSocial.setText("");
        }
    }

    public void setStage(Stage temp) {
        primaryStage = temp;
    }

    @FXML
    private void onSearchFact(ActionEvent event) {
        // The invoice list opened depends on the invoicing type set in the main controller:
        // "listaFacturas" for "Impresora Fiscal", "listaFacturasFE" for anything else.
        if (mainController.getTypeFac().equals("Impresora Fiscal")) {
            mainController.showView("listaFacturas");
        } else {
            mainController.showView("listaFacturasFE");
        }
    }

    /**
     * Guarda la información ingresada en el pos
     *
     * @param estado estado inicial de la factura
     */
    private void guardar(int estado) {
        // Validation runs in order and stops at the first failure: client, invoice number, payment
        // type, cash received. Without a chosen client, a new one is made from the typed company
        // name with a zero balance; an empty name stops here.
        if (clienteActual == null) {
            Cliente clientE = new Cliente();
            clientE.setRazonSocial(tfRazonSocial.getText());
            clientE.setSaldo(0.00);
            if (clientE.getRazonSocial().isEmpty()) {
                showError("Nuevo cliente", "Seleccione un cliente.");
                return;
            }
            //Validar si se debe agregar el cliente
            if (!cs.exist(clientE.getCliente())) {
                // If the client service reports no existing client, it is stored and the returned
                // instance becomes the current client; otherwise an error is shown and the next
                // check stops the save.
                cs.save(clientE);
                clienteActual = cs.save(clientE);
            } else {
                System.out.println(cs.exist(clientE.getCliente()));
                showError("Nuevo cliente", "Ya existe un cliente con el RUC: " + clientE.getCliente());
                clienteActual = null;
            }
        }
        if (clienteActual == null) {
            Dialogs.error((StackPane) parent, "Falta un campo", "Ingrese los datos del cliente.");
            return;
        }
        if (tfFaccturaNo.getText().trim().isEmpty()) {
            Dialogs.error((StackPane) parent, "Falta No. factura", "Se requiere indicar el número de factura.");
            return;
        }
        // Rows are collected into a set, so rows that are equal under ProductoFactura's equality
        // become a single entry.
        final Set<ProductoFactura> items = tvProducto.getItems().stream().collect(Collectors.toSet());
        String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
        // "Seleccionar" is accepted only for credit sales.
        if ("Seleccionar".equals(tipoPago) && !cbxPagoCredito.selectedProperty().getValue()) {
            Dialogs.error((StackPane) parent, "Tipo de pago", "Seleccione el tipo de pago.");
            return;
        }
        Double montoRecibidoValue = textNumber(tfMontoRecibido);
        Double totalValue = textNumber(tfTotal);
        // Only cash sales that are not on credit must cover the total. Example: a total of $26.40
        // with 20 received stops here, while 30 passes.
        if (montoRecibidoValue < totalValue && !cbxPagoCredito.selectedProperty().getValue() && "Efectivo".equals(tipoPago)) {
            Dialogs.error((StackPane) parent, "Monto ingresado", "El monto recibido es inferior al total.");
            return;
        }
        // Se crea la nueva factura con los datos ingresamos
        final Factura factura = new Factura();
        factura.setCliente(clienteActual);
        factura.setProductos(items);
        factura.setNumero(tfFaccturaNo.getText().trim());
        factura.setFecha(LocalDate.now());
        // The amounts come from the displayed, already rounded field text through textNumber, not
        // from the rows.
        factura.setSubtotal(textNumber(tfSubtotal));
        factura.setTotal(textNumber(tfTotal));
        factura.setImpuesto(textNumber(tfImpuesto));
        factura.setPagoCredito(cbxPagoCredito.isSelected());
        factura.setDevuelta(false);
        // Credit sales record payment type "Crédito" and stay unpaid; other sales record the combo
        // text and are marked paid.
        if(!cbxPagoCredito.selectedProperty().getValue()){
        factura.setTipoPago(tipoPago);
        }else{
            factura.setTipoPago("Crédito");
        }  
        // Una factura a credito queda pendiente de pago
        if(cbxPagoCredito.isSelected()){
        factura.setPagado(false);
        }else{
        factura.setPagado(true);
        }

        factura.setEstado(estado);

        // The save waits for FacturaDialog; only a true result sends the invoice.
        Dialog<Boolean> dialog = FacturaDialog.create(factura);
        dialog.showAndWait().ifPresent(res -> {
            if (res) {
                // Muestra un mensaje de confirmación y envia la factura
                if (onImprimir(factura)) {                    
                    // onImprimir works on this same object and already sets estado 1 on success;
                    // the return value sets it again here.
                    factura.setEstado(1);
                }
                if (numeroFiscal != null) {
                    factura.setNumeroFiscal(numeroFiscal);
                } else {
                    factura.setNumeroFiscal("");
                }
                // Only an accepted invoice advances the number and clears the screen; after a
                // failure the form keeps its data for another attempt.
                if (factura.getEstado() == 1) {
                    updateNumFac();
                    limpiarGui();
                    clienteActual = null;
                }
            }
        });
    }

    @FXML
    private void onLimpiar(ActionEvent event) {
        limpiarGui();
    }

    /**
     * Shows an error alert with a fixed title and header; only the content text varies.
     */
    private void showAlert(String msg) {
        Alert dg = new Alert(Alert.AlertType.ERROR);
        dg.setTitle("Error al guardar");
        dg.setHeaderText("Compo requerido");
        dg.setContentText(msg);
        dg.showAndWait();
    }

    /**
     * Resets the sale: table, totals, client name, product entry, payment fields, placeholder
     * counter and current client.
     */
    private void limpiarGui() {
        // Limmpiar la tabla de productos
        tvProducto.getItems().clear();
        // Limpiar los campos de texto
        tfSubtotal.clear();
        tfImpuesto.clear();
        tfTotal.clear();
        tfRazonSocial.clear();
        tfProducto.clear();
        // Tipo de Pago
        cbxPagoCredito.setSelected(false);
        // Clearing credit first matters: when credit was checked, its listener moves the combo to
        // "Efectivo", and this call then returns it to "Seleccionar".
        cbxTipoPago.getSelectionModel().selectFirst();
        // Clearing the received amount fires the change listener after the total is already empty,
        // which writes "$ 0"; clearing tfCambio next leaves it blank.
        tfMontoRecibido.clear();
        tfCambio.clear();
        producto_index = 0;
        // Limpia la informacion del cliente
        clienteActual = null;
    }

    /**
     * Parses a money field by removing dollar signs and commas, so "$1,234.50" gives 1234.5. Text
     * that still does not parse, such as an empty field, gives 0.
     */
    private Double textNumber(TextField field) {
        try {
            final String text = field.getText().replaceAll("\\$", "").replaceAll(",", "");
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0D;
        }
    }

    /**
     * Recomputes subtotal, tax and total from each row's price and quantity, not from the row
     * totals. Tax uses the product's percentage, or the row's percentage when the product has
     * none; a zero or missing rate adds nothing. Example: 2 × 10.00 at 7% and 1 × 5.00 exempt give
     * a subtotal of $25.00, tax of $1.40 and a total of $26.40.
     */
    private void actualizarFactura() {
        Double total = 0D;
        // A fixed en-US currency format gives the "$" sign and "," grouping, which textNumber
        // strips when the values are read back.
        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
        Double impuesto = 0D;
        for (int i = 0; i < tvProducto.getItems().size(); i++) {
            if (tvProducto.getItems().get(i).getProducto().getImpuesto() == null) {
                if (tvProducto.getItems().get(i).getImpuesto() != null && tvProducto.getItems().get(i).getImpuesto() > 0D) {
                    impuesto += (tvProducto.getItems().get(i).getProducto().getPrecio() * (tvProducto.getItems().get(i).getImpuesto() / 100))
                            * tvProducto.getItems().get(i).getCantidad();
                }
            } else if (tvProducto.getItems().get(i).getProducto().getImpuesto() > 0D) {
                impuesto += (tvProducto.getItems().get(i).getProducto().getPrecio() * (tvProducto.getItems().get(i).getProducto().getImpuesto() / 100))
                        * tvProducto.getItems().get(i).getCantidad();
            }
            total += (tvProducto.getItems().get(i).getProducto().getPrecio() * tvProducto.getItems().get(i).getCantidad());
        }
        tfSubtotal.setText(nf.format(total));
        tfImpuesto.setText(nf.format(impuesto));
        tfTotal.setText(nf.format(total + impuesto));
    }

    /**
     * Evento para agregar un producto nuevo a la factura
     *
     * @param event
     */
    @FXML
    private void onAgregarProducto(ActionEvent event) {
        // Codes count up from the shared counter and are padded to four digits: 0 becomes "0000",
        // 12 becomes "0012".
        String code = StringUtils.leftPad(Integer.toString(producto_index++), 4, "0");
        final Producto producto = new Producto();
        producto.setCodigo(code);
        producto.setDescripcion("DETALLE PRODUCTO");
        // A placeholder line priced 1.00 with 7% tax, marked as a reference product with no stock
        // or cost, for the user to edit in place.
        producto.setPrecio(1.00);
        producto.setExistencia(0.00);
        producto.setImpuesto(7.0);
        producto.setCosto(0D);
        producto.setReference(Boolean.TRUE);
        final ProductoFactura pf = new ProductoFactura();
        pf.setCantidad(1d);
        // The row total starts at 1 without tax, while actualizarFactura counts 1.00 of subtotal
        // plus 0.07 of tax for this line.
        pf.setTotal(1d);
        pf.setProducto(producto);
        tvProducto.getItems().add(pf);
        // Opens the quantity editor on this new row, then updates the totals.
        startEditProduct();
        actualizarFactura();
    }

    /**
     * Selects the last table row and starts editing its quantity. The 50 ms wait runs on a
     * background thread, and the table work is posted back with Platform.runLater, because JavaFX
     * controls may be changed only on the FX thread.
     */
    private void startEditProduct() {
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Platform.runLater(() -> {
                // The last row is the one just appended by addProduct or onAgregarProducto; on an
                // empty table this index is -1.
                int row = tvProducto.getItems().size() - 1;
                tvProducto.scrollTo(row);
                tvProducto.getSelectionModel().select(row);
                tvProducto.getSelectionModel().focus(row);
                tvProducto.edit(row, tcCantidad);
            });
        }).start();
    }

    /**
     * Evento que se ejecuta al cargar correctamente esta pestaña en el main.
     *
     * @param parent
     */
    @Override
    public void visualize(Parent parent) {
        // Runs when the tab is shown: it loads the next invoice number, clears the sale, then
        // copies the electronic-invoicing settings, so reopening the tab also discards an unsaved
        // sale.
        super.visualize(parent);

        updateNumFac();
        limpiarGui();
        //Obtener datos de Facturacion Electronica
        wsdl = mainController.getWsdl();
        tokenEmpresa = mainController.getToken();
        tokenPassword = mainController.getTokenPass();
        sucursal = mainController.getSucursal();
        estacion = mainController.getEstacion();

    }

    /**
     * Shows the service's next invoice number padded with zeros to eight digits, for example 42 as
     * "00000042".
     */
    private void updateNumFac() {
        final Long nf = facturas.numeroFactura();
        tfFaccturaNo.setText(StringUtils.leftPad(nf.toString(), 8, '0'));
    }

    /**
     * Calcula el total de la fila con la nueva cantidad.
     */
    private Double calculateTotalByNewCantidad(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
        // The tax part is the current price times the product's percentage. Example: price 10, tax
        // 7 and new quantity 3 give 3 × (10 + 0.70) = 32.10.
        ProductoFactura _pf = value.getRowValue();
        double _impuesto = _pf.getProducto().getPrecio() * (_pf.getProducto().getImpuesto() / 100);        
        return value.getNewValue() * (_pf.getProducto().getPrecio() + (_impuesto));
    }

    /**
     * Calcula el total de la fila con el nuevo precio.
     */
    private Double calculateTotalByNewPrecio(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
        ProductoFactura _pf = value.getRowValue();
        // The price commit handler stores the new price before calling this, so this price is
        // already the new one. Example: new price 20, tax 7 and quantity 2 give 2 × (20 + 1.40) =
        // 42.80.
        double _impuesto = _pf.getProducto().getPrecio() * (_pf.getProducto().getImpuesto() / 100);        
        return _pf.getCantidad() * (value.getNewValue() + (_impuesto));
    }

    /**
     * Calcula el total de la fila con el nuevo porcentaje de impuesto.
     */
    private Double calculateTotalByNewImpuesto(TableColumn.CellEditEvent<ProductoFactura, Double> value) {
        ProductoFactura _pf = value.getRowValue();
        // Applies the new percentage to the current price. Example: price 10, quantity 2 and new
        // rate 15 give 2 × (10 + 1.50) = 23.00.
        double _impuesto = _pf.getProducto().getPrecio() * (value.getNewValue() / 100);        
        return _pf.getCantidad() * (_pf.getProducto().getPrecio() + (_impuesto));
    }
    
    /**
     * Arma el comando fiscal de un articulo.
     *
     * @param precio Precio del articulo
     * @param cantidad Cantidad a facturar
     * @param impuesto Obtiene si el Producto aplica para facturar el ITBMS o no.
     * @param descripcion Obtiene el nombre o descripcion del articulo
     * @return comando fiscal del articulo
     */
    public String facturarArticulo(Float precio, Float cantidad, Double impuesto, String descripcion) {
        // Creamos una variable DecimalFormatSymbols para evitar que al formatear el string, el numero este mal formateado
        // por las formas regionales o del SO
        // el numero es acompanado de una coma, cuando lo que necesitamos es un punto
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        // Builds one command: the tax character, the price as ten digits with two implied
        // decimals, the quantity as eight digits with three implied decimals followed by a space,
        // then the description. Example: 12.50, 2 units, 7% tax and "CAFE" give
        // "!000000125000002000 CAFE". The separator is fixed to '.', so the replace calls below
        // remove it in any locale.
        simbolos.setDecimalSeparator('.');
        // Configurar el comando Fiscal; obtenemos el caracter del iva a validar
        String comando = getCodigoImpuesto(impuesto);		
         // Obtener el precio del articulo mediante un formato
        DecimalFormat fmt = new DecimalFormat("00000000.00");
        fmt.setDecimalFormatSymbols(simbolos);
        comando += fmt.format(precio).replace(".","");
        // obtener la cantidad del articulo mediante un formato
        fmt = new DecimalFormat("00000.000 ");
        fmt.setDecimalFormatSymbols(simbolos);
        comando += fmt.format(cantidad).replace(".","");
        // Obtener la descripcion del articulo a vender
        comando += descripcion;
        return comando;
    }
    
    /**
     * Obtener el valor del impuesto para hacer la validacion en la impresora
     *
     * @param impuesto Obtiene si el Producto aplica para facturar el ITBMS o no.
     * @return caracter correspondiente al codigo de la impresora
     */
    private String getCodigoImpuesto(Double impuesto) {
        // Returns the tax character for a rate: 7 gives "!", 10 a double quote, 15 "#", any other
        // non-zero rate also "!", and null or 0 a space for exempt items.
        if (impuesto != null && impuesto != 0d) {
            // Con itbms
            if (impuesto == 7d) {
                return "!";
            }
            // Con itbms
            else if (impuesto == 10d) {
                return "\"";
            }
            // Con itbms
            else if (impuesto == 15d) {
                return "#";
            } else {
                return "!";
            }
        } else {
            // Exento
            return " ";
        }
    }

    @FXML
    private void onChangePago(ActionEvent event) {
        // Shows the received and change fields only when the payment text contains "Efectivo";
        // every other choice, including "Seleccionar", hides them.
        String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
        if (tipoPago.contains("Efectivo")) {
            changePagoFields(true);            
        } else {
            changePagoFields(false);            
        }
    }

    /**
     * Shows or hides both text fields and their labels together.
     */
    private void changePagoFields(Boolean state) {
        tfMontoRecibido.setVisible(state);
        tfCambio.setVisible(state);
        montoRecibido.setVisible(state);
        cambio.setVisible(state);
    }

}
