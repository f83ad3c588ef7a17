/*
 * Stand-in for the fiscal printer driver's status block S2 (returned by Tfhka.getS2PrinterData); see Tfhka.
 */
package tfhka.pa;

/** Net sales of the document in progress (or of the last one). */
public class S2PrinterData {

    private final double subTotalSales;

    S2PrinterData(double subTotalSales) {
        this.subTotalSales = subTotalSales;
    }

    public double getSubTotalSales() {
        return subTotalSales;
    }
}
