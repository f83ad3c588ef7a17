/*
 * Stand-in for the fiscal printer driver's exception (tfhka.PrinterException); see tfhka.pa.Tfhka.
 */
package tfhka;

/** Thrown when the fiscal printer cannot take a command (port closed, report refused). */
public class PrinterException extends Exception {

    public PrinterException(String message) {
        super(message);
    }
}
