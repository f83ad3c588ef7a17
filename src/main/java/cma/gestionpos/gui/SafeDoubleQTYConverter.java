/*
 * Converts quantities using Double's own text form. Null shows as 0.0, whitespace is removed
 * before parsing so "1 000" reads as 1000.0, and unreadable text becomes 0.0.
 */
package cma.gestionpos.gui;

import javafx.util.StringConverter;

public class SafeDoubleQTYConverter extends StringConverter<Double> {

    @Override
    public String toString(Double object) {
        if (object != null) {
            return object.toString();
        } else {
            return "0.0";
        }
    }

    @Override
    public Double fromString(String string) {
        try {
            string = string.replaceAll("\\s+", "");
            return Double.parseDouble(string);
        } catch (NumberFormatException e1) {
            try {
                return Double.parseDouble(string);
            } catch (NumberFormatException e2) {
                return 0.0;
            }
        }
    }
}
