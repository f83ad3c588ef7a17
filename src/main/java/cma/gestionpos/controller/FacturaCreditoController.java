/*
 * Lists the invoices returned by findPagoCreditoTrue in a table with money-formatted amount
 * columns, filters them by client name, and opens modal dialogs to view an invoice or take a
 * payment on it. visualize loads the list into a FilteredList shown by the table, and
 * filtrarClientes only swaps that list's predicate, so visualize must run before any search. The
 * payment dialog receives the payment and invoice services and reloads the table through
 * refreshTable when it closes, so the pending column reflects the payment. Both dialogs are owned
 * by the stage held in primaryStage, and each opened dialog then replaces it.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.CustomActionTableCell;
import cma.gestionpos.gui.CustomActionTableShow;
import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.FacturaService;
import cma.gestionpos.service.PagosFacturaService;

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
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FacturaCreditoController extends BaseController implements Initializable {

    @FXML
    private JFXTextField tfCliente;
    @FXML
    private TableView<Factura> tvClientes;
    @FXML
    private TableColumn<Factura, Long> tcNo;
    @FXML
    private TableColumn<Factura, String> tcCliente;
    @FXML
    private TableColumn<Factura, Double> tcPendiente;
    @FXML
    private TableColumn<Factura, LocalDate> tcFecha;
    @FXML
    private TableColumn<Factura, Double> tcImpuesto;
    @FXML
    private TableColumn<Factura, Double> tcSubtotal;
    @FXML
    private TableColumn<Factura, Double> tcTotal;
    @FXML
    private TableColumn<?, ?> tcAccion;
    @FXML
    private TableColumn<?, ?> tcAccion1;

    /**
     * Built anew by visualize and refreshTable over a fresh service result; it is null until
     * visualize runs, so a search before then has no list to filter.
     */
    private FilteredList<Factura> filter;

    public boolean Respuesta;

    @Autowired
    private ClienteService cs;
    @Autowired
    private FacturaService facturas;
    @Autowired
    private PagosFacturaService ps;

    /**
     * Owner for the next modal dialog; set through setStage, including by each dialog opened here,
     * so a later dialog is owned by the last one opened.
     */
    private Stage primaryStage;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Definir columnas
        tcNo.setCellValueFactory((cell) -> {
            return new SimpleLongProperty(cell.getValue().getId()).asObject();
        });
        tcPendiente.setCellValueFactory((cell) -> {
            return new SimpleDoubleProperty(cell.getValue().getMontPendiente()).asObject();
        });
        tcCliente.setCellValueFactory((cell) -> {
            return new SimpleStringProperty(cell.getValue().getCliente().getRazonSocial());
        });
        tcFecha.setCellValueFactory((cell) -> {
            return new SimpleObjectProperty<>(cell.getValue().getFecha());
        });
        tcSubtotal.setCellValueFactory((cell) -> {
            return new SimpleDoubleProperty(cell.getValue().getSubtotal()).asObject();
        });
        tcImpuesto.setCellValueFactory((cell) -> {
            return new SimpleDoubleProperty(cell.getValue().getImpuesto()).asObject();
        });
        tcTotal.setCellValueFactory((cell) -> {
            return new SimpleDoubleProperty(cell.getValue().getTotal()).asObject();
        });

        // MoneyTableCell renders the four amount columns; the value factories above only supply
        // the raw doubles.
        tcTotal.setCellFactory(cf -> new MoneyTableCell<>());
        tcSubtotal.setCellFactory(cf -> new MoneyTableCell<>());
        tcImpuesto.setCellFactory(cf -> new MoneyTableCell<>());
        tcPendiente.setCellFactory(cf -> new MoneyTableCell<>());

        tcImpuesto.setEditable(false);

        // The cell hands its row's item to the handler as f, hence the cast to Factura before
        // passing it to the detail controller.
        tcAccion1.setCellFactory((cell) -> {
            return new CustomActionTableCell<>("Ver Factura", (f) -> {
                try {
                    FXMLLoader loader = new FXMLLoader();
                    loader.setLocation(this.getClass().getResource("/cma/gestionpos/fxml/DetalleFactura.fxml"));
                    // load must run before getRoot and getController, which give nothing until the
                    // FXML has been read.
                    loader.load();

                    Parent root = loader.getRoot();
                    Stage modal_dialog = new Stage(StageStyle.DECORATED);
                    modal_dialog.initModality(Modality.APPLICATION_MODAL);
                    modal_dialog.initOwner(primaryStage);
                    modal_dialog.setTitle("Detalles de la Factura");
                    Scene scene = new Scene(root);
                    DetalleFacturaController controller = loader.getController();
                    controller.showCliente((Factura) f);
                    // setStage makes this dialog the owner of any later dialog opened from this
                    // controller.
                    setStage(modal_dialog);
                    modal_dialog.setScene(scene);
                    modal_dialog.show();

                } catch (IOException ex) {
                    Logger.getLogger(ListaFacturasFEController.class.getName()).log(Level.SEVERE, null, ex);
                }

            });
        });

        // Unlike the detail dialog, this one receives the payment and invoice services so it can
        // record the payment itself.
        tcAccion.setCellFactory((cell) -> {
            return new CustomActionTableShow<>("Recibir Pago", (f) -> {
                try {
                    FXMLLoader loader = new FXMLLoader();
                    loader.setLocation(this.getClass().getResource("/cma/gestionpos/fxml/PagoFactura.fxml"));
                    loader.load();

                    Parent root = loader.getRoot();
                    Stage modal_dialog = new Stage(StageStyle.DECORATED);
                    modal_dialog.initModality(Modality.APPLICATION_MODAL);
                    modal_dialog.initOwner(primaryStage);
                    modal_dialog.setTitle("Detalles del Pago");
                    Scene scene = new Scene(root);
                    PagoFacturaController controller = loader.getController();
                    controller.showDetails((Factura) f, ps, facturas);
                    setStage(modal_dialog);
                    modal_dialog.setScene(scene);
                    // Reloading on close queries the service again, since the payment dialog may
                    // have changed the stored invoice and the pending amount shown.
                    modal_dialog.setOnHidden(e -> refreshTable());
                    modal_dialog.show();

                } catch (IOException ex) {
                    Logger.getLogger(ListaFacturasFEController.class.getName()).log(Level.SEVERE, null, ex);
                }

            });
        });

        tvClientes.setEditable(true);

        // Pressing Enter in the client field runs the same search as the search button.
        tfCliente.setOnKeyPressed((key) -> {
            if (key.getCode().equals(KeyCode.ENTER)) {
                filtrarClientes();
            }
        });
    }

    public void setStage(Stage stage) {
        this.primaryStage = stage;
    }

    private boolean onImprimir(Cliente clienteActual, String tipoPago, String importe) {

        return true;

    }

    @FXML
    private void onBuscarCliente(ActionEvent event) {
        filtrarClientes();
    }

    private void filtrarClientes() {
        // Case-insensitive substring match on the client's business name; the text is trimmed and
        // lower-cased on each call, so "  ana " matches "Mariana" and an empty field matches every
        // row.
        filter.setPredicate(c -> c.getCliente().getRazonSocial().toLowerCase().contains(tfCliente.getText().trim().toLowerCase()));
    }

   @Override
    public void visualize(Parent parent) {
        super.visualize(parent);
        // Loads the invoices fresh from the service each time the view is shown; the always-true
        // predicate starts with every row visible, dropping any earlier search.
        ObservableList<Factura> itemsFacturas = FXCollections.observableArrayList(facturas.findPagoCreditoTrue());
        filter = new FilteredList<>(itemsFacturas);
        filter.setPredicate(c -> true);
        tvClientes.refresh();
        tvClientes.setItems(filter);
        tvClientes.refresh();
    }

    /**
     * Same reload as visualize without showing the view again; called when the payment dialog
     * closes, and a search typed before that is not reapplied.
     */
    public void refreshTable() {
        ObservableList<Factura> itemsFacturas = FXCollections.observableArrayList(facturas.findPagoCreditoTrue());
        filter = new FilteredList<>(itemsFacturas);
        filter.setPredicate(c -> true);
        tvClientes.refresh();
        tvClientes.setItems(filter);
        tvClientes.refresh();
    }

}
