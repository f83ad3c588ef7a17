/*
 * Stand-in for the fiscal printer driver's status block S1 (tfhka.pa.S1PrinterData); see Tfhka.
 */
package tfhka.pa;

import java.util.Date;

/** Last document numbers, clock and serial, as read from the stand-in printer. */
public class S1PrinterData {

    private final int lastInvoiceNumber;
    private final int lastCNNumber;
    private final int lastNDNumber;
    private final Date currentPrinterDateTime;
    private final String registeredMachineNumber;

    S1PrinterData(int lastInvoiceNumber, int lastCNNumber, int lastNDNumber, Date currentPrinterDateTime,
            String registeredMachineNumber) {
        this.lastInvoiceNumber = lastInvoiceNumber;
        this.lastCNNumber = lastCNNumber;
        this.lastNDNumber = lastNDNumber;
        this.currentPrinterDateTime = currentPrinterDateTime;
        this.registeredMachineNumber = registeredMachineNumber;
    }

    public int getLastInvoiceNumber() {
        return lastInvoiceNumber;
    }

    public int getLastCNNumber() {
        return lastCNNumber;
    }

    public int getLastNDNumber() {
        return lastNDNumber;
    }

    public Date getCurrentPrinterDateTime() {
        return currentPrinterDateTime;
    }

    public String getRegisteredMachineNumber() {
        return registeredMachineNumber;
    }
}
