/*
 * Gives each non-empty row holding ProductoCotizacion items a pencil-icon button that passes the
 * row's item to the Consumer supplied at construction. One button and handler exist per cell, and
 * updateItem attaches or removes the button as JavaFX recycles the cell.
 */
package cma.gestionpos.gui;

import cma.gestionpos.model.ProductoCotizacion;
import cma.gestionpos.service.SegmentoService;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;

public class UpdateProductcotActionTableCell<T, S> extends TableCell<T, S> {
    private final Button button;
    private Stage primaryStage;
    @Autowired
    private SegmentoService sservice;

    public UpdateProductcotActionTableCell(Consumer<T> function) {
    	MaterialDesignIconView icon = new MaterialDesignIconView(MaterialDesignIcon.PENCIL);
    	icon.setSize("0.8em");
        button = new Button();
        button.setText("borrar");
        button.setGraphic(icon);
        button.setStyle("-fx-background-color: #869bb1;");
        // Only the icon is drawn, so the button text is never displayed.
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.setOnAction(event -> {
            final int index = getIndex();
            final T data = getTableView().getItems().get(index);
            // Any other row type throws ClassCastException here, before the consumer is called.
            // With a null consumer, a click only prints the item.
            ProductoCotizacion PFE = (ProductoCotizacion)data;
            System.out.println(data);
            if (function != null) {
                function.accept(data);
            }
        });
    }

	@Override
    protected void updateItem(S item, boolean empty) {

        // super.updateItem must run first so that the cell's item and empty state are current.
        super.updateItem(item, empty);
        if (empty) {
            setGraphic(null);
        } else {
            setGraphic(button);
            setAlignment(Pos.CENTER);
        }
    }
   
    public void setStage(Stage temp) {
        this.primaryStage = temp;
    }
}
