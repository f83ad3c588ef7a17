/*
 * Shows a button in each non-empty cell that displays only a 16-size close-circle glyph and
 * carries the "btn-anular" style class. Clicking it hands the current row's item to the consumer.
 * No caption is set on the button, whatever text is passed in.
 */
package cma.gestionpos.gui;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;

public class CustomActionTableCellAnular<T, S> extends TableCell<T, S> {
    final private Button button = new Button();
    public CustomActionTableCellAnular(String text, final Consumer<T> action) {
        this.button.getStyleClass().add("btn-anular");
        this.button.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.CLOSE_CIRCLE,"16"));
        this.button.setOnAction((ActionEvent event) -> {
            if (action != null) {
                // Looked up on each click because JavaFX reuses the cell across rows.
                int index = getIndex();
                T data = getTableView().getItems().get(index);
                action.accept(data);
            }
        });
    }
    @Override
    protected void updateItem(S item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setGraphic(null);
        } else {
            setGraphic(this.button);
        }
    }
}
