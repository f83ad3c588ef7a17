/*
 * Shows a grey button with the given caption in each non-empty cell. A click passes the item of
 * the row the cell currently displays to the consumer, and a null consumer makes the click do
 * nothing.
 */
package cma.gestionpos.gui;

import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;

public class CustomActionTableCell<T, S> extends TableCell<T, S> {
    final private Button button = new Button();
    public CustomActionTableCell(String text, final Consumer<T> action) {
        this.button.setText(text);
        this.button.setStyle("-fx-background-color: #a7a7a7");
        this.button.setOnAction((ActionEvent event) -> {
            if (action != null) {
                // Read on each click because the cell may have been reused for another row since
                // construction.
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
