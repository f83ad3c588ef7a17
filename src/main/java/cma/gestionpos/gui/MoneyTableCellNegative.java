/*
 * Table cell that prints Double amounts as US currency and turns positive amounts into red,
 * right-aligned negatives.
 */
package cma.gestionpos.gui;

import java.text.NumberFormat;
import java.util.Locale;

import javafx.scene.control.TableCell;

public class MoneyTableCellNegative<T, S> extends TableCell<T, Double> {

    NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));

    @Override
    protected void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
        } else {
            // Positive amounts are shown as negative values in red
            if (item > 0) {
                setStyle("-fx-text-fill: red; -fx-text-alignment: right;-fx-alignment: CENTER-RIGHT;");
                // For 12.5 this yields -$12.50; a non-empty cell with a null value throws when it
                // is unboxed in the comparison above.
                setText("-" + formatter.format(item));
            } else {
                setText(formatter.format(item));
            }
        }
    }

}
