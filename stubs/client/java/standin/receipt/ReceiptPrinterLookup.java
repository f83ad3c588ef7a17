/*
 * Stand-in for the ESC/POS receipt printer, a device that cannot be had here: a javax.print lookup (registered in
 * META-INF/services/javax.print.PrintServiceLookup) that offers one ReceiptPrinterService per name in the system
 * property receipt.printers (comma-separated, default "POS-80"). The program finds its printer by the name its
 * settings hold, so that name must be one of these. The first one is also the default printer.
 */
package standin.receipt;

import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

public class ReceiptPrinterLookup extends PrintServiceLookup {

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return getPrintServices();
    }

    @Override
    public PrintService[] getPrintServices() {
        List<PrintService> services = new ArrayList<>();
        for (String name : System.getProperty("receipt.printers", "POS-80").split(",")) {
            if (!name.trim().isEmpty()) {
                services.add(new ReceiptPrinterService(name.trim()));
            }
        }
        return services.toArray(new PrintService[0]);
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        // The machine's default printer when it has none of its own (the report viewer asks for one).
        PrintService[] services = getPrintServices();
        return services.length == 0 ? null : services[0];
    }
}
