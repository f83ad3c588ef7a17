/*
 * Reprints a stored invoice or credit note as a Jasper report in a modal preview window. The user
 * picks a document type, then either types a number or opens a search dialog that lists documents
 * of that type and filters them by number, fiscal number or client name. The dialog's choice is
 * kept in factura. If nothing was chosen, onPrintDoc looks the typed number up, fills the report,
 * shows it, and then clears both factura and tfDoc. A separate "Reporte Z" branch drives the
 * fiscal printer through Tfhka on mainController's port name.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.ModelStringConverter;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.service.FacturaService;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tfhka.PrinterException;
import tfhka.pa.Tfhka;

import win.zqxu.jrviewer.JRViewerFX;

@Component
public class ReimpresionController extends BaseController implements Initializable {

    /**
     * Set by the search dialog and consumed by onPrintDoc, which resets it to null after each
     * print attempt. When it is null, onPrintDoc looks the document up by the number typed in
     * tfDoc.
     */
    private Factura factura;
    /**
     * Replaced each time the search dialog is shown. The same list is used by the dialog's search
     * listener and shown by its ListView.
     */
    private FilteredList<Factura> filter_factura;

    @Autowired
    private FacturaService fs;

    @FXML
    private JFXComboBox<String> cbxDocType;

    @FXML
    private JFXTextField tfDoc;

    private Tfhka impresora;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        cbxDocType.getItems().addAll("Factura", "Nota de crédito");
        cbxDocType.getSelectionModel().selectFirst();
        // Enter in tfDoc opens the search dialog, using tfDoc's current text as the starting
        // filter.
        tfDoc.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                showSearchFactura();
            }
        });
    }

    @FXML
    private void onSearchDoc(ActionEvent event) {
        showSearchFactura();
    }

    @FXML
    private void onPrintDoc(ActionEvent event) throws PrinterException {

        if ("Factura".equals(cbxDocType.getSelectionModel().getSelectedItem()) || "Nota de crédito".equals(cbxDocType.getSelectionModel().getSelectedItem())) {

            // If no document came from the dialog, the trimmed text of tfDoc must match a document
            // number for findByNumero to find it.
            if (factura == null) {
                factura = fs.findByNumero(tfDoc.getText().trim());
                if (factura == null) {
                    showError("Imprimir factura", "Primero debe seleccionar la factura que desea imprimir.");
                    return;
                }
            }

            try {

                Map<String, Object> params = new HashMap<>();
                // INFORMACION DE FACTURA - CLIENTE
                Locale locale = new Locale("en", "US");
                // REPORT_LOCALE makes the report format its numbers and dates with en-US rules.
                params.put("REPORT_LOCALE", locale);
                params.put("CLIENTE", factura.getCliente().getRazonSocial());
                params.put("TEL", factura.getCliente().getTelefono());

                params.put("FECHA", factura.getFecha());
                params.put("NUMERO", factura.getNumero());
                params.put("SUBTOTAL", factura.getSubtotal());
                params.put("TOTAL", factura.getTotal());

                // One row per stored line, so two lines with equal code, price, tax, description,
                // quantity and total print as two rows.
                List<Map<String, Object>> item
                        = factura
                        .getProductos()
                        .stream()
                        .map(this::mapProducto)
                        .collect(Collectors.toList());

                // Each map becomes one report row, and the report reads its fields by the map keys
                // set in mapProducto.
                JRBeanCollectionDataSource bcd = new JRBeanCollectionDataSource(item);

                // The compiled report is loaded from the classpath.
                InputStream is = getClass().getResourceAsStream("/resources/reports/factura_detalle.jasper");
                JasperReport reporte = (JasperReport) JRLoader.loadObject(is);

                JasperPrint print = JasperFillManager.fillReport(reporte, params, bcd);

                JRViewerFX view = new JRViewerFX(print);
                view.setPadding(new Insets(8));
                Scene scene = new Scene(view, 800, 600);
                scene.getStylesheets().add(getClass().getResource("/resources/css/report.css").toExternalForm());

                Stage preview = new Stage();
                // WINDOW_MODAL with this owner blocks input to the main window, and showAndWait
                // keeps the method here until the preview closes.
                preview.initOwner(tfDoc.getScene().getWindow());
                preview.initModality(Modality.WINDOW_MODAL);
                preview.setScene(scene);
                preview.setTitle("GestionPOS - Reimprimir documento");
                preview.showAndWait();

            } catch (JRException ex) {
                // After a report error, the error is shown and execution still falls through to
                // the reset below.
                ex.printStackTrace();
                showError("Imprimir factura", "No se ha podido imprimir la factura seleccionada.");
            }

            // Reset on both success and failure, so each print needs a new selection or number.
            factura = null;
            tfDoc.clear();
        } else if ("Reporte Z".equals(cbxDocType.getSelectionModel().getSelectedItem())) {

            // The printer is checked before the port is opened and again after. Either failed
            // check returns before printZReport, without calling CloseFpctrl.
            impresora = new Tfhka();

            if (!impresora.CheckFprinter()) {
                Dialogs.error((StackPane) parent, "Impresora desconectada", "La impresora se encuentra desconectada.");
                return;
            }
            // The serial port name comes from mainController.
            impresora.OpenFpctrl(mainController.getPortName());
            if (!impresora.CheckFprinter()) {
                Dialogs.error((StackPane) parent, "Impresora desconectada", "La impresora se encuentra desconectada.");
                return;
            }
            impresora.printZReport();
            impresora.CloseFpctrl();
        }

    }

    /**
     * Combines the product's catalogue fields (code, price, tax, description) with the quantity
     * and total of this invoice line.
     */
    private Map<String, Object> mapProducto(ProductoFactura pf) {
        Producto p = pf.getProducto();
        Map<String, Object> map = new HashMap<>();
        map.put("CODIGO", p.getCodigo());
        map.put("PRECIO", p.getPrecio());
        map.put("IMPUESTO", p.getImpuesto());
        map.put("DESCRIPCION", p.getDescripcion());
        map.put("CANTIDAD", pf.getCantidad());
        // The stored line's amount less its discount, plus its tax.
        map.put("TOTAL", pf.getTotalR() + pf.getImpuesto_linea());
        return map;
    }

    private void showSearchFactura() {

        TextField search = new TextField();
        search.setPromptText("Filtro para buscar");
        // Seeding the field does not fire the text listener, so the first filtering comes from the
        // predicate set when the dialog is shown.
        search.setText(tfDoc.getText().trim());
        // Search is Here.
        search.textProperty().addListener((observable, oldValue, newValue) -> filter_factura.setPredicate(c -> {

            // An empty filter shows every loaded document. Otherwise matching is a
            // case-insensitive substring test; for example "00" matches number "000123".
            if (newValue == null || newValue.isEmpty()) {
                return true;
            }
            String lowerCaseFilter = newValue.toLowerCase();
            if (c.getNumero().toLowerCase().indexOf(lowerCaseFilter) != -1) {
                return true; // Filter matches document number.
            } else if (c.getNumeroFiscal().toLowerCase().indexOf(lowerCaseFilter) != -1) {
                return true; // Filter matches fiscal number.
            } else if (c.getCliente().getRazonSocial().toLowerCase().indexOf(lowerCaseFilter) != -1) {
                return true; // Filter matches client Name.
            }

            return false;
        }));

        ListView<Factura> clientes = new ListView<>();
        clientes.setItems(filter_factura);
        clientes.setPrefWidth(350);
        clientes.setPrefHeight(280);
        // Custom rendering of the list.
        clientes.setCellFactory(listView -> new TextFieldListCell(ModelStringConverter.factura()));

        VBox root = new VBox(search, clientes);
        root.setSpacing(10);
        root.setPadding(new Insets(10));
        VBox.setVgrow(clientes, Priority.ALWAYS);

        Dialog<Factura> dialog = new Dialog<>();
        dialog.setTitle("Buscar documento");
        dialog.setHeaderText("Busque por número de documento, cliente o documento fiscal.");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true);

        dialog.setOnShowing(event -> {
            fillListFilter(clientes, () -> {
                // The list is reloaded each time the dialog shows: "Factura" loads
                // findNotaCreditoFalse, and any other type loads findNotaCreditoTrue.
                ObservableList<Factura> itemsFacts = FXCollections.observableArrayList(cbxDocType.getSelectionModel().getSelectedItem().equals("Factura") ? fs.findNotaCreditoFalse() : fs.findNotaCreditoTrue());
                filter_factura = new FilteredList<>(itemsFacts);
                // The starting predicate checks only the document number against tfDoc's text; for
                // example "12" keeps both "0012" and "1200".
                filter_factura.setPredicate(c -> c.getNumero().toLowerCase().contains(tfDoc.getText().trim().toLowerCase()));
                return filter_factura;
            });
        });

        dialog.getDialogPane().getStylesheets().add(getClass().getResource("/resources/css/dialog.css").toExternalForm());

        ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(btnOk);
        dialog.getDialogPane().getButtonTypes().add(btnCl);

        // Setting the default and cancel buttons lets Enter and Escape work anywhere in the
        // dialog.
        Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
        buttonOne.setDefaultButton(true);
        Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
        buttonTwo.setCancelButton(true);

        // While the list has focus, Enter fires Aceptar and Escape fires Cancelar, so a document
        // can be picked with the keyboard alone.
        clientes.setOnKeyPressed(k -> {
            if (k.getCode().equals(KeyCode.ENTER)) {
                buttonOne.fire();
            } else if (k.getCode().equals(KeyCode.ESCAPE)) {
                buttonTwo.fire();
            }
        });

        // runLater puts the focus request after the dialog has finished showing.
        dialog.setOnShown(event -> Platform.runLater(() -> clientes.requestFocus()));

        // The result is null for Cancelar, or when Aceptar is pressed with no row selected, so the
        // Optional is empty and factura stays unchanged.
        dialog.setResultConverter((ButtonType buttonType) -> (buttonType == btnOk) ? clientes.getSelectionModel().getSelectedItem() : null);

        Optional<Factura> result = dialog.showAndWait();

        if (result.isPresent()) {
            // The chosen document is kept for onPrintDoc, and tfDoc shows its number.
            factura = result.get();
            tfDoc.setText(result.get().getNumero());
        }

        // Focus goes back to tfDoc after the dialog closes, whether or not a document was chosen.
        Platform.runLater(() -> tfDoc.requestFocus());

    }

}
