/*
 * Places one captioned button, styled by the "btn-default-fe" CSS class rather than an inline
 * colour, in each non-empty cell. A click passes the current row's item to the consumer, and a
 * null consumer makes the click do nothing.
 */
package cma.gestionpos.gui;

import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;

public class CustomActionTableCell1<T, S> extends TableCell<T, S> {
    final private Button button = new Button();
    public CustomActionTableCell1(String text, final Consumer<T> action) {
        this.button.setText(text);
        this.button.getStyleClass().add("btn-default-fe");

        this.button.setOnAction((ActionEvent event) -> {
            if (action != null) {
                // The index is taken at click time since JavaFX may have reused the cell for
                // another row.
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
