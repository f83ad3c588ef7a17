/*
 * Shows electronic-invoice documents in a detail view whose line table holds Facmv rows and whose
 * second table holds credit-note detail rows. initialize binds the code, name, net price, quantity
 * and total columns once. showFactIF and showFactFE write the shared header fields, and showFactIF
 * also passes a copy of its product lines to fillTable. showNCIF fills only the second table.
 * onBack always hides the window.
 */
package cma.gestionpos.controller;

import IF.FacturaCab;
import IF.NotaCreCab;
import IF.NotaCreDet;

import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.model.Facmv;
import cma.gestionpos.model.Facti;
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
public class DetalleFacturaFEIFController extends BaseController implements Initializable {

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
    private TableColumn<Facmv, String> tcCode;
    @FXML
    private TableColumn<Facmv, Double> tcPrice;
    @FXML
    private TableColumn<Facmv, Double> tcPrice1;
    @FXML
    private TableColumn<Facmv, Double> tcTotal;
    @FXML
    private TableColumn<Facmv, Double> tcImp;
    @FXML
    private TableColumn<Facmv, Double> tcTotal1;
    @FXML
    private TableColumn<Facmv, Double> tcQty;
    @FXML
    private TableColumn<Facmv, String> tcName;
    @FXML
    private TableView<Facmv> table;
    @FXML
    private TableView<NotaCreDet> table2;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tcCode.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCodigo()));
        tcName.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNombre()));
        // The price column shows the net price, and its money cell is set two lines below. The
        // line total is bound and formatted the same way.
        tcPrice.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getPrecio_neto()).asObject());
        tcQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCantidad()).asObject());
        tcPrice.setCellFactory(cf -> new MoneyTableCell<>());
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotal()).asObject());
        tcTotal.setCellFactory(cf -> new MoneyTableCell<>());
    }

    /**
     * Unlike the method of the same name in DetalleFacturaController, this one writes the final
     * total into tfTotal and fills the line table.
     */
    void showFactIF(Facti factura) {

        tfN.setText(factura.getDocumento());
        tfFiscalLabel.setText("CUFE:");
        tfFiscal.setText(factura.getCufe());
        tfCliente.setText(factura.getCliente());
        tfCliente1.setText(factura.getRuc());
        tfFecha.setText(factura.getFecha_impresion() + "");
        tfTotal.setText(Float.toString(factura.getTotalfinal()));

        // The new list separates the table's rows from the Facti's own collection.
        List<Facmv> pf = factura.getProductos().stream().map(e -> e).collect(Collectors.toList());
        fillTable(table, () -> pf);

    }

    /**
     * Writes only table2, so header text and line rows from an earlier show call stay in place
     * next to the credit-note lines.
     */
    void showNCIF(NotaCreCab fa) {
        List<NotaCreDet> pf = fa.getNotCreMV().stream().map(e -> e).collect(Collectors.toList());
        fillTable(table2, () -> pf);
    }

    void showFactFE(FacturaCab factura) {

        tfN.setText(factura.getDocumento());
        // The printer document number wins. When it is null, the caption switches to CUFE: and the
        // field shows the cufe.
        if (factura.getDocumentoImpresora() != null) {
            tfFiscal.setText(factura.getDocumentoImpresora());

        } else {
            tfFiscalLabel.setText("CUFE:");
            tfFiscal.setText(factura.getCufe());
        }
        tfCliente.setText(factura.getNombre());
        tfFecha.setText("FECHA FALTA");
        tfPago.setText("tipo pago ");
        // The tax as the e-invoice of this header counts it: each line's price times quantity at
        // its rate. The subtotal is the total less that tax.
        float itbms = (float) factura.getFacMV().stream().mapToDouble(p -> p.getPrecio() * p.getCantidad() * p.getAlicuota() / 100).sum();
        // Example: a final total of 107.0 with a computed tax of 7.0 gives a subtotal of 100.0.
        // All three values are written through string concatenation, with no money formatting.
        tfSub.setText(factura.getTotfinal() - itbms + "");
        tfImpuesto.setText(itbms + "");
        tfTotal.setText(factura.getTotfinal() + "");

    }

    @FXML
    private void onBack(ActionEvent event) {
        // Closes the window unconditionally, unlike DetalleFacturaController, which first checks
        // for a main controller.
        tfN.getScene().getWindow().hide();
    }

}
