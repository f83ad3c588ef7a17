/*
 * Table cell that renders a Double column as US dollar text, for example 1234.5 as "$1,234.50". It
 * clears the text for empty rows and null values.
 */
package cma.gestionpos.gui;

import java.text.NumberFormat;
import java.util.Locale;

import javafx.scene.control.TableCell;

/**
 * Displays amounts in US currency format; the value itself stays the raw double.
 */
public class MoneyTableCell<T, S> extends TableCell<T, Double> {

    NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));

    @Override
    protected void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
        } else {
            setText(formatter.format(item));
        }
    }
}
