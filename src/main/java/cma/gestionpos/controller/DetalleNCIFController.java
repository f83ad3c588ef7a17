/*
 * Shows one NotaCreCab credit note and its NotaCreDet lines in a JavaFX window. initialize binds
 * each column to a line getter and sets the column alignment. showNCIF then fills the header
 * fields and passes the lines to fillTable from BaseController. Price and both totals arrive as
 * strings that the detail object has already formatted, while quantity and tax rate stay numeric.
 * onBack hides the window.
 */
package cma.gestionpos.controller;

import IF.NotaCreCab;
import IF.NotaCreDet;

import cma.gestionpos.service.FacturaService;

import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.text.DecimalFormat;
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
public class DetalleNCIFController extends BaseController implements Initializable {

    @Autowired
    private FacturaService fs;

    @FXML
    private JFXTextField tfN;

    @FXML
    private JFXTextField tfFiscal;

    @FXML
    private JFXTextField tfCliente;

    @FXML
    private JFXTextField tfPago;

    @FXML
    private JFXTextField tfTotal;

    @FXML
    private Label tfFiscalLabel;

    @FXML
    private TableColumn<NotaCreDet, String> tcCode;

    @FXML
    private TableColumn<NotaCreDet, String> tcPrice;

    @FXML
    private TableColumn<NotaCreDet, String> tcTotal;

    @FXML
    private TableColumn<NotaCreDet, String> tcTotal1;

    @FXML
    private TableColumn<NotaCreDet, Double> tcImp;

    @FXML
    private TableColumn<NotaCreDet, Double> tcQty;

    @FXML
    private TableColumn<NotaCreDet, String> tcName;

    @FXML
    private TableView<NotaCreDet> table;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tcCode.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCodigo()));
        tcName.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNombreart()));
        // Price is shown as the string the detail returns, so this column is typed String and no
        // money cell is applied to it.
        tcPrice.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getPrecioDetail()));
        tcQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCantidad()).asObject());
        tcImp.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getAlicuota()).asObject());
        // tcTotal shows the line total and tcTotal1 the final total, both taken as strings from
        // the detail getters.
        tcTotal.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().geTtotallinea()));
        tcTotal1.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().geTtotalFinal()));

        // Alignment is set through inline CSS: counts and rates are centered, and money columns
        // are right-aligned so their digits line up.
        tcQty.setStyle("-fx-alignment: CENTER;");
        tcImp.setStyle("-fx-alignment: CENTER;");
        tcTotal.setStyle("-fx-alignment: CENTER-RIGHT;");
        tcTotal1.setStyle("-fx-alignment: CENTER-RIGHT;");
        tcPrice.setStyle("-fx-alignment: CENTER-RIGHT;");

    }

    @FXML
    private void onBack(ActionEvent event) {
        // Hiding the window that contains tfN closes this detail view, and the controller keeps
        // its field values.
        tfN.getScene().getWindow().hide();
    }

    void showNCIF(NotaCreCab factura) {
        tfN.setText(factura.getDocumento());
        tfFiscal.setText(factura.getRucrif());
        tfPago.setText(getTypePay(factura));
        tfCliente.setText(factura.getNombre());
        // Two fixed decimals with a dollar prefix: a total of 12.5 shows as "$ 12.50", and 3.456
        // shows as "$ 3.46" under DecimalFormat's default HALF_EVEN rounding.
        DecimalFormat df = new DecimalFormat("0.00");
        tfTotal.setText("$ "+df.format(factura.getTotneto()));
        
        // The detail lines are copied into a new List, which the supplier then hands to fillTable.
        List<NotaCreDet> pf = factura.getNotCreMV().stream().map(e -> e).collect(Collectors.toList());
        fillTable(table, () -> pf);

    }

    public String getTypePay(NotaCreCab factura) {
        String payment = "";
        return payment;
    }

}
