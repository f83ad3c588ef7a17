/*
 * Builds and edits quotations (Cotizacion) in a JavaFX form. The user picks a client, adds product
 * lines to a table and edits them in place, and totals are recomputed into read-only fields.
 * `initialize` wires the keys and cell editors, and `visualize` loads the next quote number and
 * the settings and clears the form. Every line change ends in `actualizarFactura`, whose formatted
 * totals `guardar` later reads back with `textNumber`. `guardar` then either updates the quote
 * loaded by `loadCotizacion` (`isUpdate`) or builds a new one, which `onImprimir` saves before
 * offering the PDF through `openReport`.
 */
package cma.gestionpos.controller;

import cma.gestionpos.GestionPos;
import cma.gestionpos.GestionPosAuthenticationManager;
import cma.gestionpos.gui.BorrarActionTableCell;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.FacturaDialog;
import cma.gestionpos.gui.ModelStringConverter;
import cma.gestionpos.gui.PercentageDoubleStringCoverter;
import cma.gestionpos.gui.SafeDoubleQTYConverter;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.gui.UpdateProductcotActionTableCell;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Cotizacion;
import cma.gestionpos.model.Familia;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoCotizacion;
import cma.gestionpos.model.Segmento;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.CorreguimientoService;
import cma.gestionpos.service.CotizacionService;
import cma.gestionpos.service.DistritoService;
import cma.gestionpos.service.FamiliaService;
import cma.gestionpos.service.ProductoService;
import cma.gestionpos.service.ProvinciaService;
import cma.gestionpos.service.SegmentoService;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextField;
import com.sun.xml.ws.client.ClientTransportException;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.lang3.StringUtils;
import org.datacontract.schemas._2004._07.services.EnviarResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.tempuri.IService;
import org.tempuri.Service;

import win.zqxu.jrviewer.JRViewerFX;

/**
 * FXML Controller class
 *
 */
@Component
public class CrearCotizacionController extends BaseController implements Initializable {

    /**
     * Used to save quotes, list clients and products for the search dialogs, and read the last
     * stored quote number; loadCotizacion replaces it with the instance it is given.
     */
    @Autowired
    private CotizacionService facturas;
    /**
     * Looks up a product by exact code in searchOrInsertProduct; loadCotizacion replaces it too.
     */
    @Autowired
    private ProductoService ps;
    /**
     * Quote being edited; set only by loadCotizacion and written back by guardar when isUpdate is
     * true.
     */
    private Cotizacion cotUpdate;

    /**
     * Used by previewReport to fetch the authentication manager bean at print time.
     */
    @Autowired
    private ApplicationContext ctx;

    /**
     * The district, province and corregimiento services are only passed on to the client
     * registration dialog in onNewClient.
     */
    @Autowired
    private DistritoService dservice;
    @Autowired
    private ProvinciaService pservice;
    @Autowired
    private CorreguimientoService cservice;
    /**
     * Saves edited client contact data in guardar and supplies the last registered client in
     * selectClient; loadCotizacion replaces it.
     */
    @Autowired
    private ClienteService cs;
    /**
     * The segment and family services fill the two combo boxes built in updateItems.
     */
    @Autowired
    private SegmentoService sservice;
    @Autowired
    private FamiliaService fservice;
    //cliente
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
    //comentario
    @FXML
    private JFXTextField tfComment;
    //producto/servicio
    @FXML
    private JFXTextField tfProducto;
    @FXML
    private TableView<ProductoCotizacion> tvProducto;
    @FXML
    private TableColumn<ProductoCotizacion, String> tcCodigo;
    @FXML
    private TableColumn<ProductoCotizacion, String> tcDescripcion;
    @FXML
    private TableColumn<ProductoCotizacion, Double> tcCantidad;
    @FXML
    private TableColumn<ProductoCotizacion, Double> tcPrecio;
    @FXML
    private TableColumn<ProductoCotizacion, Double> tcDescuento;
    @FXML
    private TableColumn<ProductoCotizacion, Double> tcImpuesto;
    @FXML
    private TableColumn<ProductoCotizacion, Double> tcTotal;
    @FXML
    private JFXButton btnProcesar;
    @FXML
    private JFXButton btnLimpiar;
    @FXML
    private JFXButton btnCloseDialog;
    @FXML
    private JFXButton btnListCot;
    @FXML
    private Label montoRecibido;
    @FXML
    private Label cambio;
    //totales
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
    private JFXDatePicker dateDue;
    /**
     * Client the quote is for; guardar refuses to save while it is null, and it is set by the
     * search dialog, selectClient or loadCotizacion.
     */
    private Cliente clienteActual;
    /**
     * Counter for the codes of manually added lines; onAgregarProducto post-increments it and
     * limpiarGui resets it to 0.
     */
    private int producto_index = 0;

    public boolean Respuesta;
    /**
     * Copied from the main controller in visualize and read by onImprimir when it builds the
     * result dialog.
     */
    public boolean useP;
    /**
     * Copied from the main controller in visualize.
     */
    public boolean pAutomatic;
    private static final DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Rebuilt from facturas each time the client search dialog is about to show; the search
     * field's listener swaps its predicate.
     */
    private FilteredList<Cliente> filter_cliente;
    /**
     * Rebuilt from facturas each time the product search dialog is about to show, like
     * filter_client.
     */
    private FilteredList<Producto> filter_producto;
    /**
     * Owner of the report preview and of the client registration window; setStage replaces it.
     */
    private Stage primaryStage;
    /**
     * These strings are refreshed from the main controller in visualize.
     */
    String username = "";
    String pac = "";
    String sucursal = "";
    String estacion;
    String companyName = "";
    String ruc;
    String phone = "";
    String address = "";
    String printer = "";
    /**
     * True once loadCotizacion has run; guardar then updates cotUpdate instead of creating a new
     * quote.
     */
    boolean isUpdate;
    String pdfbase64_export = "";
    boolean prod = false;
    /**
     * The web-service client and its port are created when the controller is constructed.
     */
    Service service = new Service();
    IService port = service.getBasicHttpBindingIService();
    /**
     * The timestamp is formatted once, at construction. The quoted '-05:00' in the pattern is
     * literal text, so that offset is appended as-is and not taken from the time zone.
     */
    Date fechaHoy = new Date();
    SimpleDateFormat fechaHoyFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
    String fechaE = fechaHoyFormat.format(fechaHoy);
    /**
     * Column whose delete cell calls back to recompute totals.
     */
    @FXML
    private TableColumn<?, ?> tcActions;
    /**
     * Column whose cell opens the per-line edit dialog in updateItems.
     */
    @FXML
    private TableColumn<?, ?> tcActions1;

    /**
     * Runs once after FXML injection. Each cell value factory wraps the row's current values in a
     * new property, so the table only shows a snapshot. Edits therefore go through the commit
     * handlers below, which write into the row model, call refresh() to redraw, and recompute the
     * totals.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // ENTER in the client field opens the client search, pre-filtered by the typed text.
        tfCliente.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                showSearchClient();
            }
        });
        // ENTER in the product field adds the product with that exact code, or opens the product
        // search when there is none.
        tfProducto.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                searchOrInsertProduct();
            }
        });

        tcCodigo.setCellValueFactory(cell
                -> new SimpleStringProperty(cell.getValue().getProducto().getCodigo()));
        tcDescripcion.setCellValueFactory(cell
                -> new SimpleStringProperty(cell.getValue().getProducto().getDescripcion()));
        tcPrecio.setCellValueFactory(cell
                -> new SimpleDoubleProperty(cell.getValue().getProducto().getPrecio()).asObject());
        tcTotal.setCellValueFactory(cell
                -> new SimpleDoubleProperty(cell.getValue().getTotal()).asObject());
        tcTotal.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));

        tcDescuento.setCellValueFactory(cell
                -> new SimpleDoubleProperty(cell.getValue().getDescuento()).asObject());
        tcDescuento.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));

        tcCantidad.setCellValueFactory(cell
                -> new SimpleDoubleProperty(cell.getValue().getCantidad()).asObject());
        tcCantidad.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleQTYConverter()));
        // A null committed value leaves the row unchanged. Otherwise the row total becomes
        // quantity × (price + price × tax / 100), for example 3 × (10 + 0.70) = 32.10; the
        // discount is not part of the row total.
        tcCantidad.setOnEditCommit(value -> {

            if (value.getNewValue() != null) {
                value.getRowValue().setCantidad(value.getNewValue());
                value.getRowValue().setTotal(calculateTotalByNewCantidad(value));
                value.getTableView().refresh();
                actualizarFactura();
                // Deferred so the focus moves only after the table has finished handling the
                // commit.
                Platform.runLater(() -> {
                    this.tfProducto.requestFocus();
                });
            }
        });

        tcImpuesto.setCellValueFactory(cell
                -> new SimpleDoubleProperty(cell.getValue().getProducto().getImpuesto()).asObject());
        // Tax can only be chosen from the four listed percentages.
        tcImpuesto.setCellFactory(ComboBoxTableCell.forTableColumn(
                new PercentageDoubleStringCoverter(), 0.00, 7.00, 10.00, 15.00));
        // The new rate is written onto the row's Producto. The total is recomputed from that rate
        // (price 10, qty 2, rate 10 → 2 × 11 = 22), and the discount amount is rebuilt from the
        // stored percentage.
        tcImpuesto.setOnEditCommit(value -> {

            value.getRowValue().getProducto().setImpuesto(value.getNewValue());
            value.getRowValue().setTotal(calculateTotalByNewImpuesto(value));
            value.getRowValue().setDescuento(calculateDiscountByNewPrecio(value));
            value.getTableView().refresh();
            actualizarFactura();

            Platform.runLater(() -> {
                this.tfProducto.requestFocus();
            });

        });

        tcPrecio.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        // The new price must be stored on the product before both calculations:
        // calculateTotalByNewPrecio takes the tax from the product's price, and
        // calculateDiscountByNewPrecio takes the discount from it. Example: price 20, qty 2, tax 7
        // gives 2 × (20 + 1.40) = 42.80, and 10 % off gives a discount of 2.
        tcPrecio.setOnEditCommit(value -> {
            if (value.getNewValue() != null) {

                value.getRowValue().getProducto().setPrecio(value.getNewValue());
                value.getRowValue().setTotal(calculateTotalByNewPrecio(value));
                value.getRowValue().setDescuento(calculateDiscountByNewPrecio(value));

                value.getTableView().refresh();
                actualizarFactura();
                Platform.runLater(() -> {
                    this.tfProducto.requestFocus();
                });
            }
        });

        tcDescripcion.setCellFactory(TextFieldTableCell.forTableColumn());
        // Only the product description changes, so the totals are not recomputed.
        tcDescripcion.setOnEditCommit(value -> {
            value.getRowValue().getProducto().setDescripcion(value.getNewValue());
            value.getTableView().refresh();
            Platform.runLater(() -> {
                this.tfProducto.requestFocus();
            });
        });

        // The delete cell hands the item to this callback, which only recomputes the totals from
        // the rows then in the table.
        tcActions.setCellFactory(cell -> new BorrarActionTableCell<>((item) -> {
            actualizarFactura();
        }));

        // Opens the edit dialog for that row's description, comment and discount.
        tcActions1.setCellFactory(cell -> new UpdateProductcotActionTableCell<>((item) -> {
            this.updateItems((ProductoCotizacion) item);
        }));
        // These totals are derived by actualizarFactura and parsed back by guardar, so they are
        // not typed in by hand.
        tfSubtotal.setEditable(false);
        tfTotal.setEditable(false);
        tfImpuesto.setEditable(false);

    }

    @FXML
    private void onBuscarCliente(ActionEvent event) {
        showSearchClient();
    }

    /**
     * Opens a modal search over all clients. The checkbox picks both the matched field (RUC via
     * getCliente when checked, razón social otherwise) and how each list cell is shown. On Aceptar
     * the chosen client becomes clienteActual and its data is copied into the form.
     */
    private void showSearchClient() {
        JFXCheckBox checkNombre = new JFXCheckBox("Por RUC");

        TextField search = new TextField();
        search.setMaxWidth(Double.MAX_VALUE);
        search.setPromptText("Filtro para buscar");
        // The search starts from the client field text; the first predicate (set when the dialog
        // shows) matches on getCliente.
        search.setText(tfCliente.getText().trim());
        // Each keystroke replaces the predicate with a case-insensitive substring match on the
        // trimmed text, so empty text shows every client.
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
        clientes.setCellFactory((cell) -> new TextFieldListCell<>(ModelStringConverter.cliente()));

        checkNombre.setOnAction((event) -> {
            if (checkNombre.isSelected()) {
                clientes.setCellFactory((cell) -> new TextFieldListCell<>(ModelStringConverter.cliente()));
            } else {
                clientes.setCellFactory((cell) -> new TextFieldListCell<>(ModelStringConverter.clienteRS()));
            }
            Platform.runLater(() -> search.requestFocus());
        });

        VBox root = new VBox(hbx, clientes);
        root.setSpacing(10);
        root.setPadding(new Insets(10d));
        VBox.setVgrow(clientes, Priority.ALWAYS);

        Dialog<Cliente> dialog = new Dialog<>();
        dialog.setTitle("Buscar cliente");
        dialog.setHeaderText("Escriba lo que desea buscar...");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true);

        // The client list is loaded from the service each time the dialog is about to show, so
        // newly registered clients appear.
        dialog.setOnShowing(e -> {
            fillListFilter(clientes, () -> {
                filter_cliente = new FilteredList<>(FXCollections.observableArrayList(facturas.findAllClients()));
                filter_cliente.setPredicate(c -> c.getCliente().toLowerCase().contains(tfCliente.getText().trim().toLowerCase()));
                return filter_cliente;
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

        // ENTER accepts the selection and ESC cancels, the same as the default and cancel buttons.
        clientes.setOnKeyPressed(k -> {
            if (k.getCode().equals(KeyCode.ENTER)) {
                buttonOne.fire();
                tfProducto.requestFocus();
            } else if (k.getCode().equals(KeyCode.ESCAPE)) {
                buttonTwo.fire();
            }
        });

        clientes.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && mouseEvent.getClickCount() == 2) {
                    buttonOne.fire();
                    tfProducto.requestFocus();
                }
            }
        });

        dialog.setOnShown(e -> {
            Platform.runLater(() -> {
                clientes.requestFocus();
            });
        });

        // If Aceptar is pressed with no selection the converter returns null, so showAndWait gives
        // an empty Optional and the form is left as it was.
        dialog.setResultConverter(b -> b == btnOk ? clientes.getSelectionModel().getSelectedItem() : null);

        Optional<Cliente> result = dialog.showAndWait();
        if (result.isPresent()) {
            clienteActual = result.get();
            tfCliente.setText(clienteActual.getCliente());
            tfRazonSocial.setText(clienteActual.getRazonSocial());
            tfDireccion.setText(clienteActual.getDireccion());
            tfTelefono.setText(clienteActual.getTelefono());
            tfEmail.setText(clienteActual.getEmail());
        }
        // The focus returns to the product field whether or not a client was chosen.
        Platform.runLater(() -> {
            this.tfProducto.requestFocus();
        });

    }

    @FXML
    private void onBuscarProducto(ActionEvent event) {
        searchOrInsertProduct();
    }

    /**
     * An exact code match adds a row at once; otherwise the search dialog decides.
     * startEditProduct runs in both cases, so after a cancelled search whichever row is last is
     * put into quantity edit.
     */
    private void searchOrInsertProduct() {

        String productCode = tfProducto.getText().trim();
        Producto product = ps.findByCodigo(productCode);
        if (product == null) {
            showSearchProduct();

        } else {
            addProduct(Optional.of(product));
            actualizarFactura();
        }
        startEditProduct();
    }

    /**
     * Same layout as the client search, over findAllProducts(false). The checkbox switches between
     * matching by code and by description, and an accepted product is added as a new row.
     */
    private void showSearchProduct() {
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
        // The list is bound to whatever filter_producto holds now; the onShowing handler then
        // builds a fresh list and hands it to fillListFilter.
        productos.setItems(filter_producto);
        productos.setPrefWidth(350);
        productos.setPrefHeight(200);
        productos.setCellFactory((cell) -> new TextFieldListCell<>(ModelStringConverter.producto()));

        checkNombre.setOnAction((event) -> {
            if (checkNombre.isSelected()) {
                productos.setCellFactory((cell) -> new TextFieldListCell<>(ModelStringConverter.producto()));
            } else {
                productos.setCellFactory((cell) -> new TextFieldListCell<>(ModelStringConverter.productoDesc()));
            }
            Platform.runLater(() -> search.requestFocus());
        });

        HBox hbx = new HBox(search, checkNombre);
        hbx.setSpacing(5);
        hbx.setAlignment(Pos.CENTER);
        HBox.setHgrow(search, Priority.ALWAYS);

        VBox root = new VBox(hbx, productos);
        root.setSpacing(10);
        root.setPadding(new Insets(10d));
        VBox.setVgrow(productos, Priority.ALWAYS);

        Dialog<Producto> dialog = new Dialog<>();
        dialog.setTitle("Buscar producto");
        dialog.setHeaderText("Escriba lo que desea buscar...");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true);

        dialog.setOnShowing(e -> {
            fillListFilter(productos, () -> {
                filter_producto = new FilteredList<>(FXCollections.observableArrayList(facturas.findAllProducts(false)));
                // The first predicate matches on code, using the product field text.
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

        // Unlike the client search, ENTER only accepts here; the focus is moved by the runLater
        // after showAndWait.
        productos.setOnKeyPressed(k -> {
            if (k.getCode().equals(KeyCode.ENTER)) {
                buttonOne.fire();
            } else if (k.getCode().equals(KeyCode.ESCAPE)) {
                buttonTwo.fire();
            }
        });

        productos.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && mouseEvent.getClickCount() == 2) {
                    buttonOne.fire();
                }
            }
        });

        dialog.setOnShown(e -> {
            Platform.runLater(() -> {
                productos.requestFocus();
            });
        });

        dialog.setResultConverter(b -> b == btnOk ? productos.getSelectionModel().getSelectedItem() : null);

        Optional<Producto> result = dialog.showAndWait();
        if (result.isPresent()) {
            addProduct(result);
        }
        Platform.runLater(() -> {
            this.tfProducto.requestFocus();

        });
        // Runs even when the dialog was cancelled; with no new row the totals come out the same.
        actualizarFactura();
    }

    /**
     * Callers only pass a present Optional. The new row has quantity 1 and copies the product's
     * tax rate. Its total is price + price × tax / 100, for example 25 + 1.75 = 26.75.
     */
    private void addProduct(Optional<Producto> result) {
        double _impuesto = result.get().getPrecio() * (result.get().getImpuesto() / 100.00);
        ProductoCotizacion pf = new ProductoCotizacion();
        pf.setCantidad(1d);
        pf.setProducto(result.get());
        pf.setImpuesto(result.get().getImpuesto());
        pf.setTotal(pf.getCantidad() * (pf.getProducto().getPrecio() + _impuesto));
        tvProducto.getItems().add(pf);
        // Cleared so the next code can be typed straight away.
        tfProducto.clear();
    }

    //Factura
    @FXML
    private boolean onImprimir(Cotizacion factura) {
        boolean result = false;
        try {
            List<ProductoCotizacion> data = tvProducto.getItems().stream().collect(Collectors.toList());
            for (int count = 0; count < data.size(); count++) {
                ProductoCotizacion pf = data.get(count);
            }
            String tipoPago = "10";
            String generateCUFE = "";
            EnviarResponse respuesta = new EnviarResponse();
            Cotizacion f = factura;
            // Set before the save, so the stored record already carries state 1.
            f.setEstado(1);
            facturas.save(f);
            result = true;
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Cotización Procesada ");
            alert.setHeaderText("Número de Cotización: " + f.getNumero());

            Button btnPDF = new Button("Descargar Cotización");
            btnPDF.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILE_PDF_ALT, "16"));
            btnPDF.setMaxWidth(220);
            btnPDF.setMinWidth(220);
            btnPDF.setMaxHeight(80);
            btnPDF.setMinHeight(80);
            btnPDF.setStyle("-fx-font-size:14px;");

            // Each click builds and shows the report again, while the alert stays open.
            btnPDF.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {

                    openReport(f);

                }
            });

            VBox root = new VBox();
            root.setAlignment(Pos.CENTER);
            root.setSpacing(10);
            root.setPadding(new Insets(10d));

            if (useP) {
                root.getChildren().addAll(btnPDF);
            } else {
                root.getChildren().addAll(btnPDF);
            }
            alert.getDialogPane().setContent(root);
            alert.showAndWait();

        } catch (ClientTransportException ex) {
            System.err.println(ex);
            Dialogs.error((StackPane) parent, "Error al generar la cotización", "Verifique su conexión");
            result = false;
        } catch (Exception e) {
            System.err.println(e);
            Dialogs.error((StackPane) parent, "Error al generar la cotización", "No se ha prodido procesar la cotización.");
            result = false;

        }
        return result;
    }

    /**
     * Reports are only produced while the authentication manager returns user info; a JRException
     * is printed and not passed on.
     */
    public <T> void previewReport(String name, List<T> data, Map<String, Object> params) {
        try {
            GestionPosAuthenticationManager loginManager = ctx.getBean(GestionPosAuthenticationManager.class);
            if (loginManager.userInfo() != null) {
                printReport(new JRBeanCollectionDataSource(data), name, params);
            }
        } catch (JRException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the compiled report named filename from /resources/reports and fills it with params
     * and the row data. On an os.name of exactly "Mac OS X" it writes cotizacion.pdf to the
     * working directory and runs "open" on it. Elsewhere it shows a JRViewerFX window that is
     * modal to primaryStage and blocks until closed.
     */
    private void printReport(JRBeanCollectionDataSource data, String filename, Map<String, Object> params) throws JRException {
        InputStream is = getClass().getResourceAsStream("/resources/reports/" + filename + ".jasper");
        JasperReport reporte = (JasperReport) JRLoader.loadObject(is);
        JasperPrint print = JasperFillManager.fillReport(reporte, params, data);

        String os = System.getProperty("os.name");
        if (os.equals("Mac OS X")) {
            try {

                File outDir = new File("jasperoutput");
                outDir.mkdirs();

                // The relative name puts the PDF in the working directory, replacing any earlier
                // file of that name.
                JasperExportManager.exportReportToPdfFile(print, "cotizacion.pdf");
                Runtime.getRuntime().exec("open cotizacion.pdf");
            } catch (IOException ex) {
                Logger.getLogger(GestionPosController.class.getName()).log(Level.SEVERE, null, ex);
            }

        } else {
            JRViewerFX view = new JRViewerFX(print);
            view.setPadding(new Insets(8d));
            Scene scene = new Scene(view, 800d, 600d);
            scene.getStylesheets().add(getClass().getResource("/resources/css/report.css").toExternalForm());
            Stage preview = new Stage();
            preview.initOwner(primaryStage);
            preview.initModality(Modality.WINDOW_MODAL);
            preview.setScene(scene);
            preview.setTitle("GestionPOS - Reportes");
            preview.getIcons().addAll(GestionPos.icons());
            preview.showAndWait();
        }
    }

    private Map<String, Object> mapProducto(ProductoCotizacion pf) {
        Producto p = pf.getProducto();
        // Each key becomes a field of one report row. For qty 2, price 10 and tax 7, TOTAL is 20 +
        // 1.40 = 21.40; the line discount is not subtracted.
        final Map<String, Object> map = new HashMap<>();
        map.put("CODIGO", p.getCodigo());
        map.put("PRECIO", p.getPrecio());
        map.put("IMPUESTO", p.getImpuesto());
        map.put("DESCRIPCION", p.getDescripcion());
        map.put("CANTIDAD", pf.getCantidad());
        map.put("COMENTARIO", pf.getComentario());
        // Quantity times price plus its tax, as the list prints a stored quotation.
        map.put("TOTAL", pf.getCantidad() * p.getPrecio() + (pf.getCantidad() * p.getPrecio() * p.getImpuesto()) / 100);
        return map;
    }

    public void openReport(Cotizacion c) {
        // Each row is a HashMap. Every line of the quote gives its own report row, even when two
        // lines have the same code, price, tax, description, quantity, comment and total.
        List<Map<String, Object>> pc = c.getProductos().stream()
                .map(this::mapProducto)
                .collect(Collectors.toList());
        JRBeanCollectionDataSource source = new JRBeanCollectionDataSource(pc);
        // Client fields come from the quote's client, and NUMERO carries the client's phone while
        // PRESUPUESTO carries the quote number. Subtotal, tax, discount and total are the stored
        // quote values, not recomputed from the rows.
        Map<String, Object> params = new HashMap<>();
        // The en-US locale makes the report format numbers the way the form's currency fields do.
        Locale locale = new Locale("en", "US");
        params.put("REPORT_LOCALE", locale);
        params.put("RUC", c.getCliente().getCliente());
        params.put("CLIENTE", c.getCliente().getRazonSocial());
        params.put("NUMERO", c.getCliente().getTelefono());
        params.put("DIR", c.getCliente().getDireccion());
        params.put("PRESUPUESTO", c.getNumero());
        params.put("FECHA", c.getFecha());
        params.put("VENCE", c.getVence());
        params.put("COMMENT", c.getComment());
        // Company data is read from the main controller when the report is built, not from the
        // copies taken in visualize.
        params.put("USERNAME", mainController.getUsername());
        params.put("COMPANY", mainController.getCompany());
        params.put("RUCCOMPANY", mainController.getRUC());
        params.put("ADDRESSCOMPANY", mainController.getAddress());
        params.put("PHONECOMPANY", mainController.getPhone());
        params.put("DVCOMPANY", mainController.getDV());
        params.put("SUBTOTAL", c.getSubtotal());
        params.put("ITBMS", c.getImpuesto());
        params.put("DESCUENTO", c.getDescuento());
        params.put("TOTAL", c.getTotal());

        previewReport("cotizacion", pc, params);
    }

    @FXML
    private void onGuardar(ActionEvent event) {
        // New quotes start in state 0 until onImprimir saves them as state 1.
        guardar(0);
    }

    /**
     * Opens the client registration form in an application-modal window, handing it the location
     * services and cs. When that window closes for any reason, selectClient asks whether to use
     * the last registered client. setStage makes this window the new primaryStage, so later
     * previews and registration windows are owned by it.
     */
    @FXML
    private void onNewClient(ActionEvent event) throws IOException {
        try {
            FXMLLoader fl = new FXMLLoader();
            fl.setLocation(getClass().getResource("/cma/gestionpos/fxml/ClienteFERegistrar.fxml"));
            Parent parent = fl.load();
            Parent root = fl.<Parent>getRoot();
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
     * OK loads cs.lastClient() into clienteActual and the form. Any other answer, including
     * closing the alert, clears the client and its fields.
     */
    public void selectClient() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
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

    /**
     * Switches the main view to the quotation list.
     */
    @FXML
    private void onSearchFact(ActionEvent event) {
        mainController.showView("ListaCotizaciones");
    }

    /**
     * Saves the form with a client required. In both branches, if any contact field differs from
     * the stored client, all four are copied and the client is saved first, and the returned
     * instance replaces clienteActual. Email is compared with Objects.equals; the other three are
     * compared by calling equals on the stored value. The quote is built from the table and from
     * the totals parsed back out of the formatted fields, then shown in FacturaDialog; only a true
     * answer saves it.
     */
    private void guardar(int estado) {
        if (clienteActual == null) {
            Dialogs.error((StackPane) parent, "Sin cliente", "Seleccione el Cliente.");
            return;
        }

        int x = 0;
        //Editar
        if (isUpdate) {
            if (!clienteActual.getRazonSocial().equals(tfRazonSocial.getText())
                    || !clienteActual.getDireccion().equals(tfDireccion.getText())
                    || !Objects.equals(clienteActual.getEmail(), tfEmail.getText())
                    || !clienteActual.getTelefono().equals(tfTelefono.getText())) {
                clienteActual.setRazonSocial(tfRazonSocial.getText());
                clienteActual.setDireccion(tfDireccion.getText());
                clienteActual.setTelefono(tfTelefono.getText());
                clienteActual.setEmail(tfEmail.getText());
                clienteActual = cs.save(clienteActual);
            }
            // Collecting into a Set drops rows that ProductoCotizacion's equals treats as equal
            // and does not keep the table order.
            Set<ProductoCotizacion> items = tvProducto.getItems().stream().collect(Collectors.toSet());
            cotUpdate.setCliente(clienteActual);
            cotUpdate.setProductos(items);
            // The quote date is reset to today on update as well.
            cotUpdate.setFecha(LocalDate.now());
            // textNumber turns "$1,234.50" back into 1234.5.
            cotUpdate.setSubtotal(textNumber(tfSubtotal));
            cotUpdate.setTotal(textNumber(tfTotal));
            cotUpdate.setImpuesto(textNumber(tfImpuesto));
            cotUpdate.setDescuento(textNumber(tfDecuento));
            cotUpdate.setComment(tfComment.getText().trim());
            cotUpdate.setVence(dateDue.getValue());
            // The client may already have been saved at this point, and cotUpdate already changed
            // in memory, even if the dialog is then declined.
            Dialog<Boolean> dialog = FacturaDialog.createCot(cotUpdate);
            dialog.showAndWait().ifPresent(res -> {
                if (res) {
                    facturas.update(cotUpdate);
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Cotización Actualizada");
                    alert.setHeaderText("Número de Cotización: " + cotUpdate.getNumero());

                    Button btnClose = new Button("Cerrar Ventana");
                    btnClose.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.CLOSE, "16"));
                    btnClose.setMaxWidth(220);
                    btnClose.setMinWidth(220);
                    btnClose.setMaxHeight(80);
                    btnClose.setMinHeight(80);
                    btnClose.setStyle("-fx-font-size:14px;");

                    // Closes the alert and then the window that holds this form.
                    btnClose.setOnAction(new EventHandler() {
                        @Override
                        public void handle(Event event) {
                            Node source = (Node) event.getSource();
                            Stage stage = (Stage) source.getScene().getWindow();
                            stage.close();
                            Stage dialogStage = (Stage) tfCliente.getScene().getWindow();
                            dialogStage.close();
                        }
                    });

                    VBox root = new VBox();
                    root.setAlignment(Pos.CENTER);
                    root.setSpacing(10);
                    root.setPadding(new Insets(10d));
                    root.getChildren().addAll(btnClose);

                    alert.getDialogPane().setContent(root);
                    alert.showAndWait();
                }
            });
        } else {

            if (!clienteActual.getRazonSocial().equals(tfRazonSocial.getText())
                    || !clienteActual.getDireccion().equals(tfDireccion.getText())
                    || !Objects.equals(clienteActual.getEmail(), tfEmail.getText())
                    || !clienteActual.getTelefono().equals(tfTelefono.getText())) {
                clienteActual.setRazonSocial(tfRazonSocial.getText());
                clienteActual.setDireccion(tfDireccion.getText());
                clienteActual.setTelefono(tfTelefono.getText());
                clienteActual.setEmail(tfEmail.getText());
                clienteActual = cs.save(clienteActual);
            }
            Set<ProductoCotizacion> items = tvProducto.getItems().stream().collect(Collectors.toSet());
            Double total = textNumber(tfTotal);
            Cotizacion factura = new Cotizacion();
            factura.setCliente(clienteActual);
            factura.setProductos(items);
            factura.setFecha(LocalDate.now());
            factura.setSubtotal(textNumber(tfSubtotal));
            factura.setTotal(textNumber(tfTotal));
            factura.setImpuesto(textNumber(tfImpuesto));
            factura.setDescuento(textNumber(tfDecuento));
            factura.setComment(tfComment.getText().trim());
            factura.setVence(dateDue.getValue());
            // This is the state passed in by the caller, which is 0 from onGuardar.
            factura.setEstado(estado);
            Dialog<Boolean> dialog = FacturaDialog.createCot(factura);
            dialog.showAndWait().ifPresent(res -> {
                if (res) {
                    // The number is refreshed from the last stored one at confirmation time, not
                    // taken from when the form opened. For example, a last stored "0000000041"
                    // gives "0000000042".
                    updateNumFac();
                    factura.setNumero(tfFaccturaNo.getText().trim());
                    if (onImprimir(factura)) {
                        factura.setEstado(1);
                    } else {
                        factura.setEstado(estado);
                    }
                    // onImprimir sets estado to 1 on this same object before it saves it and
                    // returns true once the save succeeded. If the save or anything before it
                    // fails, estado is set back and the form keeps its contents for another try.
                    if (factura.getEstado() == 1) {
                        // After a successful save the form is cleared and shows the next free
                        // number.
                        updateNumFac();
                        limpiarGui();
                        clienteActual = null;
                    }

                }
            });

            Platform.runLater(() -> this.tfCliente.requestFocus());
        }

    }

    /**
     * Clears the form and returns the focus to the client field.
     */
    @FXML
    private void onLimpiar(ActionEvent event) {
        limpiarGui();
        Platform.runLater(() -> {
            this.tfCliente.requestFocus();
        });
    }

    private void showAlert(String msg) {

        Alert dg = new Alert(Alert.AlertType.ERROR);
        dg.setTitle("Error al guardar");
        dg.setHeaderText("Compo requerido");
        dg.setContentText(msg);
        dg.showAndWait();
    }

    /**
     * Resets the rows, totals, client fields and comment, sets the due date to today and restarts
     * manual line codes at 0000. The quote number field is left as it is.
     */
    private void limpiarGui() {
        tvProducto.getItems().clear();
        tfSubtotal.clear();
        tfImpuesto.clear();
        tfTotal.clear();
        dateDue.setValue(LocalDate.now());
        tfCliente.clear();
        tfRazonSocial.clear();
        tfEmail.clear();
        tfDireccion.clear();
        tfTelefono.clear();
        tfComment.clear();
        tfDecuento.clear();
        tfProducto.clear();
        tfCliente.clear();
        producto_index = 0;
        clienteActual = null;
    }

    /**
     * Removes "$" and "," and parses what is left. "$1,070.00" gives 1070.0, and empty or
     * non-numeric text gives 0.
     */
    private Double textNumber(TextField field) {

        try {
            String text = field.getText().replaceAll("\\$", "").replaceAll(",", "");
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * Pushes the spinner's typed text through its value factory's converter. It does nothing for a
     * non-editable spinner or a missing factory or converter.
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
     * Opens a non-blocking modal window to edit one row's description, a comment of up to 100
     * characters, and a per-unit discount amount. All changes are applied only by the Guardar
     * handler, which then recomputes the totals, refreshes the table and closes the window.
     */
    private void updateItems(ProductoCotizacion item) {
        Label lblDetalles = new Label("Descripción del producto:");

        Label lblComentario = new Label("Comentario del producto:");
        Label lblSegmento = new Label("Seleccione Segmento:");
        Label lblFamilia = new Label("Seleccione Familia:");
        
        Label lblDescuento = new Label("Descuento: (Ingrese el monto de descuento a aplicar en el producto)");
        /**
         * Hacer el label en bold
         */
        lblFamilia.setStyle("-fx-font-weight: bold");
        lblSegmento.setStyle("-fx-font-weight: bold");
        lblDescuento.setStyle("-fx-font-weight: bold");
        lblComentario.setStyle("-fx-font-weight: bold");

        double initValue = 0d;
        int valueSelected = 0;

        // The stored discount amount is shown only when a percentage has been recorded; otherwise
        // the field starts at 0.
        if (item.getPor_descuento() == null) {
            initValue = 0d;
        } else {
            initValue = item.getDescuento();
        }
        TextField descuento = new TextField();
        descuento.setText(String.valueOf(initValue));
        descuento.setEditable(true);

        TextArea message = new TextArea();
        message.setText(item.getProducto().getDescripcion());

        //comentario producto
        TextArea commentProducto = new TextArea();
        int MAX_CHARS = 100;
        // Any change that would make the comment longer than 100 characters, typed or pasted, is
        // rejected as a whole.
        commentProducto.setTextFormatter(new TextFormatter<String>(change
                -> change.getControlNewText().length() <= MAX_CHARS ? change : null
        ));
        commentProducto.setText(item.getComentario());
        //end comentario producto
        descuento.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                return;
            }
        });

        // Segments are loaded once per dialog, upper-cased; selecting one reloads the family box
        // from findBySegmento.
        JFXComboBox segmentobox = new JFXComboBox();
        JFXComboBox familia = new JFXComboBox();
        ObservableList<Segmento> segmentos = FXCollections.observableArrayList(sservice.findAll());
        for (Segmento s : segmentos) {
            segmentobox.getItems().add(new Segmento(s.getId().intValue(), s.getName().toUpperCase(), s.getCode()));
        }
        // For make first item in the combobox -segments - be selected when load
        segmentobox.getSelectionModel().selectFirst();
        segmentobox.valueProperty().addListener(new ChangeListener<Segmento>() {
            @Override
            public void changed(ObservableValue<? extends Segmento> observable, Segmento oldValue, Segmento newValue) {
                //When segment selected, loading families
                Segmento s_seleted = (Segmento) segmentobox.getSelectionModel().getSelectedItem();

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

        // Description and comment are written before the discount is parsed, so they stay even if
        // the discount is rejected. Text that is not a number makes parseDouble throw, and the
        // rest of the handler does not run.
        btnAceptar.setOnAction(event -> {
            item.getProducto().setDescripcion(message.getText());
            item.setComentario(commentProducto.getText());
            double montoDescuento = Double.parseDouble(descuento.getText());
            // The discount is per unit and may not exceed the unit price. The stored percentage is
            // amount × 100 / price, for example 5 on 50 gives 10; a price of 0 stores 0.
            if (montoDescuento > item.getProducto().getPrecio()) {
                showError("Error en descuento", "El monto del descuento no puede ser mayor al precio del producto.");
            } else {
                item.setDescuento(montoDescuento);
                item.setPor_descuento(item.getProducto().getPrecio() == 0d ? 0d
                        : montoDescuento * 100 / item.getProducto().getPrecio());
            }

            //traer la familia seleccionada
            Familia f_seleted = (Familia) familia.getSelectionModel().getSelectedItem();
            Segmento s_seleted = (Segmento) segmentobox.getSelectionModel().getSelectedItem();
            // Reached after a rejected discount as well, so the window closes in both cases.
            actualizarFactura();
            tvProducto.refresh();
            btnCancelar.fire();
            this.tfProducto.requestFocus();
        });

        btnCancelar.setOnAction(event -> {
            ((Button) event.getSource()).getScene().getWindow().hide();
        });

        HBox bar = new HBox(lblInfo, btnCancelar, btnAceptar);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setSpacing(10);

        VBox root = new VBox(lblDetalles, message, lblComentario, commentProducto, lblDescuento, descuento, bar);
        root.setSpacing(16d);
        root.setPadding(new Insets(16d));
        VBox.setVgrow(message, Priority.ALWAYS);
        Scene escene = new Scene(root, 600d, 540d);
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.setScene(escene);
        stage.setTitle("Editar Producto");
        stage.getIcons().addAll(GestionPos.icons());
        // show() returns at once, so updateItems itself changes nothing in the row.
        stage.show();
    }

    /**
     * Recomputes the four totals from the rows; the rows' own total values are not used. Subtotal
     * is the sum of price × qty and discount the sum of discount × qty. When the product has a tax
     * rate, tax is (price − discount) × rate / 100 × qty; otherwise the row's own rate applies to
     * the full price. Example: price 10, qty 3, discount 1, rate 7 gives tax 1.89, subtotal 30,
     * discount 3 and total 30 + 1.89 − 3 = 28.89.
     */
    private void actualizarFactura() {
        Double total = 0d;
        Double discount = 0d;
        // The en-US currency format produces text like "$1,234.50", which textNumber can read
        // back.
        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
        DecimalFormat decfor = new DecimalFormat("0.00");
        Double impuesto = 0d;
        for (int i = 0; i < tvProducto.getItems().size(); i++) {

            if (tvProducto.getItems().get(i).getProducto().getImpuesto() == null) {
                if (tvProducto.getItems().get(i).getImpuesto() != null && tvProducto.getItems().get(i).getImpuesto() > 0) {
                    impuesto += tvProducto.getItems().get(i).getProducto().getPrecio()
                            * (tvProducto.getItems().get(i).getImpuesto() / 100)
                            * tvProducto.getItems().get(i).getCantidad();
                }
            } else {
                if (tvProducto.getItems().get(i).getProducto().getImpuesto() > 0) {
                    impuesto += (tvProducto.getItems().get(i).getProducto().getPrecio() - tvProducto.getItems().get(i).getDescuento())
                            * (tvProducto.getItems().get(i).getProducto().getImpuesto() / 100)
                            * tvProducto.getItems().get(i).getCantidad();
                }
            }
            total += tvProducto.getItems().get(i).getProducto().getPrecio() * tvProducto.getItems().get(i).getCantidad();
            discount += tvProducto.getItems().get(i).getDescuento() * tvProducto.getItems().get(i).getCantidad();
        }

        tfSubtotal.setText(nf.format(total));
        tfImpuesto.setText(nf.format(impuesto));
        tfDecuento.setText(nf.format(discount));
        //re-format double values
        String roundImpuesto = decfor.format(impuesto);
        impuesto = Double.parseDouble(roundImpuesto);
        tfTotal.setText(nf.format(total + impuesto - discount));

    }

    /**
     * Adds a placeholder line with a generated code: producto_index 0 gives "0000" and 12 gives
     * "0012". Its price is 1 and its product tax rate 7, so actualizarFactura adds a tax of 0.07.
     * The row's own total starts at 1 until an edit commits.
     */
    @FXML
    private void onAgregarProducto(ActionEvent event) {

        //codigo 
        String code = StringUtils.leftPad(Integer.toString(producto_index++), 4, "0");
        Producto producto = new Producto();
        producto.setCodigo(code);
        producto.setDescripcion("DETALLE PRODUCTO");
        producto.setPrecio(1d);
        producto.setExistencia(0d);
        producto.setImpuesto(7d);
        producto.setCosto(0d);
        producto.setReference(Boolean.TRUE);
        ProductoCotizacion pf = new ProductoCotizacion();
        pf.setCantidad(1d);
        pf.setTotal(1d);
        pf.setProducto(producto);
        tvProducto.getItems().add(pf);
        startEditProduct();
        actualizarFactura();
    }

    /**
     * The sleep runs on a separate thread so the FX thread is not blocked; the table calls then
     * run back on the FX thread through runLater. They act on the last row, which is the one just
     * added in the add paths.
     */
    private void startEditProduct() {
        //wait briefly, then start editing the quantity of the last row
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
     * Runs each time the view is shown. It takes the next quote number, clears the form and copies
     * the user, station and company settings from the main controller.
     */
    @Override
    public void visualize(Parent parent) {
        super.visualize(parent);
        updateNumFac();
        limpiarGui();
        username = mainController.getUsername();
        sucursal = mainController.getSucursal();
        estacion = mainController.getEstacion();
        printer = mainController.getImpresora();
        companyName = mainController.getCompany();
        ruc = mainController.getRUC();
        phone = mainController.getPhone();
        address = mainController.getAddress();
        pAutomatic = mainController.getPrintAutomatic();
        useP = mainController.getUsePrint();
        prod = mainController.getProd();

    }

    /**
     * Parses the last stored number as an int and adds one, with none giving 1 → "0000000001". The
     * result is left-padded with zeros to 10 digits; leftPad does not cut longer numbers, and text
     * that is not an int makes parseInt throw.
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
     * Uses the committed quantity and the product's current price and rate. Qty 4, price 5, rate
     * 10 gives 4 × 5.50 = 22.
     */
    private Double calculateTotalByNewCantidad(TableColumn.CellEditEvent<ProductoCotizacion, Double> value) {
        ProductoCotizacion _pf = value.getRowValue();
        double _impuesto = _pf.getProducto().getPrecio() * (_pf.getProducto().getImpuesto() / 100);
        return value.getNewValue() * (_pf.getProducto().getPrecio() + _impuesto);
    }

    /**
     * The tax part uses the product's stored price, so the caller must set the new price first for
     * both parts to agree.
     */
    private Double calculateTotalByNewPrecio(TableColumn.CellEditEvent<ProductoCotizacion, Double> value) {
        ProductoCotizacion _pf = value.getRowValue();
        double _impuesto = _pf.getProducto().getPrecio() * (_pf.getProducto().getImpuesto() / 100);
        return _pf.getCantidad() * (value.getNewValue() + _impuesto);
    }

    /**
     * Rebuilds the per-unit discount amount from the stored percentage and the current price:
     * price 40 at 25 % gives 10. With no percentage it returns 0, which clears any amount.
     */
    private Double calculateDiscountByNewPrecio(TableColumn.CellEditEvent<ProductoCotizacion, Double> value) {
        ProductoCotizacion _pf = value.getRowValue();
        double discount = 0d;
        if (_pf.getPor_descuento() != null) {
            discount = _pf.getProducto().getPrecio() * _pf.getPor_descuento() / 100;
        }
        return discount;
    }

    /**
     * The tax part uses the committed rate, not the product's. Price 10, qty 2 and rate 15 give 2
     * × 11.50 = 23.
     */
    private Double calculateTotalByNewImpuesto(TableColumn.CellEditEvent<ProductoCotizacion, Double> value) {
        ProductoCotizacion _pf = value.getRowValue();

        double _impuesto = _pf.getProducto().getPrecio() * (value.getNewValue() / 100);
        return _pf.getCantidad() * (_pf.getProducto().getPrecio() + _impuesto);
    }

    /**
     * Builds a fixed-width line: one tax character, the price as eight integer and two decimal
     * digits with the dot removed, and the quantity as five plus three digits followed by a space.
     * The description comes last. Price 12.5, qty 2 and rate 7 give "!" + "0000001250" + "00002000
     * " + description. The decimal separator is forced to '.' so that removing it works in any
     * default locale.
     */
    public String facturarArticulo(Float precio, Float cantidad, Double impuesto, String descripcion) {
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        simbolos.setDecimalSeparator('.');
        String comando = getCodigoImpuesto(impuesto);
        DecimalFormat fmt = new DecimalFormat("00000000.00");
        fmt.setDecimalFormatSymbols(simbolos);
        comando = comando + fmt.format(precio).replace(".", "");
        fmt = new DecimalFormat("00000.000 ");
        fmt.setDecimalFormatSymbols(simbolos);
        comando = comando + fmt.format(cantidad).replace(".", "");
        comando = comando + descripcion;
        return comando;
    }

    /**
     * Rates are matched by exact equality. Null or 0 gives a space, 7, 10 and 15 each have their
     * own character, and any other rate gets the same character as 7.
     */
    private String getCodigoImpuesto(Double impuesto) {
        if (impuesto == null || impuesto == 0d) {
            return " ";
        }
        if (impuesto == 7d) {
            return "!";
        }
        if (impuesto == 10d) {
            return "\"";
        }
        if (impuesto == 15d) {
            return "#";
        }
        return "!";
    }

    /**
     * Shows or hides the received-amount and change labels together.
     */
    private void changePagoFields(Boolean state) {
        montoRecibido.setVisible(state);
        cambio.setVisible(state);
    }

    /**
     * Puts the form into update mode: it relabels the process button, hides clear and list, shows
     * close, and sets isUpdate. It also replaces the services with those passed in. The Optional
     * must be present, because get() is called on it. The stored products are added to whatever
     * rows are already in the table, and the totals are recomputed from those rows rather than
     * taken from the stored quote.
     */
    void loadCotizacion(Optional<Cotizacion> cot, String dialog, CotizacionService cotizacionService, ProductoService productoService, ClienteService clienteService) {
        //change text from button
        btnProcesar.setText("Actualizar");
        btnLimpiar.setVisible(false);
        btnListCot.setVisible(false);
        btnCloseDialog.setVisible(true);

        isUpdate = true;
        //get instance of the service
        facturas = cotizacionService;
        ps = productoService;
        cs = clienteService;
        //asign the values
        cotUpdate = cot.get();
        clienteActual = cot.get().getCliente();
        tfCliente.setText(clienteActual.getCliente());
        tfRazonSocial.setText(clienteActual.getRazonSocial());
        tfDireccion.setText(clienteActual.getDireccion());
        tfTelefono.setText(clienteActual.getTelefono());
        tfEmail.setText(clienteActual.getEmail());
        dateDue.setValue(cot.get().getVence());
        tfComment.setText(cot.get().getComment());
        tfFaccturaNo.setText(cot.get().getNumero());
        tvProducto.getItems().addAll(cot.get().getProductos());
        actualizarFactura();
        Platform.runLater(() -> this.tfProducto.requestFocus());
    }

    /**
     * Closes the window that holds the form, which in update mode is the dialog that
     * loadCotizacion prepared.
     */
    @FXML
    void closeDialog(ActionEvent event) {
        Stage dialogStage = (Stage) tfCliente.getScene().getWindow();
        dialogStage.close();
    }

}
