/*
 * Converts amounts to and from en-US currency text, showing null as $0.00.
 */
package cma.gestionpos.gui;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javafx.util.StringConverter;

public class SafeDoubleStringConverter extends StringConverter<Double> {

    NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));

    @Override
    public String toString(Double object) {
        if (object != null) {
            return formatter.format(object);
        } else {
            return formatter.format(0.0);
        }
    }

    @Override
    public Double fromString(String string) {
        try {
            string = string.replaceAll("\\s+", "");
            // "$1,234.50" parses through the currency format; "1234.5" lacks the dollar sign, so
            // it fails there and is read by Double.parseDouble; "abc" becomes 0.0.
            return formatter.parse(string).doubleValue();
        } catch (ParseException e1) {
            try {
                return Double.parseDouble(string);
            } catch (NumberFormatException e2) {
                return 0.0;
            }
        }
    }
}
