/*
 * Registers one payment against an invoice from a form window. showDetails must run first: it
 * stores the invoice and both services, fills the client, date, payment types and totals, and puts
 * one editable row in the table that starts at the pending amount. Enter moves focus from the
 * reference field to the payment-type combo and then to the amount cell. onSave checks the date,
 * the method and the amount against the pending balance, then asks for confirmation. It saves the
 * payment through PagosFacturaService, records it on the invoice through FacturaService, and
 * closes the window.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.PagosFactura;
import cma.gestionpos.service.FacturaService;
import cma.gestionpos.service.PagosFacturaService;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.stereotype.Component;

@Component
public class PagoFacturaController extends BaseController implements Initializable {
    
    @FXML
    private JFXTextField clienteText;

    @FXML
    private JFXTextField reference;

    @FXML
    private JFXComboBox<String> typePay;

    @FXML
    private TableView<PagosFactura> tvProductos;

    @FXML
    private JFXDatePicker dateSelect;

    @FXML
    private Label lblFactNumber;

    @FXML
    private JFXTextArea notes;

    @FXML
    private JFXTextField reference11;

    @FXML
    private JFXTextField totalSaldo;

    @FXML
    private TableColumn<PagosFactura, Double> tcSaldo1;
    
    /**
     * Holds the single editable row whose pago is the amount to register.
     */
    private FilteredList<PagosFactura> filter;
    /**
     * ps, fs and f are set only by showDetails and stay null until then, so onSave depends on that
     * call having run.
     */
    private PagosFacturaService ps;
    private FacturaService fs;
    private Factura f;
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
       
    }    
    void showDetails(Factura factura, PagosFacturaService ps, FacturaService fs) {
        this.ps = ps;
        this.f = factura;
        this.fs = fs;
        reference.requestFocus();
        lblFactNumber.setText(factura.getId()+"");
        clienteText.setText(factura.getCliente().getRazonSocial());
        dateSelect.setValue(LocalDate.now());
        // addAll appends, so a second showDetails call on the same controller repeats the options.
        // "Seleccionar" is a placeholder that onSave rejects.
        typePay.getItems().addAll("Seleccionar","Efectivo","Cheque","TC","Tarjeta Debito","ACH","Yappy");
        typePay.getSelectionModel().selectFirst();
        // The total is shown as the raw double after "$ ", so 1234.5 shows as "$ 1234.5". The
        // pending amount below uses the locale currency pattern, which shows 1,234.50 with the
        // currency symbol.
        totalSaldo.setText("$ " +factura.getTotal());
        DecimalFormat f = new DecimalFormat("¤ #,##0.00");
        reference11.setText(f.format(factura.getMontPendiente()));
        // Only pago is set on this row, and it defaults to the full pending amount.
        PagosFactura pago = new PagosFactura();
        pago.setPago(factura.getMontPendiente());
        // The supplier builds the one-row list, keeps it in filter and hands it to the base
        // controller's fillTableFilter.
        fillTableFilter(tvProductos, ()->{
            this.filter = new FilteredList<>(FXCollections.observableArrayList(pago));
            filter.setPredicate(p -> true); 
            return filter;
        });
        tvProductos.setEditable(true);
        tcSaldo1.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getPago()).asObject());
        // The amount cell is edited as text and converted with SafeDoubleStringConverter.
        tcSaldo1.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        // The committed value is written back into the row's PagosFactura, which is where onSave
        // reads the amount.
        tcSaldo1.setOnEditCommit(value ->{
            System.out.println(value.getNewValue());
            (value.getRowValue()).setPago(value.getNewValue());
        });
        reference.setOnKeyPressed(k->{
            if(k.getCode().equals(KeyCode.ENTER)){
                typePay.requestFocus();
            }
        });
        // Enter on the combo moves focus to the first row's amount cell.
        typePay.setOnKeyPressed(k->{
            if(k.getCode().equals(KeyCode.ENTER)){
                TablePosition tp;
                tp = new TablePosition(tvProductos, 0, null);
                tvProductos.getFocusModel().focus(0, tcSaldo1);
                tvProductos.requestFocus();
            }
        });
    }
    
    @Override
    public void visualize(Parent parent) {
        super.visualize(parent);
    }  
    
    public void updateTable(){
        
    }

    @FXML
    private void onSave(ActionEvent event) {
        // The loop keeps the last row's pago. With the single row, an amount edited to 50.0 gives
        // 50.0; an empty table leaves 0.0.
        Double amountToPay =0.0;
        for(int i = 0; i<tvProductos.getItems().size();i++){
            amountToPay = tvProductos.getItems().get(i).getPago();
        }
        // Checks run in order, date, then method, then amount; the first one that fails shows its
        // alert and nothing is saved.
        if(dateSelect.getValue() == null){
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Registrar Pago");
            alert.setContentText("Seleccione la fecha del pago.");
            alert.setHeaderText(null);
            alert.showAndWait();
        }else if(typePay.getValue().equals("Seleccionar")){
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Registrar Pago");
            alert.setContentText("Seleccione el metodo de pago.");
            alert.setHeaderText(null);
            alert.showAndWait();
        }else if(amountToPay > f.getMontPendiente() ){
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Registrar Pago");
            alert.setContentText("El monto del pago es mayor al monto pendiente");
            alert.setHeaderText(null);
            alert.showAndWait();
        }else{
            // A new record is built from the form fields and the invoice id; the table row is used
            // only for its amount.
            PagosFactura pagoF = new PagosFactura();
            pagoF.setComentario(notes.getText());
            pagoF.setFecha(dateSelect.getValue());
            pagoF.setPago(amountToPay);
            pagoF.setReferencia(reference.getText());
            pagoF.setTipo_pago(typePay.getValue());
            pagoF.setId_factura(f.getId());
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Registrar Pago");
            // This local f hides the invoice field, so the message reads the invoice id through
            // this.f.
            DecimalFormat f = new DecimalFormat("¤ #,##0.00");
            alert.setContentText("¿Registrar el pago de la factura N° "+this.f.getId()+" por un monto de "+f.format(amountToPay));
            alert.setHeaderText(null);
            alert.showAndWait();
            ButtonType result = alert.getResult();
            // Cancelling or closing the dialog gives a result other than OK.
            if(result == ButtonType.OK){
                try{
                    // The payment is saved first, and the returned entity is then passed with the
                    // invoice to savePayment.
                    PagosFactura pfc = ps.save(pagoF);
                    fs.savePayment(this.f, pfc);
                    Alert alertsuccess = new Alert(Alert.AlertType.INFORMATION);
                    alertsuccess.setTitle("Registrar Pago");
                    alertsuccess.setContentText("Pago registrado correctamente.");
                    alertsuccess.setHeaderText(null);
                    alertsuccess.showAndWait();
                    // The form's window is found through the combo's scene and closed after
                    // success.
                    Stage stage = (Stage) typePay.getScene().getWindow();
                    stage.close();
                }catch(Exception e){
                    System.out.println(e);
                    Alert alertx = new Alert(Alert.AlertType.ERROR);
                    alertx.setTitle("Registrar Pago");
                    alertx.setContentText("Error al registrar el pago");
                    alertx.setHeaderText(null);
                    alertx.showAndWait();
                    e.printStackTrace();
                }
                System.out.println("GUARDAR");
            }else{
                // After a cancel, focus goes back to the amount cell so it can be corrected.
                TablePosition tp;
                tp = new TablePosition(tvProductos, 0, null);
                tvProductos.getFocusModel().focus(0, tcSaldo1);
                tvProductos.requestFocus();
            }
        }
        
    }
    
}
