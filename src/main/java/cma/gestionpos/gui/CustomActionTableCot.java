/*
 * Renders the action buttons of a quotation row inside a table cell. The constructor wires each
 * button to the supplied consumer. updateItem rebuilds the cell graphic each time the cell is
 * reused, and it reads the row's Cotizacion straight from the table's items by index rather than
 * from the cell item. The PDF, edit and delete buttons hand the consumer a string list cast to T,
 * so the consumer must handle that list at runtime even though its type says T. Rows in state 1
 * get all three buttons, and any other state gets only the download button.
 */
package cma.gestionpos.gui;

import cma.gestionpos.model.Cotizacion;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

public class CustomActionTableCot<T, S> extends TableCell<T, S> {

    private final Button button = new Button();
    private final Button buttonpdf = new Button();
    private final Button buttonDelete = new Button();
    private final Button buttonEdit = new Button();
    private final Label lbl = new Label();


    public CustomActionTableCot(String text, Consumer<T> action) {
        button.setText(text);
        button.getStyleClass().add("btn-default-fe");
        button.setOnAction((ActionEvent t) -> {
            if (action != null) {
                final int index = getIndex();
                T data = getTableView().getItems().get(index);
                action.accept(data);
            }
        });
        // The action buttons pass a descriptor list (command, number, id, branch, station) instead of the row item
        buttonpdf.setOnAction((ActionEvent t) -> {
            if (action != null) {
                final int index = getIndex();
                T data = getTableView().getItems().get(index);
                Cotizacion ft = (Cotizacion) getTableView().getItems().get(index);
                // Positions are fixed: 0 is the command, 2 the number, 3 the id as text, and 4 and
                // 5 the getSucursal and getEstacion values, while 1 and 6 are empty strings; the
                // row must hold a Cotizacion with a non-null id.
                List<String> list = Arrays.asList("PDF", "", ft.getNumero(), ft.getId().toString(), ft.getSucursal(), ft.getEstacion(), "");
                action.accept((T) list);
            }
        });
        buttonEdit.setOnAction((ActionEvent t) -> {
            if (action != null) {
                final int index = getIndex();
                T data = getTableView().getItems().get(index);
                Cotizacion ft = (Cotizacion) getTableView().getItems().get(index);
                List<String> list = Arrays.asList("EDIT", "", ft.getNumero(), ft.getId().toString(), ft.getSucursal(), ft.getEstacion(), "");
                action.accept((T) list);
            }
        });
        buttonDelete.setOnAction((ActionEvent t) -> {
            if (action != null) {
                final int index = getIndex();
                T data = getTableView().getItems().get(index);
                Cotizacion ft = (Cotizacion) getTableView().getItems().get(index);
                List<String> list = Arrays.asList("DELETE", "", ft.getNumero(), ft.getId().toString(), ft.getSucursal(), ft.getEstacion(), "");
                action.accept((T) list);
            }
        });
    }

    @Override
    protected void updateItem(S item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setGraphic(null);
        } else {
            final int index = getIndex();
            // The table's items must be Cotizacion objects, or this cast throws when the cell is
            // drawn.
            Cotizacion ft = (Cotizacion) getTableView().getItems().get(index);

            buttonpdf.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.CLOUD_DOWNLOAD, "16"));
            buttonDelete.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.TRASH_ALT, "16"));

            buttonEdit.getStyleClass().add("btn-xml");
            buttonpdf.getStyleClass().add("btn-download");
            buttonEdit.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.EDIT, "16"));
            // Edit and delete are only offered while the quotation is in state 1
            if (ft.getEstado() == 1) {

                // A fresh HBox is built on each update, so the shared buttons move into the new
                // box every time the cell is reused.
                HBox root = new HBox(buttonpdf, buttonEdit, buttonDelete);
                root.setSpacing(5);
                root.setAlignment(Pos.CENTER);
                setGraphic(root);
            } else {
                HBox root = new HBox(buttonpdf);
                root.setSpacing(5);
                root.setAlignment(Pos.CENTER);
                setGraphic(root);
            }
        }
    }

}
