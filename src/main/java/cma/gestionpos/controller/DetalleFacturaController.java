/*
 * Shows one sale document in a detail view, built from one of three sources: a local Factura with
 * its product lines and payments, a Facti record, or a FacturaCab header. initialize binds each
 * column once to getters on the row objects. The show methods then write the header text fields,
 * and only showCliente also hands copies of the line and payment collections to fillTable. All the
 * show methods write to the same text fields, so the last call decides a field's contents, and any
 * field a method does not touch keeps its earlier text. onBack closes the window only when no main
 * controller is set.
 */
package cma.gestionpos.controller;

import IF.FacturaCab;

import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.gui.MoneyTableCellNegative;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.model.Facmv;
import cma.gestionpos.model.Facti;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.PagosFactura;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.service.FacturaService;

import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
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
public class DetalleFacturaController extends BaseController implements Initializable {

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
    /**
     * Caption beside tfFiscal. The show methods switch it to CUFE: whenever they display a CUFE
     * instead of a fiscal or printer number.
     */
    @FXML
    private Label tfFiscalLabel;

    @FXML
    private TableColumn<ProductoFactura, String> tcCode;
    @FXML
    private TableColumn<ProductoFactura, Double> tcPrice;
    @FXML
    private TableColumn<ProductoFactura, Double> tcPrice1;
    @FXML
    private TableColumn<ProductoFactura, Double> tcTotal;
    @FXML
    private TableColumn<ProductoFactura, Double> tcImp;
    @FXML
    private TableColumn<ProductoFactura, Double> tcTotal1;
    @FXML
    private TableColumn<ProductoFactura, Double> tcQty;
    @FXML
    private TableColumn<ProductoFactura, String> tcName;
    @FXML
    private TableView<ProductoFactura> table;
    @FXML private TableColumn<PagosFactura, LocalDate> fechaPago;
    @FXML private TableColumn<PagosFactura, String> referenciaPago;
    @FXML private TableColumn<PagosFactura, String> notaPago;
    @FXML private TableColumn<PagosFactura, String> tipoPago;
    @FXML private TableColumn<PagosFactura, Double> montoPago;
    @FXML private TableView<PagosFactura> tablePayments;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each factory wraps a getter result in a new property, so a cell shows a snapshot taken
        // when the row renders and does not follow later changes. Code and description are read
        // through getProducto(), so every row needs a non-null product.
        tcCode.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getProducto().getCodigo()));
        tcName.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getProducto().getDescripcion()));
        // asObject() turns the primitive DoubleProperty into the ObjectProperty<Double> that the
        // Double column type requires.
        tcPrice.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getPrecio_venta()).asObject());
        tcQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCantidad()).asObject());
        tcImp.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getImpuesto_linea()).asObject());
        tcPrice.setCellFactory(cf -> new MoneyTableCell<>());
        // The per-line discount column uses the negative variant of the money cell, while price,
        // tax and line total use the plain MoneyTableCell.
        tcTotal1.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getDescByLine()).asObject());
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotal_linea()).asObject());
        tcImp.setCellFactory(cf -> new MoneyTableCell<>());
        tcTotal.setCellFactory(cf -> new MoneyTableCell<>());
        tcTotal1.setCellFactory(cf -> new MoneyTableCellNegative<>());
        // The payment table binds amount, reference, comment, type and date from PagosFactura.
        // Only the amount gets the money cell.
        montoPago.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getPago()).asObject());
        montoPago.setCellFactory(cf -> new MoneyTableCell<>());
        referenciaPago.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getReferencia()));
        notaPago.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getComentario()));
        tipoPago.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getTipo_pago()));
        // A raw SimpleObjectProperty passes the LocalDate through unformatted, so the column's
        // default cell shows its toString form.
        fechaPago.setCellValueFactory(cell -> new SimpleObjectProperty(cell.getValue().getFecha()));
    }

    /**
     * Fills header fields from a Facti and always relabels the fiscal field as CUFE:. The final
     * total goes into tfTotal1 through Float.toString, so 12.5f shows as 12.5.
     */
    void showFactIF(Facti factura) {

        tfN.setText(factura.getDocumento());
        tfFiscalLabel.setText("CUFE:");
        tfFiscal.setText(factura.getCufe());
        tfCliente.setText(factura.getCliente());
        tfCliente1.setText(factura.getRuc());
        // Concatenating with an empty string turns a null print date into the text null instead of
        // throwing.
        tfFecha.setText(factura.getFecha_impresion() + "");
        tfTotal1.setText(Float.toString(factura.getTotalfinal()));

        List<Facmv> pf = factura.getProductos().stream().map(e -> e).collect(Collectors.toList());

    }

    /**
     * The fullest view: header, amounts, product lines and payments of a local Factura. The
     * client, product collection and payment collection must all be non-null, or the method throws
     * before the tables are filled.
     */
    void showCliente(Factura factura) {
        tfN.setText(factura.getNumero());
        // Prefers the fiscal number. Only when it is null does the field switch to the CUFE, shown
        // under the CUFE: caption.
        if (factura.getNumeroFiscal() != null) {
            tfFiscal.setText(factura.getNumeroFiscal());
        } else {
            tfFiscalLabel.setText("CUFE:");
            tfFiscal.setText(factura.getCufe());
        }
        tfCliente.setText(factura.getCliente().getRazonSocial());
        tfCliente1.setText(factura.getCliente().getCliente());
        tfFecha.setText(factura.getFecha() + "");
        tfPago.setText(factura.getTipoPago());
        // Each amount goes through a fresh SafeDoubleStringConverter. In this method tfTotal1
        // holds the discount, not a second total.
        tfSub.setText(new SafeDoubleStringConverter().toString(factura.getSubtotal()));
        tfImpuesto.setText(new SafeDoubleStringConverter().toString(factura.getImpuesto()));
        tfTotal.setText(new SafeDoubleStringConverter().toString(factura.getTotal()));
        tfTotal1.setText(new SafeDoubleStringConverter().toString(factura.getDescuento()));

        // Both collections are copied into new lists, so the tables get their own lists and later
        // edits to the invoice's collections do not reach them. The suppliers simply return these
        // copies to fillTable.
        List<ProductoFactura> pf = factura.getProductos().stream().map(e -> e).collect(Collectors.toList());
        List<PagosFactura> payments = factura.getPagos().stream().map(e -> e).collect(Collectors.toList());
        fillTable(table, () -> pf);
        fillTable(tablePayments, () -> payments);

    }

    /**
     * Header-only view of a FacturaCab. The printer document number wins over the CUFE, and the
     * date and payment type are fixed texts.
     */
    void showFactFE(FacturaCab factura) {

        tfN.setText(factura.getDocumento());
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
        // Example: two units at 10.0 with rate 7 give a tax of 1.4. With a final total of 21.4 the
        // subtotal shows about 20.0, possibly with float rounding digits, because the text comes
        // from plain concatenation.
        tfSub.setText(factura.getTotfinal() - itbms + "");
        tfImpuesto.setText(itbms + "");
        tfTotal.setText(factura.getTotfinal() + "");

    }

    @FXML
    private void onBack(ActionEvent event) {
        // Opened in its own window from a list (no main window set): closes that window.
        if (mainController == null) {
            // Finds the window through the scene that holds one of this view's fields and hides
            // it. When a main window is set, the handler changes nothing.
            tfN.getScene().getWindow().hide();
        }
    }

}
