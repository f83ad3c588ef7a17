/*
 * Shows a FacturaCab header and its FacturaDet lines in a detail view, with the payment method
 * reduced to one label. initialize binds the columns to detail getters, several of which already
 * return display strings, and sets alignment styles. showFactFE then writes the header fields and
 * passes a copy of the lines to fillTable, and getTypePay picks the payment label from the
 * header's amounts. onBack hides the window.
 */
package cma.gestionpos.controller;

import IF.FacturaCab;
import IF.FacturaDet;
import IF.NotaCreCab;
import IF.NotaCreDet;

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
public class DetalleFacturaIFController extends BaseController implements Initializable {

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
    private TableColumn<FacturaDet, String> tcCode;
    @FXML
    private TableColumn<FacturaDet, String> tcPrice;
    @FXML
    private TableColumn<FacturaDet, String> tcTotal;
    @FXML
    private TableColumn<FacturaDet, Double> tcImp;
    @FXML
    private TableColumn<FacturaDet, String> tcTotal1;
    @FXML
    private TableColumn<FacturaDet, Double> tcQty;
    @FXML
    private TableColumn<FacturaDet, String> tcName;

    @FXML
    private TableView<FacturaDet> table;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tcCode.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCodigo()));
        tcName.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNombreart()));
        // Price and both total columns are String columns fed by getters that return text, so no
        // money cell formats them here. Only quantity and rate are numeric.
        tcPrice.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getPrecioDetail()));
        tcQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCantidad()).asObject());
        tcImp.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getAlicuota()).asObject());
        tcTotal.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().geTtotallinea()));
        tcTotal1.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().geTtotalFinal()));

        // Inline CSS per column: quantity and rate are centred, money columns are right-aligned.
        tcQty.setStyle("-fx-alignment: CENTER;");
        tcImp.setStyle("-fx-alignment: CENTER;");
        tcTotal.setStyle("-fx-alignment: CENTER-RIGHT;");
        tcTotal1.setStyle("-fx-alignment: CENTER-RIGHT;");
        tcPrice.setStyle("-fx-alignment: CENTER-RIGHT;");
    }

    /**
     * Here tfFiscal holds getRucrif() rather than a fiscal or CUFE number, and the caption label
     * is left as it is.
     */
    void showFactFE(FacturaCab factura) {
        tfN.setText(factura.getDocumento());
        tfFiscal.setText(factura.getRucrif());
        tfPago.setText(getTypePay(factura));
        tfCliente.setText(factura.getNombre());
        // The total gets a dollar prefix, so 25.5 becomes "$ 25.5".
        tfTotal.setText("$ " + factura.getTotfinal());
        List<FacturaDet> pf = factura.getFacMV().stream().map(e -> e).collect(Collectors.toList());
        fillTable(table, () -> pf);

    }

    void showNCIF(NotaCreCab factura) {
        List<NotaCreDet> pf = factura.getNotCreMV().stream().map(e -> e).collect(Collectors.toList());
    }

    /**
     * Returns the first payment type whose amount is positive, checked in the order cash, cheque,
     * credit card, debit card, other. A header with cash 5 and credit card 10 reports Efectivo.
     * When every amount is zero or negative, the result is an empty string.
     */
    public String getTypePay(FacturaCab factura) {
        String payment = "";
        if (factura.getEfectivo() > 0) {
            payment = "Efectivo";
        } else if (factura.getCheque() > 0) {
            payment = "Cheque";
        } else if (factura.getTarcredito() > 0) {
            payment = "Tarjeta Crédito";
        } else if (factura.getTardebito() > 0) {
            payment = "Tarjeta Debito";
        } else if (factura.getOtraforma() > 0) {
            payment = "Otro";
        }
        return payment;
    }

    @FXML
    private void onBack(ActionEvent event) {
        tfN.getScene().getWindow().hide();
    }

}
