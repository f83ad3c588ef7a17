/*
 * Fills each non-empty cell with a button that flips the row's Cliente between activated and
 * deactivated and then runs the first Runnable. The Runnables take no argument, so the caller must
 * find the changed client itself. Row items are cast to Cliente, so any other item type fails with
 * ClassCastException.
 */
package cma.gestionpos.gui;

import cma.gestionpos.model.Cliente;

import de.jensd.fx.glyphs.materialicons.MaterialIcon;
import de.jensd.fx.glyphs.materialicons.MaterialIconView;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

public class ClienteActionTableCell<T, S> extends TableCell<T, S> {

    private final Runnable action1;
    private final Runnable action2;

    public ClienteActionTableCell(Runnable action1, Runnable action2){
        this.action1 = action1;
        this.action2 = action2;
    }

    @Override
    protected void updateItem(S item, boolean empty) {
        super.updateItem(item, empty);

        if (empty) {
            setGraphic(null);
        } else {

            // New buttons are built on every update, so each click handler is bound to the Cliente
            // shown in that row at that moment.
            int index = getIndex();
            Cliente cliente = (Cliente) getTableView().getItems().get(index);

            // The label names the action, not the state: an activated client shows "Desactivar".
            Button btn1 = new Button(cliente.isActivado()?"Desactivar":"Activar");

            btn1.setGraphic(new MaterialIconView(MaterialIcon.PERSON));
            btn1.setOnAction((ActionEvent event) -> {
                // The client is toggled first and the button is relabelled from the new state. For
                // example, an activated client becomes deactivated, turns green and reads
                // "Activar". The colour is set only after a click, so a freshly drawn button has
                // no inline style.
                cliente.setActivado(!cliente.isActivado());
                if (!cliente.isActivado()){
                    btn1.setStyle("-fx-background-color: green;");
                    btn1.setText("Activar");
                }else{
                    btn1.setStyle("-fx-background-color: red;");
                    btn1.setText("Desactivar");
                }
                if (action1 != null) {
                    this.action1.run();;
                }
            });

            Button btn2 = new Button("Editar");
            btn2.setGraphic(new MaterialIconView(MaterialIcon.EDIT));
            btn2.setOnAction((ActionEvent event) -> {
                if (action2 != null) {
                    this.action2.run();
                }
            });

            HBox root = new HBox(btn1);
            root.setSpacing(5);
            root.setAlignment(Pos.CENTER);

            setGraphic(root);
        }
    }
}
