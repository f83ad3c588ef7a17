/*
 * Converts between Double and percentage text with two decimals; null shows as 0.00 % and
 * unreadable text becomes 0.0.
 */
package cma.gestionpos.gui;

import java.text.DecimalFormat;
import java.text.ParseException;

import javafx.util.StringConverter;

public class PercentageDoubleStringCoverter extends StringConverter<Double> {

    DecimalFormat formatter = new DecimalFormat("##0.00");

    @Override
    public String toString(Double object) {
        if (object != null) {
            return formatter.format(object) + " %";
        } else {
            return formatter.format(0.0) + " %";
        }
    }

    @Override
    public Double fromString(String string) {
        try {
            // Removes percent signs before parsing, so "12.5 %" becomes 12.5; a null string throws
            // here.
            string = string.replaceAll("\\%+", "");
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
