/*
 * Drives a fiscal printer through the tfhka Tfhka library to print invoices, debit notes and
 * credit notes, reprint them by number and run X and Z reports. Each print method opens a fresh
 * Tfhka on the static port and sends, in a fixed order, header lines, item lines with their
 * comments, document comments, a subtotal command and a closing or payment command through
 * SendCmd. It then reads totals and the last document number back from the printer and calls
 * ArchivoSalida while the connection is still open, before a finally block closes it. The port and
 * directory paths are static, so every instance shares them and the most recent constructor call
 * decides them. ObtenerDatosImpresion scans the input directory for three file prefixes and passes
 * each parsed document to the matching guardar method.
 */
package IF;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import tfhka.PrinterException;
import tfhka.pa.Tfhka;

public class Procesos implements IProcesos {

    /**
     * Static and replaced at the start of every print, reprint and report call, so all instances
     * share one connection object; ArchivoSalida reads printer data from whatever this field
     * holds, which is why it is called only while a print method has it open.
     */
    private static Tfhka tf;
    /**
     * Holds only the most recent SendCmd or CheckFprinter result; each command overwrites it, and
     * the print methods return their own retorno flag instead of this value.
     */
    public static boolean Respuesta;
    /**
     * Static like the paths below: a new Procesos overwrites the port for every existing instance
     * too.
     */
    public static String puertoCom;
    public static String pathInlocal;
    public static String pathOut;
    public static String pathError;
    public ResultSet rs = null;

    /**
     * Sets only the port and output directory; pathInlocal and pathError keep whatever an earlier
     * constructor stored, or stay null if none did.
     */
    public Procesos(String puerto, String out) {
        pathOut = out;
        puertoCom = puerto;
    }

    /**
     * Leaves pathError as an earlier constructor set it, so ArchivoError would build its path from
     * that older value or from null.
     */
    public Procesos(String puerto, String in, String out) {
        pathInlocal = in;
        pathOut = out;
        puertoCom = puerto;
    }

    /**
     * The only constructor that sets all four static values; use it when both
     * ObtenerDatosImpresion and ArchivoError will run.
     */
    public Procesos(String puerto, String in, String out, String error) {
        pathInlocal = in;
        pathError = error;
        pathOut = out;
        puertoCom = puerto;
    }

    /**
     * Opens the printer, sends customer header lines, one line per FacturaDet plus optional
     * discount and comment lines, then document comments, the subtotal command, an optional
     * surcharge and the payment commands. It then reads the last invoice number into fac and
     * writes the output file. Any exception is caught here and turns into a false result rather
     * than reaching the caller, even though the method declares checked exceptions.
     */
    @Override
    public boolean imprimir_factura(FacturaCab fac) throws PrinterException, FileNotFoundException, UnsupportedEncodingException {
        boolean retorno = true;

        try {
            tf = new Tfhka(puertoCom);
            if (tf != null) {
                // Header commands go first and in this order, before any item line; items sent
                // before them would print without the customer block.
                Respuesta = tf.SendCmd("jR" + fac.getRucrif());
                Respuesta = tf.SendCmd("jS" + fac.getNombre());
                Respuesta = tf.SendCmd("j1Direccion: " + fac.getDireccion());

                // A null vendor or comment throws NullPointerException inside the try, and the
                // catch below turns that into a false result.
                if (!fac.getVendedor().isEmpty()) {
                    Respuesta = tf.SendCmd("j2Vendedor: " + fac.getVendedor());
                }
                if (!fac.getComentario().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + fac.getComentario());
                }

                float Subtotal = 0;

                for (FacturaDet det : fac.getFacMV()) {
                    Subtotal += det.getPrecio() * det.getCantidad();
                    // Price field has ten digits, no decimal point, two implied decimals and zero
                    // fill. 12.5 -> "     12.50" -> "     1250" -> "0000001250". String.format
                    // follows the default locale, and a '.' or ',' separator is removed.
                    String precio = String.format("%10s", String.format("%10.2f", det.getPrecio()).replaceAll("[.,]", "")).replaceAll("\\s", "0");
                    // Quantity field has eight digits with three implied decimals: 2.5 ->
                    // "0002.500" -> "0002500" -> "%8s" gives " 0002500" -> "00002500".
                    String cantidad = String.format("%8s", String.format("%08.3f", det.getCantidad()).replaceAll("[.,]", "")).replaceAll("\\s", "0");
                    String nombreArt = det.getNombreart();
                    String comando = precio + cantidad + nombreArt;

                    // Only these four rate strings get a prefix; any other value, for example
                    // "12.0", sends the price, quantity and name with no prefix at all.
                    switch (det.getAlicuotaString()) {
                        case "0.0":
                            comando = " " + comando;
                            break;
                        case "7.0":
                            comando = "!" + comando;
                            break;
                        case "10.0":
                            comando = "\"" + comando;
                            break;
                        case "15.0":
                            comando = "#" + comando;
                            break;
                    }

                    Respuesta = tf.SendCmd(comando);

                    // Discount is quantity times per-unit discount. For 2 x 1.5 = 3.0: "
                    // 3.00" -> "      300" (nine characters); the width-8 pad does not shorten it,
                    // so the line sent is "q-000000300".
                    if (det.getDescuento() > 0) {
                        String pordes = String.format("%8s", String.format("%10.2f", det.getCantidad() * det.getDescuento()).replaceAll("[.,]", "")).replaceAll("\\s", "0");
                        Respuesta = tf.SendCmd("q-" + pordes);
                    }
                    // Item comments 2 to 9 follow right after their item line, each as a separate
                    // "@" command and only when non-empty; a null getter throws and ends the whole
                    // invoice with false.
                    if (!det.getComentario2().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario2());
                    }
                    if (!det.getComentario3().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario3());
                    }
                    if (!det.getComentario4().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario4());
                    }
                    if (!det.getComentario5().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario5());
                    }
                    if (!det.getComentario6().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario6());
                    }
                    if (!det.getComentario7().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario7());
                    }
                    if (!det.getComentario8().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario8());
                    }
                    if (!det.getComentario9().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario9());
                    }
                }
                // Document-level comments go after the last item and before the subtotal command,
                // in field order 2 to 9.
                if (!fac.getComentario2().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + fac.getComentario2());
                }
                if (!fac.getComentario3().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + fac.getComentario3());
                }
                if (!fac.getComentario4().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + fac.getComentario4());
                }
                if (!fac.getComentario5().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + fac.getComentario5());
                }
                if (!fac.getComentario6().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + fac.getComentario6());
                }
                if (!fac.getComentario7().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + fac.getComentario7());
                }
                if (!fac.getComentario8().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + fac.getComentario8());
                }
                if (!fac.getComentario9().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + fac.getComentario9());
                }

                // Sales subtotal and tax are read right after this command, before any surcharge
                // or payment is sent; these two values are what ArchivoSalida writes as net and
                // tax.
                Respuesta = tf.SendCmd("3");
                double montoNeto = tf.getS2PrinterData().getSubTotalSales();
                double impuesto = tf.getS22PrinterData().getSubTotalTax();

                // Surcharge percent is sent twice: once without separator and once as formatted.
                // For 5.0: "p+500" then "q+5.00" (with ',' instead of '.' under a comma locale).
                if (fac.getPorcrecar() != 0) {
                    Respuesta = tf.SendCmd("p+" + String.format("%4.2f", fac.getPorcrecar()).replaceAll("[.,]", ""));
                    Respuesta = tf.SendCmd("q+" + String.format("%4.2f", fac.getPorcrecar()));
                }
                // Each non-zero payment field overwrites pago with its code and bumps cont, so
                // with several methods pago ends as the code of the last one checked, and cont
                // counts how many are non-zero.
                String pago = "";
                int cont = 0;

                if (fac.getEfectivo() != 0) {
                    pago = "01";
                    cont++;
                }
                if (fac.getNotcre() != 0) {
                    pago = "02";
                    cont++;
                }
                if (fac.getOtraforma() != 0) {
                    pago = "03";
                    cont++;
                }
                if (fac.getCheque() != 0) {
                    pago = "05";
                    cont++;
                }
                if (fac.getTarcredito() != 0) {
                    pago = "09";
                    cont++;
                }
                if (fac.getTardebito() != 0) {
                    pago = "13";
                    cont++;
                }

                // Exactly one method sends "1" plus its code with no amount. Two or more send one
                // "2"+code+amount line each; for cash 10 and cheque 5 that is "201       10.00"
                // and "205        5.00". With no non-zero field cont is 0, the else branch runs
                // and no payment command is sent.
                if (cont == 1) {
                    Respuesta = tf.SendCmd("1" + pago);
                } else {
                    // "%12.2f" pads with spaces and keeps the decimal separator, unlike the
                    // zero-filled item fields above.
                    if (fac.getEfectivo() != 0) {
                        Respuesta = tf.SendCmd("201" + String.format("%12.2f", fac.getEfectivo()));
                    }

                    if (fac.getNotcre() != 0) {
                        Respuesta = tf.SendCmd("202" + String.format("%12.2f", fac.getNotcre()));
                    }

                    if (fac.getOtraforma() != 0) {
                        Respuesta = tf.SendCmd("203" + String.format("%12.2f", fac.getOtraforma()));
                    }

                    if (fac.getCheque() != 0) {
                        Respuesta = tf.SendCmd("205" + String.format("%12.2f", fac.getCheque()));
                    }
                    if (fac.getTarcredito() != 0) {
                        Respuesta = tf.SendCmd("209" + String.format("%12.2f", fac.getTarcredito()));
                    }
                    if (fac.getTardebito() != 0) {
                        Respuesta = tf.SendCmd("213" + String.format("%12.2f", fac.getTardebito()));
                    }
                }

                String tipo = "FAC";
                String documento = fac.getDocumento();
                String nombreCliente = fac.getNombre();
                String rucRif = fac.getRucrif();
                // Formatted with the default locale, so the separator may be ',' rather than '.'.
                String montoDocumento = String.format("%.2f", fac.getTotfinal());
                // Read after payment so the printer reports the number of the invoice just closed;
                // stored back on fac for the caller.
                fac.setDocumentoImpresora(String.valueOf(tf.getS1PrinterData().getLastInvoiceNumber()));
                // Must run before CloseFpctrl because ArchivoSalida queries the printer for date,
                // serial, last number and status through the shared connection.
                if (!ArchivoSalida(tipo, documento, nombreCliente, rucRif, montoDocumento, montoNeto, impuesto)) {
                    ArchivoError(tipo, documento, nombreCliente, "Error al crear el Archivo de Salida");
                }
                tf.CloseFpctrl();
            }
        } catch (Exception e) {
            // The return in this catch still runs the finally block, so on failure CloseFpctrl is
            // called here and again in finally; on success it is called at the end of the if block
            // and in finally.
            retorno = false;
            tf.CloseFpctrl();
            return retorno;
        } finally {
            tf.CloseFpctrl();
        }
        return retorno;
    }

    @Override
    public boolean guardar_factura(FacturaCab fac) {
        boolean retorno = true;

        return retorno;
    }

    /**
     * Same flow as the invoice, but with a single item line built from the note total and text
     * instead of a detail list, a referenced base document in the header, and one fixed closing
     * command instead of payment choices. Only PrinterException is caught; any other exception,
     * such as a NullPointerException from a getter, still closes the printer in finally and then
     * propagates.
     */
    @Override
    public boolean imprimir_notaD(NotaDeb ndeb) throws PrinterException, FileNotFoundException, UnsupportedEncodingException {
        boolean retorno = true;

        try {
            tf = new Tfhka(this.puertoCom);
            if (tf != null)
            {
                Respuesta = tf.SendCmd("jR" + ndeb.getRucrif());
                Respuesta = tf.SendCmd("jS" + ndeb.getNombre());
                // This header line carries the base document reference, which the invoice header
                // does not send.
                Respuesta = tf.SendCmd("jF" + ndeb.getDocbase());
                Respuesta = tf.SendCmd("j1Direccion: " + ndeb.getDireccion());

                {
                    // Quantity is fixed at 1.0, giving "00001000", so the whole net total prints
                    // as one unit priced at getTotneto().
                    String precio = String.format("%10s", String.format("%10.2f", ndeb.getTotneto()).replaceAll("[.,]", "")).replaceAll("\\s", "0");
                    String cantidad = String.format("%8s", String.format("%08.3f", 1.0).replaceAll("[.,]", "")).replaceAll("\\s", "0");
                    // "%.38s" truncates the note to its first 38 characters; a null note becomes
                    // the text "null" rather than throwing.
                    String nombreArt = String.format("%.38s", ndeb.getNota());
                    String comando = precio + cantidad + nombreArt;
                    // The 0.0 and 7.0 prefixes here differ from the invoice ones while 10.0 and
                    // 15.0 match; as in the invoice, any other rate string gets no prefix.
                    switch (ndeb.getAlicuotaString()) {
                        case "0.0":
                            comando = "`0" + comando;
                            break;
                        case "7.0":
                            comando = "`1" + comando;
                            break;
                        case "10.0":
                            comando = "\"" + comando;
                            break;
                        case "15.0":
                            comando = "#" + comando;
                            break;
                    }

                    Respuesta = tf.SendCmd(comando);
                    if (!ndeb.getComentario2().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + ndeb.getComentario2());
                    }
                    if (!ndeb.getComentario3().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + ndeb.getComentario3());
                    }
                    if (!ndeb.getComentario4().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + ndeb.getComentario4());
                    }
                    if (!ndeb.getComentario5().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + ndeb.getComentario5());
                    }
                    if (!ndeb.getComentario6().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + ndeb.getComentario6());
                    }
                    if (!ndeb.getComentario7().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + ndeb.getComentario7());
                    }
                    if (!ndeb.getComentario8().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + ndeb.getComentario8());
                    }
                    if (!ndeb.getComentario9().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + ndeb.getComentario9());
                    }
                }
                Respuesta = tf.SendCmd("3");
                double montoNeto = tf.getS2PrinterData().getSubTotalSales();
                double impuesto = tf.getS22PrinterData().getSubTotalTax();

                // Sent after the totals are read; no payment fields are consulted for debit notes.
                Respuesta = tf.SendCmd("101");

                String tipo = "ND";
                String documento = ndeb.getDocumento();
                String nombreCliente = ndeb.getNombre();
                String rucRif = ndeb.getRucrif();
                // Uses the note's own total string as is, so its format depends on NotaDeb rather
                // than on the "%.2f" used for invoices.
                String montoDocumento = ndeb.getTotnetoString();
                // The printer's last debit-note number is stored back on ndeb before the output
                // file is written.
                ndeb.setDocimpresora(String.valueOf(tf.getS1PrinterData().getLastNDNumber()));
                if (!ArchivoSalida(tipo, documento, nombreCliente, rucRif, montoDocumento, montoNeto, impuesto)) {
                    ArchivoError(tipo, documento, nombreCliente, "Error al crear el Archivo de Salida");
                }
            }
        } catch (PrinterException pe) {
            retorno = false;
        } finally {
            tf.CloseFpctrl();
        }

        return retorno;
    }

    @Override
    public boolean guardar_notaD(NotaDeb ndeb) {
        boolean retorno = true;

        return retorno;
    }

    /**
     * Credit-note counterpart of imprimir_factura: header with the affected fiscal invoice, an
     * optional free-text line, one line per NotaCreDet with its comments, document comments, then
     * subtotal and a fixed closing command. As with debit notes, only PrinterException becomes a
     * false result; other exceptions propagate after finally closes the printer.
     */
    @Override
    public boolean imprimir_notaC(NotaCreCab ncre) throws PrinterException, FileNotFoundException, UnsupportedEncodingException {
        boolean retorno = true;

        try {

            tf = new Tfhka(puertoCom);
            if (tf != null) {

                Respuesta = tf.SendCmd("jR" + ncre.getRucrif());
                Respuesta = tf.SendCmd("jS" + ncre.getNombre());
                // The reference is serial and invoice number joined by "-", e.g. serial "X1" and
                // invoice "123" send "jFX1-123".
                Respuesta = tf.SendCmd("jF" + ncre.getSerial() + "-" + ncre.getFacturafiscal());
                Respuesta = tf.SendCmd("j1Direccion: " + ncre.getDireccion());
                // Sent only when non-empty; a null note throws NullPointerException, which is not
                // caught here.
                if (!ncre.getNota().isEmpty()) {
                    Respuesta = tf.SendCmd("A" + ncre.getNota());
                }

                for (NotaCreDet det : ncre.getNotCreMV()) {

                    String precio = String.format("%10s", String.format("%10.2f", det.getPrecio()).replaceAll("[.,]", "")).replaceAll("\\s", "0");
                    String cantidad = String.format("%8s", String.format("%08.3f", det.getCantidad()).replaceAll("[.,]", "")).replaceAll("\\s", "0");
                    // Item names longer than 38 characters are cut; the invoice path sends the
                    // full name.
                    String nombreArt = String.format("%.38s", det.getNombreart());
                    String comando = precio + cantidad + nombreArt;

                    // Each rate gets a two-character prefix here; an unmatched rate string again
                    // sends the line unprefixed.
                    switch (det.getAlicuotaString()) {
                        case "0.0":
                            comando = "d0" + comando;
                            break;
                        case "7.0":
                            comando = "d1" + comando;
                            break;
                        case "10.0":
                            comando = "d2" + comando;
                            break;
                        case "15.0":
                            comando = "d3" + comando;
                            break;
                    }

                    Respuesta = tf.SendCmd(comando);
                    if (!det.getComentario2().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario2());
                    }
                    if (!det.getComentario3().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario3());
                    }
                    if (!det.getComentario4().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario4());
                    }
                    if (!det.getComentario5().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario5());
                    }
                    if (!det.getComentario6().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario6());
                    }
                    if (!det.getComentario7().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario7());
                    }
                    if (!det.getComentario8().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario8());
                    }
                    if (!det.getComentario9().isEmpty()) {
                        Respuesta = tf.SendCmd("@" + det.getComentario9());
                    }

                }

                if (!ncre.getComentario2().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + ncre.getComentario2());
                }
                if (!ncre.getComentario3().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + ncre.getComentario3());
                }
                if (!ncre.getComentario4().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + ncre.getComentario4());
                }
                if (!ncre.getComentario5().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + ncre.getComentario5());
                }
                if (!ncre.getComentario6().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + ncre.getComentario6());
                }
                if (!ncre.getComentario7().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + ncre.getComentario7());
                }
                if (!ncre.getComentario8().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + ncre.getComentario8());
                }
                if (!ncre.getComentario9().isEmpty()) {
                    Respuesta = tf.SendCmd("@" + ncre.getComentario9());
                }

                Respuesta = tf.SendCmd("3");
                double montoNeto = tf.getS2PrinterData().getSubTotalSales();
                double impuesto = tf.getS22PrinterData().getSubTotalTax();


                Respuesta = tf.SendCmd("101");

                String tipo = "NC";
                String documento = ncre.getDocumento();
                String nombreCliente = ncre.getNombre();
                String rucRif = ncre.getRucrif();
                String montoDocumento = ncre.getTotnetoString();
                // Stores the last credit-note number; ArchivoSalida picks the same counter through
                // its "NC" case.
                ncre.setDocimpresora(String.valueOf(tf.getS1PrinterData().getLastCNNumber()));
                if (!ArchivoSalida(tipo, documento, nombreCliente, rucRif, montoDocumento, montoNeto, impuesto)) {
                    ArchivoError(tipo, documento, nombreCliente, "Error al crear el Archivo de Salida");
                }
            }
        } catch (PrinterException pe) {
            retorno = false;
        } finally {
            tf.CloseFpctrl();
        }

        return retorno;
    }

    @Override
    public boolean guardar_notaC(NotaCreCab ncre) {
        boolean retorno = true;

        return retorno;
    }

    /**
     * Writes one semicolon-terminated line of unpadded fields to pathOut/<documento>.txt. The
     * field order puts recepcion before cufe, which differs from the parameter order. Shares its
     * file name with ArchivoSalida, so whichever runs last for a document replaces the other's
     * output.
     */
    public boolean ArchivoSalidaFE(String tipo, String documento, String nombreCliente, String rucRif, String montoDocumento,
            String cufe, String recepcion, String qr, String protocolo) throws FileNotFoundException, UnsupportedEncodingException {
        boolean retorno = true;

        // The writer is opened inside the try-with-resources, so a missing directory is caught
        // below and gives false instead of throwing.
        try (PrintWriter writer = new PrintWriter(pathOut + File.separator + documento + ".txt", "UTF-8")) {
            String separador = ";";
            String salida = tipo + separador;
            salida = salida + documento + separador;
            salida = salida + nombreCliente + separador;
            salida = salida + rucRif + separador;
            salida = salida + montoDocumento + separador;
            salida = salida + recepcion + separador;
            salida = salida + cufe + separador;
            salida = salida + qr + separador;
            salida = salida + protocolo + separador;
            writer.println(salida);
        } catch (Exception e) {
            System.out.println(e.getCause() + " " + e.getMessage());
            retorno = false;
        }
        return retorno;
    }

    /**
     * Builds one line of fixed-width, left-justified fields from the arguments plus date, serial,
     * last document number and status read from the shared printer connection, so it must run
     * while a print method has that connection open. Returns false if the file cannot be written
     * or any printer query throws.
     */
    @Override
    public boolean ArchivoSalida(String tipo, String documento, String nombreCliente, String rucRif, String montoDocumento,
            double montoNeto, double impuesto) throws PrinterException, FileNotFoundException, UnsupportedEncodingException {
        boolean retorno = true;

        // Overwrites any existing file of the same document number; a documento with path
        // characters would change where the file lands.
        try (PrintWriter writer = new PrintWriter(pathOut + File.separator + documento + ".txt", "UTF-8")) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // Timestamp comes from the printer's clock, not the PC, unlike ArchivoError.
            String fechaHora = formatter.format(tf.getS1PrinterData().getCurrentPrinterDateTime());
            String serialFiscal = tf.getS1PrinterData().getRegisteredMachineNumber();
            int ticketFiscal = 0;
            // "NC" and "ND" pick their own counters; every other tipo, including "FAC", falls back
            // to the invoice counter.
            switch (tipo) {
                case "NC":
                    ticketFiscal = tf.getS1PrinterData().getLastCNNumber();
                    break;
                case "ND":
                    ticketFiscal = tf.getS1PrinterData().getLastNDNumber();
                    break;
                default:
                    ticketFiscal = tf.getS1PrinterData().getLastInvoiceNumber();
                    break;
            }

            double totalFinal = montoNeto + impuesto;
            String separador = ";";
            String salida = tipo + separador;
            // "%-Ns" pads short values with spaces but never truncates, so an 85-character name
            // makes this field 85 wide and shifts every later column.
            salida = salida + String.format("%-20s", documento) + separador;
            salida = salida + String.format("%-80s", nombreCliente) + separador;
            salida = salida + String.format("%-15s", rucRif) + separador;
            salida = salida + String.format("%-20s", fechaHora) + separador;
            salida = salida + String.format("%-19s", montoDocumento) + separador;
            salida = salida + String.format("%-15s", serialFiscal) + separador;
            salida = salida + String.format("%-8d", ticketFiscal) + separador;
            // "%-19f" prints six decimals, e.g. 100.0 -> "100.000000" padded to 19; totalFinal is
            // simply net plus tax as read after the subtotal command.
            salida = salida + String.format("%-19f", montoNeto) + separador;
            salida = salida + String.format("%-19f", impuesto) + separador;
            salida = salida + String.format("%-19f", totalFinal) + separador;
            // Error code and description are joined by a space and padded to 254 characters.
            salida = salida + String.format("%-254s", tf.getPrinterStatus().getPrinterErrorCode() + " " + tf.getPrinterStatus().getPrinterErrorDescription()) + separador;
            writer.println(salida);
        } catch (Exception e) {
            System.out.println(e.getCause() + " " + e.getMessage());
            retorno = false;
        }
        return retorno;
    }

    /**
     * Writes one line recording tipo, document, client, local time and message to
     * pathError/<documento>.txt. Failures are only printed as a stack trace, so the caller never
     * learns that the error file was not written.
     */
    @Override
    public void ArchivoError(String tipo, String documento, String nombreCliente, String mensaje) throws PrinterException, FileNotFoundException, UnsupportedEncodingException {

        // Joins with a literal backslash instead of File.separator, so the path is built the
        // Windows way on any system.
        try (PrintWriter writer = new PrintWriter(pathError + "\\" + documento + ".txt", "UTF-8")) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // Uses the PC clock because the printer may be unreachable when an error is logged.
            Date fecha = new Date();
            String fechaHora = formatter.format(fecha);

            String separador = ";";
            String salida = tipo + separador;
            salida = salida + String.format("%-20s", documento) + separador;
            salida = salida + String.format("%-80s", nombreCliente) + separador;
            salida = salida + String.format("%-20s", fechaHora) + separador;
            // The message field is padded to 50 and, unlike the other fields, has no trailing
            // separator.
            salida = salida + String.format("%-50s", mensaje);
            writer.println(salida.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the properties file from a fixed absolute path on every call. Returns null when the
     * key is absent and the empty string when the file cannot be read, so callers must handle
     * both.
     */
    @Override
    public String loadProperties(String propiedad) {
        Properties config = new Properties();
        String valor = "";

        try {
            // Decoded as UTF-8 explicitly, because Properties.load on a raw InputStream would read
            // it as ISO-8859-1.
            BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream("C:\\SIInterfazFiscal\\config\\config.properties"), "utf-8"));
            config.load(bf);

            valor = config.getProperty(propiedad);
        } catch (IOException e) {
            System.out.println("Error cargando configuración" + "\n" + e.getMessage());
        }

        return valor;
    }

    /**
     * Opens the port, asks the printer for an X report and closes it in finally; a
     * PrinterException is logged and gives false.
     */
    @Override
    public boolean imprimirReporteX() {
        boolean retorno = true;

        try {
            tf = new Tfhka(this.puertoCom);
            tf.printXReport();
        } catch (PrinterException ex) {
            Logger.getLogger(Procesos.class.getName()).log(Level.SEVERE, null, ex);
            retorno = false;
        } finally {
            tf.CloseFpctrl();
        }

        return retorno;
    }

    /**
     * Same steps as imprimirReporteX but for the Z report.
     */
    @Override
    public boolean imprimirReporteZ() {
        boolean retorno = true;

        try {
            tf = new Tfhka(this.puertoCom);
            tf.printZReport();
        } catch (PrinterException ex) {
            Logger.getLogger(Procesos.class.getName()).log(Level.SEVERE, null, ex);
            retorno = false;
        } finally {
            tf.CloseFpctrl();
        }

        return retorno;
    }

    /**
     * Uses the no-argument constructor and opens the port explicitly, then reports the
     * CheckFprinter result in a dialog.
     */
    @Override
    public boolean probarConeccion(Component cmpnt) {
        tf = new Tfhka();
        tf.OpenFpctrl(puertoCom);
        Respuesta = tf.CheckFprinter();

        // showMessageDialog is modal, so the port stays open until the user dismisses the message,
        // and only then is it closed.
        JOptionPane.showMessageDialog(cmpnt, (Respuesta) ? "La impresora está lista para imprimir." : "La impresora NO está lista para imprimir.");
        tf.CloseFpctrl();
        return Respuesta;
    }

    /**
     * Reprints one invoice by number. The number is left-padded with zeros to seven digits and
     * sent twice in a single command, e.g. "123" -> "RF00001230000123". A PrinterException is
     * swallowed, so the returned value is whatever Respuesta held before the failed call.
     */
    @Override
    public boolean reimprimirFactura(String numFac) {
        tf = new Tfhka(this.puertoCom);
        // Only pads; a number longer than seven digits is sent unchanged.
        while ((numFac.length() < 7)) {
            numFac = "0" + numFac;
        }
        String comando = "RF" + numFac + numFac;
        try {
            Respuesta = tf.SendCmd(comando);
        } catch (PrinterException pe) {

        } finally {
            tf.CloseFpctrl();
        }
        return Respuesta;
    }

    /**
     * Same command as reimprimirFactura sent twice in a row; Respuesta reflects only the second
     * send.
     */
    public boolean reimprimirFacturaDoble(String numFac) {
        String numAux = numFac;
        tf = new Tfhka(this.puertoCom);
        while ((numFac.length() < 7)) {
            numFac = "0" + numFac;
        }
        String comando = "RF" + numFac + numFac;

        try {
            Respuesta = tf.SendCmd(comando);
            Respuesta = tf.SendCmd(comando);
        } catch (PrinterException pe) {

        } finally {
            tf.CloseFpctrl();
        }
        return Respuesta;
    }

    /**
     * Credit-note reprint with the same seven-digit padding and doubled number as the invoice
     * reprint; "45" becomes "RC00000450000045".
     */
    @Override
    public boolean reimprimirNotaCredito(String numNotaCre) {
        tf = new Tfhka(this.puertoCom);

        while ((numNotaCre.length() < 7)) {
            numNotaCre = "0" + numNotaCre;
        }
        try {
            Respuesta = tf.SendCmd("RC" + numNotaCre + numNotaCre);
        } catch (PrinterException pe) {

        } finally {
            tf.CloseFpctrl();
        }
        return Respuesta;
    }

    /**
     * Sends the credit-note reprint command twice; if the first send throws, the second is skipped
     * and the port is still closed.
     */
    public boolean reimprimirNotaCreditoDoble(String numNotaCre) {
        tf = new Tfhka(this.puertoCom);

        while ((numNotaCre.length() < 7)) {
            numNotaCre = "0" + numNotaCre;
        }

        try {
            Respuesta = tf.SendCmd("RC" + numNotaCre + numNotaCre);
            Respuesta = tf.SendCmd("RC" + numNotaCre + numNotaCre);
        } catch (PrinterException pe) {

        } finally {
            tf.CloseFpctrl();
        }
        return Respuesta;
    }

    /**
     * Debit-note reprint, padded and doubled like the others, e.g. "7" -> "RD00000070000007".
     */
    @Override
    public boolean reimprimirNotaDebito(String numNotaDeb) {
        tf = new Tfhka(this.puertoCom);

        while ((numNotaDeb.length() < 7)) {
            numNotaDeb = "0" + numNotaDeb;
        }
        try {
            Respuesta = tf.SendCmd("RD" + numNotaDeb + numNotaDeb);
        } catch (PrinterException pe) {

        } finally {
            tf.CloseFpctrl();
        }
        return Respuesta;
    }

    /**
     * Sends the debit-note reprint command twice; only the second result is returned.
     */
    public boolean reimprimirNotaDebitoDoble(String numNotaDeb) {
        tf = new Tfhka(this.puertoCom);

        while ((numNotaDeb.length() < 7)) {
            numNotaDeb = "0" + numNotaDeb;
        }
        try {
            Respuesta = tf.SendCmd("RD" + numNotaDeb + numNotaDeb);
            Respuesta = tf.SendCmd("RD" + numNotaDeb + numNotaDeb);
        } catch (PrinterException pe) {

        } finally {
            tf.CloseFpctrl();
        }
        return Respuesta;
    }

    @Override
    public boolean ImprimirFacturaNumDoc(String numfac) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean ImprimirNotaDebitoNumDoc(String numDoc) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean ImprimirNotaCreditoNumDoc(String numDoc) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Processes input files in three passes, invoices first, then debit notes, then credit notes,
     * each using the "caracteres" setting from the config file for parsing. Every parsed document
     * gets printer number "0" and the current port before it is handed to its guardar method.
     * Nothing happens when the input directory does not validate.
     */
    @Override
    public void ObtenerDatosImpresion() {
        Directorio directorio = new Directorio();
        // Read once and reused for all three parsers; it can be null if the key is missing from
        // the config file.
        String caracteres = loadProperties("caracteres");

        if (directorio.ValidarDirectorio(pathInlocal)) {
            // Listing is filtered by the "FACTI" name prefix; files the parser cannot read come
            // back as null and are skipped.
            for (Archivo arch : directorio.ListarArchivos(pathInlocal, "FACTI")) {
                FacturaCab facturacab = arch.SepararCabeceraFACTI(caracteres);
                if (facturacab != null) {
                    // Both checks test for at least one detail line, so an invoice with no items
                    // is skipped.
                    if (!facturacab.getFacMV().isEmpty() && facturacab.getFacMV().size() > 0) {
                        facturacab.setDocumentoImpresora("0");
                        facturacab.setPuerto(this.puertoCom);

                        guardar_factura(facturacab);
                    }
                }
            }

            // Debit notes have no detail list, so every non-null parsed note goes on without a
            // size check.
            for (Archivo arch : directorio.ListarArchivos(pathInlocal, "NDTI")) {
                NotaDeb notaDeb = arch.SepararCabeceraNDTI(caracteres);
                if (notaDeb != null) {
                    notaDeb.setDocimpresora("0");
                    notaDeb.setPuerto(this.puertoCom);

                    guardar_notaD(notaDeb);
                }
            }

            // As with invoices, a credit note with no detail lines is skipped.
            for (Archivo arch : directorio.ListarArchivos(pathInlocal, "NCTI")) {
                NotaCreCab notaCrecab = arch.SepararCabeceraNCTI(caracteres);
                if (notaCrecab != null) {
                    if (notaCrecab.getNotCreMV().size() > 0) {
                        notaCrecab.setDocimpresora("0");
                        notaCrecab.setPuerto(this.puertoCom);

                        guardar_notaC(notaCrecab);
                    }
                }
            }

        }
    }

    @Override
    public String[] ObtenerDatosImpresora() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
