/*
 * Gives each row of a Factura table one of two controls, depending on whether the invoice has a
 * cufe. Without one, a captioned button passes the Factura itself to the consumer. With one, a PDF
 * and an XML button pass a List<String> instead, tagged "PDF" or "XML" and followed by cufe,
 * numero, id, sucursal, estacion and typeNC. The one consumer therefore receives either a Factura
 * or a list and must tell them apart.
 */
package cma.gestionpos.gui;

import cma.gestionpos.model.Factura;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

/**
 * Clase que muestra en una celda de la tabla de Factura un boton que enviar los datos al model cuando se presiona
 *
 */
public class CustomActionTableCellFE<T, S> extends TableCell<T, S> {
    final private Button button = new Button();
    final private Button buttonpdf = new Button();
    final private Button buttonXML = new Button();
    final private Label lbl= new Label();
    public CustomActionTableCellFE(String text, final Consumer<T> action) {
        this.button.setText(text);
        this.button.getStyleClass().add("btn-default-fe");
        this.button.setOnAction((ActionEvent event) -> {
            if (action != null) {
                int index = getIndex();
                T data = getTableView().getItems().get(index);
                action.accept(data);
            }
        });
        this.buttonpdf.setOnAction((ActionEvent event) -> {
            if (action != null) {
                int index = getIndex();
                T data = getTableView().getItems().get(index);
                Factura ft = (Factura) getTableView().getItems().get(index);
                // Arrays.asList keeps null fields as null entries, but a null id throws
                // NullPointerException at toString().
                List<String> list = Arrays.asList("PDF", ft.getCufe(), ft.getNumero(),ft.getId().toString(),ft.getSucursal(),ft.getEstacion(),ft.getTypeNC());
                action.accept((T)list);
            }
        });
        this.buttonXML.setOnAction((ActionEvent event) -> {
            if (action != null) {
                int index = getIndex();
                T data = getTableView().getItems().get(index);
                Factura ft = (Factura) getTableView().getItems().get(index);
                // The same seven elements as the PDF list.
                List<String> list = Arrays.asList("XML",ft.getCufe(), ft.getNumero(),ft.getId().toString(),ft.getSucursal(),ft.getEstacion(),ft.getTypeNC());
                action.accept((T)list);
            }
        });
    }
    @Override
    protected void updateItem(S item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setGraphic(null);
        } else {
            int index = getIndex();
            // Row items are cast to Factura, so other item types fail with ClassCastException.
            Factura ft = (Factura) getTableView().getItems().get(index);
            // The view is chosen per row: a non-null, non-empty cufe shows the PDF/XML pair, while
            // null or "" shows the captioned button.
            if((ft.getCufe() !=null) && !ft.getCufe().isEmpty()){
                this.buttonpdf.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILE_PDF_ALT,"16"));
                this.buttonXML.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.FILE_XML,"16"));;
                this.buttonXML.getStyleClass().add("btn-xml");
                // A new HBox is built on each update, but the two buttons are the cell's own
                // fields, so the same instances are moved into it.
                HBox root = new HBox(buttonpdf,buttonXML);
                root.setSpacing(5);
                root.setAlignment(Pos.CENTER);
                setGraphic(root);
            }else{
                setGraphic(this.button);
            }
        }
    }
}
