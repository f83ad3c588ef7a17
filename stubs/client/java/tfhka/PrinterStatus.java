/*
 * Stand-in for the fiscal printer driver's status (tfhka.PrinterStatus); see tfhka.pa.Tfhka.
 */
package tfhka;

/** The printer's answer to the last command: code 0 when it was accepted. */
public class PrinterStatus {

    private final int printerErrorCode;
    private final String printerErrorDescription;

    public PrinterStatus(int printerErrorCode, String printerErrorDescription) {
        this.printerErrorCode = printerErrorCode;
        this.printerErrorDescription = printerErrorDescription;
    }

    public int getPrinterErrorCode() {
        return printerErrorCode;
    }

    public String getPrinterErrorDescription() {
        return printerErrorDescription;
    }
}
