/*
 * Read-only detail view of a quotation. initialize binds each table column to a ProductoCotizacion
 * getter and gives the money columns formatting cells. showCliente then fills the header fields
 * and the table from one Cotizacion, so it must be called after the view is loaded. onBack hides
 * the window.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.gui.MoneyTableCellNegative;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.model.Cotizacion;
import cma.gestionpos.model.ProductoCotizacion;
import cma.gestionpos.service.FacturaService;

import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component

public class DetalleCotizacionController extends BaseController implements Initializable {

    @Autowired
    private FacturaService fs;
    @FXML
    private JFXTextField tfN;
    @FXML
    private JFXTextField tfFiscal;
    @FXML
    private JFXTextField tfCliente;
    @FXML
    private JFXTextField tfCliente1;

    @FXML
    private JFXTextField tfPago;
    @FXML
    private JFXTextField tfFecha;
    @FXML
    private JFXTextField tfSub;
    @FXML
    private JFXTextField tfImpuesto;
    @FXML
    private JFXTextField tfTotal;
    @FXML
    private JFXTextField tfTotal1;
    @FXML
    private TableColumn<ProductoCotizacion, String> tcCode;
    @FXML
    private TableColumn<ProductoCotizacion, Double> tcPrice;
    @FXML
    private TableColumn<ProductoCotizacion, Double> tcPrice1;
    @FXML
    private TableColumn<ProductoCotizacion, Double> tcTotal;
    @FXML
    private TableColumn<ProductoCotizacion, Double> tcImp;
    @FXML
    private TableColumn<ProductoCotizacion, Double> tcTotal1;
    @FXML
    private TableColumn<ProductoCotizacion, Double> tcQty;
    @FXML
    private TableColumn<ProductoCotizacion, String> tcName;
    @FXML
    private TableView<ProductoCotizacion> table;

    /**
     * Each value factory wraps the getter's current result in a new property, so a cell shows the
     * value as it was when drawn and does not follow later changes to the line. Price, tax and
     * line total use MoneyTableCell, the discount column uses MoneyTableCellNegative, and quantity
     * keeps the default cell.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tcCode.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getProducto().getCodigo()));
        tcName.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getProducto().getDescripcion()));
        tcPrice.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getPrecio_venta()).asObject());
        tcQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCantidad()).asObject());
        tcImp.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getImpuesto_linea()).asObject());
        tcPrice.setCellFactory(cf -> new MoneyTableCell<>());
        tcTotal1.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getDescByLine()).asObject());
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotal_linea()).asObject());
        tcImp.setCellFactory(cf -> new MoneyTableCell<>());
        tcTotal.setCellFactory(cf -> new MoneyTableCell<>());
        tcTotal1.setCellFactory(cf -> new MoneyTableCellNegative<>());
    }

    /**
     * tfTotal1 receives the discount, not a total. The date becomes text through string
     * concatenation, which yields "null" when no date is set.
     */
    void showCliente(Cotizacion factura) {
        tfN.setText(factura.getNumero());
        tfCliente.setText(factura.getCliente().getRazonSocial());
        tfCliente1.setText(factura.getCliente().getCliente());

        tfFecha.setText(factura.getFecha() + "");
        tfSub.setText(new SafeDoubleStringConverter().toString(factura.getSubtotal()));

        tfImpuesto.setText(new SafeDoubleStringConverter().toString(factura.getImpuesto()));
        tfTotal.setText(new SafeDoubleStringConverter().toString(factura.getTotal()));
        tfTotal1.setText(new SafeDoubleStringConverter().toString(factura.getDescuento()));

        // map(e -> e) changes nothing; the stream only copies the lines into a new List, which is
        // handed to fillTable through a supplier.
        List<ProductoCotizacion> pf = factura.getProductos().stream()
                .map(e -> e).collect(Collectors.toList());

        fillTable(table, () -> pf);
    }

    @FXML
    private void onBack(ActionEvent event) {
        // Hides the window that holds tfN, which is the detail window itself.
        tfN.getScene().getWindow().hide();
    }
}
