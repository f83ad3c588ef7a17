/*
 * Builds confirmation dialogs that summarize an invoice or a quotation before it is accepted. Both
 * public methods lay out the same rows: client id, name and date, then a separator, then subtotal,
 * tax, discount and total. createLineInfo makes each row, and the amounts are formatted as US
 * currency. The dialog's result is true only when the Aceptar button closes it and false for
 * Cancelar. Nothing is shown here; the caller must show the returned dialog.
 */
package cma.gestionpos.gui;

import cma.gestionpos.GestionPos;
import cma.gestionpos.model.Cotizacion;
import cma.gestionpos.model.Factura;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class FacturaDialog {

    /**
     * The title label may grow to any width and gets all spare space from HBox.setHgrow, which
     * pushes the value to the right edge; both labels draw only a bottom gray border, since the
     * widths run top, right, bottom, left.
     */
    private static Node createLineInfo(String title, String info) {

        Label title1 = new Label(title);
        title1.setMaxWidth(Double.MAX_VALUE);
        title1.setStyle("-fx-border-width: 0 0 1 0; -fx-border-color: gray;");

        Label info1 = new Label(info);
        info1.setStyle("-fx-border-width: 0 0 1 0; -fx-border-color: gray;");

        HBox line1 = new HBox(title1, info1);

        line1.setStyle("-fx-font: 14px consolas;");

        HBox.setHgrow(title1, Priority.ALWAYS);
        return line1;
    }

    public static Dialog<Boolean> create(Factura factura) {

        // STEP 2: Prepare dialog contents
        Node lineC = createLineInfo("RUC:", factura.getCliente().getCliente());
        Node lineA = createLineInfo("Cliente:", factura.getCliente().getRazonSocial());
        Node lineB = createLineInfo("Fecha:", factura.getFecha().toString());
        Separator sep = new Separator();
        sep.setPadding(new Insets(10));
        sep.setPrefWidth(350);
        // Formats amounts as en-US currency, so 1234.5 shows as $1,234.50 and a null amount shows
        // as $0.00.
        SafeDoubleStringConverter converter = new SafeDoubleStringConverter();
        Node lineD = createLineInfo("No:", factura.getNumero());
        Node line2 = createLineInfo("Subtotal:", converter.toString(factura.getSubtotal()));
        Node line3 = createLineInfo("Impuesto:", converter.toString(factura.getImpuesto()));
        Node line4 = createLineInfo("Descuento:", converter.toString(factura.getDescuento()));
        Node line5 = createLineInfo("Total:", converter.toString(factura.getTotal()));
        VBox root = new VBox(lineC, lineA, lineB, sep, line2, line3, line4, line5);
        root.setSpacing(10);
        root.setPadding(new Insets(20));

        // STEP 1: Create dialog
        Dialog<Boolean> dialog = new Dialog<>();

        // STEP 3: Title & header
        dialog.setTitle("Confirmar Documento");
        dialog.setHeaderText("Confirmar detalles del documento:");
        
        // STEP 4: Set contents
        dialog.getDialogPane().setContent(root);

        // STEP 4.1: Set resizable
        dialog.setResizable(true);

        // STEP 4.2: Stylesheet
        String css = FacturaDialog.class.getResource("/resources/css/dialog.css").toExternalForm();
        dialog.getDialogPane().getStylesheets().add(css);

        //STEP 4.3: Icons
        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());

        // STEP 5: Create button types
        final ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        final ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        // ButtonBar places buttons by their ButtonData and the platform's button order, not by the
        // order they are added here.
        dialog.getDialogPane().getButtonTypes().add(btnCl);
        dialog.getDialogPane().getButtonTypes().add(btnOk);

        // STEP 6 : Result converter
        dialog.setResultConverter((ButtonType buttonType) -> {
            // The comparison is by identity, which works because this same btnOk instance was
            // registered on the pane; a Cancelar press gives false.
            return buttonType == btnOk;
        });

        return dialog;
    }
    
    /**
     * Same layout and result rules as create, filled from a Cotizacion; the client, its fields and
     * the date must be non-null or building the rows throws.
     */
    public static Dialog<Boolean> createCot(Cotizacion factura) {

        // STEP 2: Prepare dialog contents
        Node lineC = createLineInfo("RUC:", factura.getCliente().getCliente());
        Node lineA = createLineInfo("Cliente:", factura.getCliente().getRazonSocial());
        Node lineB = createLineInfo("Fecha:", factura.getFecha().toString());
        Separator sep = new Separator();
        sep.setPadding(new Insets(10));
        sep.setPrefWidth(350);
        SafeDoubleStringConverter converter = new SafeDoubleStringConverter();
        Node lineD = createLineInfo("No:", factura.getNumero());
        Node line2 = createLineInfo("Subtotal:", converter.toString(factura.getSubtotal()));
        Node line3 = createLineInfo("Impuesto:", converter.toString(factura.getImpuesto()));
        Node line4 = createLineInfo("Descuento:", converter.toString(factura.getDescuento()));
        Node line5 = createLineInfo("Total:", converter.toString(factura.getTotal()));
        VBox root = new VBox(lineC, lineA, lineB, sep, line2, line3, line4, line5);
        root.setSpacing(10);
        root.setPadding(new Insets(20));

        // STEP 1: Create dialog
        Dialog<Boolean> dialog = new Dialog<>();

        // STEP 3: Title & header
        dialog.setTitle("Confirmar Documento");
        dialog.setHeaderText("Confirmar detalles del documento:");
        
        // STEP 4: Set contents
        dialog.getDialogPane().setContent(root);

        // STEP 4.1: Set resizable
        dialog.setResizable(true);

        // STEP 4.2: Stylesheet
        String css = FacturaDialog.class.getResource("/resources/css/dialog.css").toExternalForm();
        dialog.getDialogPane().getStylesheets().add(css);

        //STEP 4.3: Icons
        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());

        // STEP 5: Create button types
        final ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        final ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(btnCl);
        dialog.getDialogPane().getButtonTypes().add(btnOk);

        // STEP 6 : Result converter
        dialog.setResultConverter((ButtonType buttonType) -> {
            return buttonType == btnOk;
        });

        return dialog;
    }

}
