/*
 * Table cell that shows one colored button on each non-empty row and passes that row's item to the
 * given consumer when the button is clicked; empty cells show nothing.
 */
package cma.gestionpos.gui;

import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;

public class CustomActionTableShow<T, S> extends TableCell<T, S> {

    private final Button button = new Button();

    public CustomActionTableShow(String text, Consumer<T> action) {
        button.setText(text);
        button.setStyle("-fx-background-color: #0babba");
        button.setOnAction((ActionEvent t) -> {
            if (action != null) {
                // The row index is read at click time, so a reused cell acts on the row it
                // currently shows.
                final int index = getIndex();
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
            setGraphic(button);
        }
    }

}
