/*
 * For a Factura table, each non-empty row shows one of two controls. While cufe is null or empty,
 * a captioned button hands the Factura to the consumer. Once cufe is non-null and non-empty, a PDF
 * and an XML button each hand a three-entry List<String> instead: "PDF" or "XML", then cufe and
 * numero. The list carries no id, so the consumer has only cufe and numero to work from. Rows are
 * cast to Factura.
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

public class CustomActionTableCellNCFE<T, S> extends TableCell<T, S> {
    final private Button button = new Button();
    final private Button buttonpdf = new Button();
    final private Button buttonXML = new Button();
    final private Label lbl= new Label();
    public CustomActionTableCellNCFE(String text, final Consumer<T> action) {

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
                // The entries are fixed in order as tag, cufe and numero, and the consumer reads
                // them by position.
                List<String> list = Arrays.asList("PDF", ft.getCufe(), ft.getNumero());
                action.accept((T)list);
            }
        });
        this.buttonXML.setOnAction((ActionEvent event) -> {
            if (action != null) {
                int index = getIndex();
                T data = getTableView().getItems().get(index);
                Factura ft = (Factura) getTableView().getItems().get(index);
                // Only element 0 differs from the PDF list.
                List<String> list = Arrays.asList("XML",ft.getCufe(), ft.getNumero());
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
            // The content is decided again on every update, so a row whose cufe is filled in
            // before a refresh switches from the captioned button to the PDF/XML pair.
            Factura ft = (Factura) getTableView().getItems().get(index);
            if((ft.getCufe() !=null) && !ft.getCufe().isEmpty()){
                this.buttonpdf.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILE_PDF_ALT,"16"));
                this.buttonXML.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.FILE_XML,"16"));;
                this.buttonXML.getStyleClass().add("btn-xml");
                // The box puts 5 pixels between the two buttons and centres them in the cell.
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
