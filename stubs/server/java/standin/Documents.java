/*
 * Part of the stand-in e-invoice services (see StandIns): the documents they accepted, kept in memory so that the
 * downloads (relay descarga_pdf/descarga_xml, REST GetDocument) hand back the document that was sent; also the
 * CUFE, protocol number and reception date they give a document, and the RUC registry (standin/rucs.txt).
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

final class Documents {

    /** An accepted document. */
    static final class Doc {
        final String provider;
        final String account;
        final String tipo;
        final String numero;
        final String sucursal;
        final String punto;
        final String cufe;
        final String protocolo;
        final String recepcion;
        final String xml;
        final byte[] pdf;

        Doc(String provider, String account, String tipo, String numero, String sucursal, String punto, String cufe,
                String protocolo, String recepcion, String xml, byte[] pdf) {
            this.provider = provider;
            this.account = account;
            this.tipo = tipo;
            this.numero = numero;
            this.sucursal = sucursal;
            this.punto = punto;
            this.cufe = cufe;
            this.protocolo = protocolo;
            this.recepcion = recepcion;
            this.xml = xml;
            this.pdf = pdf;
        }
    }

    static final ZoneId PANAMA = ZoneId.of("America/Panama");

    private static final List<Doc> DOCS = new CopyOnWriteArrayList<>();
    private static final AtomicLong PROTOCOL = new AtomicLong();

    private Documents() {
    }

    static void add(Doc doc) {
        DOCS.add(doc);
    }

    static Doc byCufe(String cufe) {
        for (Doc d : DOCS) {
            if (d.cufe.equals(cufe)) {
                return d;
            }
        }
        return null;
    }

    /** The document of this account with this type, number, branch and point of sale; null if none. */
    static Doc find(String provider, String account, String tipo, String numero, String sucursal, String punto) {
        for (int i = DOCS.size() - 1; i >= 0; i--) {
            Doc d = DOCS.get(i);
            if (d.provider.equals(provider) && d.account.equals(account) && same(d.tipo, tipo) && same(d.numero, numero)
                    && (sucursal == null || same(d.sucursal, sucursal)) && same(d.punto, punto)) {
                return d;
            }
        }
        return null;
    }

    static int count(String provider, String account) {
        int n = 0;
        for (Doc d : DOCS) {
            if (d.provider.equals(provider) && d.account.equals(account)) {
                n++;
            }
        }
        return n;
    }

    /** Numbers compare without their leading zeros ("0000000012" is "12"). */
    static boolean same(String a, String b) {
        return a != null && b != null && a.trim().replaceFirst("^0+(?=.)", "").equals(b.trim().replaceFirst("^0+(?=.)", ""));
    }

    /**
     * The CUFE: "FE", document type, emitter RUC digits, branch (4), issue date (yyyyMMdd), number (10), point of
     * sale (3), emission type, and a check digit over all of it.
     */
    static String cufe(String tipo, String ruc, String sucursal, String fechaEmision, String numero, String punto,
            String tipoEmision) {
        String date = fechaEmision == null ? "" : fechaEmision.replaceAll("[^0-9]", "");
        String body = "FE" + pad(tipo, 2) + ruc.replaceAll("[^0-9A-Za-z]", "") + pad(sucursal, 4)
                + (date.length() >= 8 ? date.substring(0, 8) : pad(date, 8)) + pad(numero, 10) + pad(punto, 3)
                + pad(tipoEmision, 2);
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum += Character.isDigit(c) ? c - '0' : c % 10;
        }
        return body + (10 - sum % 10) % 10;
    }

    static String protocolo() {
        return DateTimeFormatter.ofPattern("yyyyMMdd").format(ZonedDateTime.now(PANAMA))
                + String.format("%08d", PROTOCOL.incrementAndGet());
    }

    static String now() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").format(ZonedDateTime.now(PANAMA));
    }

    static String tipoName(String tipo) {
        switch (tipo == null ? "" : tipo) {
            case "01":
                return "Factura electronica";
            case "04":
                return "Nota de credito referente a una factura";
            case "06":
                return "Nota de credito generica";
            default:
                return "Documento electronico tipo " + tipo;
        }
    }

    /** The RUC registry row {ruc, tipo, dv, name} for this RUC and type (any type when tipo is null); null if none. */
    static String[] ruc(String ruc, String tipo) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Documents.class.getResourceAsStream("rucs.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] row = line.split(";");
                if (!line.startsWith("#") && row.length == 4 && row[0].equalsIgnoreCase(ruc == null ? "" : ruc.trim())
                        && (tipo == null || row[1].equals(tipo.trim()))) {
                    return row;
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String pad(String s, int width) {
        String v = s == null ? "" : s.trim();
        if (v.length() >= width) {
            return v;
        }
        return "0".repeat(width - v.length()) + v;
    }
}
