/*
 * Lists active clients in an editable table that supports search, inline editing, deletion and
 * status toggling. visualize loads the clients from ClienteService into the FilteredList held in
 * filter. The search predicate narrows that list and onSave reads it back, so visualize must run
 * before any search or save. Name, address and phone edits change the Cliente objects in memory
 * until onSave persists the whole source list. Per-row buttons delete a client only when it has no
 * invoices, or switch its active status, and each calls the service directly.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.repository.ClienteRepository;
import cma.gestionpos.repository.FacturaRepository;
import cma.gestionpos.service.ClienteService;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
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
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClienteListaController extends BaseController implements Initializable {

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
    private TableColumn<Cliente, Boolean> tcAccion;
    @FXML
    private TableColumn<Cliente, Boolean> tcAccion2; //Status Customer

    /**
     * Null until visualize runs, and replaced after each deletion, so filtrarClientes and onSave
     * act on whichever list was attached last.
     */
    private FilteredList<Cliente> filter;

    @FXML
    private JFXCheckBox cbxPorNombre;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tcNo.setCellValueFactory(cell -> new SimpleLongProperty(cell.getValue().getId()).asObject());
        tcRuc.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCliente()));

        tcCliente.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getRazonSocial()));
        tcCliente.setCellFactory(TextFieldTableCell.forTableColumn());
        // Edits to name, address and phone are written straight onto the Cliente in the row;
        // nothing reaches storage until onSave.
        tcCliente.setOnEditCommit(v -> v.getRowValue().setRazonSocial(v.getNewValue()));

        tcDireccion.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getDireccion()));
        tcDireccion.setCellFactory(TextFieldTableCell.forTableColumn());
        tcDireccion.setOnEditCommit(v -> v.getRowValue().setDireccion(v.getNewValue()));

        tcTelefono.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getTelefono()));
        tcTelefono.setCellFactory(TextFieldTableCell.forTableColumn());
        tcTelefono.setOnEditCommit(v -> v.getRowValue().setTelefono(v.getNewValue()));

        // With the column not editable, the converter here only serves to format the balance for
        // display.
        tcSaldo.setEditable(false);
        tcSaldo.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getSaldo()).asObject());
        tcSaldo.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        tcSaldo.setOnEditCommit(v -> v.getRowValue().setSaldo(v.getNewValue()));

        //Delete customer
        tcAccion.setCellFactory(col -> new TableCell<Cliente, Boolean>() {
            // This column has no cell value factory, so item is unused; only empty decides whether
            // the delete button is shown.
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);

                Button button = new Button();
                button.setText("Eliminar");
                button.setStyle("-fx-background-color: #a7a7a7");

                //When delete button is pressed
                button.setOnAction(event -> {
                    // Obtener cliente de la fila seleccionada.
                    Cliente client = getTableView().getItems().get(getIndex());


                    //Confirmation message
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Eliminar Cliente");
                    alert.setContentText("¿Desea eliminar el cliente?");
                    alert.setHeaderText(null);
                    alert.showAndWait();

                    // Only an explicit OK goes on; Cancel or closing the dialog leaves the client
                    // untouched.
                    if(alert.getResult() == ButtonType.OK) {
                        //Verify if customer has invoices
                        Factura facts_client = facturaRepository.findFacturaClient(client);

                        // saveDeleted is reached only when findFacturaClient found nothing;
                        // afterwards the list is rebuilt from findAllActive, so the deleted client
                        // drops out of the table.
                        if(facts_client == null) {
                            //Customer has no invoices
                            cs.saveDeleted(client);
                            showInfo("Eliminar Cliente", "Cliente eliminado correctamente.");

                            //Refresh table view
                            tvClientes.setItems(null);
                            // Clearing the items and forcing a layout empties the table before the
                            // new list is attached.
                            tvClientes.layout();

                            ObservableList<Cliente> items = FXCollections.observableArrayList(cs.findAllActive());
                            filter = new FilteredList<>(items);
                            // The new list accepts every row, so a search typed before the
                            // deletion stops applying even though tfCliente still shows its text.
                            filter.setPredicate(c -> true);
                            tvClientes.setItems(filter);

                        } else {    //Customer has invoices

                            showError("Eliminar Cliente",
                                    "El cliente cuenta con movimientos.\nNo puede ser eliminado.");
                        }
                    }
                });

                if (empty) {
                    setGraphic(null);
                } else {
                    setGraphic(button);
                }
            }
        });


        //Active & Inactive Customer Status
        tcAccion2.setCellValueFactory(cellData -> {
            return new SimpleBooleanProperty(cellData.getValue().getStatus());
        });

        tcAccion2.setCellFactory(col -> new TableCell<Cliente, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);

                Button button = new Button();
                // Label and colour come from the status supplied by tcAccion2's cell value
                // factory: true gives Activo in green and false gives Desactivado in red, while
                // empty rows get no text or style.
                button.setText(empty ? null : item ? "Activo" : "Desactivado");
                // Estilos CSS & Botones (Activo & Desactivado)
                button.setStyle(empty ? null : item ? "-fx-background-color: #96e9a2; -fx-text-fill: white" : "-fx-background-color: #ff9999; -fx-text-fill: white");

                button.setOnAction(event -> {
                    //Obtener cliente de la fila seleccionada
                    Cliente client = getTableView().getItems().get(getIndex());
                    // getIndex points into the table's items, which is the filtered list, so the
                    // client is the one in the clicked visible row even during a search. refresh
                    // then makes every cell re-read getStatus, so the label follows whatever
                    // saveStatus left on the row object.
                    cs.saveStatus(client);
                    getTableView().refresh();
                    showInfo("Actualizar Cliente", "Cliente actualizado.");

                });

                if (empty) {
                    setGraphic(null);
                } else {
                    setGraphic(button);
                }
            }
        });

        // Editable table
        tvClientes.setEditable(true);

        // Enter in the search field runs the same filter as the search button.
        tfCliente.setOnKeyPressed(key -> {
            if (key.getCode().equals(KeyCode.ENTER)) {
                filtrarClientes();
            }
        });

        // Toggling the checkbox does not re-filter; it only gives focus back to the search field,
        // deferred with runLater so it happens after the click has been handled.
        cbxPorNombre.setOnAction(event -> Platform.runLater(tfCliente::requestFocus));
    }

    @FXML
    private void onRegistrarCliente(ActionEvent event) {
        // The registration view depends on the invoicing type held by mainController: exactly
        // Impresora Fiscal opens clienteRegistrar, and any other value opens clienteFERegistrar.
        if (mainController.getTypeFac().equals("Impresora Fiscal")) {
            mainController.showView("clienteRegistrar");
        } else {
            mainController.showView("clienteFERegistrar");
        }
    }

    @FXML
    private void onBuscarCliente(ActionEvent event) {
        filtrarClientes();
    }

    private void filtrarClientes() {
        // Case-insensitive substring match on the trimmed input, against the business name when
        // cbxPorNombre is checked and otherwise against the identifier shown in the RUC column.
        // For example, typing " mar " with the box checked keeps a client named "Mariana S.A."; an
        // empty field keeps every row, since every string contains the empty string.
        filter.setPredicate(c -> {
            if (cbxPorNombre.isSelected()) {
                return c.getRazonSocial().toLowerCase().contains(tfCliente.getText().trim().toLowerCase());
            } else {
                return c.getCliente().toLowerCase().contains(tfCliente.getText().trim().toLowerCase());
            }
        });
    }

    @Override
    public void visualize(Parent parent) {
        // Each time the view is shown, active clients are reloaded into a new FilteredList that
        // accepts every row, which drops any previous search.
        super.visualize(parent);

        ObservableList<Cliente> items = FXCollections.observableArrayList(cs.findAllActive());
        filter = new FilteredList<>(items);
        filter.setPredicate(c -> true);
        tvClientes.setItems(filter);
    }

    //Save button
    @FXML
    private void onSave(ActionEvent event) {
        try{
            // The source of the FilteredList is saved, so rows hidden by the current search are
            // saved too.
            List<Cliente> pts = filter.getSource().stream().collect(Collectors.toList());
            // The returned list is only sized and then discarded; any exception from the save is
            // printed and reported in an error dialog instead of propagating.
            cs.save(pts).size();
            showInfo("Guardar clientes", "Se actualizaron los clientes correctamente.");
        } catch( Exception e) {
            e.printStackTrace();
            showError("Guardar clientes", "No se han podido guardar los cambios a los clientes.");
        }
    }

}
