/*
 * Shows the active clients in an editable table, lets the user search them, and lets the user save
 * inline edits back through ClienteService. visualize, reloadData and a successful delete each
 * fetch cs.findAllActive() into a new FilteredList and set it as the table's items.
 * filtrarClientes only swaps that list's predicate. Inline edits change the row objects in memory,
 * and onSave later persists every loaded row. The filter is created only by visualize, reloadData
 * or a successful delete, so searching or saving needs one of those to have run first.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.CustomActionTableCell1;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.repository.ClienteRepository;
import cma.gestionpos.repository.FacturaRepository;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.CorreguimientoService;
import cma.gestionpos.service.DistritoService;
import cma.gestionpos.service.ProvinciaService;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClienteListaFEController extends BaseController implements Initializable {



    @Autowired
    private DistritoService dservice;

    @Autowired
    private ProvinciaService pservice;

    @Autowired
    private CorreguimientoService cservice;

    @Autowired
    private ClienteService cs;

    @Autowired
    private ClienteRepository cr;
    @Autowired
    private FacturaRepository facturaRepository;
    @FXML
    private JFXTextField tfCliente;
    @FXML
    private TableView<Cliente> tvClientes;
    @FXML
    private TableColumn<Cliente, Long> tcNo;
    @FXML
    private TableColumn<Cliente, String> tcCliente;
    @FXML
    private TableColumn<Cliente, String> tcRuc;
    @FXML
    private TableColumn<Cliente, String> tcDireccion;
    @FXML
    private TableColumn<Cliente, Double> tcSaldo;
    @FXML
    private TableColumn<Cliente, String> tcTelefono;
    @FXML
    private TableColumn<Cliente,Boolean> tcAccion;
    @FXML
    private TableColumn<Cliente,Boolean> tcAccionEdit;
    @FXML
    private TableColumn<Cliente,Boolean> tcAccion2;

    /**
     * Backs tvClientes: its source holds every fetched row and its predicate picks the visible
     * ones. It is replaced, not refilled, on each reload, so the table must be pointed at the new
     * instance each time.
     */
    private FilteredList<Cliente> filter;
    @FXML
    private JFXCheckBox cbxPorNombre;

    /**
     * Owner passed to initOwner for the edit dialog. The edit handler stores each new dialog here
     * through setStage, so a later dialog is owned by the previous one.
     */
    private Stage primaryStage;
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each call wraps the id in a new property. asObject turns the primitive property into the
        // ObjectProperty<Long> that the column type needs.
        tcNo.setCellValueFactory(cellData -> new SimpleLongProperty(cellData.getValue().getId()).asObject());
        // The column named tcRuc shows getCliente, which the search also uses when searching by
        // something other than name. tcCliente shows getRazonSocial.
        tcRuc.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getCliente()));
        tcCliente.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getRazonSocial()));
        // The value properties are detached copies, so the commit handler below is the only way a
        // typed edit reaches the Cliente. Nothing is stored until onSave runs.
        tcCliente.setCellFactory(TextFieldTableCell.forTableColumn());
        tcCliente.setOnEditCommit(
            (EventHandler<CellEditEvent<Cliente, String>>) event -> {
            (event.getRowValue()).setRazonSocial(event.getNewValue());
        });

        tcDireccion.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getDireccion()));
        tcDireccion.setCellFactory(TextFieldTableCell.forTableColumn());
        tcDireccion.setOnEditCommit(
            (EventHandler<CellEditEvent<Cliente, String>>) event -> {
                 (event.getRowValue()).setDireccion(event.getNewValue());
             });
        tcTelefono.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getTelefono()));
        tcTelefono.setCellFactory(TextFieldTableCell.forTableColumn());
        tcTelefono.setOnEditCommit(
            (EventHandler<CellEditEvent<Cliente, String>>) event -> {
                 (event.getRowValue()).setTelefono(event.getNewValue());
            });
        // A non-editable column keeps balance cells read-only even though the table is editable.
        // The converter then only formats the displayed value, and users cannot start an edit that
        // would reach the commit handler.
        tcSaldo.setEditable(false);
        tcSaldo.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getSaldo()).asObject());
        tcSaldo.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        tcSaldo.setOnEditCommit(
                (EventHandler<CellEditEvent<Cliente, Double>>) event -> {
                    (event.getRowValue()).setSaldo(event.getNewValue());
                });
        // The callback gets the row's Cliente and opens the edit form as a modal window.
        tcAccionEdit.setCellFactory(cell -> {
            return new CustomActionTableCell1<>("Editar", (Cliente aitem) -> {
                try {
                    FXMLLoader loader = new FXMLLoader();
                    loader.setLocation(this.getClass().getResource("/cma/gestionpos/fxml/ClienteFEEditar.fxml"));
                    // load() must run before getRoot and getController, which return null until
                    // then.
                    loader.load();
                    Parent root = (Parent) loader.getRoot();
                    Stage modal_dialog = new Stage(StageStyle.DECORATED);
                    modal_dialog.initModality(Modality.APPLICATION_MODAL);
                    modal_dialog.initOwner(primaryStage);
                    modal_dialog.setTitle("Editar Cliente");
                    Scene scene = new Scene(root);

                    ClienteFEEditarController editor =  loader.getController();
                    editor.showClient(aitem,"dialog",pservice,dservice,cservice,cs);
                    setStage(modal_dialog);
                    modal_dialog.setScene(scene);
                    // showAndWait blocks until the dialog closes, so reloadData refetches only
                    // after editing ends. The refetch also clears any search predicate, so all
                    // rows show again.
                    modal_dialog.showAndWait();
                    this.reloadData();
                } catch (IOException ex) {
                    Logger.getLogger(ListaFacturasFEController.class.getName()).log(Level.SEVERE, null, ex);
                }
            
            });
        });
        tcAccion.setCellFactory(col -> {
           // A new Button is built on every updateItem call. The click handler reads the row
           // through getIndex when clicked, so it always targets the row the cell shows at that
           // moment.
           TableCell<Cliente, Boolean> cell = new TableCell<Cliente, Boolean>() {
               @Override
               protected void updateItem(Boolean item, boolean empty) {
                   super.updateItem(item, empty);
                   Button button = new Button();
                   button.setText("Eliminar");
                   button.setStyle("-fx-background-color: #a7a7a7");
                   button.setOnAction(event -> {
                        Cliente client = getTableView().getItems().get(getIndex());
                       Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                       alert.setTitle("Eliminar Cliente");
                       alert.setContentText("¿Desea eliminar el cliente?");
                       alert.setHeaderText(null);
                       alert.showAndWait();
                       // Only OK goes on; Cancel or closing the alert leaves the client untouched.
                       if (alert.getResult() == ButtonType.OK) {
                           // A client with invoices cannot be deleted
                           Factura facts_client = facturaRepository.findFacturaClient(client);
                           if(facts_client == null){
                               cs.saveDeleted(client);
                               showInfo("Eliminar Cliente","Cliente eliminado correctamente.");
                               // The table is cleared and laid out before the new filtered list is
                               // set. Like reloadData, this refetches active clients and drops the
                               // current search.
                               tvClientes.setItems(null);
                               tvClientes.layout();
                               ObservableList<Cliente> items = FXCollections.observableArrayList(cs.findAllActive());
                               filter = new FilteredList<>(items);
                               filter.setPredicate(c -> true);
                               tvClientes.setItems(filter);
                           }else{
                                showError("Eliminar Cliente","El cliente cuenta con movimientos.\nNo puede ser eliminado.");
                           }
                       }
                   });
                   // Empty cells, such as recycled rows beyond the data, get no button.
                   if (empty) setGraphic(null); else setGraphic(button);
               }
           };
           return cell;
       });
        tcAccion2.setCellValueFactory(cellData -> new SimpleBooleanProperty(cellData.getValue().getStatus()));
        tcAccion2.setCellFactory(col -> {
            TableCell<Cliente, Boolean> cell = new TableCell<Cliente, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    Button button = new Button();
                    // The empty test comes first, so item is never unboxed for empty cells, where
                    // it is null. A true status gives the green "Activo" button and false gives
                    // the red "Desactivado" one.
                    button.setText(empty ? null : item ? "Activo" : "Desactivado");
            
                    button.setStyle(empty ? null : item ? "-fx-background-color: #96e9a2; -fx-text-fill: white" : "-fx-background-color: #ff9999; -fx-text-fill: white");
                    button.setOnAction(event -> {
                        Cliente client = getTableView().getItems().get(getIndex());
                        cs.saveStatus(client);
                        // refresh runs the cell value factories again, so the label shows whatever
                        // getStatus returns after saveStatus.
                        getTableView().refresh();
                        showInfo("Actualizar Cliente","Cliente actualizado.");
                    });
                    if (empty) setGraphic(null); else setGraphic(button);
                }
            };
            return cell;
        });
        // The text-field columns can enter edit mode only when the table itself is editable.
        this.tvClientes.setEditable(true);
        // Pressing Enter in the search field does the same as the search button.
        this.tfCliente.setOnKeyPressed(key -> {
           if(key.getCode().equals(KeyCode.ENTER)){
                this.filtrarClientes();
           }
        });
        // runLater moves focus back to the search field after the checkbox click has been handled,
        // so the user can type and press Enter at once.
        this.cbxPorNombre.setOnAction(event -> {
            Platform.runLater(() -> tfCliente.requestFocus());
        });

    }

    @FXML
    private void onRegistrarCliente(ActionEvent event) {
        // The exact text "Impresora Fiscal" opens the "clienteRegistrar" view; any other value
        // opens "clienteFERegistrar".
        if(mainController.getTypeFac().equals("Impresora Fiscal")){
            mainController.showView("clienteRegistrar");
        }else{
            mainController.showView("clienteFERegistrar");
        }
    }

    @FXML
    private void onBuscarCliente(ActionEvent event) {
        this.filtrarClientes();
    }

    public void setStage(Stage temp) {
        primaryStage = temp;
    }

    private void filtrarClientes() {
        // The match is a case-insensitive substring test on the trimmed search text. The checkbox
        // decides whether razonSocial or cliente is searched. For example, " ABC " matches
        // "Cliente abcd". Empty text matches every row because contains("") is true. The checkbox
        // and the text are read whenever the predicate runs.
        filter.setPredicate((c) -> {
            if (cbxPorNombre.isSelected()) {
                return c.getRazonSocial().toLowerCase().contains(tfCliente.getText().trim().toLowerCase());
            } else {
                return c.getCliente().toLowerCase().contains(tfCliente.getText().trim().toLowerCase());
            }
        });
    }

    /**
     * Replaces the table contents with a fresh fetch of active clients and shows all rows. The
     * edit dialog calls it after it closes.
     */
    public void reloadData() {
        ObservableList<Cliente> items = FXCollections.observableArrayList(cs.findAllActive());
        filter = new FilteredList<>(items);
        filter.setPredicate(c -> true);
        tvClientes.setItems(filter);
    }

    @Override
    public void visualize(Parent parent) {
        // Each time the view is shown, the client list is fetched again, replacing any earlier
        // list and search.
        super.visualize(parent);
        ObservableList<Cliente> items = FXCollections.observableArrayList(cs.findAllActive());
        filter = new FilteredList<>(items);
        filter.setPredicate(c -> true);
        tvClientes.setItems(filter);
    }

    @FXML
    private void onSave(ActionEvent event) {
        try{
            // The filter's source holds every loaded row, so rows hidden by the current search
            // are saved as well.
            List<Cliente> pts = this.filter.getSource().stream().collect(Collectors.toList());
            // Errors from the service are caught below. The edits then stay in the table's row
            // objects, so the user can try saving again.
            cs.save(pts).size();
            showInfo("Guardar clientes","Se actualizaron los clientes correctamente.");
        }catch(Exception e){
            e.printStackTrace();
            showError("Guardar clientes","No se han podido guardar los cambios a los clientes.");
        }
    }
}
