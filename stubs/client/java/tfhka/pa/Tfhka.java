/*
 * Stand-in for the fiscal printer driver (tfhka.pa.Tfhka). The printer is a serial device that cannot be had
 * here, so this class plays the device: it takes the same command strings the program sends, appends each one
 * and each document it closes to fiscal-printer.txt in the working directory, and answers document numbers,
 * totals and the X/Z reports from that file, so numbers continue across runs.
 *
 * Commands understood (as the program sends them):
 *   jR.. jS.. j1.. j2.. jF..   header lines (jF names the document a note refers to)
 *   @..  A..                    comment, note text
 *   [p]PPPPPPPPPPQQQQQQQQname   item: price 10 digits (2 implied decimals), quantity 8 digits (3 implied);
 *                               p = ' ' '!' '"' '#' (0/7/10/15 %) on an invoice or a debit note,
 *                               d0..d3 on a credit note, `0..`3 on a debit note
 *   q-N q+N p-N p+N             discount/surcharge, amount or percentage, on the last item (the whole
 *                               document once "3" was sent)
 *   3                           subtotal
 *   1CC / 2CC amount            payment in full / partial payment: closes the document once it is paid
 *   RFnnnnnnnmmmmmmm (RC, RD)   reprint of invoices (credit notes, debit notes) nnnnnnn to mmmmmmm
 * A document whose first item is a dNN line is a credit note; one with a `NN item or a jF header is a debit
 * note; any other is an invoice.
 */
package tfhka.pa;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tfhka.PrinterException;
import tfhka.PrinterStatus;

public class Tfhka {

    static final Path FILE = Paths.get("fiscal-printer.txt");
    static final String SERIAL = "STANDIN0000001";

    static final String INVOICE = "FACTURA", CREDIT = "NOTA-CREDITO", DEBIT = "NOTA-DEBITO", Z = "REPORTE-Z";

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern ITEM = Pattern.compile("^(d[0-3]|`[0-3]|[ !\"#])?(\\d{10})(\\d{8})\\s?(.*)$");
    private static final Pattern ADJUST = Pattern.compile("^([pq])([+-])\\s*([0-9.]+)$");
    private static final Pattern PAY_ALL = Pattern.compile("^1(\\d{2})$");
    private static final Pattern PAY_PART = Pattern.compile("^2(\\d{2})\\s*([0-9.]+)$");
    private static final Pattern REPRINT = Pattern.compile("^R([FCD])(\\d{7})(\\d{7})$");
    private static final Pattern CLOSED = Pattern.compile(
            "^(\\d{4}-\\d{2}-\\d{2}) \\S+ \\S+ = (\\S+) (\\d+) ventas (-?[0-9.]+) itbms (-?[0-9.]+).*$");

    /** The one device: the document being printed lives in the printer, not in a driver object. */
    private static Doc doc;
    private static Doc lastDoc;
    private static PrinterStatus status = new PrinterStatus(0, "Sin error");

    private String port;

    public Tfhka() {
    }

    /** Opens the port right away. */
    public Tfhka(String port) {
        OpenFpctrl(port);
    }

    /** Any non-blank port name reaches the stand-in printer. */
    public boolean OpenFpctrl(String port) {
        if (port == null || port.trim().isEmpty()) {
            this.port = null;
            return false;
        }
        this.port = port.trim().replace(' ', '_');
        return true;
    }

    public boolean CheckFprinter() {
        return port != null;
    }

    public boolean CloseFpctrl() {
        boolean wasOpen = port != null;
        port = null;
        return wasOpen;
    }

    public boolean SendCmd(String cmd) throws PrinterException {
        requireOpen();
        synchronized (Tfhka.class) {
            write("> " + cmd);
            if (cmd == null || cmd.isEmpty()) {
                return fail(1, "Comando no valido");
            }
            Matcher m;
            if (cmd.startsWith("j") && cmd.length() >= 2) {
                if (doc == null) {
                    doc = new Doc();
                }
                if (cmd.startsWith("jF")) {
                    doc.reference = cmd.substring(2);
                }
                return ok();
            }
            if (cmd.startsWith("@") || cmd.startsWith("A")) {
                return ok();
            }
            if ((m = ITEM.matcher(cmd)).matches()) {
                return item(m.group(1), m.group(2), m.group(3));
            }
            if ((m = ADJUST.matcher(cmd)).matches()) {
                return adjust(m.group(1).equals("p"), m.group(2).equals("+"), m.group(3));
            }
            if (cmd.equals("3")) {
                if (doc == null || doc.items.isEmpty()) {
                    return fail(2, "No hay documento abierto");
                }
                doc.subtotaled = true;
                write("  subtotal " + money(doc.net()) + " itbms " + money(doc.tax()));
                return ok();
            }
            if ((m = PAY_ALL.matcher(cmd)).matches()) {
                return pay(m.group(1), Double.NaN);
            }
            if ((m = PAY_PART.matcher(cmd)).matches()) {
                return pay(m.group(1), Double.parseDouble(m.group(2)));
            }
            if ((m = REPRINT.matcher(cmd)).matches()) {
                return reprint(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            }
            return fail(1, "Comando no valido");
        }
    }

    public S1PrinterData getS1PrinterData() {
        synchronized (Tfhka.class) {
            List<Closed> closed = readClosed();
            // The printer date is the computer's current time rather than a clock read from a
            // device.
            return new S1PrinterData(last(closed, INVOICE), last(closed, CREDIT), last(closed, DEBIT), new Date(), SERIAL);
        }
    }

    public S2PrinterData getS2PrinterData() {
        synchronized (Tfhka.class) {
            Doc d = doc != null ? doc : lastDoc;
            return new S2PrinterData(d == null ? 0 : round(d.net()));
        }
    }

    public S22PrinterData getS22PrinterData() {
        synchronized (Tfhka.class) {
            Doc d = doc != null ? doc : lastDoc;
            return new S22PrinterData(d == null ? 0 : round(d.tax()));
        }
    }

    public PrinterStatus getPrinterStatus() {
        return status;
    }

    /** Prints the totals since the last Z report. */
    public void printXReport() throws PrinterException {
        requireOpen();
        synchronized (Tfhka.class) {
            write("> I0X");
            List<Closed> closed = readClosed();
            report("REPORTE-X (ultimo Z " + last(closed, Z) + ")", sinceLastZ(closed));
        }
    }

    /** Prints the totals since the last Z report and closes the day: the next reports start from zero. */
    public void printZReport() throws PrinterException {
        requireOpen();
        synchronized (Tfhka.class) {
            write("> I0Z");
            List<Closed> closed = readClosed();
            List<Closed> day = sinceLastZ(closed);
            report("detalle Z " + (last(closed, Z) + 1), day);
            write("= " + Z + " " + (last(closed, Z) + 1) + " ventas " + money(sum(day, true)) + " itbms "
                    + money(sum(day, false)));
        }
    }

    /** Prints the Z reports closed between the two dates (whole days). */
    public void printZReport(Date from, Date to) throws PrinterException {
        requireOpen();
        synchronized (Tfhka.class) {
            LocalDate first = Instant.ofEpochMilli(from.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate lastDay = Instant.ofEpochMilli(to.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
            write("> I2S" + first + " " + lastDay);
            List<Closed> zs = new ArrayList<>();
            for (Closed c : readClosed()) {
                if (c.kind.equals(Z) && !c.day.isBefore(first) && !c.day.isAfter(lastDay)) {
                    zs.add(c);
                    write("  Z " + c.number + " del " + c.day + " ventas " + money(c.net) + " itbms " + money(c.tax));
                }
            }
            double net = 0, tax = 0;
            for (Closed c : zs) {
                net += c.net;
                tax += c.tax;
            }
            write("  REPORTE-Z-FECHAS " + first + " a " + lastDay + ": " + zs.size() + " reportes, ventas " + money(net)
                    + " itbms " + money(tax));
            ok();
        }
    }

    private boolean item(String prefix, String price, String quantity) {
        String kind;
        if (prefix != null && prefix.startsWith("d")) {
            kind = CREDIT;
        } else if (prefix != null && prefix.startsWith("`")) {
            kind = DEBIT;
        } else {
            kind = doc != null && doc.reference != null ? DEBIT : INVOICE;
        }
        if (doc == null) {
            doc = new Doc();
        }
        if (doc.kind == null) {
            doc.kind = kind;
        } else if (!doc.kind.equals(kind)) {
            return fail(3, "Item no valido para " + doc.kind);
        }
        double rate = 0;
        if (prefix != null) {
            char c = prefix.charAt(prefix.length() - 1);
            rate = c == '!' || c == '1' ? 7 : c == '"' || c == '2' ? 10 : c == '#' || c == '3' ? 15 : 0;
        }
        double amount = round(Long.parseLong(price) / 100.0 * (Long.parseLong(quantity) / 1000.0));
        doc.items.add(new double[] {amount, rate});
        return ok();
    }

    private boolean adjust(boolean percent, boolean up, String value) {
        if (doc == null || doc.items.isEmpty()) {
            return fail(2, "No hay documento abierto");
        }
        double v = value.contains(".") ? Double.parseDouble(value) : Long.parseLong(value) / 100.0;
        List<double[]> target = doc.subtotaled ? doc.items : Collections.singletonList(doc.items.get(doc.items.size() - 1));
        double base = 0;
        for (double[] it : target) {
            base += it[0];
        }
        double change = percent ? base * v / 100 : v;
        if (base == 0) {
            return fail(4, "Monto no valido");
        }
        for (double[] it : target) {
            it[0] = round(it[0] + (up ? change : -change) * it[0] / base);
        }
        return ok();
    }

    private boolean pay(String code, double amount) {
        if (doc == null || doc.items.isEmpty()) {
            return fail(2, "No hay documento abierto");
        }
        double total = round(doc.net() + doc.tax());
        doc.paid += Double.isNaN(amount) ? total : amount;
        write("  pago " + code + " " + money(Double.isNaN(amount) ? total : amount));
        if (doc.paid + 0.005 >= total) {
            int number = last(readClosed(), doc.kind) + 1;
            write("= " + doc.kind + " " + number + " ventas " + money(doc.net()) + " itbms " + money(doc.tax()) + " total "
                    + money(total) + (doc.reference == null ? "" : " ref " + doc.reference.trim()));
            lastDoc = doc;
            doc = null;
        }
        return ok();
    }

    private boolean reprint(String letter, int from, int to) {
        String kind = letter.equals("F") ? INVOICE : letter.equals("C") ? CREDIT : DEBIT;
        List<Closed> closed = readClosed();
        if (from < 1 || to < from || to > last(closed, kind)) {
            return fail(5, "Documento no encontrado");
        }
        for (Closed c : closed) {
            if (c.kind.equals(kind) && c.number >= from && c.number <= to) {
                write("  copia " + kind + " " + c.number + " del " + c.day + " ventas " + money(c.net) + " itbms "
                        + money(c.tax));
            }
        }
        return ok();
    }

    private void report(String title, List<Closed> day) {
        StringBuilder sb = new StringBuilder("  " + title + ":");
        for (String kind : new String[] {INVOICE, CREDIT, DEBIT}) {
            int count = 0;
            double net = 0, tax = 0;
            for (Closed c : day) {
                if (c.kind.equals(kind)) {
                    count++;
                    net += c.net;
                    tax += c.tax;
                }
            }
            sb.append(' ').append(kind).append(' ').append(count).append(" ventas ").append(money(net)).append(" itbms ")
                    .append(money(tax)).append(';');
        }
        write(sb.toString());
        ok();
    }

    private static List<Closed> sinceLastZ(List<Closed> closed) {
        List<Closed> day = new ArrayList<>();
        for (Closed c : closed) {
            if (c.kind.equals(Z)) {
                day.clear();
            } else {
                day.add(c);
            }
        }
        return day;
    }

    /** Sales of the day: invoices and debit notes add, credit notes take away. */
    private static double sum(List<Closed> day, boolean net) {
        double s = 0;
        for (Closed c : day) {
            s += (c.kind.equals(CREDIT) ? -1 : 1) * (net ? c.net : c.tax);
        }
        return s;
    }

    private static int last(List<Closed> closed, String kind) {
        int n = 0;
        for (Closed c : closed) {
            if (c.kind.equals(kind)) {
                n = Math.max(n, c.number);
            }
        }
        return n;
    }

    private static List<Closed> readClosed() {
        List<Closed> closed = new ArrayList<>();
        if (!Files.exists(FILE)) {
            return closed;
        }
        try {
            for (String line : Files.readAllLines(FILE, StandardCharsets.UTF_8)) {
                Matcher m = CLOSED.matcher(line);
                if (m.matches()) {
                    closed.add(new Closed(LocalDate.parse(m.group(1)), m.group(2), Integer.parseInt(m.group(3)),
                            Double.parseDouble(m.group(4)), Double.parseDouble(m.group(5))));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("No se puede leer " + FILE.toAbsolutePath(), e);
        }
        return closed;
    }

    private void write(String text) {
        String line = STAMP.format(LocalDateTime.now()) + " " + port + " " + text + System.lineSeparator();
        try {
            Files.write(FILE, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException("No se puede escribir " + FILE.toAbsolutePath(), e);
        }
    }

    private void requireOpen() throws PrinterException {
        if (port == null) {
            status = new PrinterStatus(6, "Puerto cerrado");
            throw new PrinterException("Puerto cerrado");
        }
    }

    private static boolean ok() {
        status = new PrinterStatus(0, "Sin error");
        return true;
    }

    private boolean fail(int code, String description) {
        status = new PrinterStatus(code, description);
        write("  error " + code + " " + description);
        return false;
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** A document being printed: items as {amount, tax rate}. */
    private static final class Doc {
        String kind;
        String reference;
        boolean subtotaled;
        double paid;
        final List<double[]> items = new ArrayList<>();

        double net() {
            double s = 0;
            for (double[] it : items) {
                s += it[0];
            }
            return round(s);
        }

        double tax() {
            double s = 0;
            for (double[] it : items) {
                s += it[0] * it[1] / 100;
            }
            return round(s);
        }
    }

    /** A closed document or Z report, as the file records it. */
    private static final class Closed {
        final LocalDate day;
        final String kind;
        final int number;
        final double net;
        final double tax;

        Closed(LocalDate day, String kind, int number, double net, double tax) {
            this.day = day;
            this.kind = kind;
            this.number = number;
            this.net = net;
            this.tax = tax;
        }
    }
}
