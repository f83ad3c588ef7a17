/*
 * Stand-in for the fiscal printer driver's status block S22 (returned by Tfhka.getS22PrinterData); see Tfhka.
 */
package tfhka.pa;

/** Tax of the document in progress (or of the last one). */
public class S22PrinterData {

    private final double subTotalTax;

    S22PrinterData(double subTotalTax) {
        this.subTotalTax = subTotalTax;
    }

    public double getSubTotalTax() {
        return subTotalTax;
    }
}
