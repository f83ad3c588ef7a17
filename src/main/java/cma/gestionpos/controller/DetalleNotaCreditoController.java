/*
 * Shows a Factura header and its ProductoFactura lines in a JavaFX detail window. initialize maps
 * most columns through each line's nested producto, but quantity and total come from the line
 * itself. showCliente writes the id, numbers, client, date and money amounts into the fields, then
 * hands the lines to fillTable from BaseController. onBack hides the window.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.ProductoFactura;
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
public class DetalleNotaCreditoController extends BaseController implements Initializable {

    @Autowired
    private FacturaService fs;

    @FXML
    private JFXTextField tfN;

    @FXML
    private JFXTextField tfFiscal;

    @FXML
    private JFXTextField tfFact;

    @FXML
    private JFXTextField tfCliente;

    @FXML
    private JFXTextField tfFecha;

    @FXML
    private JFXTextField tfSub;

    @FXML
    private JFXTextField tfImpuesto;

    @FXML
    private JFXTextField tfTotal;

    @FXML
    private TableColumn<ProductoFactura, String> tcCode;

    @FXML
    private TableColumn<ProductoFactura, Double> tcPrice;

    @FXML
    private TableColumn<ProductoFactura, Double> tcTotal;

    @FXML
    private TableColumn<ProductoFactura, Double> tcImp;

    @FXML
    private TableColumn<ProductoFactura, Double> tcQty;

    @FXML
    private TableColumn<ProductoFactura, String> tcName;

    @FXML
    private TableView<ProductoFactura> table;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Code, name, price and tax rate are read from the line's product, so a line whose product
        // is null fails when its row renders.
        tcCode.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getProducto().getCodigo()));
        tcName.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getProducto().getDescripcion()));
        tcPrice.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getProducto().getPrecio()).asObject());
        tcQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCantidad()).asObject());
        tcImp.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getProducto().getImpuesto()).asObject());
        // The total is taken from the line as stored and is not recomputed from price and
        // quantity.
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotal()).asObject());

    }

    @FXML
    private void onBack(ActionEvent event) {
        tfN.getScene().getWindow().hide();
    }

    void showCliente(Factura factura) {

    
        // The numeric id becomes text through string concatenation.
        tfN.setText(factura.getId()+"");
        tfFact.setText(factura.getNumero());
        tfFiscal.setText(factura.getNumeroFiscal());
        // getRazonSocial is called on the client, so a null client throws here before the amounts
        // and the table are set.
        tfCliente.setText(factura.getCliente().getRazonSocial());
        tfFecha.setText(factura.getFecha()+"");
        // Each amount is formatted by its own new SafeDoubleStringConverter before it is shown.
        tfSub.setText(new SafeDoubleStringConverter().toString(factura.getSubtotal()));
        tfImpuesto.setText(new SafeDoubleStringConverter().toString(factura.getImpuesto()));
        tfTotal.setText(new SafeDoubleStringConverter().toString(factura.getTotal()));
        System.out.println(factura.getProductos());
        // The product collection is copied into a new List, which the supplier given to fillTable
        // returns.
        List<ProductoFactura> pf = factura.getProductos().stream().map(e -> e).collect(Collectors.toList());
        fillTable(table, () -> pf);
   

    }

}
