/*
 * Shared base for view controllers. It keeps the root node the view is shown in and the main
 * controller, and offers dialogs plus background loading for tables and lists. visualize must run
 * before any dialog, because the dialog calls cast parent to StackPane, and setParent must run
 * before changeView. Each fill method clears the control, shows a spinner placeholder, runs the
 * supplier on a daemon thread through start, and on success replaces the items on the FX thread,
 * where Task handlers run.
 */
package cma.gestionpos.controller;

import cma.gestionpos.Parentable;
import cma.gestionpos.Visualizable;
import cma.gestionpos.gui.Dialogs;

import com.jfoenix.controls.JFXSpinner;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.math.NumberUtils;

public abstract class BaseController implements Visualizable, Parentable {

    protected Parent parent;
    protected GestionPosController mainController;

    @Override
    public void visualize(Parent parent) {
        this.parent = parent;
    }

    @Override
    public void setParent(GestionPosController gpc) {
        this.mainController = gpc;
    }

    /**
     * Appends "View" to the name, so "Factura" becomes "FacturaView".
     */
    protected void changeView(String viewName) {
        mainController.changeViewByName(viewName + "View");
    }

    protected boolean checkFieldNumber(TextField field, String message) {
        // The text is trimmed first; NumberUtils.isCreatable also accepts forms such as "0x1F" or
        // "1e3". On rejection the given message is shown and false is returned.
        if (!NumberUtils.isCreatable(field.getText().trim())) {
            Dialogs.error((StackPane) parent, "Error en formato de número", message);
            return false;
        }
        return true;
    }

    public void showError(String title, String message) {
        Dialogs.error((StackPane) parent, title, message);
    }

    public void showInfo(String title, String message) {
        Dialogs.info((StackPane) parent, title, message);
    }

    public <T> void fillTableFilter(TableView<T> table, Supplier<FilteredList<T>> filler) {
        // The filtered variants swap in a fresh list instead of clearing, because a FilteredList
        // cannot be modified directly.
        table.setItems(FXCollections.observableArrayList());
        table.setPlaceholder(createPlaceholderTable());
        Task<FilteredList<T>> task = new Task<FilteredList<T>>() {
            @Override
            protected FilteredList<T> call() throws Exception {
                return filler.get();
            }
        };
        task.setOnSucceeded(e -> {
            table.setItems((FilteredList<T>) e.getSource().getValue());
            table.setPlaceholder(createEmptyPlaceholder());
        });
        start(task, table::setPlaceholder);
    }

    public <T> void fillTable(TableView<T> table, Supplier<List<T>> filler) {
        table.getItems().clear();
        table.setPlaceholder(createPlaceholderTable());
        Task<List<T>> task = new Task<List<T>>() {
            @Override
            protected List<T> call() throws Exception {
                return filler.get();
            }
        };
        task.setOnSucceeded(e -> {
            // setAll keeps the table's existing list instance, so anything bound to it stays
            // attached.
            table.getItems().setAll((List<T>) e.getSource().getValue());
            // The placeholder shows only while the table has no items, so it is set here whether
            // or not data arrived.
            table.setPlaceholder(createEmptyPlaceholder());
        });
        start(task, table::setPlaceholder);
    }

    /**
     * Runs a loading task on a daemon thread, so it cannot keep the application alive. If it fails,
     * the spinner gives way to the empty placeholder and the error is shown.
     */
    private void start(Task<?> task, Consumer<Node> placeholder) {
        task.setOnFailed(e -> {
            placeholder.accept(createEmptyPlaceholder());
            showError("Error al cargar datos", String.valueOf(task.getException()));
        });
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private Node createPlaceholderTable() {
        JFXSpinner spn = new JFXSpinner();
        Label txt = new Label("Cargando...");
        HBox pane = new HBox(spn, txt);
        pane.setSpacing(10);
        pane.setAlignment(Pos.CENTER);
        pane.setId("table-placeholder");
        return pane;
    }

    private Node createEmptyPlaceholder() {
        return new Label("No hay datos disponibles.");
    }

    public <T> void fillList(ListView<T> listv, Supplier<List<T>> filler) {
        listv.getItems().clear();
        listv.setPlaceholder(createPlaceholderTable());
        Task<List<T>> task = new Task<List<T>>() {
            @Override
            protected List<T> call() throws Exception {
                return filler.get();
            }
        };
        task.setOnSucceeded(e -> {
            listv.getItems().setAll((List<T>) e.getSource().getValue());
            // Lists switch to the empty placeholder only when nothing loaded; otherwise the
            // spinner node stays assigned but is hidden behind the items.
            if (listv.getItems().isEmpty()) {
                listv.setPlaceholder(createEmptyPlaceholder());
            }
        });
        start(task, listv::setPlaceholder);
    }

    public <T> void fillListFilter(ListView<T> listv, Supplier<FilteredList<T>> filler) {
        listv.setItems(FXCollections.observableArrayList());
        listv.setPlaceholder(createPlaceholderTable());
        Task<FilteredList<T>> task = new Task<FilteredList<T>>() {
            @Override
            protected FilteredList<T> call() throws Exception {
                return filler.get();
            }
        };
        task.setOnSucceeded(e -> {
            listv.setItems((FilteredList<T>) e.getSource().getValue());
            if (listv.getItems().isEmpty()) {
                listv.setPlaceholder(createEmptyPlaceholder());
            }
        });
        start(task, listv::setPlaceholder);
    }

}
