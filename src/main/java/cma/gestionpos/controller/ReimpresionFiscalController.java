/*
 * Reprints a fiscal document already stored in the printer: the user types or searches for a
 * document number, and onPrintDoc sends the printer a reprint command built from it. The combo box
 * choice decides both which command prefix is sent and which list the search dialog loads from
 * FacturaService. showSearchFactura fills tfDoc with the chosen document's fiscal number and keeps
 * it in factura, which onPrintDoc then reads. Each print opens the printer port named by
 * mainController, sends one command and closes the port in a finally block.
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

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tfhka.PrinterException;
import tfhka.pa.Tfhka;

@Component
public class ReimpresionFiscalController extends BaseController implements Initializable{
	/**
	 * Used only by the "Nota de Débito" branch, which opens the port through the constructor
	 * instead of OpenFpctrl on Impresora.
	 */
	private static Tfhka tf;

	/**
	 * Holds the result of the most recent SendCmd from any branch; if SendCmd throws, it keeps its
	 * previous value.
	 */
	public static boolean Respuesta;
	/**
	 * Last document picked in the search dialog; only showSearchFactura assigns it.
	 */
	private Factura factura;
	/**
	 * Rebuilt each time the search dialog shows; the search field's listener then swaps its
	 * predicate.
	 */
	private FilteredList<Factura> filter_factura;

	@Autowired
	private FacturaService fs;


	@FXML
	private JFXComboBox<String> cbxDocType;
	@FXML
	private JFXTextField tfDoc;

	/**
	 * Created once here and reused, opened and closed around every invoice or credit note print.
	 */
	private Tfhka Impresora;


	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// These two strings are compared literally in onPrintDoc and showSearchFactura, so
		// renaming an item changes which branch and which query run.
		cbxDocType.getItems().addAll("Factura", "Nota de crédito");
		cbxDocType.getSelectionModel().selectFirst();

		// Enter in the document field opens the search dialog, pre-filtered by whatever was typed.
		tfDoc.setOnKeyPressed(event -> {
			if(event.getCode().equals(KeyCode.ENTER))
				showSearchFactura();
		});

		Impresora = new Tfhka();

	}

	@FXML
	private void onSearchDoc(ActionEvent event) {
		showSearchFactura();
	}

	
	@FXML
	private void onPrintDoc(ActionEvent event) throws PrinterException {
		if("Factura".equals(cbxDocType.getSelectionModel().getSelectedItem())){
			String nfac = tfDoc.getText();
			
			if(tfDoc.getText() == null && factura == null){
				showError("Imprimir factura", "Primero debe seleccionar la factura que deseas reimprimir.");
				return;
			}
			// The port must be open before CheckFprinter; on a disconnected printer it is closed
			// again before returning.
			Impresora.OpenFpctrl(mainController.getPortName());
			
				if(Impresora.CheckFprinter()==false){			
					Dialogs.error((StackPane)parent,"Impresora desconectada", "La impresora se encuentra desconectada.");
					Impresora.CloseFpctrl();
					return;
				}

			String numFac = tfDoc.getText();

            // Text of seven or more characters is left as is, so "12345678" is sent unchanged.
            while (numFac.length() < 7) {
                numFac = "0" + numFac; //Make sure its 7 chars long, 0000003 for example.
            }

            // The padded number appears twice, so "42" becomes "RF00000420000042".
            String comando = "RF" + numFac + numFac;
			try {
				Respuesta = Impresora.SendCmd(comando);
			} catch (PrinterException e) {
				System.out.println(e);
			}
            finally{
				// The port is closed whether SendCmd succeeds or throws.
				Impresora.CloseFpctrl();
			}

			// Only the field is cleared; factura still holds the last search result.
			tfDoc.clear();
			
		}else if("Nota de crédito".equals(cbxDocType.getSelectionModel().getSelectedItem())){


			String nfac = tfDoc.getText();
			
			if(tfDoc.getText() == null && factura == null){
				showError("Imprimir Nota de Crédito", "Primero debe seleccionar la nota de crédito que deseas reimprimir.");
				return;
			}	
			Impresora.OpenFpctrl(mainController.getPortName());
			
			
			String numFac = tfDoc.getText();

            while (numFac.length() < 7) {
                numFac = "0" + numFac; //Make sure its 7 chars long, 0000003 for example.
            }

			try {
				// Same padded-number-twice form as invoices, with the "RC" prefix; a
				// PrinterException is discarded, but the port is still closed.
				Respuesta = Impresora.SendCmd("RC" + numFac + numFac);
			} catch (PrinterException ex) {

			}finally{
				Impresora.CloseFpctrl();
			}
		
			tfDoc.clear();
			
		}else if("Nota de Débito".equals(cbxDocType.getSelectionModel().getSelectedItem())){

			String nfac = tfDoc.getText();
			
			if(tfDoc.getText() == null && factura == null){
				showError("Imprimir Nota de Débito", "Primero debe seleccionar la nota de débito que deseas reimprimir.");
				return;
			}
			tf = new Tfhka(mainController.getPortName());

			String numFac = tfDoc.getText();

            while (numFac.length() < 7) {
                numFac = "0" + numFac; //Make sure its 7 chars long, 0000003 for example.
            }

            String comando = "RD" + numFac + numFac;
			try {
				Respuesta = tf.SendCmd(comando);
			} catch (PrinterException ex) {

			}finally{
				tf.CloseFpctrl();
			}
	
			tfDoc.clear();			
		}
	}

	private Map<String, Object> mapProducto(ProductoFactura pf) {
		final Producto p = pf.getProducto();
		Map<String, Object> map = new HashMap<>();
		map.put("CODIGO", p.getCodigo());
		map.put("PRECIO", p.getPrecio());
		map.put("IMPUESTO", p.getImpuesto());
		map.put("DESCRIPCION", p.getDescripcion());
		map.put("CANTIDAD", pf.getCantidad());
		// Adds the tax percentage to the line total, e.g. total 100 with impuesto 16 gives 116.0.
		map.put("TOTAL", pf.getTotal() + ((pf.getTotal() * p.getImpuesto()) / 100.0));
		return map;
	}

	/**
	 * Builds a modal dialog with a filter field over a list of documents and blocks until the user
	 * accepts or cancels.
	 */
	private void showSearchFactura() {
		TextField search = new TextField();
		search.setPromptText("Filtro para buscar");
		search.setText(tfDoc.getText().trim());
		search.textProperty().addListener((obs, o, n) -> {
			// Each keystroke replaces the predicate with a case-insensitive substring match on
			// getNumero, ignoring surrounding spaces.
			filter_factura.setPredicate(c -> c.getNumero().toLowerCase().contains(n.trim().toLowerCase()));
		});
		ListView<Factura> clientes = new ListView<>();
		clientes.setItems(filter_factura);
		clientes.setPrefWidth(350);
		clientes.setPrefHeight(200);
		clientes.setCellFactory(list -> new TextFieldListCell<>(ModelStringConverter.factura()));
		VBox root = new VBox(search, clientes);
		root.setSpacing(10);
		root.setPadding(new Insets(10));
		VBox.setVgrow(clientes, Priority.ALWAYS);
		Dialog<Factura> dialog = new Dialog<>();
		dialog.setTitle("Buscar factura");
		dialog.setHeaderText("Escriba lo que desea buscar...");
		dialog.getDialogPane().setContent(root);
		dialog.setResizable(true);
		dialog.setOnShowing(e -> {
			// The list is loaded on every showing: "Factura" queries findNotaCreditoFalse, any
			// other selection findNotaCreditoTrue, and the initial filter uses the text from
			// tfDoc.
			fillListFilter(clientes, () -> {
				final ObservableList<Factura> itemsFacts = FXCollections.observableArrayList(cbxDocType.getSelectionModel().getSelectedItem().equals("Factura")? fs.findNotaCreditoFalse() : fs.findNotaCreditoTrue());
				filter_factura = new FilteredList<>(itemsFacts);
				filter_factura.setPredicate(c -> c.getNumero().toLowerCase().contains(tfDoc.getText().trim().toLowerCase()));
				return filter_factura;
			});
		});
		dialog.getDialogPane().getStylesheets().add(getClass().getResource("/resources/css/dialog.css").toExternalForm());
		ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
		ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().add(btnOk);
		dialog.getDialogPane().getButtonTypes().add(btnCl);
		Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
		buttonOne.setDefaultButton(true);
		Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
		buttonTwo.setCancelButton(true);
		// Enter and Escape on the list fire the dialog's accept and cancel buttons.
		clientes.setOnKeyPressed(k -> {
			if (k.getCode().equals(KeyCode.ENTER)) {
				buttonOne.fire();
			} else if (k.getCode().equals(KeyCode.ESCAPE)) {
				buttonTwo.fire();
			}
		});
		dialog.setOnShown(v -> {
			// Deferred so focus is requested after the dialog finishes showing.
			Platform.runLater(() -> clientes.requestFocus());
		});
		dialog.setResultConverter(b -> {
			// Accept with no row selected also yields null, which showAndWait turns into an empty
			// Optional.
			return b == btnOk ? clientes.getSelectionModel().getSelectedItem() : null;
		});
		Optional<Factura> result = dialog.showAndWait();
		if(result.isPresent()){
			// Kept so onPrintDoc's check can see that a document was chosen.
			factura = result.get();
			// The printer's memory knows the document by its fiscal number.
			tfDoc.setText(result.get().getNumeroFiscal());
		}

		// Focus goes back to the document field whether or not a document was picked.
		Platform.runLater(() -> {
			tfDoc.requestFocus();
		});
	}
}
