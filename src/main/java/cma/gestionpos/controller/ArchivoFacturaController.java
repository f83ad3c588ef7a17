/*
 * Runs the invoice entry screen. The user picks or types a client, adds product rows to the table,
 * and edits quantity, price, tax rate and description in the cells, or discount and comment in a
 * popup. After every change, actualizarFactura recomputes subtotal, tax, discount and total from
 * the rows and writes them as US currency text, which textNumber later parses back. Saving
 * validates the form, builds a Factura and asks for confirmation through FacturaDialog. It then
 * sends the sale to the fiscal printer through Tfhka and stores the invoice only when printing
 * reports success. clienteActual, numeroFiscal and the two filtered lists are shared across these
 * methods, so the order of calls matters.
 */
package cma.gestionpos.controller;

import cma.gestionpos.GestionPos;
import cma.gestionpos.gui.BorrarActionTableCell;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.FacturaDialog;
import cma.gestionpos.gui.ModelStringConverter;
import cma.gestionpos.gui.PercentageDoubleStringCoverter;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.gui.UpdateProductActionTableCell;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.FacturaService;
import cma.gestionpos.service.ProductoService;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextField;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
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
import javafx.scene.control.DialogEvent;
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
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tfhka.PrinterStatus;
import tfhka.pa.S1PrinterData;
import tfhka.pa.Tfhka;

@Component
public class ArchivoFacturaController extends BaseController implements Initializable {

  @Autowired private FacturaService facturas;

  @Autowired private ProductoService ps;

  @Autowired private ClienteService cs;

  @FXML private JFXTextField tfCliente;

  @FXML private JFXTextField tfRazonSocial;

  @FXML private JFXTextField tfDireccion;

  @FXML private JFXTextField tfTelefono;

  @FXML private JFXTextField tfComment;

  @FXML private JFXTextField tfProducto;

  @FXML private TableView<ProductoFactura> tvProducto;

  @FXML private TableColumn<ProductoFactura, String> tcCodigo;

  @FXML private TableColumn<ProductoFactura, String> tcDescripcion;

  @FXML private TableColumn<ProductoFactura, Double> tcCantidad;

  @FXML private TableColumn<ProductoFactura, Double> tcPrecio;

  @FXML private TableColumn<ProductoFactura, Double> tcDescuento;

  @FXML private TableColumn<ProductoFactura, Double> tcImpuesto;

  @FXML private TableColumn<ProductoFactura, Double> tcTotal;

  @FXML private Label tipoPago;

  @FXML private JFXComboBox<String> cbxTipoPago;

  @FXML private JFXTextField tfMontoRecibido;

  @FXML private Label montoRecibido;

  @FXML private JFXTextField tfCambio;

  @FXML private Label cambio;

  @FXML private JFXTextField tfFaccturaNo;

  @FXML private JFXTextField tfSubtotal;

  @FXML private JFXTextField tfImpuesto;

  @FXML private JFXTextField tfTotal;

  @FXML private JFXTextField tfDecuento;

  @FXML private JFXDatePicker tfFecha;

  @FXML private TableColumn<?, ?> tcActions;
  
  @FXML private TableColumn<?, ?> tcActions1;

  @FXML private JFXCheckBox cbxPagoCredito;

  /*Datos del cliente*/
  private Cliente clienteActual;
  /**
   * Counter behind the placeholder codes made by onAgregarProducto. limpiarGui resets it to 0, so
   * the codes start again at "0000" on each new invoice.
   */
  private int producto_index = 0;
  /*Impresora fiscal*/
  private Tfhka Impresora;
  /**
   * Holds the result of the latest SendCmd call. Each printer command overwrites it.
   */
  public boolean Respuesta;
  private String Output = "";
  /**
   * Written by onImprimir once the sale is printed and read by the confirmation callback in
   * guardar. It stays null when the number could not be read.
   */
  private String numeroFiscal;
  private PrinterStatus StatusError;
  /**
   * Two fixed decimals, used for the change shown in tfCambio.
   */
  private static final DecimalFormat df = new DecimalFormat("0.00");
  /*Filtros*/
  private FilteredList<Cliente> filter_cliente;
  /**
   * This list and filter_cliente are rebuilt each time their search dialog shows. The search-text
   * listeners read the field, so they act on the newest list.
   */
  private FilteredList<Producto> filter_producto;
  /*Obtener la informacion de la factura desde la impresora*/
  private S1PrinterData EstatusS1;
  /*Stage*/
  private Stage primaryStage;

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    // Enter in the client field opens the client search dialog.
    tfCliente.setOnKeyPressed(
        event -> {
          if (event.getCode().equals(KeyCode.ENTER)) {
            showSearchClient();
          }
        });

    // Enter in the product field tries an exact code match first and opens the search dialog only
    // on a miss.
    tfProducto.setOnKeyPressed(
        event -> {
          if (event.getCode().equals(KeyCode.ENTER)) {
            searchOrInsertProduct();
          }
        });
    // Each cell value factory wraps a fresh property around the current model value. The table
    // does not observe later model changes, which is why every commit handler calls refresh().
    tcCodigo.setCellValueFactory(
        cell -> new SimpleStringProperty(cell.getValue().getProducto().getCodigo()));

    tcDescripcion.setCellValueFactory(
        cell -> new SimpleStringProperty(cell.getValue().getProducto().getDescripcion()));

    tcPrecio.setCellValueFactory(
        cell -> new SimpleDoubleProperty(cell.getValue().getProducto().getPrecio()).asObject());

    tcDescuento.setCellValueFactory(
        cell -> new SimpleDoubleProperty(cell.getValue().getDescuento()).asObject());

    tcTotal.setCellValueFactory(
        cell -> new SimpleDoubleProperty(cell.getValue().getTotal()).asObject());
    tcTotal.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));

    tcCantidad.setCellValueFactory(
        cell -> new SimpleDoubleProperty(cell.getValue().getCantidad()).asObject());
    tcCantidad.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
    // When the converter yields null, the handler ignores the commit and the old quantity stays.
    // Focus goes back to the product field through runLater, so it moves after the cell edit has
    // finished.
    tcCantidad.setOnEditCommit(
        value -> {
          // Actualizara el producto que es una referencia, y actualizara el modelo de la gridview
          // asi que la gridview necesitara un call para que se actualice la vista.
          if (value.getNewValue() != null) {
            value.getRowValue().setCantidad(value.getNewValue());
            value.getRowValue().setTotal(calculateTotalByNewCantidad(value));
            value.getTableView().refresh();
            actualizarFactura();
            Platform.runLater(tfProducto::requestFocus);
          }
        });

    tcImpuesto.setCellValueFactory(
        cell -> new SimpleDoubleProperty(cell.getValue().getProducto().getImpuesto()).asObject());
    // The only rates offered are 0, 7, 10 and 15. These are the same values that getCodigoImpuesto
    // maps to distinct printer codes.
    tcImpuesto.setCellFactory(
        ComboBoxTableCell.forTableColumn(
            new PercentageDoubleStringCoverter(), 0d, 7d, 10d, 15d));

    // The new rate is stored on the shared Producto before the total is computed. Both the invoice
    // totals and the printed line read the rate from the product.
    tcImpuesto.setOnEditCommit(
        value -> {
          // update product
          value.getRowValue().getProducto().setImpuesto(value.getNewValue());
          // update total
          value.getRowValue().setTotal(calculateTotalByNewImpuesto(value));

          value.getTableView().refresh();
          actualizarFactura();
          Platform.runLater(tfProducto::requestFocus);
        });

    tcPrecio.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
    // The price is written to the product before calculateTotalByNewPrecio runs. That method reads
    // the price back for the tax, so the tax reflects the new price.
    tcPrecio.setOnEditCommit(
        value -> {
          // Actualizara el producto que es una referencia, y actualizara el modelo de la gridview
          // asi que la gridview necesitara un call para que se actualice la vista.
          if (value.getNewValue() != null) {
            value.getRowValue().getProducto().setPrecio(value.getNewValue());
            value.getRowValue().setTotal(calculateTotalByNewPrecio(value));
            value.getTableView().refresh();
            actualizarFactura();
            Platform.runLater(tfProducto::requestFocus);
          }
        });

    tcDescripcion.setCellFactory(TextFieldTableCell.forTableColumn());
    // A description change touches no amount, so the totals are not recomputed. The new text still
    // reaches the printer, because onImprimir reads the product description.
    tcDescripcion.setOnEditCommit(
        value -> {
          value.getRowValue().getProducto().setDescripcion(value.getNewValue());
          value.getTableView().refresh();
          Platform.runLater(tfProducto::requestFocus);
        });

    // Whatever the action cell does with its row, the callback then recomputes the invoice totals.
    tcActions.setCellFactory(
        cell ->
            new BorrarActionTableCell<>(
                item -> {
                  actualizarFactura();
                }));

    // Opens the edit popup for the row whose button was pressed.
    tcActions1.setCellFactory(
        cell ->
            new UpdateProductActionTableCell<>(item -> {
            				updateItems((ProductoFactura) item);
        }));

    tfFecha.setValue(LocalDate.now());
    // The total fields are read-only because actualizarFactura owns their text, and guardar parses
    // them back with textNumber.
    tfSubtotal.setEditable(false);
    tfTotal.setEditable(false);
    tfImpuesto.setEditable(false);

    // A single printer object serves the controller's lifetime. onImprimir opens and closes the
    // port around each sale.
    Impresora = new Tfhka();

    // "Seleccionar" is a placeholder that guardar rejects unless the sale is on credit. The order
    // also matters: the credit listener's selectNext lands on "Efectivo".
    cbxTipoPago
        .getItems()
        .addAll("Seleccionar", "Efectivo", "Cheque", "TC", "Tarjeta Debito", "ACH", "Yappy");
    cbxTipoPago.getSelectionModel().selectFirst();

    // Recomputes the change on each keystroke in the received amount. Example: 20 received against
    // "$19.26" gives "$ 0.74". Any result of zero or less shows "$ 0". Editing the rows does not
    // rerun this listener.
    tfMontoRecibido
        .textProperty()
        .addListener(
            (observable, oldValue, newValue) -> {

              Double montoRecibidoValue = textNumber(tfMontoRecibido);
              Double totalValue = textNumber(tfTotal);

              Double result = montoRecibidoValue - totalValue;

              if (result > 0) {
                tfCambio.setText("$ " + df.format(result));
              } else {
                tfCambio.setText("$ 0");
              }
            });

    // Checking credit hides the payment type and resets it to "Seleccionar". Unchecking it selects
    // "Efectivo", the entry right after the placeholder.
    cbxPagoCredito
        .selectedProperty()
        .addListener(
            (observable, oldValue, newValue) -> {

              cbxTipoPago.setVisible(!newValue);
              tipoPago.setVisible(!newValue);

              cbxTipoPago.getSelectionModel().selectFirst();

              if (!newValue) {
                cbxTipoPago.getSelectionModel().selectNext();
              }
            });
  }

  @FXML
  private void onBuscarCliente(ActionEvent event) {
    showSearchClient();
  }

  /**
   * An editable Spinner keeps typed text in its editor until it is committed. This converts the
   * text with the factory's converter and sets it as the value, so the value listener sees the
   * typed number.
   */
  private <T> void commitEditorText(Spinner<T> spinner) {
    if (!spinner.isEditable()) return;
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
   * Opens a modal window to edit one row's description, comment and discount percentage. Only
   * Guardar writes the description and comment and recomputes the row's discount and total. The
   * percentage, however, reaches the item as soon as the spinner value changes.
   */
  private void updateItems(ProductoFactura item) {

    Label lblDetalles = new Label("Descripción del producto:");
    Label lblComentario = new Label("Comentario del producto:");
    Label lblDescuento =
        new Label("% Descuento: (Ingrese el % de descuento a aplicar en el producto)");

    lblDetalles.setStyle("-fx-font-weight: bold");
    lblComentario.setStyle("-fx-font-weight: bold");
    lblDescuento.setStyle("-fx-font-weight: bold");

    double initValue = 0.0;
    @SuppressWarnings("unused")
    int valueSelected = 0;
    // A row that has never had a percentage starts the spinner at 0.
    if (item.getPor_descuento() == null) {
      initValue = 0.0;
    } else {
      initValue = item.getPor_descuento();
    }

    // The spinner is limited to 0 through 100 percent.
    Spinner<Double> descuento = new Spinner<>(0.0, 100.0, initValue);
    descuento.setEditable(true);

    TextArea message = new TextArea();
    message.setText(item.getProducto().getDescripcion());

    final int MAX_CHARS = 40;
    TextArea commentProducto = new TextArea();
    // A change that would make the comment longer than 40 characters is rejected by returning
    // null, and the text stays as it was.
    commentProducto.setTextFormatter(
        new TextFormatter<String>(
            change ->
                (change.getControlNewText().length() <= MAX_CHARS) ? change : null));
    commentProducto.setText(item.getComentario());

    // When the spinner loses focus, the typed text is committed. Gaining focus does nothing.
    descuento
        .focusedProperty()
        .addListener(
            (observable, oldValue, newValue) -> {

              if (newValue) {
                return;
              }

              commitEditorText(descuento);
            });

    // Writes the percentage to the item right away. A value changed and then left with Cerrar
    // stays on the item, although descuento and the total are not recomputed.
    descuento
        .valueProperty()
        .addListener(
            new ChangeListener<Double>() {
              @Override
              public void changed(
                  ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                item.setPor_descuento(newValue);
              }
            });

    Button btnAceptar = new Button("Guardar");
    Button btnCancelar = new Button("Cerrar");

    MaterialDesignIconView icon2 =
        new MaterialDesignIconView(MaterialDesignIcon.CHECKBOX_MULTIPLE_MARKED_OUTLINE);

    btnAceptar.setGraphic(icon2);

    MaterialDesignIconView icon3 = new MaterialDesignIconView(MaterialDesignIcon.CLOSE);

    btnCancelar.setGraphic(icon3);

    Label lblInfo = new Label("");

    lblInfo.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(lblInfo, Priority.ALWAYS);

    btnAceptar.setOnAction(
        v -> {
          item.getProducto().setDescripcion(message.getText());
          item.setComentario(commentProducto.getText());
          item.setPor_descuento(descuento.getValue());

          // Works per unit. Example: precio 20, 10 %, cantidad 3, impuesto 7. That gives descuento
          // 2, tax (20 - 2) × 0.07 × 3 = 3.78, and a total of 60 - 2 × 3 + 3.78 = 57.78.
          if (descuento.getValue() >= 0) {
            // Create a currency format
            NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));

            DecimalFormat df = new DecimalFormat("#.##");

            double pordesc = descuento.getValue();
            pordesc = pordesc / 100;

            double totalDes = item.getProducto().getPrecio() * pordesc;
            double newTotal = item.getProducto().getPrecio() * item.getCantidad();

            double _impuesto =
                (item.getProducto().getPrecio() - totalDes)
                    * (item.getProducto().getImpuesto() / 100);
            _impuesto = _impuesto * item.getCantidad();

            // The per-unit discount is rounded to at most two decimals by formatting it with
            // "#.##" and parsing the text back before it is stored.
            totalDes = Double.valueOf(df.format(totalDes));
            item.setDescuento(totalDes);
            newTotal = newTotal - (totalDes * item.getCantidad());
            item.setTotal(newTotal + _impuesto);
          }

          // The invoice totals are recomputed before the table repaints. Firing Cerrar then reuses
          // its handler to hide this window.
          actualizarFactura();
          tvProducto.refresh();
          btnCancelar.fire();
          tfProducto.requestFocus();
        });

    // Hides whichever window holds the button, which is the popup created below.
    btnCancelar.setOnAction(
        v -> {
          ((Button) v.getSource()).getScene().getWindow().hide();
        });

    HBox bar = new HBox(lblInfo, btnCancelar, btnAceptar);
    bar.setAlignment(Pos.CENTER_RIGHT);
    bar.setSpacing(10);

    VBox root = new VBox(lblDetalles, message, lblComentario, commentProducto, lblDescuento, descuento, bar);
    root.setSpacing(16);
    root.setPadding(new Insets(16));

    VBox.setVgrow(message, Priority.ALWAYS);

    Scene escene = new Scene(root, 450, 320);

    Stage stage = new Stage();
    // The stage is application-modal, but show() returns at once, so updateItems finishes before
    // the user acts. All later work happens in the button handlers.
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.setResizable(false);
    stage.setScene(escene);
    stage.setTitle("Editar Producto");
    stage.getIcons().addAll(GestionPos.icons());
    stage.show();
  }

  /**
   * Shows a filterable client list and, on Aceptar, copies the chosen client into clienteActual
   * and into the four client fields. The dialog blocks until it is closed.
   */
  private void showSearchClient() {

    JFXCheckBox checkNombre = new JFXCheckBox("Por RUC");

    TextField search = new TextField();
    search.setMaxWidth(Double.MAX_VALUE);
    search.setPromptText("Filtro para buscar");
    // The text is set before the listener is attached, so filter_cliente is not touched until
    // onShowing has built it.
    search.setText(tfCliente.getText().trim());
    search
        .textProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              // With "Por RUC" checked, the filter matches on getCliente. Otherwise it matches on
              // the business name. Both ignore case and surrounding spaces.
              if (checkNombre.isSelected()) {
                filter_cliente.setPredicate(
                    c -> c.getCliente().toLowerCase().contains(newValue.trim().toLowerCase()));
              } else {
                filter_cliente.setPredicate(
                    c ->
                        c.getRazonSocial().toLowerCase().contains(newValue.trim().toLowerCase()));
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

    // Switches the list display between the cliente and clienteRS converters so it follows the
    // field being filtered.
    checkNombre.setOnAction(
        value -> {
          if (checkNombre.isSelected()) {
            clientes.setCellFactory(
                cell -> new TextFieldListCell<>(ModelStringConverter.cliente()));
          } else {
            clientes.setCellFactory(
                cell -> new TextFieldListCell<>(ModelStringConverter.clienteRS()));
          }
          Platform.runLater(search::requestFocus);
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

    // The client list is reloaded from the service on each showing. It is first filtered by
    // getCliente against the text of tfCliente, even though "Por RUC" starts unchecked.
    dialog.setOnShowing(
        event -> {
          fillListFilter(
              clientes,
              () -> {
                filter_cliente =
                    new FilteredList<>(
                        FXCollections.observableArrayList(facturas.findAllClients()));
                filter_cliente.setPredicate(
                    c ->
                        c.getCliente()
                            .toLowerCase()
                            .contains(tfCliente.getText().trim().toLowerCase()));
                return filter_cliente;
              });
        });
    dialog
        .getDialogPane()
        .getStylesheets()
        .add(this.getClass().getResource("/resources/css/dialog.css").toExternalForm());

    ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
    ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
    dialog.getDialogPane().getButtonTypes().add(btnOk);
    dialog.getDialogPane().getButtonTypes().add(btnCl);

    Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
    buttonOne.setDefaultButton(true);
    Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
    buttonTwo.setCancelButton(true);

    // Enter accepts the selection and Escape cancels, so the list can be driven from the keyboard.
    clientes.setOnKeyPressed(
        event -> {
          if (event.getCode().equals(KeyCode.ENTER)) {
            buttonOne.fire();
            tfProducto.requestFocus();
          } else if (event.getCode().equals(KeyCode.ESCAPE)) {
            buttonTwo.fire();
          }
        });

    dialog.setOnShown(
        v -> {
          Platform.runLater(clientes::requestFocus);
        });

    // Aceptar with no selected row gives null, which showAndWait turns into an empty Optional, as
    // it does for Cancelar.
    dialog.setResultConverter(b -> (b == btnOk ? clientes.getSelectionModel().getSelectedItem() : null));

    Optional<Cliente> result = dialog.showAndWait();

    // With no result, clienteActual and the client fields keep their previous values.
    if (result.isPresent()) {
      clienteActual = result.get();
      tfCliente.setText(clienteActual.getCliente());
      tfRazonSocial.setText(clienteActual.getRazonSocial());
      tfDireccion.setText(clienteActual.getDireccion());
      tfTelefono.setText(clienteActual.getTelefono());
    }
    Platform.runLater(tfProducto::requestFocus);
  }

  @FXML
  private void onBuscarProducto(ActionEvent event) {
    searchOrInsertProduct();
  }

  /**
   * An exact code match adds the row directly. Otherwise the search dialog decides.
   */
  private void searchOrInsertProduct() {
    String productCode = tfProducto.getText().trim();
    Producto product = ps.findByCodigo(productCode);
    if (product == null) {
      showSearchProduct();
    } else {
      addProduct(Optional.of(product));
    }
    // Runs even when the search was cancelled, and then puts the last existing row into quantity
    // edit.
    startEditProduct();
  }

  /**
   * Works like the client search: "Por código" filters on the code and otherwise on the
   * description. Aceptar adds the chosen product as a new row.
   */
  private void showSearchProduct() {

    JFXCheckBox checkNombre = new JFXCheckBox("Por código");

    TextField search = new TextField();
    search.setPromptText("Filtro para buscar");
    search.setText(tfProducto.getText().trim());
    search
        .textProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              if (checkNombre.isSelected()) {
                filter_producto.setPredicate(
                    c -> c.getCodigo().toLowerCase().contains(newValue.trim().toLowerCase()));
              } else {
                filter_producto.setPredicate(
                    c ->
                        c.getDescripcion()
                            .toLowerCase()
                            .contains(newValue.trim().toLowerCase()));
              }
            });

    ListView<Producto> productos = new ListView<>();
    productos.setItems(filter_producto);
    productos.setPrefWidth(350);
    productos.setPrefHeight(200);
    productos.setCellFactory(cell -> new TextFieldListCell<>(ModelStringConverter.producto()));

    checkNombre.setOnAction(
        value -> {
          if (checkNombre.isSelected()) {
            productos.setCellFactory(
                cell -> new TextFieldListCell<>(ModelStringConverter.producto()));
          } else {
            productos.setCellFactory(
                cell -> new TextFieldListCell<>(ModelStringConverter.productoDesc()));
          }
          Platform.runLater(search::requestFocus);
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

    // The product list is reloaded on each showing, using findAllProducts(false), and first
    // filtered by code against the text of tfProducto.
    dialog.setOnShowing(
        event -> {
          fillListFilter(
              productos,
              () -> {
                filter_producto =
                    new FilteredList<>(
                        FXCollections.observableArrayList(facturas.findAllProducts(false)));
                filter_producto.setPredicate(
                    c ->
                        c.getCodigo()
                            .toLowerCase()
                            .contains(tfProducto.getText().trim().toLowerCase()));
                return filter_producto;
              });
        });
    dialog
        .getDialogPane()
        .getStylesheets()
        .add(this.getClass().getResource("/resources/css/dialog.css").toExternalForm());

    ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
    ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
    dialog.getDialogPane().getButtonTypes().add(btnOk);
    dialog.getDialogPane().getButtonTypes().add(btnCl);

    Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
    buttonOne.setDefaultButton(true);
    Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
    buttonTwo.setCancelButton(true);

    productos.setOnKeyPressed(
        k -> {
          if (k.getCode().equals(KeyCode.ENTER)) {
            buttonOne.fire();
          } else if (k.getCode().equals(KeyCode.ESCAPE)) {
            buttonTwo.fire();
          }
        });

    dialog.setOnShown(
        v -> {
          Platform.runLater(productos::requestFocus);
        });

    dialog.setResultConverter(b -> (b == btnOk ? productos.getSelectionModel().getSelectedItem() : null));

    Optional<Producto> result = dialog.showAndWait();

    // An empty result leaves the table unchanged. addProduct recomputes the totals itself when a
    // product is added.
    if (result.isPresent()) {
      addProduct(result);
    }
    Platform.runLater(tfProducto::requestFocus);
    actualizarFactura();
  }

  /**
   * Adds the product as a new row with cantidad 1 and a total of precio plus tax, then recomputes
   * the totals. Example: precio 10 at 7 % gives 10.70. The Optional must hold a value.
   */
  private void addProduct(Optional<Producto> result) {

    double _impuesto = result.get().getPrecio() * (result.get().getImpuesto() / 100);

    ProductoFactura pf = new ProductoFactura();
    pf.setCantidad(1.0);
    pf.setProducto(result.get());
    pf.setImpuesto(result.get().getImpuesto());
    pf.setTotal(pf.getCantidad() * (pf.getProducto().getPrecio() + _impuesto));
    tvProducto.getItems().add(pf);
    tfProducto.clear();
    actualizarFactura();
  }

  @FXML
  private boolean onImprimir() {
    try {
      // clienteActual must be set. If it is null, the exception is caught below, and the method
      // shows the print error and returns false.
      String ruc = clienteActual.getCliente();
      String name = clienteActual.getRazonSocial();
      String address = clienteActual.getDireccion();
      String phone = clienteActual.getTelefono();
      String comment = tfComment.getText();
      // Opens the port named by mainController. When CheckFprinter fails, the method reports a
      // disconnected printer and stops before sending anything.
      Impresora.OpenFpctrl(mainController.getPortName());
      if (!Impresora.CheckFprinter()) {
        Dialogs.error(
            (StackPane) parent,
            "Impresora desconectada",
            "La impresora se encuentra desconectada.");
        return false;
      }

      Respuesta = Impresora.SendCmd("jR" + ruc);
      Respuesta = Impresora.SendCmd("jS" + name);
      Respuesta = Impresora.SendCmd("j1" + "Direccion: " + address);
      Respuesta = Impresora.SendCmd("j2" + "Telefono: " + phone);
      Respuesta = Impresora.SendCmd("@" + comment);
      // Hacer el proceso generacion de factura
      List<ProductoFactura> data = tvProducto.getItems().stream().collect(Collectors.toList());

      for (int count = 0; count < data.size(); count++) {
        ProductoFactura pf = data.get(count);
        // Price and quantity go to facturarArticulo as floats. The rate is the product's own, the
        // one the table's tax column edits.
        Float precio = pf.getProducto().getPrecio().floatValue();
        Float cantidad = pf.getCantidad().floatValue();
        String nombre = pf.getProducto().getDescripcion();
        Double impuesto = pf.getProducto().getImpuesto();

        String product = facturarArticulo(precio, cantidad, impuesto, nombre);
        Respuesta = Impresora.SendCmd(product);

        // The discount is sent as cantidad × descuento. Example: 2 × 1.5 formats with "%10.2f" as
        // "      3.00", which becomes "      300" once the point is removed. That is already nine
        // characters, so "%8s" adds nothing, and the spaces become zeros: "000000300".
        // String.format uses the default locale, so a ',' decimal separator is removed too.
        if (pf.getDescuento() > 0) {
          // Monto del descuento sin punto decimal, rellenado con ceros a la izquierda
          String pordes =
              String.format(
                      "%8s",
                      String.format(
                              "%10.2f",
                              pf.getCantidad().doubleValue() * pf.getDescuento().doubleValue())
                          .replaceAll("[.,]", ""))
                  .replaceAll("\\s", "0");
          Respuesta = Impresora.SendCmd("q-" + pordes);
        }
        // A row comment is sent as its own command right after the item.
        if (pf.getComentario() != null) {
          Respuesta = Impresora.SendCmd("@" + pf.getComentario());
        } else {
          System.out.println("");
        }
      }

      Respuesta = Impresora.SendCmd("3");

      // This local shadows the tipoPago label field. It holds the combo's selected text.
      String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();

      // Efectivo 101, Cheque 102, TC 103, Tarjeta Debito 104, ACH 106. Any other selection sends
      // 105, including Yappy and the "Seleccionar" placeholder left by credit sales.
      if (tipoPago.equals("Efectivo")) {
        Respuesta = Impresora.SendCmd("101");
      } else if (tipoPago.equals("Cheque")) {
        Respuesta = Impresora.SendCmd("102");
      } else if (tipoPago.equals("TC")) {
        Respuesta = Impresora.SendCmd("103");
      } else if (tipoPago.equals("Tarjeta Debito")) {
        Respuesta = Impresora.SendCmd("104");
      }else if (tipoPago.equals("ACH")) {
        Respuesta = Impresora.SendCmd("106");
      } else {
        Respuesta = Impresora.SendCmd("105");
      }
      
      try {
        // Obtener el numero fiscal creado
        numeroFiscal = null;
        EstatusS1 = Impresora.getS1PrinterData();
        StatusError = Impresora.getPrinterStatus();
        
        // A nonzero printer error code shows the printer's own description, closes the port and
        // returns false.
        if (StatusError.getPrinterErrorCode() != 0) {
          Dialogs.error(
                  (StackPane) parent, "Error al imprimir", StatusError.getPrinterErrorDescription());
          Impresora.CloseFpctrl();
          return false;
        }

        // If reading the status throws, the error is shown, but the method still closes the port
        // and returns true with numeroFiscal left null. guardar stores an empty fiscal number in
        // that case.
        numeroFiscal = "" + EstatusS1.getLastInvoiceNumber();
      } catch (Exception e) {
        Dialogs.error(
              (StackPane) parent,
              "Error",
              "Ha ocurrido un error al obtener el número fiscal.");
      }

      Impresora.CloseFpctrl();

      Platform.runLater(tfCliente::requestFocus);
      
      return true;
    } catch (Exception e) {
      Dialogs.error(
              (StackPane) parent,
              "Error al imprimir",
              "No se ha podido imprimir la factura.");
      return false;
    }
  }

  @FXML
  private void onGuardar(ActionEvent event) {
    // State 0 is the starting estado. It becomes 1 only after a successful print.
    guardar(0);
  }

  @FXML
  private void onNewClient(ActionEvent event) {
	  
	  // The type chosen in mainController decides which client registration view opens.
	  if(mainController.getTypeFac().equals("Impresora Fiscal")) {
		  mainController.showView("newClient");
	  } else {
		  mainController.showView("clienteFERegistrar");
	  }
  }

  public void setStage(Stage temp) {
    primaryStage = temp;
  }

  @FXML
  private void onSearchFact(ActionEvent event) {
	  // The invoice list view is picked by the same type check as onNewClient.
	  if(mainController.getTypeFac().equals("Impresora Fiscal")) {
		  mainController.showView("listaFacturas");
	  } else {
		  mainController.showView("listaFacturasFE");
	  }
  }

  /**
   * Validates the form, builds a Factura with the given estado and shows FacturaDialog. On
   * confirmation it prints and saves only when printing succeeds. Each failed check shows an error
   * and returns before any printing.
   */
  private void guardar(int estado) {
    // No client was picked from the search, so one is created from the typed fields. Business name
    // and RUC must not be empty, and the RUC must not already exist.
    if (clienteActual == null) {
      Cliente clientE = new Cliente();
      clientE.setRazonSocial(tfRazonSocial.getText());
      clientE.setDireccion(tfDireccion.getText());
      clientE.setTelefono(tfTelefono.getText());
      clientE.setCliente(tfCliente.getText());
      clientE.setSaldo(0d);

      if (clientE.getRazonSocial().isEmpty()) {
        showError("Nuevo cliente", "El campo Razón Social no puede estar vacío. ");
        return;
      }

      if (clientE.getCliente().isEmpty()) {
        showError("Nuevo cliente", "El campo Ruc no puede estar vacío. ");
        return;
      }

      if (!cs.exist(clientE.getCliente())) {
        cs.save(clientE);
        clienteActual = cs.save(clientE);
      } else {
        System.out.println(cs.exist(clientE.getCliente()));
        showError("Nuevo cliente", "Ya existe un cliente con el RUC: " + clientE.getCliente());
        // With a duplicate RUC, clienteActual stays null, and the next check also stops the save.
        clienteActual = null;
      }
    }

    if (clienteActual == null) {
      Dialogs.error((StackPane) parent, "Falta un campo", "Ingrese los datos del cliente.");
      return;
    }

    if (tfFaccturaNo.getText().trim().isEmpty()) {
      Dialogs.error(
          (StackPane) parent, "Falta No. factura", "Se requiere indicar el número de factura.");
      return;
    }

    // A picked client whose name, address or phone was edited in the form is saved with the new
    // values. The RUC is not compared.
    if (!clienteActual.getRazonSocial().equals(tfRazonSocial.getText())
        || !clienteActual.getDireccion().equals(tfDireccion.getText())
        || !clienteActual.getTelefono().equals(tfTelefono.getText())) {
      // actualizar cliente
      clienteActual.setRazonSocial(tfRazonSocial.getText());
      clienteActual.setDireccion(tfDireccion.getText());
      clienteActual.setTelefono(tfTelefono.getText());
      clienteActual = cs.save(clienteActual);
    }

    Set<ProductoFactura> items = tvProducto.getItems().stream().collect(Collectors.toSet());

    String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();

    // A payment type is required unless the sale is on credit.
    if ("Seleccionar".equals(tipoPago) && !cbxPagoCredito.selectedProperty().getValue()) {
      Dialogs.error((StackPane) parent, "Falta un campo", "Seleccione el tipo de pago.");
      return;
    }

    Double montoRecibidoValue = textNumber(tfMontoRecibido);
    Double totalValue = textNumber(tfTotal);
    // Only non-credit cash sales need the received amount to cover the total. Example: 15 received
    // against "$19.26" is refused.
    if (montoRecibidoValue < totalValue && !cbxPagoCredito.selectedProperty().getValue() && "Efectivo".equals(tipoPago)) {
      Dialogs.error((StackPane) parent, "Monto ingresado", "El monto recibido es inferior al total.");
      return;
    }

    Factura factura = new Factura();
    factura.setCliente(clienteActual);
    factura.setProductos(items);
    factura.setNumero(tfFaccturaNo.getText().trim());
    factura.setFecha(tfFecha.getValue());
    factura.setSubtotal(textNumber(tfSubtotal));
    factura.setTotal(textNumber(tfTotal));
    factura.setImpuesto(textNumber(tfImpuesto));
    factura.setDescuento(textNumber(tfDecuento));
    factura.setComment(tfComment.getText().trim());
    factura.setPagoCredito(cbxPagoCredito.isSelected());
    
    factura.setDevuelta(false);
    
    // Credit sales are stored with type "Crédito" and as unpaid. All others keep the chosen type
    // and are marked paid.
    if (!cbxPagoCredito.selectedProperty().getValue()) {
      factura.setTipoPago(tipoPago);
    } else {
      factura.setTipoPago("Crédito");
    }

    if(cbxPagoCredito.isSelected()) {
      factura.setPagado(false);
    } else {
      factura.setPagado(true);
    }
    
    factura.setEstado(estado);

    Dialog<Boolean> dialog = FacturaDialog.create(factura);
    dialog
        .showAndWait()
        .ifPresent(
            res -> {
              if (res) {
                // Printing runs only when the dialog returns true. A failed print leaves estado at
                // the value passed in.
                if (onImprimir()) {
                  factura.setEstado(1);
                }else {
                System.out.println("NO SE COMPLETO LA IMPRESIION");
                }

                if (numeroFiscal != null) {
                	factura.setNumeroFiscal(numeroFiscal);
                } else {
                	factura.setNumeroFiscal("");
                }

                // Solo guarda la informacion en caso
                // de que se ejecute la emision de la factura en la impresora.
                if (factura.getEstado() == 1) {
                  // Once the invoice is saved, the next number is loaded and the form is cleared.
                  // clearing also resets clienteActual, so the next sale starts without a client.
                  facturas.save(factura);
                  updateNumFac();
                  limpiarGui();

                  clienteActual = null;
                }
              }
            });

    // Runs after the dialog has closed, whatever the outcome.
    Platform.runLater(tfCliente::requestFocus);
  }

  @FXML
  private void onLimpiar(ActionEvent event) {
    limpiarGui();
    Platform.runLater(tfCliente::requestFocus);
  }

  private void showAlert(String msg) {
    Alert dg = new Alert(Alert.AlertType.ERROR);
    dg.setTitle("Error al guardar");
    dg.setHeaderText("Compo requerido");
    dg.setContentText(msg);

    dg.showAndWait();
  }

  /**
   * Clears the rows, totals, client, comment and payment fields and resets the date to today.
   * tfFaccturaNo is not cleared, so the number loaded by updateNumFac stays.
   */
  private void limpiarGui() {
    tvProducto.getItems().clear();
    tfSubtotal.clear();
    tfDecuento.clear();
    tfImpuesto.clear();
    tfTotal.clear();
    tfFecha.setValue(LocalDate.now());

    tfCliente.clear();
    tfRazonSocial.clear();
    tfDireccion.clear();
    tfTelefono.clear();

    tfComment.clear();
    tfProducto.clear();
    tfCliente.clear();

    cbxPagoCredito.setSelected(false);
    cbxTipoPago.getSelectionModel().selectFirst();

    tfMontoRecibido.clear();
    tfCambio.clear();

    producto_index = 0;
    clienteActual = null;
  }

  /**
   * Removes "$" and "," before parsing, so "$1,234.50" gives 1234.5. Empty or unparsable text
   * gives 0.0, which lets empty fields pass the amount checks as zero.
   */
  private Double textNumber(TextField field) {
    try {
      String text = field.getText().replaceAll("\\$", "");
      text = text.replaceAll(",", "");
      return Double.parseDouble(text);
    } catch (NumberFormatException e) {
      return 0.0;
    }
  }

  /**
   * Rebuilds all four total fields from the rows' price, quantity, discount and rate. The row's
   * own total value is not used here. Example: precio 10, cantidad 2, descuento 1, 7 % gives
   * subtotal $20.00, tax $1.26, discount $2.00 and total $19.26.
   */
  private void actualizarFactura() {
    Double total = 0.0;
    Double discount = 0.0;

    // Create a currency format
    NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("en", "US"));

    Double impuesto = 0.0;
    for (int i = 0; i < tvProducto.getItems().size(); i++) {
      // When the product has no rate, the row's rate is applied to the full price without the
      // discount. Otherwise the product's rate is applied to the discounted price.
      if (tvProducto.getItems().get(i).getProducto().getImpuesto() == null) {
        if (tvProducto.getItems().get(i).getImpuesto() != null && tvProducto.getItems().get(i).getImpuesto() > 0) {
          impuesto +=
              tvProducto.getItems().get(i).getProducto().getPrecio()
                  * (tvProducto.getItems().get(i).getImpuesto() / 100)
                  * tvProducto.getItems().get(i).getCantidad();
        }
      } else {
        if (tvProducto.getItems().get(i).getProducto().getImpuesto() > 0) {
          impuesto +=
              ((tvProducto.getItems().get(i).getProducto().getPrecio()
                          - tvProducto.getItems().get(i).getDescuento())
                      * (tvProducto.getItems().get(i).getProducto().getImpuesto() / 100))
                  * tvProducto.getItems().get(i).getCantidad();
        }
      }
      // The subtotal is gross of discount. The discount is subtracted only in the final total.
      total +=
          tvProducto.getItems().get(i).getProducto().getPrecio()
              * tvProducto.getItems().get(i).getCantidad();
      discount += tvProducto.getItems().get(i).getDescuento() * tvProducto.getItems().get(i).getCantidad();
    }
    tfSubtotal.setText(nf.format(total));
    tfImpuesto.setText(nf.format(impuesto));
    tfDecuento.setText(nf.format(discount));
    tfTotal.setText(nf.format(total.doubleValue() + impuesto.doubleValue() - discount.doubleValue()));
  }

  @FXML
  private void onAgregarProducto(ActionEvent event) {
    // The codes count up per invoice: the first row gets "0000", the next "0001", and so on.
    String code = StringUtils.leftPad(Integer.toString(producto_index++), 4, "0");
    Producto producto = new Producto();
    producto.setCodigo(code);
    producto.setDescripcion("DETALLE PRODUCTO");
    producto.setPrecio(1d);
    producto.setExistencia(0d);
    producto.setImpuesto(7d);
    producto.setCosto(0d);
    producto.setReference(Boolean.TRUE);
    ProductoFactura pf = new ProductoFactura();
    pf.setCantidad(1d);
    pf.setTotal(1d);
    pf.setProducto(producto);
    tvProducto.getItems().add(pf);

    startEditProduct();
    actualizarFactura();
  }

  /**
   * A separate thread sleeps 50 ms and then runs the edit on the FX thread. The edit therefore
   * happens after the current event has finished and the new row is in the items. It selects,
   * scrolls to and starts editing the quantity of the last row.
   */
  @SuppressWarnings("deprecation")
private void startEditProduct() {
    new Thread(
            () -> {
              try {
                Thread.sleep(50);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              Platform.runLater(
                  () -> {
                    int row = tvProducto.getItems().size() - 1;
                    tvProducto.scrollTo(row);
                    tvProducto.getSelectionModel().select(row);
                    tvProducto.getSelectionModel().focus(row);
                    tvProducto.edit(row, tcCantidad);
                  });
            })
        .start();
  }

  @Override
  public void visualize(Parent parent) {
    // The number is loaded before clearing, and limpiarGui leaves tfFaccturaNo untouched, so the
    // screen opens with the next number and an empty form.
    super.visualize(parent);

    updateNumFac();
    limpiarGui();
  }

  private void updateNumFac() {
    // Buscar cual el proximo numero de factura
    Long nf = facturas.numeroFactura();
    // Left-padded to eight digits: 123 becomes "00000123".
    tfFaccturaNo.setText(StringUtils.leftPad(nf.toString(), 8, '0'));
  }

  /**
   * Uses the new quantity with the current price and rate and ignores the discount. Example:
   * precio 10 at 7 % with quantity 3 gives 32.1.
   */
  private Double calculateTotalByNewCantidad(
      TableColumn.CellEditEvent<ProductoFactura, Double> value) {
    ProductoFactura _pf = value.getRowValue();
    double _impuesto = _pf.getProducto().getPrecio() * (_pf.getProducto().getImpuesto() / 100);
    return value.getNewValue() * (_pf.getProducto().getPrecio() + _impuesto);
  }

  /**
   * The commit handler has already stored the new price, so the tax here is computed on it.
   * Example: quantity 2, new price 10 at 7 % gives 21.4.
   */
  private Double calculateTotalByNewPrecio(
      TableColumn.CellEditEvent<ProductoFactura, Double> value) {
    ProductoFactura _pf = value.getRowValue();
    double _impuesto = _pf.getProducto().getPrecio() * (_pf.getProducto().getImpuesto() / 100);
    return _pf.getCantidad() * (value.getNewValue() + _impuesto);
  }

  /**
   * Uses the new rate with the current price and quantity. Example: precio 10, quantity 2 at 15 %
   * gives 23.
   */
  private Double calculateTotalByNewImpuesto(
      TableColumn.CellEditEvent<ProductoFactura, Double> value) {
    ProductoFactura _pf = value.getRowValue();
    double _impuesto = _pf.getProducto().getPrecio() * (value.getNewValue() / 100);
    return _pf.getCantidad() * (_pf.getProducto().getPrecio() + _impuesto);
  }

  /**
   * Builds one item command: the rate code, then the price as "00000000.00" without the point,
   * then the quantity, then the description. Example: precio 12.5, cantidad 2 gives code +
   * "0000001250" + "00002000 " + descripcion. The trailing space in the quantity pattern is kept
   * as a literal suffix.
   */
  public String facturarArticulo(Float precio, Float cantidad, Double impuesto, String descripcion) {
    DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
    // The separator is forced to '.', so the replace calls below remove it in any default locale.
    simbolos.setDecimalSeparator('.');

    // Obtener el codigo del impuesto
    String comando = this.getCodigoImpuesto(impuesto);

    DecimalFormat fmt = new DecimalFormat("00000000.00");
    fmt.setDecimalFormatSymbols(simbolos);

    // Construir el precio
    comando += fmt.format(precio).replace(".", "");

    fmt = new DecimalFormat("00000.000 ");
    fmt.setDecimalFormatSymbols(simbolos);

    // construir la cantidad
    comando += fmt.format(cantidad).replace(".", "");

    // Concatenar la descripcion
    comando += descripcion;

    return comando;
  }

  /**
   * Rates 0 and null map to " ", 7 to "!", 10 to a double quote and 15 to "#". Any other rate
   * falls back to the same code as 7.
   */
  private String getCodigoImpuesto(Double impuesto) {
    if (impuesto == null || impuesto == 0) {
      return " ";
    } else if (impuesto == 7) {
      return "!";
    } else if (impuesto == 10) {
      return "\"";
    } else if (impuesto == 15) {
      return "#";// Numeral
    } else {
      return "!";
    }
  }
/**
 * Shows the received-amount and change fields only when the selected payment text contains
 * "Efectivo".
 */
@FXML
private void onChangePago(ActionEvent event) {
	String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();

	if (tipoPago.contains("Efectivo")) {
		changePagoFields(true);
	} else {
		changePagoFields(false);
	}

}

/**
 * Toggles both text fields and their labels together, so none of them is visible without the
 * others.
 */
private void changePagoFields(Boolean state) {
	tfMontoRecibido.setVisible(state);
	tfCambio.setVisible(state);
	montoRecibido.setVisible(state);
	cambio.setVisible(state);
}
}
