/*
 * Collects a payment from a client through a dialog. The dialog shows the client's name, the
 * current balance, an editable payment amount, the balance that would remain, and a payment type.
 * The pay, debt and cbxTipoPago fields are shared between the builders and the result converter,
 * and create must set cliente before createInput runs. Each create call appends the payment types
 * again, so one instance serves one dialog. The result is "amount-type" on confirmation, null if
 * the confirmation alert is refused, and an empty string on Cancelar.
 */
package cma.gestionpos.gui;

import cma.gestionpos.GestionPos;
import cma.gestionpos.model.Cliente;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class PagoDialog {

    @FXML
    private JFXTextField pay = new JFXTextField();
    @FXML
    private JFXTextField debt = new JFXTextField();
    @FXML
    private JFXComboBox<String> cbxTipoPago = new JFXComboBox<>();
    /**
     * Set by create and read by createInput and its listener for the balance.
     */
    private Cliente cliente;

    private Node createLineInfo(String title, String info) {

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

    /**
     * Only the exact title "Monto del Abono:" builds the payment field; any other title builds the
     * pending-balance field.
     */
    private Node createInput(String title) {
        Label title1 = new Label(title);
        title1.setMaxWidth(Double.MAX_VALUE);
        title1.setStyle("-fx-border-width: 0 0 1 0; -fx-border-color: gray;");

        if ("Monto del Abono:".equals(title)) {
            // The payment starts at the full balance, formatted with two decimals in the default
            // locale.
            pay.setText(String.format("%.2f", cliente.getSaldo()));

            // Caps the payment at the current balance and keeps the pending balance in sync
            pay.textProperty().addListener((observable, oldValue, newValue) -> {
                // Clearing the field leaves the pending balance at its last value.
                if (!"".equals(pay.getText())) {
                    // Non-empty text must parse as a double here. Setting the capped text runs
                    // this listener again: for a balance of 100, typing 150 becomes 100.00 and the
                    // pending balance becomes 0.00, while typing 30 gives 70.00.
                    if (Double.parseDouble(pay.getText()) > cliente.getSaldo()) {
                        pay.setText(String.format("%.2f", cliente.getSaldo()));
                    }
                    Double result = cliente.getSaldo() - Double.parseDouble(pay.getText());
                    if (result < 0) {
                        result = 0.0;
                    }
                    String result2 = String.format("%.2f", result);
                    debt.setText(result2);
                }
            });
            HBox line1 = new HBox(title1, pay);
            line1.setStyle("-fx-font: 14px consolas;");
            HBox.setHgrow(title1, Priority.ALWAYS);
            return line1;
        } else {
            // Starts at 0 because the payment begins at the full balance; the listener only
            // updates it after later edits.
            debt.setText("0");
            HBox line1 = new HBox(title1, debt);
            line1.setStyle("-fx-font: 14px consolas;");
            HBox.setHgrow(title1, Priority.ALWAYS);
            return line1;
        }
    }

    private Node createTipoPago(String title) {
        Label title1 = new Label(title);
        title1.setMaxWidth(Double.MAX_VALUE);
        title1.setStyle("-fx-border-width: 0 0 1 0; -fx-border-color: gray;");

        HBox line = new HBox(title1);
        line.getChildren().add(cbxTipoPago);

        line.setStyle("-fx-font: 14px consolas;");
        HBox.setHgrow(title1, Priority.ALWAYS);
        return line;
    }

    public Dialog<String> create(Cliente cliente) {
        cbxTipoPago.getItems().addAll("Seleccionar", "Efectivo", "Cheque", "TC", "Tarjeta Debito", "ACH");
        // Selects the placeholder Seleccionar, which reaches the result unchanged if the user
        // picks no type.
        cbxTipoPago.getSelectionModel().selectFirst();
        this.cliente = cliente;
        Node lineA = createLineInfo("Cliente:", cliente.getRazonSocial());
        Separator sep = new Separator();
        sep.setPadding(new Insets(10));
        sep.setPrefWidth(350);
        SafeDoubleStringConverter converter = new SafeDoubleStringConverter();
        Node line1 = createLineInfo("Saldo Actual:", converter.toString(cliente.getSaldo()));

        Node line2 = createInput("Monto del Abono:");
        Node line3 = createInput("Saldo Pendiente:");
        Node line4 = createTipoPago("Tipo de Pago:");
        VBox root = new VBox(lineA, sep, line1, line2, line3, line4);
        root.setSpacing(10);
        root.setPadding(new Insets(20));

        // STEP 1: Create dialog
        Dialog<String> dialog = new Dialog<>();

        // STEP 3: Title & header
        dialog.setTitle("Nuevo Pago");
        dialog.setHeaderText("Confirmar el pago, detalles:");

        // STEP 4: Set contents
        dialog.getDialogPane().setContent(root);

        // STEP 4.1: Set resizable
        dialog.setResizable(true);

        // STEP 4.2: Stylesheet
        String css = PagoDialog.class.getResource("/resources/css/dialog.css").toExternalForm();
        dialog.getDialogPane().getStylesheets().add(css);

        //STEP 4.3: Icons
        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().addAll(GestionPos.icons());
        // STEP 5: Create button types
        final ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        final ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(btnOk);
        dialog.getDialogPane().getButtonTypes().add(btnCl);

        // STEP 6 : Result converter
        dialog.setResultConverter((ButtonType buttonType) -> {
            // The confirmation alert blocks until it is answered; only its OK button yields the
            // result.
            if (buttonType == btnOk) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Procesar Pago");
                alert.setContentText("¿Confirma procesar el pago por $" + pay.getText() + "?");
                alert.setHeaderText(null);
                alert.showAndWait();
                if (alert.getResult() == ButtonType.OK) {
                    // For 70.00 paid in cash this yields "70.00-Efectivo".
                    return pay.getText() + "-" + cbxTipoPago.getSelectionModel().getSelectedItem();
                } else {
                    // A null result makes the dialog's showAndWait return an empty Optional.
                    return null;
                }
            } else {
                // Cancelar gives an empty string, which tells it apart from a refused
                // confirmation.
                return "";
            }
        });

        return dialog;
    }
}
