package cma.gestionpos.controller;
import cma.gestionpos.gui.BorrarActionTableCell;
import cma.gestionpos.gui.ModelStringConverter;
import cma.gestionpos.gui.UpdateProductActionTableCell;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Cotizacion;
import cma.gestionpos.model.Familia;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.model.Segmento;
import cma.gestionpos.service.CotizacionService;
import cma.gestionpos.service.FacturaService;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.WindowEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArchivoFacturaFEController extends BaseController implements Initializable {
    
    @Autowired
    private FacturaService facturas;
    
    @Autowired
    private CotizacionService cotizacionservice;
    
    @FXML
    private JFXTextField tfCliente;
    
    @FXML
    private JFXTextField tfProducto;
    
    @FXML
    private TableView<ProductoFactura> tvProducto;
    
    @FXML
    private Label tipoPago;
    
    @FXML
    private JFXComboBox<String> cbxTipoPago;
    
    @FXML
    private JFXTextField tfMontoRecibido;
    
    @FXML
    private JFXTextField tfCambio;
    
    @FXML
    private JFXTextField tfTotal;
    
    @FXML
    private JFXTextField tfDecuento;
    
    @FXML
    private JFXCheckBox cbxDescuento;
    
    private static final DecimalFormat df = new DecimalFormat("0.00");
    
    /**
     * Same as applyItemEdits, but a discount larger than the product price is refused with an
     * error and the old discount stays. All other fields are still written, and the editor is
     * still dismissed.
     */
    private void applyItemEditsChecked(ProductoFactura item, TextField message, TextArea commentProducto, TextField descuento, TextField lote, TextField formula, TextField vence, TextField cajas, JFXComboBox familia, JFXComboBox segmentobox, Button btnCancelar, ActionEvent event) {
        item.getProducto().setDescripcion(message.getText());
        item.setComentario(commentProducto.getText());
        // Empty or non-numeric text throws NumberFormatException here. Description and comment are
        // already changed by then, and nothing after this point is applied.
        double montoDescuento = Double.parseDouble(descuento.getText());
        System.out.println("precio del item");
        System.out.println(item.getPrecio_item());
        System.out.println(item);
        // Compared against the unit price of the product, not the line total, so a quantity above
        // one does not raise the limit.
        if (montoDescuento > item.getProducto().getPrecio()) {
            showError("Error en descuento", "El monto del descuento no puede ser mayor al precio del producto.");
        } else {
            item.setDescuento(montoDescuento);
        }
        item.setLote(lote.getText());
        item.setFormulacion(formula.getText());
        item.setVence(vence.getText());
        item.setCajas(cajas.getText());
        // Casting a null selection yields null without error. These values are only read after the
        // null checks below, so an empty combo leaves the existing code on the item unchanged.
        Familia f_seleted = (Familia) familia.getSelectionModel().getSelectedItem();
        Segmento s_seleted = (Segmento) segmentobox.getSelectionModel().getSelectedItem();
        if (familia.getSelectionModel().getSelectedItem() != null) {
            item.setCodigo_familia(f_seleted.getCode());
        }
        if (segmentobox.getSelectionModel().getSelectedItem() != null) {
            item.setCodigo_segmento(s_seleted.getCode());
        }
        // The invoice is recalculated before the table is redrawn, so the refreshed row and the
        // totals agree. The cancel button is fired only after every value is stored.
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
     * The event source must be a Button, or the cast throws ClassCastException. The window hidden
     * is the one holding that button.
     */
    private static void hideOwnerWindow(ActionEvent event) {
        ((Button) event.getSource()).getScene().getWindow().hide();
    }
    
    /**
     * Writes every editor field back to the item without checking the discount against the price.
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
     * Dialog result converter. Any button other than okButton, including closing the dialog, gives
     * null. OK with nothing selected also gives null.
     */
    private static Cotizacion selectedBudget(ButtonType okButton, ListView cotizaciones, ButtonType buttonType) {
        return buttonType == okButton ? (Cotizacion) cotizaciones.getSelectionModel().getSelectedItem() : null;
    }
    
    /**
     * runLater defers the focus request until the current event has finished, once the dialog is
     * showing.
     */
    private static void requestListFocus(ListView cotizaciones, DialogEvent event) {
        //Colocar el foco en la lista
        Platform.runLater(() -> cotizaciones.requestFocus());
    }
    
    /**
     * ENTER fires the first button and ESCAPE the second. Other keys are ignored.
     */
    private static void handleOkCancelKey(Button buttonOne, Button buttonTwo, KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            buttonOne.fire();
        } else if (event.getCode().equals(KeyCode.ESCAPE)) {
            buttonTwo.fire();
        }
    }
    
    private FilteredList<Cotizacion> filter_cotizacion;

    /**
     * A new list is fetched and a new FilteredList is assigned each time the dialog is shown.
     * filterBudgets works on this field, so it must not run before this has.
     */
    private void loadBudgetList(ListView cotizaciones, DialogEvent e) {
        fillListFilter(cotizaciones, () -> {
            filter_cotizacion = new FilteredList<>(FXCollections.observableArrayList(cotizacionservice.findNotaCreditoFalse()));
            return filter_cotizacion;
        });
    }
    
    /**
     * Both branches install the same converter, so toggling the check box does not change how
     * budgets are displayed.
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
     * The search text is trimmed and lower-cased, so "  AB " matches "ab12". An empty search
     * matches every entry, because contains("") is always true.
     */
    private void filterBudgets(JFXCheckBox checkNombre, ObservableValue observable, String oldValue, String newValue) {
        if (checkNombre.isSelected()) {
            filter_cotizacion.setPredicate(c -> c.getNumero().toLowerCase().contains(newValue.trim().toLowerCase()));
        } else {
            filter_cotizacion.setPredicate(c -> c.getCliente().getRazonSocial().toLowerCase().contains(newValue.trim().toLowerCase()));
        }
    }

    /**
     * When the new-client window closes, the client search opens again so the client can be
     * picked.
     */
    private void onNewClientClosed(WindowEvent e) {
        selectClient();
    }
    
    private static Producto selectedProduct(ButtonType okButton, ListView productos, ButtonType buttonType) {
        return buttonType == okButton ? (Producto) productos.getSelectionModel().getSelectedItem() : null;
    }
    
    private static void requestProductListFocus(ListView productos, DialogEvent event) {
        //Colocar el foco en la lista
        Platform.runLater(() -> productos.requestFocus());
    }
    
    private static void handleProductKey(Button buttonOne, Button buttonTwo, KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            buttonOne.fire();
        } else if (event.getCode().equals(KeyCode.ESCAPE)) {
            buttonTwo.fire();
        }
    }
    
    private FilteredList<Producto> filter_producto;

    /**
     * The list starts out filtered by the code typed in tfProducto. With that field empty, every
     * product is shown.
     */
    private void loadProductList(ListView productos, DialogEvent e) {
        fillListFilter(productos, () -> {
            filter_producto = new FilteredList<>(FXCollections.observableArrayList(facturas.findAllProducts(false)));
            filter_producto.setPredicate(c -> c.getCodigo().toLowerCase().contains(tfProducto.getText().trim().toLowerCase()));
            return filter_producto;
        });
    }
    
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
    
    private void filterProducts(JFXCheckBox checkNombre, ObservableValue observable, String oldValue, String newValue) {
        if (checkNombre.isSelected()) {
            filter_producto.setPredicate(c -> c.getCodigo().toLowerCase().contains(newValue.trim().toLowerCase()));
        } else {
            filter_producto.setPredicate(c -> c.getDescripcion().toLowerCase().contains(newValue.trim().toLowerCase()));
        }
    }

    private static Cliente selectedClient(ButtonType okButton, ListView clientes, ButtonType buttonType) {
        return buttonType == okButton ? (Cliente) clientes.getSelectionModel().getSelectedItem() : null;
    }
    
    private static void requestClientListFocus(ListView clientes, DialogEvent event) {
        //Colocar el foco en la lista
        Platform.runLater(() -> clientes.requestFocus());
    }
    
    /**
     * Unlike the other dialogs, ENTER also sends focus back to the product field, so the next
     * product can be entered right away.
     */
    private void handleClientKey(Button buttonOne, Button buttonTwo, KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            buttonOne.fire();
            tfProducto.requestFocus();
        } else if (event.getCode().equals(KeyCode.ESCAPE)) {
            buttonTwo.fire();
        }
    }
    
    private FilteredList<Cliente> filter_cliente;

    /**
     * The list starts out filtered by the client code typed in tfCliente. With that field empty,
     * every client is shown.
     */
    private void loadClientList(ListView clientes, DialogEvent e) {
        fillListFilter(clientes, () -> {
            filter_cliente = new FilteredList<>(FXCollections.observableArrayList(facturas.findAllClients()));
            filter_cliente.setPredicate(c -> c.getCliente().toLowerCase().contains(tfCliente.getText().trim().toLowerCase()));
            return filter_cliente;
        });
    }
    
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
    
    private void filterClients(JFXCheckBox checkNombre, ObservableValue observable, String oldValue, String newValue) {
        if (checkNombre.isSelected()) {
            filter_cliente.setPredicate(c -> c.getCliente().toLowerCase().contains(newValue.trim().toLowerCase()));
        } else {
            filter_cliente.setPredicate(c -> c.getRazonSocial().toLowerCase().contains(newValue.trim().toLowerCase()));
        }
    }
    
    /**
     * Only recalculates while the discount check box is selected. Any exception from the
     * recalculation is printed and dropped, so it never leaves the listener while the user is
     * typing.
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
    
    private void onDiscountEditableChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        NumberFormat.getCurrencyInstance(new Locale("en", "US"));
        tfDecuento.setEditable(newValue);
        //Le damos el foco al textbox
        tfDecuento.requestFocus();
    }
    
    /**
     * With the box checked, the payment-type combo is hidden and left on its first entry.
     * Unchecked, it is shown and moved to the second entry.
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
     * Change is received minus total. For example, 100 received against 85.5 shows "$ 14.50". A
     * zero or negative result shows "$ 0", never a negative amount. The decimal separator follows
     * the default locale of df.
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
    
    private TableCell createUpdateProductCell(TableColumn cell) {
        return new UpdateProductActionTableCell<>(item -> updateItems((ProductoFactura) item));
    }
    
    private TableCell createDeleteCell(TableColumn cell) {
        // Recalculates the invoice after a row is deleted so the totals drop that line.
        return new BorrarActionTableCell<>(item -> actualizarFactura());
    }

    private void onDescriptionEdited(TableColumn.CellEditEvent event) {
        ((ProductoFactura) event.getRowValue()).getProducto().setDescripcion((String) event.getNewValue());
        event.getTableView().refresh();
        //Se envía el foco a la caja de texto
        Platform.runLater(() -> tfProducto.requestFocus());
    }

    /**
     * A null value is ignored. The new price is stored before the total and discount are
     * recomputed from the event.
     */
    private void onPriceEdited(TableColumn.CellEditEvent event) {
        if (event.getNewValue() != null) {
            ((ProductoFactura) event.getRowValue()).getProducto().setPrecio((Double) event.getNewValue());
            ((ProductoFactura) event.getRowValue()).setTotal(calculateTotalByNewPrecio(event));
            ((ProductoFactura) event.getRowValue()).setDescuento(calculateDiscountByNewPrecio(event));
            // Each value factory builds a new property from the current value, so cells only show
            // new values after refresh().
            event.getTableView().refresh();
            //Actualiza la factura al actualizar precio
            actualizarFactura();

            //Se envía el foco a la caja de texto
            Platform.runLater(() -> tfProducto.requestFocus());
        }
    }
    
    /**
     * Unlike price and quantity, there is no null check here. The discount is recomputed with the
     * price-based helper.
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
    
    private static ObservableValue taxValueFactory(TableColumn.CellDataFeatures cell) {
        // asObject turns the Number property into an ObservableValue<Double>, which matches a
        // Double column.
        return new SimpleDoubleProperty(((ProductoFactura) cell.getValue()).getProducto().getImpuesto()).asObject();
    }
    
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
     * ENTER searches for the typed product or inserts it. Other keys are ignored.
     */
    private void onProductKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            searchOrInsertProduct();
        }
    }

    private void onClientKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            showSearchClient();
        }
    }
}
