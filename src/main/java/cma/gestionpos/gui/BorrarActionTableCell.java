/*
 * Puts a trash-icon-only button in each non-empty cell of a TableView column. Pressing it removes
 * that row's item from the table's item list and then hands the removed item to the consumer. One
 * button is built per cell and reused as JavaFX moves the cell between rows.
 */
package cma.gestionpos.gui;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;

public class BorrarActionTableCell<T, S> extends TableCell<T, S> {
    private final Button button;
    public BorrarActionTableCell(final Consumer<T> function) {

        MaterialDesignIconView icon = new MaterialDesignIconView(MaterialDesignIcon.DELETE);
        icon.setSize("0.8em");
        this.button = new Button();
        this.button.setText("borrar");
        this.button.setGraphic(icon);
        this.button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        // Quita la fila de la tabla y luego notifica el elemento borrado
        this.button.setOnAction((ActionEvent event) -> {
            // The index is read at click time because the cell may now show another row. The item
            // is fetched before removal, since afterwards that index points at the next row.
            int index = getIndex();
            T data = getTableView().getItems().get(index);
            getTableView().getItems().remove(index);
            if (function != null) {
                function.accept(data);
            }
        });
    }
    @Override
    protected void updateItem(S item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells, such as rows past the end of the items, show no button, so a click can
        // never target a missing row.
        if (empty) {
            setGraphic(null);
        } else {
            setGraphic(this.button);
            setAlignment(Pos.CENTER);
        }
    }
}
