/*
 * Shows one client's account statement. showCliente copies the client's identifier, business name,
 * phone, address and balance into text fields, then fills the invoice table through the per-client
 * invoice lookup. initialize only wires the columns: it maps each Factura to its cell values and
 * shows subtotal and total as money. initialize must therefore run before showCliente fills the
 * table.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.service.FacturaService;

import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClienteEstadoCuentaController extends BaseController implements Initializable {

    @Autowired
    private FacturaService fs;

    @FXML
    private JFXTextField tfName;
    @FXML
    private JFXTextField tfNombre;
    @FXML
    private JFXTextField tfTel;
    @FXML
    private JFXTextField tfDir;
    @FXML
    private JFXTextField tfSaldo;

    @FXML
    private TableColumn<Factura, LocalDate> tcFecha;
    @FXML
    private TableColumn<Factura, String> tcNum;
    @FXML
    private TableColumn<Factura, Double> tcSub;
    @FXML
    private TableColumn<Factura, Double> tcTotal;
    @FXML
    private TableColumn<Factura, Boolean> tcNC;

    @FXML
    private TableView<Factura> table;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each factory wraps the getter's current value in a new property, so a cell shows a
        // snapshot and does not follow later changes on the Factura.
        tcNum.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNumero()));
        tcFecha.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().getFecha()));
        tcSub.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getSubtotal()).asObject());
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotal()).asObject());

        tcSub.setCellFactory(column -> new MoneyTableCell<>());
        tcTotal.setCellFactory(column -> new MoneyTableCell<>());

        // Checkbox en columna de notas de credito.
        tcNC.setCellFactory(CheckBoxTableCell.forTableColumn(tcNC));
        // getNotaCredito is checked for null before unboxing, so an invoice with no credit-note
        // flag shows an unchecked box instead of throwing a NullPointerException.
        tcNC.setCellValueFactory(cell -> {
            boolean isNC = false;
            if (cell.getValue().getNotaCredito() != null) {
                isNC = cell.getValue().getNotaCredito();
            }
            return new SimpleBooleanProperty(isNC);
        });
    }

    void showCliente(Cliente cliente) {
        tfName.setText(cliente.getCliente());
        tfNombre.setText(cliente.getRazonSocial());
        tfTel.setText(cliente.getTelefono());
        tfDir.setText(cliente.getDireccion());
        // The balance is formatted with the same converter type that the client list uses for its
        // balance column.
        tfSaldo.setText(new SafeDoubleStringConverter().toString(cliente.getSaldo()));

        // The lookup is passed as a lambda, so fs.findByClient runs only when fillTable invokes
        // it, with this cliente captured.
        fillTable(table, () -> fs.findByClient(cliente));
    }

}
