/*
 * Puts a pencil-icon button in each non-empty table row, and clicking it hands that row's item to
 * the Consumer given to the constructor. Each cell builds its button and handler once, and
 * updateItem shows or hides the button as JavaFX reuses the cell across rows.
 */
package cma.gestionpos.gui;

import cma.gestionpos.model.ProductoFactura;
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

public class UpdateProductActionTableCell<T, S> extends TableCell<T, S> {
    private final Button button;
    private Stage primaryStage;
    @Autowired
    private SegmentoService sservice;

    public UpdateProductActionTableCell(Consumer<T> function) {
    	MaterialDesignIconView icon = new MaterialDesignIconView(MaterialDesignIcon.PENCIL);
    	icon.setSize("0.8em");
        button = new Button();
        button.setText("borrar");
        button.setGraphic(icon);
        button.setStyle("-fx-background-color: #869bb1;");
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.setOnAction(event -> {
            // The index is read at click time, so a reused cell acts on the row it currently
            // shows. A row that is not a ProductoFactura fails the cast before the consumer runs.
            final int index = getIndex();
            final T data = getTableView().getItems().get(index);
            ProductoFactura PFE = (ProductoFactura)data;
            System.out.println(data);
            if (function != null) {
                function.accept(data);
            }
        });
    }

	@Override
    protected void updateItem(S item, boolean empty) {

        super.updateItem(item, empty);
        // Empty filler rows get no graphic, so no button appears below the data.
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
