/*
 * Exercises the fiscal file interface end to end: each test writes header and detail text files
 * into a temporary IN folder, opens a screen, presses table-row buttons or calls controller
 * handlers, then checks that the files leave IN, that the document is stored through its service,
 * and that a result file of the same name appears in OUT. The GPosSystem settings are read once
 * before all tests and written back after them, and each test first points them at fresh folders,
 * port COM1 and the StandIns SOAP values. Screen reads and clicks run through fx or later, and
 * background effects are awaited by polling with waitFor.
 */
package cma.gestionpos.interfase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cma.gestionpos.AppTest;
import cma.gestionpos.model.Facti;
import cma.gestionpos.model.Gestion;
import cma.gestionpos.service.FactiService;
import cma.gestionpos.service.GestionService;
import cma.gestionpos.service.NctiService;
import cma.gestionpos.service.NdtiService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandIns;

/**
 * The fiscal file interface (package IF): documents dropped in the IN folder of the settings are printed on the
 * fiscal printer or sent as e-invoices through the InterfaseFiscal and InterfaseFiscalFE screens.
 */
class InterfaseFiscalTest extends AppTest {

    /**
     * Settings as they were before the class ran; restoreSettings writes them back so the folders
     * and PAC values set in folders() do not outlast the tests.
     */
    private static Gestion saved;
    private Path in;
    private Path out;
    /**
     * Suffix added to every document name in one test, so names never collide with documents
     * stored by earlier runs, which would be refused as already printed.
     */
    private String n;

    @BeforeAll
    static void keepSettings() {
        // Read before any @BeforeEach changes the row.
        saved = bean(GestionService.class).findByName("GPosSystem");
    }

    @AfterAll
    static void restoreSettings() {
        bean(GestionService.class).update(saved);
    }

    /** Fresh IN and OUT folders in the settings, the fiscal printer on COM1 and the SOAP stand-in as PAC. */
    @BeforeEach
    void folders() throws Exception {
        in = Files.createTempDirectory("if-in");
        out = Files.createTempDirectory("if-out");
        // Nanoseconds modulo 10^9 give up to nine digits, e.g. 1234567890123 gives 567890123.
        n = String.valueOf(System.nanoTime() % 1_000_000_000L);
        // Only the fields set below are reset per test; others, such as the printer settings of
        // the e-invoice test, keep whatever a previous test saved.
        Gestion g = bean(GestionService.class).findByName("GPosSystem");
        g.setIf_in(in.toString());
        g.setIf_out(out.toString());
        g.setPort("COM1");
        g.setWsdl(StandIns.SOAP_URL);
        g.setToken_pac(StandIns.HKA_TOKEN_EMPRESA);
        g.setToken_pass_pac(StandIns.HKA_TOKEN_PASSWORD);
        g.setSucursal_pac("0000");
        g.setEstacion("001");
        bean(GestionService.class).save(g);
    }

    // The files another system drops (the format IF.Archivo parses; /work/dev-notes/IF-example.md).
    private void invoice(String n) throws Exception {
        // One semicolon-separated header whose first field repeats the file name; its totals 21.40
        // match the detail lines, 2 x 5.00 + 1 x 10.00 = 20.00 plus 7 % = 1.40.
        write("FACTI" + n, "FACTI" + n + ";Juan Pérez;8-123-4567;Calle 50, Panamá;0.00;21.40;21.40;0.00;0.00;21.40;0.00;0.00;0.00;"
                + "0.00;0.00;45;Gracias por su compra;Ana;02;juan@correo.example;6000-0000;8;08;01;8-08-01;;");
        // Each detail line begins with the header's document name; the sixth field is the price
        // and the seventh the tax rate.
        write("FACMV" + n, "FACMV" + n + ";P-001;Café molido 500 g;UND;2.000;5.00;7.00;0.00;0;0.00;;;;;;;;;",
                "FACMV" + n + ";P-002;Azúcar 1 kg;UND;1.000;10.00;7.00;0.00;0;0.00;;;;;;;;;");
    }

    private void creditNote(String n) throws Exception {
        write("NCTI" + n, "1;NCTI" + n + ";Juan Pérez;8-123-4567;Calle 50;10.00;7.00;Devolución;05/02/2024;18:23;45;0;02;;;;;;;;;");
        write("NCMV" + n, "NCMV" + n + ";P-001;Café molido 500 g;UND;2.000;5.00;7.00;0;;;;;;;;;");
    }

    private void debitNote(String n) throws Exception {
        // The debit note has no detail file: 5.00 at 7 % gives 0.35, and "FAC TI 1001" is read
        // back as its doc_base.
        write("NDTI" + n, "NDTI" + n + ";Juan Pérez;8-123-4567;Calle 50;5.00;7.00;Cargo por entrega;FAC TI 1001;;;;;;;;;");
    }

    private void write(String name, String... lines) throws Exception {
        // Files.write creates or truncates, so writing a name again replaces the file, which the
        // malformed-line test relies on.
        Files.write(in.resolve(name + ".txt"), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /** The result file of a document, without the padding of its fields. */
    private String result(String documento) throws Exception {
        // The regex drops runs of spaces before each separator, so padded fields compare as plain
        // values: "21.40   ;" becomes "21.40;".
        return new String(Files.readAllBytes(out.resolve(documento + ".txt")), StandardCharsets.UTF_8).replaceAll(" +;", ";");
    }

    private boolean pending(String name) {
        // The interface removes a file from IN once it is processed, so this turns false only
        // after success; a refused document stays.
        return Files.exists(in.resolve(name + ".txt"));
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 100 ms for up to 30 s and fails with an AssertionError, so a stuck
        // background step fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(100);
        }
    }

    /** Presses the button of a table row (the table shows one document per test). */
    private static void pressInRow(Object controller, String table, String text) {
        TableView<?> tv = (TableView<?>) get(controller, table);
        // A one-element array lets the lambda store the button it finds, since a captured local
        // must be effectively final.
        Button[] b = new Button[1];
        // Retried until the row's cells are rendered and the button exists.
        waitFor(() -> (b[0] = fx(() -> find(tv, text))) != null);
        // Firing is not awaited; the caller's following alert call handles the dialog the button
        // opens.
        later(b[0]::fire);
    }

    private static Button find(Parent root, String text) {
        // Layout first so cells for newly added items are in the scene graph before lookupAll
        // searches it.
        fx(root::layout);
        // The first button with exactly this text, or null, which makes waitFor try again.
        return root.lookupAll(".button").stream().map(x -> (Button) x).filter(x -> text.equals(x.getText()))
                .findFirst().orElse(null);
    }

    /** The detail window a row opened: its field text; Cerrar closes it. */
    private static String detail(String title, String field) {
        // Waits for the window with this title, reads the text control with the given id, then
        // closes it with Cerrar.
        Stage[] s = new Stage[1];
        waitFor(() -> (s[0] = fx(() -> ventana(title))) != null);
        Parent root = s[0].getScene().getRoot();
        String text = fx(() -> ((TextInputControl) root.lookup("#" + field)).getText());
        Button close = fx(() -> find(root, "Cerrar"));
        fx(close::fire);
        // Closing must hide the stage by the time fire returns.
        assertFalse(fx(s[0]::isShowing));
        return text;
    }

    @Test
    void invoicePrintedStoredAnsweredAndRemoved() throws Exception {
        invoice(n);
        Object c = open("interfaseFiscal");
        // The label shows the IN path set in folders().
        assertEquals("Folder IN: " + in, fx(() -> ((Label) get(c, "lbl_in")).getText()));
        pressInRow(c, "tvFacturas", "Imprimir Documento");
        // The first alert is the print confirmation; its text is returned and OK pressed.
        assertTrue(alert("OK").contains("¿Desea imprimir el documento?"));
        // Both header and detail files must leave IN before the stored document is read.
        waitFor(() -> !pending("FACTI" + n) && !pending("FACMV" + n));
        Facti f = bean(FactiService.class).getDocument("FACTI" + n);
        assertEquals(2, f.getProductos().size());
        // Each line's total is its price times its quantity (P-001: 2 x 5.00).
        assertEquals(10.0, f.getProductos().stream().filter(p -> p.getCodigo().equals("P-001")).findFirst().get().getTotal(), 0.001);
        assertEquals(21.40f, f.getTotalfinal(), 0.001);
        String r = result("FACTI" + n);
        assertTrue(r.startsWith("FAC;FACTI" + n + ";Juan Pérez;8-123-4567;"), r);
        // After the total come STANDIN0000001, the fiscal number just stored, then base, tax and
        // total with six decimals, and the status.
        assertTrue(r.contains(";21.40;STANDIN0000001;" + f.getNumero_fiscal() + ";20.000000;1.400000;21.400000;0 Sin error;"), r);
        // A processed document leaves the table.
        assertTrue(((TableView<?>) get(c, "tvFacturas")).getItems().isEmpty());
    }

    @Test
    void creditNotePrintedStoredAnsweredAndRemoved() throws Exception {
        creditNote(n);
        Object c = open("interfaseFiscal");
        pressInRow(c, "tvNC", "Imprimir Documento");
        alert("OK");
        waitFor(() -> !pending("NCTI" + n) && !pending("NCMV" + n));
        assertEquals(1, bean(NctiService.class).getDocument("NCTI" + n).getProductos().size());
        String r = result("NCTI" + n);
        assertTrue(r.startsWith("NC;NCTI" + n + ";") && r.contains(";10.000000;0.700000;10.700000;"), r);
    }

    /** A credit note with a detail line whose number does not convert is not listed, not even with the lines before it. */
    @Test
    void creditNoteWithAMalformedLineIsNotListed() throws Exception {
        creditNote(n);
        // The second line's quantity "1.0.0" does not convert, while the first line is valid.
        write("NCMV" + n, "NCMV" + n + ";P-001;Café molido 500 g;UND;2.000;5.00;7.00;0;;;;;;;;;",
                "NCMV" + n + ";P-002;Azúcar 1 kg;UND;1.0.0;10.00;7.00;0;;;;;;;;;");
        // The debit note lists normally, so waiting for its single row shows loading has finished
        // before tvNC is checked.
        debitNote(n);
        Object c = open("interfaseFiscal");
        waitFor(() -> fx(() -> ((TableView<?>) get(c, "tvND")).getItems().size()) == 1);
        assertTrue(fx(() -> ((TableView<?>) get(c, "tvNC")).getItems().isEmpty()));
    }

    @Test
    void debitNotePrintedStoredAnsweredAndRemoved() throws Exception {
        debitNote(n);
        Object c = open("interfaseFiscal");
        pressInRow(c, "tvND", "Imprimir Documento");
        alert("OK");
        waitFor(() -> !pending("NDTI" + n));
        assertEquals("FAC TI 1001", bean(NdtiService.class).getDocument("NDTI" + n).getDoc_base());
        String r = result("NDTI" + n);
        assertTrue(r.startsWith("ND;NDTI" + n + ";") && r.contains(";5.000000;0.350000;5.350000;"), r);
    }

    @Test
    void documentAlreadyStoredIsRefused() throws Exception {
        invoice(n);
        Object c = open("interfaseFiscal");
        pressInRow(c, "tvFacturas", "Imprimir Documento");
        alert("OK");
        waitFor(() -> !pending("FACTI" + n) && !pending("FACMV" + n));
        // Deleting the first result lets the end of the test show that the refusal writes none.
        Files.delete(out.resolve("FACTI" + n + ".txt"));
        invoice(n);
        // Reloads the tables after the same files were written again.
        call(c, "onCargarDatos", (Object) null);
        pressInRow(c, "tvFacturas", "Imprimir Documento");
        alert("OK");
        // The second alert refuses the document as already registered as printed.
        assertTrue(alert("OK").contains("ya se encuentra registrado como impreso"));
        // Refused files stay in IN.
        assertTrue(pending("FACTI" + n) && pending("FACMV" + n));
        assertFalse(Files.exists(out.resolve("FACTI" + n + ".txt")));
    }

    @Test
    void automaticModePrintsWhatArrives() throws Exception {
        Object c = open("interfaseFiscal");
        // The same handler toggles automatic mode; it is called again in the finally block to
        // switch it off even if waiting fails.
        call(c, "onPrintAutomatic", (Object) null);
        assertEquals("Impresión Automatica: **ACTIVADA**", fx(() -> ((Label) get(c, "lblStatus")).getText()));
        invoice(n);
        debitNote(n);
        try {
            waitFor(() -> !pending("FACTI" + n) && !pending("NDTI" + n));
        } finally {
            call(c, "onPrintAutomatic", (Object) null);
            // Waiting lets that last pass end before results and stored rows are checked.
            sleep(2500); // the polling thread makes one more pass before it ends
        }
        assertTrue(result("FACTI" + n).startsWith("FAC;") && result("NDTI" + n).startsWith("ND;"));
        assertNotNull(bean(FactiService.class).getDocument("FACTI" + n));
        assertNotNull(bean(NdtiService.class).getDocument("NDTI" + n));
        // Switched off, the screen prints by hand again: a picked row leaves the tables enabled.
        invoice(n + "1");
        call(c, "onCargarDatos", (Object) null);
        TableView<?> tv = (TableView<?>) get(c, "tvFacturas");
        waitFor(() -> fx(() -> !tv.getItems().isEmpty()));
        fx(() -> tv.getSelectionModel().select(0));
        // Tables left disabled would mean automatic mode still held them.
        assertFalse(fx(tv::isDisabled));
    }

    @Test
    void automaticModeOfTheEInvoiceScreenUsesTheFiscalPrinter() throws Exception {
        Object c = open("interfaseFiscalFE");
        call(c, "onPrintAutomatic", (Object) null);
        invoice(n);
        creditNote(n);
        try {
            waitFor(() -> !pending("FACTI" + n) && !pending("NCTI" + n));
        } finally {
            call(c, "onPrintAutomatic", (Object) null);
            sleep(2500); // the polling thread makes one more pass before it ends
        }
        // Even the e-invoice screen in automatic mode returns the printer serial STANDIN0000001 in
        // the invoice result.
        assertTrue(result("FACTI" + n).contains(";STANDIN0000001;") && result("NCTI" + n).startsWith("NC;"));
        assertNotNull(bean(NctiService.class).getDocument("NCTI" + n));
    }

    @Test
    void invoiceSentAsEInvoiceThenListedWithItsPdf() throws Exception {
        // The receipt is printed as soon as the invoice is sent.
        saveLogo();
        Gestion g = bean(GestionService.class).findByName("GPosSystem");
        g.setPrinter("POS-80");
        g.setUse_printer(true);
        g.setPrint_automatic(true);
        g.setCompany_name("Empresa Demo S.A.");
        g.setRuc("155700000-2-2020");
        g.setAddress("Avenida Central");
        g.setPhone("200-0000");
        bean(GestionService.class).save(g);
        // Receipt output is appended to this file; its length before the test is the offset from
        // which this test's receipt is read.
        File printer = new File("receipt-printer-POS-80.bin");
        long printed = printer.length();
        invoice(n);
        Object c = open("interfaseFiscalFE");
        pressInRow(c, "tvFacturas", "Ver Detalles");
        assertEquals("FACTI" + n, detail("Detalles del documento", "tfN"));
        pressInRow(c, "tvFacturas", "Procesar Factura");
        alert("OK");
        // The second alert's first line is "CUFE: " followed by the code; the replace leaves only
        // the code.
        String cufe = alert("OK").split("\n")[0].replace("CUFE: ", "");
        waitFor(() -> !pending("FACTI" + n) && !pending("FACMV" + n));
        assertTrue(result("FACTI" + n).startsWith("FAC;FACTI" + n + ";Juan Pérez;8-123-4567;21.40;"));
        assertTrue(result("FACTI" + n).contains(";" + cufe + ";"), cufe);
        assertEquals(cufe, bean(FactiService.class).getDocument("FACTI" + n).getCufe());
        // ISO_8859_1 maps each byte to one char, so the byte length taken earlier is a valid
        // substring offset.
        String receipt = new String(Files.readAllBytes(printer.toPath()), StandardCharsets.ISO_8859_1).substring((int) printed);
        assertTrue(receipt.contains("200-0000") && receipt.contains(cufe), receipt);

        Object list = open("listaFacturasFEIF");
        // Limits the list to today's date, so only documents processed in this run appear.
        today(list);
        pressInRow(list, "tvFacturas", "Detalles");
        assertEquals(cufe, detail("Detalles de la Factura", "tfFiscal"));
        TableView<?> tv = (TableView<?>) get(list, "tvFacturas");
        // The row's action buttons sit in an HBox; the first one writes the PDF.
        Node pdf = fx(() -> tv.lookupAll(".button").stream().filter(b -> b.getParent() instanceof HBox)
                .findFirst().get());
        fx(((Button) pdf)::fire);
        // The PDF is written under the document's CUFE.
        assertTrue(new File("facturas/pdf/" + cufe + ".pdf").length() > 0);
    }

    @Test
    void creditNoteSentAsEInvoiceThenListed() throws Exception {
        creditNote(n);
        Object c = open("interfaseFiscalFE");
        pressInRow(c, "tvNC", "Ver Detalles");
        assertEquals("NCTI" + n, detail("Detalles del documento", "tfN"));
        pressInRow(c, "tvNC", "Procesar Nota Crédito");
        alert("OK");
        String cufe = alert("OK").split("\n")[0].replace("CUFE: ", "");
        waitFor(() -> !pending("NCTI" + n));
        assertTrue(result("NCTI" + n).startsWith("NC;NCTI" + n + ";") && result("NCTI" + n).contains(";" + cufe + ";"));

        Object list = open("listaNCFEIF");
        today(list);
        pressInRow(list, "tvFacturas", "Detalles");
        assertEquals(cufe, detail("Detalles de la nota de crédito", "tfFiscal"));
        // A note without a fiscal invoice goes as a generic one (06), and its XML is asked as such.
        TableView<?> tv = (TableView<?>) get(list, "tvFacturas");
        // skip(1) takes the second HBox button, which writes the XML.
        Node xml = fx(() -> tv.lookupAll(".button").stream().filter(b -> b.getParent() instanceof HBox)
                .skip(1).findFirst().get());
        fx(((Button) xml)::fire);
        assertTrue(new File("facturas/xml/" + cufe + ".xml").length() > 0);
    }

    /** Facturas and Notas de crédito procesadas, Buscar with both dates empty: an empty list, no error. */
    @Test
    void processedListsWithoutDates() {
        // Both processed lists share the same fields and handler names.
        for (String view : Arrays.asList("listaFacturasFEIF", "listaNCFEIF")) {
            Object list = open(view);
            fx(() -> {
                ((DatePicker) get(list, "fechaInicio")).setValue(null);
                ((DatePicker) get(list, "fechaFinal")).setValue(null);
            });
            call(list, "onCargarDatos", (Object) null);
            // An empty dialog text means no error dialog was shown.
            assertEquals("", dialogText());
            assertTrue(fx(() -> ((TableView<?>) get(list, "tvFacturas")).getItems().isEmpty()));
        }
    }

    /** The processed documents of today only, as Cargar lists them for today to today. */
    private static void today(Object list) {
        fx(() -> {
            ((DatePicker) get(list, "fechaInicio")).setValue(LocalDate.now());
            ((DatePicker) get(list, "fechaFinal")).setValue(LocalDate.now());
        });
        // Loads the table for the dates just set through loadData rather than the button handler.
        call(list, "loadData", (Object) null);
    }
}
