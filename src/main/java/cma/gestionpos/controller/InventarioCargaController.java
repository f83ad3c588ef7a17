/*
 * Builds a stock intake batch in a JavaFX form. Products are looked up from the text typed in the
 * load field, added once to a table, and given a quantity by editing a cell, which only stores the
 * amount in the product's temporal field. Processing turns each row with a positive amount into a
 * non-discharge movement dated from the picker, raises the product's stock, and saves all
 * movements in one service call. If that call throws, the earlier stock values are written back.
 * Clearing empties the table and text field and reselects the first type.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.BorrarActionTableCell;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoMovimiento;
import cma.gestionpos.service.ProductoMovimientoService;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InventarioCargaController extends BaseController implements Initializable {

    @FXML
    private JFXTextField tfCarga;
    @FXML
    private JFXDatePicker tfFecha;
    @FXML
    private JFXComboBox<String> cbxTipo;
    @FXML
    private TableView<Producto> tvProductos;
    @FXML
    private TableColumn<Producto, String> tcSku;
    @FXML
    private TableColumn<Producto, String> tcDescripcion;
    @FXML
    private TableColumn<Producto, Double> tcCantidad;
    @FXML
    private TableColumn<Producto, Double> tcCantidad1;
    @FXML
    private TableColumn<Producto, String> tcAccion;
    
    @Autowired private ProductoMovimientoService pms;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // txt Carga
        tfCarga.setOnKeyPressed(event -> {
            // Enter in the text field runs the same lookup as the load button, so both paths go
            // through showCargarProducto.
            if (event.getCode().equals(KeyCode.ENTER)) {
                showCargarProducto();
            }
        });

        // Tipo
        cbxTipo.getItems().addAll("Ingreso");
        // Selecting the first entry gives the form a type before any row is processed, and
        // clearGui reselects it after each batch.
        cbxTipo.getSelectionModel().selectFirst();

        // Fecha
        tfFecha.setValue(LocalDate.now());

        // TableView Cargar
        tcSku.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCodigo()));
        tcDescripcion.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getDescripcion()));
        tcAccion.setCellFactory(cell -> new BorrarActionTableCell<>(item -> {}));
        tvProductos.setEditable(true);
        // Quantity cells are edited as text and converted to Double; the commit handler below
        // keeps the value only in the product's temporal field, so stock is untouched until
        // processing.
        tcCantidad.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        tcCantidad.setOnEditCommit(event -> {
            event.getRowValue().setTemporal(event.getNewValue());
        });
        // The stock value is copied into a new property when the cell is built, so the column
        // shows the existencia read at that moment.
        tcCantidad1.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getExistencia()).asObject());
    }

    @FXML
    private void onCargar(ActionEvent event) {
        showCargarProducto();
    }

    private void showCargarProducto() {
        // The trimmed text and the service's finder are handed to the product dialog; a null
        // result adds nothing to the table.
        Producto producto = Dialogs.producto(pms::findAllNotRef, tfCarga.getText().trim());
        if (producto != null) {
            // The pending amount starts at zero, so a row that is never edited fails the "> 0"
            // test in onProcesar and produces no movement.
            producto.setTemporal(0D);

            // Validación de productos repetidos
            if (!tvProductos.getItems().contains(producto)) {
                // The repeat check uses the list's contains, so whether a product counts as
                // already listed depends on Producto's equality.
                tvProductos.getItems().add(producto);
            }
        }
    }

    @FXML
    private void onProcesar(ActionEvent event) {
        List<ProductoMovimiento> lpm = new ArrayList<>();
        // Receives each processed product's stock before the change, appended in step with lpm, so
        // index i in both lists refers to the same product.
        List<Double> existenciasPrevias = new ArrayList<>();
        try {
            tvProductos.getItems().forEach(p -> {
                ProductoMovimiento pm = new ProductoMovimiento();
                pm.setDescarga(false);
                pm.setFecha(tfFecha.getValue());
                pm.setTipo(cbxTipo.getValue());

                // Rows with a zero or negative amount keep their stock and are not sent to the
                // service.
                if (p.getTemporal() > 0) {

                    if (cbxTipo.getValue() == "Manual") {
                        pm.setCantidad(p.getTemporal());
                    } else {
                        pm.setCantidad(p.getTemporal());
                    }
                    pm.setProducto(p);
                    existenciasPrevias.add(p.getExistencia());
                    if (cbxTipo.getValue() == "Manual") {
                        p.setExistencia(p.getTemporal());
                    } else {
                        // Adds the entered amount to the current stock, e.g. existencia 12 with
                        // temporal 5 becomes 17, after 12 has been recorded in existenciasPrevias.
                        p.setExistencia(p.getTemporal() + p.getExistencia());
                    }

                    lpm.add(pm);
                }
            });

            // Stock on the listed objects is already updated before this call. If it throws, the
            // previous existencia values are restored and the table stays as it is.
            pms.saveAll(lpm);

            // The form is cleared only after a successful save; the count shown is the number of
            // movements sent, not the number of table rows.
            clearGui();
            showInfo("Cargar producto", "Se cargaron (" + lpm.size() + ") productos.");
        } catch (Exception e) {
            // Writes the recorded values back by position, e.g. 17 returns to 12, so a failed save
            // leaves the listed products with their earlier stock.
            for (int i = 0; i < existenciasPrevias.size(); i++) {
                lpm.get(i).getProducto().setExistencia(existenciasPrevias.get(i));
            }
            e.printStackTrace();
            showError("Cargar producto", "No se ha podido cargar los productos.");
        }
    }

    @FXML
    private void onCancelar(ActionEvent event) {
        clearGui();
    }

    private void clearGui() {
        tvProductos.getItems().clear();
        tfCarga.clear();
        cbxTipo.getSelectionModel().selectFirst();
    }
}
