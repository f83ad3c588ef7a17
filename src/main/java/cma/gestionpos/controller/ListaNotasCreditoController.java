/*
 * Lists credit notes from FacturaService in a table, with a case-insensitive filter on the client
 * name and an optional reload bounded by two dates. visualize clears the date and client fields
 * and loads every credit note. onCargarDatos reloads using the chosen dates. Each load replaces
 * the FilteredList behind the table, so the client predicate acts on the latest data, and filter
 * stays null until one load has run. The "Ver Detalles" action opens a modal DetalleNotaCredito
 * window for that row.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.CustomActionTableCell1;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.service.FacturaService;

import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextField;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ListaNotasCreditoController extends BaseController implements Initializable {
    
    /**
     * Supplies both the unbounded list of credit notes and the list limited by dates.
     */
    @Autowired
    private FacturaService fs;
    
    @FXML
    private TableView<Factura> tvFacturas;

    @FXML
    private TableColumn<Factura, String> tcNo;
    
    @FXML
    private TableColumn<Factura, String> tcNo2;

    @FXML
    private TableColumn<Factura, Long> tcNo1;
    
    @FXML
    private TableColumn<Factura, String> tcCliente;

    @FXML
    private TableColumn<Factura, LocalDate> tcFecha;

    @FXML
    private TableColumn<Factura, Double> tcMonto;

    @FXML
    private TableColumn<Factura, Double> tcITBMS;

    @FXML
    private TableColumn<Factura, Double> tcTotal;
    
    @FXML
    private TableColumn<Factura, Boolean> tcAccion;
    
    @FXML
    private JFXDatePicker fechaInicio;

    @FXML
    private JFXDatePicker fechaFinal;

    @FXML
    private JFXTextField tfCliente;
    
    /**
     * Owner for the next details window; each opened details window becomes the new value through
     * setStage, so later windows are owned by the last one opened.
     */
    private Stage primaryStage;
   
    /**
     * Backs the table and is rebuilt on every load; filtrarClientes only changes its predicate.
     */
    private FilteredList<Factura> filter;
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tvFacturas.setEditable(true);
        tcNo.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNumero()));
        tcNo2.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNumeroFiscal()));
        // asObject turns the primitive long property into the Long value that this column's type
        // needs.
        tcNo1.setCellValueFactory(cell -> new SimpleLongProperty(cell.getValue().getId()).asObject());
        // Requires every row to have a client, since the name is read straight from getCliente().
        tcCliente.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCliente().getRazonSocial()));
        tcFecha.setCellValueFactory(cell -> new SimpleObjectProperty<LocalDate>(cell.getValue().getFecha()));
        tcMonto.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getSubtotal()).asObject());
        tcITBMS.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getImpuesto()).asObject());
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotal()).asObject());
        // The three amount columns get raw doubles from their value factories and leave the
        // display format to MoneyTableCell.
        tcMonto.setCellFactory(cf -> new MoneyTableCell<>());
        tcITBMS.setCellFactory(cf -> new MoneyTableCell<>());
        tcTotal.setCellFactory(cf -> new MoneyTableCell<>());
        
        // Each action cell gets a "Ver Detalles" control whose callback receives a factura and
        // opens its details.
        tcAccion.setCellFactory(cell -> new CustomActionTableCell1<>("Ver Detalles", factura -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                loader.setLocation(getClass().getResource("/cma/gestionpos/fxml/DetalleNotaCredito.fxml"));
                // load must run before getRoot and getController, which return nothing useful
                // until the FXML is parsed.
                loader.load();
                Parent root = loader.getRoot();
                Stage modal_dialog = new Stage(StageStyle.DECORATED);
                // APPLICATION_MODAL blocks input to the other application windows until this one
                // closes.
                modal_dialog.initModality(Modality.APPLICATION_MODAL);
                modal_dialog.initOwner(this.primaryStage);
                modal_dialog.setTitle("Detalles de la nota de crédito");
                Scene scene = new Scene(root);
                DetalleNotaCreditoController detalleController = loader.getController();
                // The details controller receives the credit note before the window is shown.
                detalleController.showCliente(factura);
                setStage(modal_dialog);
                modal_dialog.setScene(scene);
                modal_dialog.show();
            } catch (IOException ex) {
                // If the FXML cannot be read, the error is logged and no window opens.
                Logger.getLogger(ListaNotasCreditoController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }));
        
        // The client filter runs only on Enter, not on each keystroke.
        tfCliente.setOnKeyPressed(key -> {
            if (key.getCode().equals(KeyCode.ENTER)) {
                filtrarClientes();
            }
        });
    }
    
    public void setStage(Stage temp) {
        this.primaryStage = temp;
    }
    
    private void filtrarClientes() {
        // The field is read each time the predicate runs, trimmed and lower-cased, so "  ana"
        // matches "Supermercado ANAYA", and an empty field matches every row.
        filter.setPredicate(c -> {
            Cliente cl = c.getCliente();
            return cl.getRazonSocial().toLowerCase().contains(tfCliente.getText().trim().toLowerCase());
        });
    }

    /**
     * Resets the dates and client field, then loads all credit notes with no date bounds.
     */
    @Override
    public void visualize(Parent parent) {
        super.visualize(parent); 
        
        fechaInicio.setValue(null);
        fechaFinal.setValue(null);
        tfCliente.setText("");
        ObservableList<Factura> items = FXCollections.observableArrayList(fs.findNotaCreditoTrue());
        this.filter = new FilteredList<>(items);
        filter.setPredicate(c -> true); // Initialize the filter to show all items
        tvFacturas.setItems(filter);
        
    }
    
    /**
     * Returns early when the main controller's URL is empty. Null dates from the pickers are
     * passed unchanged to the service.
     */
    private void loadData(Parent parent) {
        try {
            if (mainController.getUrl().isEmpty()) {
                return;
            }

            LocalDate fi = fechaInicio.getValue();
            LocalDate ff = fechaFinal.getValue();
            ObservableList<Factura> items = FXCollections.observableArrayList(fs.findNotaCreditoTrue(fi, ff));
            this.filter = new FilteredList<>(items);
            filter.setPredicate(c -> true); // Initialize the filter to show all items
            tvFacturas.setItems(filter);
        } catch (Exception ex) {
            ex.printStackTrace();
            Dialogs.error((StackPane) parent, "Error leer los datos", "No se ha podido conectar a la base de datos.");
        }
    } 

    @FXML
    private void onCargarDatos(ActionEvent event) {
        // Uses the parent held by the base controller as the host for error dialogs.
        loadData(parent);
    }

    @FXML
    private void onRegistrarNC(ActionEvent event) {
        
        // Switches the main window to the view registered as "archivoNotaCredito".
        mainController.showView("archivoNotaCredito");
    }


}
