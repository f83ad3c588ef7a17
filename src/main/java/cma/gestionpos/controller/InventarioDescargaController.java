/*
 * Builds a stock discharge batch in a JavaFX form: products found from the discharge text field
 * are added once to a table, and an edited quantity cell stores the amount in the product's
 * temporal field. Processing creates a discharge movement for each row with a positive amount,
 * subtracts it from the product's stock and saves every movement in one service call. If the save
 * throws, each subtraction is added back and the failure passes to the outer handler, which
 * reports it and keeps the table. After a successful save the table, text field and type are
 * reset.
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
public class InventarioDescargaController extends BaseController implements Initializable {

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
    @FXML
    private JFXTextField tfDesarga;

    @Autowired private ProductoMovimientoService pms;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // txt Descarga
        tfDesarga.setOnKeyPressed(event -> {
            // Enter in the discharge field runs the same lookup as the button, so both paths go
            // through showDescargarProducto.
            if (event.getCode().equals(KeyCode.ENTER)) {
                showDescargarProducto();
            }
        });

        // Tipo
        cbxTipo.getItems().addAll("Descarga");
        // Selecting the single option gives each movement a type without a user choice; clearGui
        // reselects it after each batch.
        cbxTipo.getSelectionModel().selectFirst();

        // Fecha
        tfFecha.setValue(LocalDate.now());

        // TableView Descarga
        tcSku.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCodigo()));
        tcDescripcion.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getDescripcion()));
        tcCantidad1.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getExistencia()).asObject());
        tcAccion.setCellFactory(cell -> new BorrarActionTableCell<>(item -> {}));
        tvProductos.setEditable(true);
        // Edited text is converted to Double and the commit handler keeps it only in temporal, so
        // stock changes happen in onProcesar alone.
        tcCantidad.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        tcCantidad.setOnEditCommit(event -> {
            event.getRowValue().setTemporal(event.getNewValue());
        });
    }

    @FXML
    private void onDescargar(ActionEvent event) {
        showDescargarProducto();
    }

    private void showDescargarProducto() {
        // The trimmed text and the service's finder go to the product dialog; a null result adds
        // nothing.
        Producto producto = Dialogs.producto(pms::findAllNotRef, tfDesarga.getText().trim());
        if (producto != null) {
            // The pending amount starts at zero, so rows never edited are skipped by the "> 0"
            // test during processing.
            producto.setTemporal(0D);

            // Validación de productos repetidos
            if (!tvProductos.getItems().contains(producto)) {
                // The repeat check uses the list's contains, so it depends on Producto's equality.
                tvProductos.getItems().add(producto);
            }
        }
    }

    @FXML
    private void onProcesar(ActionEvent event) {
        try {
            List<ProductoMovimiento> lpm = new ArrayList<>();
            tvProductos.getItems().forEach(p -> {
                ProductoMovimiento pm = new ProductoMovimiento();
                // A movement object is built for every row but kept only when the amount is
                // positive.
                if (p.getTemporal() > 0) {
                    pm.setDescarga(true);
                    pm.setFecha(tfFecha.getValue());
                    pm.setTipo(cbxTipo.getValue());
                    pm.setCantidad(p.getTemporal());
                    pm.setProducto(p);
                    // Subtracts the entered amount, e.g. existencia 10 with temporal 3 becomes 7.
                    p.setExistencia(p.getExistencia() - p.getTemporal());
                    lpm.add(pm);
                }
            });

            // Stock on the listed objects is already reduced before this call. If it throws, the
            // reduction is undone and the table is kept.
            try {
                pms.saveAll(lpm);
            } catch (Exception ex) {
                // Undoes each subtraction by adding the movement's quantity back, e.g. 7 plus 3
                // returns to 10; this matches because cantidad was set from the same temporal
                // value that was subtracted.
                lpm.forEach(pm -> pm.getProducto().setExistencia(
                        pm.getProducto().getExistencia() + pm.getCantidad()));
                // Rethrowing sends the failure to the outer catch, which skips clearGui so the
                // rows stay listed.
                throw ex;
            }

            clearGui();
            // The count shown is the number of movements saved, not the number of table rows.
            showInfo("Descargar producto", "Se descargaron (" + lpm.size() + ") productos.");
        } catch (Exception e) {
            e.printStackTrace();
            showError("Descargar producto", "No se ha podido descargar los productos.");
        }
    }

    @FXML
    private void onCancelar(ActionEvent event) {
        clearGui();
    }

    /**
     * The date picker is not reset, so the chosen date carries over to the next batch.
     */
    private void clearGui() {
        tvProductos.getItems().clear();
        tfDesarga.clear();
        cbxTipo.getSelectionModel().selectFirst();
    }
}
