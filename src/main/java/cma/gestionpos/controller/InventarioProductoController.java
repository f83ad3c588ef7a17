/*
 * Shows every product returned by findAllNotRef in an editable table, filters it by code or
 * description, and saves edits, toggles active status or exports the rows to CSV. visualize loads
 * the rows into a FilteredList that filterProducts later narrows, so a search only works after
 * visualize has run. Cell edits only change the Producto objects in memory; nothing reaches the
 * database until onSave passes all table items to saveAll. The status button saves that one
 * product at once through saveStatus, and the "Ver" button opens its stock movements.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.CustomActionTableCell;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.PercentageDoubleStringCoverter;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.model.Producto;
import cma.gestionpos.service.ProductoMovimientoService;
import cma.gestionpos.service.ProductoService;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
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
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InventarioProductoController extends BaseController implements Initializable {

    @Autowired
    private ProductoService ps;
    
    @Autowired
    private ProductoMovimientoService pms;
    

    @FXML
    private JFXTextField tfProducto;

    @FXML
    private TableView<Producto> tvProductos;

    @FXML
    private TableColumn<Producto, String> tcSku;

    @FXML
    private TableColumn<Producto, String> tcDescripcion;

    @FXML
    private TableColumn<Producto, String> tcTipo;

    @FXML
    private TableColumn<Producto, Double> tcCosto;

    @FXML
    private TableColumn<Producto, Double> tcPrecio;

    @FXML
    private TableColumn<Producto, Double> tcImpuesto;

    @FXML
    private TableColumn<Producto, Double> tcExistencia;

    @FXML
    private TableColumn<Producto, Object> tcAccion;

    @FXML
    private TableColumn<Producto, Boolean> tcAccion2;

    @FXML
    private JFXCheckBox cbxPorNombre;
    
    /**
     * Created anew on each visualize call; filterProducts changes the predicate of whichever list
     * was created last.
     */
    private FilteredList<Producto> filter;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The table must be editable for the per-column cell factories below to enter edit mode;
        // tcSku has no edit cell factory, so codes cannot be changed here.
        tvProductos.setEditable(true);

        tcSku.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCodigo()));

        tcDescripcion.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getDescripcion()));
        tcDescripcion.setCellFactory(TextFieldTableCell.forTableColumn());

        tcTipo.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getTipo()));
        // The combo offers only these two values, the same ones the registration form uses.
        tcTipo.setCellFactory(ComboBoxTableCell.forTableColumn("Producto", "Servicio"));

        tcPrecio.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getPrecio()).asObject());
        // Typed price text is turned into a Double by SafeDoubleStringConverter before the commit
        // handler stores it.
        tcPrecio.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));

        tcImpuesto.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getImpuesto()).asObject());
        // Tax is picked from fixed rates rather than typed, so it can only be 0, 7, 10 or 15.
        tcImpuesto.setCellFactory(ComboBoxTableCell.forTableColumn(new PercentageDoubleStringCoverter(), 0.0, 7.0, 10.0, 15.0));

        tcExistencia.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getExistencia()).asObject());
        tcExistencia.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        // Stock is shown read-only in this table.
        tcExistencia.setEditable(false);

        // The movements supplier is passed to the dialog instead of a loaded list, so the query
        // runs only when the dialog calls it.
        tcAccion.setCellFactory(cell -> new CustomActionTableCell<Producto, Object>("Ver", row -> {
            Dialogs.productoMovimiento(row, () -> pms.findMovimientoProducto(row));
        }));
        tcAccion2.setCellValueFactory(cellData -> new SimpleBooleanProperty(cellData.getValue().getStatus()));
        tcAccion2.setCellFactory(col -> new TableCell<Producto, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                // A new button is built on every cell update. A true status shows a red
                // "Desactivar" button and a false one a green "Activar" button; empty rows get no
                // button at all.
                Button button = new Button();
                button.setText(empty ? null : item ? "Desactivar" : "Activar");
                button.setStyle(empty ? null : item ? "-fx-background-color: #ff9999" : "-fx-background-color: #96e9a2");
                // The row is found through getIndex when the button is clicked, not when it is
                // built, so a reused cell acts on the product it currently shows.
                button.setOnAction(event -> {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Desactivar producto");
                    alert.setContentText("¿Desea desactivar el producto seleccionado?");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                    // Anything other than OK, including closing the dialog, leaves the product
                    // unchanged.
                    if (alert.getResult() != ButtonType.OK) {
                        return;
                    } else {
                        Producto prod = getTableView().getItems().get(getIndex());
                        ps.saveStatus(prod);
                        // saveStatus changes the row's own status, so a refresh shows it. The rows
                        // are not reloaded, and unsaved edits of the others stay in the table.
                        getTableView().refresh();
                        showInfo("Actualizar producto", "Producto actualizado.");
                    }
                });
                if (empty) {
                    setGraphic(null);
                } else {
                    setGraphic(button);
                }
            }
        });

        // Each commit handler copies the new value into the row's Producto only; onSave must be
        // used to persist it.
        tcPrecio.setOnEditCommit(event -> {
            event.getRowValue().setPrecio(event.getNewValue());
        });

        tcImpuesto.setOnEditCommit(event -> {
            event.getRowValue().setImpuesto(event.getNewValue());
        });

        tcExistencia.setOnEditCommit(event -> {
            event.getRowValue().setExistencia(event.getNewValue());
        });

        tcDescripcion.setOnEditCommit(event -> {
            event.getRowValue().setDescripcion(event.getNewValue());
        });

        tcTipo.setOnEditCommit(event -> {
            event.getRowValue().setTipo(event.getNewValue());
        });

        // Enter in the search box filters the same way as the search button.
        tfProducto.setOnKeyPressed(key -> {
            if (key.getCode().equals(KeyCode.ENTER)) {
                filterProducts();
            }
        });

        cbxPorNombre.setOnAction(event -> {
            // Focus returns to the search box after the checkbox is toggled. runLater lets the
            // checkbox's own click handling finish first.
            Platform.runLater(() -> tfProducto.requestFocus());
        });

    }

    @Override
    public void visualize(Parent parent) {
        super.visualize(parent);
        fillTableFilter(tvProductos, () -> {
            // Every visit reloads the products from the service, discarding unsaved edits from an
            // earlier visit. The always-true predicate shows every row.
            filter = new FilteredList<Producto>(FXCollections.observableArrayList(ps.findAllNotRef()));
            filter.setPredicate(p -> true);
            return filter;
        });
    }
    
    @FXML
    void downloadCSV(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Guardar archivo CSV");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Archivo CSV", "*.csv"));
        // showSaveDialog returns null when the user cancels, and then nothing is written.
        File file = fileChooser.showSaveDialog(new Stage());

        if (file != null) {
            String filePath = file.getAbsolutePath();
            // Exportar los productos de la tabla a un archivo CSV
            exportToCSV(tvProductos.getItems(), filePath);
        }
    }
    
    /**
     * Writes a header and one comma-separated line per product, with numbers to two decimals; for
     * example a price of 12.5 is written as 12.50. The writer is closed by try-with-resources. An
     * IOException is reported to the user in a dialog and is not thrown further.
     */
    public void exportToCSV(List<Producto> productos, String filePath) {
        try (FileWriter writer = new FileWriter(filePath)) {
            // Escribir la cabecera del CSV
            writer.write("SKU,Descripción,Tipo,Precio,Impuesto,Existencia\n");

            // Escribir los datos de los productos
            for (Producto producto : productos) {
                String sku = producto.getCodigo();
                String descripcion = producto.getDescripcion();
                String tipo = producto.getTipo();
                double precio = producto.getPrecio();
                double impuesto = producto.getImpuesto();
                double existencia = producto.getExistencia();

                writer.write(String.format("%s,%s,%s,%.2f,%.2f,%.2f\n", sku, descripcion, tipo, precio, impuesto, existencia));
            }
            writer.flush();
            showInfo("Exportar productos", "Se ha exportado a un archivo CSV correctamente.");
            System.out.println("Se ha exportado la clase a un archivo CSV correctamente.");
        } catch (IOException e) {
            showError("Exportar productos", "Error al exportar a un archivo CSV.");
            System.err.println("Error al exportar la clase a un archivo CSV: " + e.getMessage());
        }
    }


    @FXML
    private void onRegistrarProducto(ActionEvent event) {
        changeView("inventarioRegistrar");
    }

    @FXML
    private void onBuscarProducto(ActionEvent event) {
        filterProducts();
    }

    private void filterProducts() {
        if (cbxPorNombre.isSelected()) {
            // The search text is read inside the predicate, and the match is a case-insensitive
            // substring test; an empty box matches every product. For example "caf" matches the
            // description "Café Molido".
            filter.setPredicate(p -> p.getDescripcion().toLowerCase().contains(tfProducto.getText().trim().toLowerCase()));
        } else {
            filter.setPredicate(p -> p.getCodigo().toLowerCase().contains(tfProducto.getText().trim().toLowerCase()));
        }
    }

    @FXML
    private void onSave(ActionEvent event) {
        try {
            // The table items are copied into a plain list before being passed to saveAll. Any
            // exception from the save is caught and shown as an error dialog.
            List<Producto> pts = tvProductos.getItems().stream().collect(Collectors.toList());
            ps.saveAll(pts).size();
            showInfo("Guardar productos", "Se actualizaron los productos correctamente.");
        } catch (Exception e) {
            e.printStackTrace();
            showError("Guardar cambios", "No se han podido guardar los cambios a los productos.");
        }
    }

}
