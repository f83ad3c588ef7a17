/*
 * For a Ncti table, each non-empty row shows a captioned button while its cufe is null or empty,
 * and a PDF and an XML button once it has one. The captioned button passes the Ncti row item to
 * the consumer. The other two pass a five-entry List<String> led by "PDF" or "XML" and followed by
 * cufe, documento, id and comentario8. Because one consumer receives both, it has to check whether
 * the value is a list before treating it as a row.
 */
package cma.gestionpos.gui;

import cma.gestionpos.model.Ncti;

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

public class CustomActionTableCellNCFEIF <T, S> extends TableCell<T, S> {
    final private Button button = new Button();
    final private Button buttonpdf = new Button();
    final private Button buttonXML = new Button();
    final private Label lbl= new Label();
    public CustomActionTableCellNCFEIF(String text, final Consumer<T> action) {
        this.button.setText(text);
        this.button.getStyleClass().add("btn-default-fe");

        this.button.setOnAction((ActionEvent event) -> {
            if (action != null) {
                // Read at click time because JavaFX reassigns cells to rows as the table scrolls.
                int index = getIndex();
                T data = getTableView().getItems().get(index);
                action.accept(data);
            }
        });

        // This button passes a List<String> to the consumer in place of the row item. The list
        // holds "PDF", cufe, documento, id and the document type the note was sent with (comentario8).
        this.buttonpdf.setOnAction((ActionEvent event) -> {
            if (action != null) {
                int index = getIndex();
                T data = getTableView().getItems().get(index);
                Ncti ft = (Ncti) getTableView().getItems().get(index);
                List<String> list = Arrays.asList("PDF", ft.getCufe(), ft.getDocumento(),ft.getId().toString(),ft.getComentario8());
                action.accept((T)list);
            }
        });
        this.buttonXML.setOnAction((ActionEvent event) -> {
            if (action != null) {
                int index = getIndex();
                T data = getTableView().getItems().get(index);
                Ncti ft = (Ncti) getTableView().getItems().get(index);
                // These are the same five positions as the PDF list, e.g. ["XML", cufe, documento,
                // id, comentario8]. A null id throws NullPointerException at toString().
                List<String> list = Arrays.asList("XML",ft.getCufe(), ft.getDocumento(),ft.getId().toString(),ft.getComentario8());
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
            // Rows are cast to Ncti, so other item types fail with ClassCastException.
            Ncti ft = (Ncti) getTableView().getItems().get(index);
            // Both null and "" count as no cufe here, while a non-empty cufe swaps the captioned
            // button for the PDF/XML pair.
            if((ft.getCufe() !=null) && !ft.getCufe().isEmpty()){
                this.buttonpdf.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILE_PDF_ALT,"16"));
                this.buttonXML.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.FILE_XML,"16"));;
                this.buttonXML.getStyleClass().add("btn-xml");
                HBox root = new HBox(buttonpdf,buttonXML);
                root.setSpacing(5);
                root.setAlignment(Pos.CENTER);
                // The HBox is rebuilt on each update, and the same two button instances move into
                // the new box.
                setGraphic(root);
            }else{
                setGraphic(this.button);
            }
        }
    }
}
