/*
 * Shows the detail of one Ncti credit note in a JavaFX window. initialize wires the table columns
 * to Ncmv line fields, and showNCIF then fills the header text fields and hands the note's lines
 * to fillTable from BaseController. As a Spring component loaded through FXML, initialize must run
 * before showNCIF, or the columns would have no value factories when the rows arrive. onBack only
 * hides the window that holds the fields.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.model.Ncmv;
import cma.gestionpos.model.Ncti;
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
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DetalleNCFEIFController extends BaseController implements Initializable {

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
    private Label tfFiscalLabel;

    @FXML
    private TableColumn<Ncmv, String> tcCode;

    @FXML
    private TableColumn<Ncmv, Double> tcPrice;

    @FXML
    private TableColumn<Ncmv, Double> tcPrice1;

    @FXML
    private TableColumn<Ncmv, Double> tcTotal;

    @FXML
    private TableColumn<Ncmv, Double> tcImp;

    @FXML
    private TableColumn<Ncmv, Double> tcTotal1;

    @FXML
    private TableColumn<Ncmv, Double> tcQty;

    @FXML
    private TableColumn<Ncmv, String> tcName;

    @FXML
    private TableView<Ncmv> table;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each cell value factory wraps a field of the row's Ncmv in a new property, so a cell
        // shows the value read when it renders and does not follow later changes to that Ncmv.
        tcCode.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCodigo()));
        tcName.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNombre()));
        // asObject turns the primitive DoubleProperty into the ObjectProperty<Double> that a
        // TableColumn<Ncmv, Double> expects.
        tcPrice.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getPrecio_neto()).asObject());
        tcQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCantidad()).asObject());
        // The line total is computed here rather than read from the model, as net price times
        // quantity: 2.50 and 4 give 10.0.
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getPrecio_neto() * cell.getValue().getCantidad()).asObject());
        // Price and total render through MoneyTableCell, while quantity keeps the default cell.
        tcPrice.setCellFactory(column -> new MoneyTableCell<>());
        tcTotal.setCellFactory(column -> new MoneyTableCell<>());

    }

    @FXML
    private void onBack(ActionEvent event) {
        // tfN serves only as a handle to reach the window that contains this view.
        tfN.getScene().getWindow().hide();
    }

    void showNCIF(Ncti factura) {
        tfN.setText(factura.getDocumento());
        // The caption is set on every call, so the fiscal field is always labelled as a CUFE in
        // this view.
        tfFiscalLabel.setText("CUFE:");
        tfFiscal.setText(factura.getCufe());
        tfCliente.setText(factura.getCliente());
        tfCliente1.setText(factura.getRuc());
        // Concatenating with an empty string goes through String.valueOf, so a null date shows as
        // the text null instead of throwing.
        tfFecha.setText(factura.getFecha_impresion() + "");
        // doubleValue is called on the returned total, so a null total throws before the table is
        // filled.
        tfTotal.setText(Double.toString(factura.getTotalneto().doubleValue()));
        // The identity map copies the product collection into a new List, which the supplier given
        // to fillTable returns.
        List<Ncmv> pf = factura.getProductos().stream().map(e -> e).collect(Collectors.toList());
        fillTable(table, () -> pf);

    }

}
