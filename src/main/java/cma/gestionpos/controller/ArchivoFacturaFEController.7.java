package cma.gestionpos.controller;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.FacturaDialog;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Cotizacion;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.CorreguimientoService;
import cma.gestionpos.service.CotizacionService;
import cma.gestionpos.service.DistritoService;
import cma.gestionpos.service.ProvinciaService;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArchivoFacturaFEController extends BaseController implements Initializable {

    @Autowired
    private CotizacionService cotizacionservice;
    @Autowired
    private DistritoService dservice;
    @Autowired
    private ProvinciaService pservice;
    @Autowired
    private CorreguimientoService cservice;
    @Autowired
    private ClienteService cs;

    @FXML
    private JFXTextField tfCliente;
    @FXML
    private JFXTextField tfRazonSocial;
    @FXML
    private JFXTextField tfEmail;
    @FXML
    private JFXTextField tfDireccion;
    @FXML
    private JFXTextField tfTelefono;
    @FXML
    private JFXTextField tfComment;
    @FXML
    private JFXTextField tfProducto;
    @FXML
    private TableView<ProductoFactura> tvProducto;
    @FXML
    private JFXComboBox<String> cbxTipoPago;
    @FXML
    private JFXTextField tfMontoRecibido;
    @FXML
    private JFXTextField tfCambio;
    @FXML
    private JFXTextField tfFaccturaNo;
    @FXML
    private JFXTextField tfSubtotal;
    @FXML
    private JFXTextField tfImpuesto;
    @FXML
    private JFXTextField tfTotal;
    @FXML
    private JFXTextField tfDecuento;
    @FXML
    private JFXCheckBox cbxDescuento;
    @FXML
    private JFXCheckBox cbxPagoCredito;

    private Cliente clienteActual;
    private int producto_index = 0;
    boolean isUpdate;

    private String fromCotizacion;
    private String numeroFiscal;

    private FilteredList<Cotizacion> filter_cotizacion;
private Stage primaryStage;
String terminoVenta;
String direccionEntrega;
String numpedido;
String numcajas;
String pesofact;
String totalexcol;
    String dochadling;
String fobcolon;
String ground;
String insura;
String totalcif;
private boolean failedProd=false;
    @FXML
    private void onGuardar(ActionEvent event) {
        guardar(0);
    }

    /**
     * Marshals with a context built from the wrapped value's class, so the element must hold a
     * JAXB-bindable value. Bytes are decoded with the platform default charset. Any failure is
     * printed and yields "", which callers cannot tell apart from empty output.
     */
    public String toXml(JAXBElement element) {

        try {
            JAXBContext jc = JAXBContext.newInstance(element.getValue().getClass());
            Marshaller marshaller = jc.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            marshaller.marshal(element, baos);

            return baos.toString();
        } catch (Exception e) {

            e.printStackTrace();
            return "";
        }
    }

    /**
     * Opens client registration as an application-modal window owned by primaryStage.
     */
    @FXML
    private void onNewClient(ActionEvent event) throws IOException {
        try {

            FXMLLoader fl = new FXMLLoader();
            fl.setLocation(getClass().getResource("/cma/gestionpos/fxml/ClienteFERegistrar.fxml"));

           
            Parent parent = fl.load();
            Parent root = fl.getRoot();
            Stage modal_dialog = new Stage(StageStyle.DECORATED);
            modal_dialog.initModality(Modality.APPLICATION_MODAL);
            modal_dialog.initOwner(primaryStage);
            modal_dialog.setTitle("Registrar Cliente");
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("/resources/css/gestionpos.css").toExternalForm());
            ClienteFERegistrarController t1 = ((ClienteFERegistrarController) fl.getController());
            t1.showScreen("dialog", pservice, dservice, cservice, cs);
            // primaryStage is replaced by the new dialog's stage before it is shown, so windows
            // opened later from here are owned by it.
            setStage(modal_dialog);
            modal_dialog.setScene(scene);
            // Runs whenever the registration window closes, whether or not a client was saved.
            modal_dialog.setOnHidden(e -> _lambda$onNewClient$60(e));
            modal_dialog.show();
            
        } catch (IOException ex) {
            Logger.getLogger(ListaFacturasFEController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * On OK, the form is filled from cs.lastClient(). Any other result, including closing the
     * alert, clears the client fields and the current client.
     */
    public void selectClient() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Facturar a cliente");
        alert.setContentText("¿Desea usar el último cliente registrado?");
        alert.setHeaderText(null);
        alert.showAndWait();
        if (alert.getResult() == ButtonType.OK) {
            clienteActual = cs.lastClient();
            tfCliente.setText(clienteActual.getCliente());
            tfRazonSocial.setText(clienteActual.getRazonSocial());
            tfDireccion.setText(clienteActual.getDireccion());
            tfTelefono.setText(clienteActual.getTelefono());
            tfEmail.setText(clienteActual.getEmail());
            tfProducto.requestFocus();
        } else {
            clienteActual = null;
            tfCliente.setText("");
            tfRazonSocial.setText("");
            tfDireccion.setText("");
            tfTelefono.setText("");
            tfEmail.setText("");
            tfCliente.requestFocus();
        }
        
    }
    public void setStage(Stage Stage) {
        primaryStage=Stage;
    }

    /**
     * "Impresora Fiscal" opens the fiscal-printer invoice list; any other type opens the FE list.
     */
    @FXML
    private void onSearchFact(ActionEvent event) {
        if (mainController.getTypeFac().equals("Impresora Fiscal")) {
            mainController.showView("listaFacturas");
        } else {
            mainController.showView("listaFacturasFE");
        }
    }

    /**
     * Lets the user pick a quote from filter_cotizacion. Enter or a double click confirms the
     * choice.
     */
    @FXML
    private void loadBudget(ActionEvent event) {
        JFXCheckBox checkNombre = new JFXCheckBox("Por número");
        TextField search = new TextField();
        search.setPromptText("Filtro para buscar por cliente...");

        search.textProperty().addListener((p, o, n) -> _lambda$loadBudget$63(checkNombre, p, o, n));

        ListView<Cotizacion> cotizaciones = new ListView<>();
        cotizaciones.setItems(filter_cotizacion);
        cotizaciones.setPrefWidth(400.0);
        cotizaciones.setPrefHeight(300.0);
        cotizaciones.setCellFactory(cell -> _lambda$loadBudget$64(cell));
        checkNombre.setOnAction(value -> _lambda$loadBudget$68(checkNombre, cotizaciones, search, value));

        HBox hbx = new HBox(search, checkNombre);
        hbx.setSpacing(5.0);
        hbx.setAlignment(Pos.CENTER);
        HBox.setHgrow(search, Priority.ALWAYS);
        VBox root = new VBox(hbx, cotizaciones);
        root.setSpacing(10.0);
        root.setPadding(new Insets(10.0));
        VBox.setVgrow(cotizaciones, Priority.ALWAYS);

        Dialog<Cotizacion> dialog = new Dialog<>();
        dialog.setTitle("Buscar Cotización");
        dialog.setHeaderText("Busque por cliente o número de cotización");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true);
        dialog.setOnShowing(e -> _lambda$loadBudget$70(cotizaciones, e));

        dialog.getDialogPane().getStylesheets()
                .add(getClass().getResource("/resources/css/dialog.css").toExternalForm());

        ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);

        dialog.getDialogPane().getButtonTypes().add(btnOk);
        dialog.getDialogPane().getButtonTypes().add(btnCl);

        Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
        buttonOne.setDefaultButton(true);
        Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
        buttonTwo.setCancelButton(true);
        cotizaciones.setOnKeyPressed(k -> _lambda$loadBudget$71(buttonOne, buttonTwo, k));
        cotizaciones.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    if (mouseEvent.getClickCount() == 2) {
                        buttonOne.fire();
                    }
                }
            }
        });

        dialog.setOnShown(v -> _lambda$loadBudget$73(cotizaciones, v));

        dialog.setResultConverter(b -> _lambda$loadBudget$74(btnOk, cotizaciones, b));

        Optional<Cotizacion> result = dialog.showAndWait();
        if (result.isPresent()) {
            System.out.println(result);
            loadBudgetFact(result);
        }
        // Focus is requested with runLater so it takes effect after the modal dialog has closed.
        Platform.runLater(() -> tfProducto.requestFocus());
        // Totals are recalculated even when the dialog is cancelled.
        actualizarFactura();

    }

    /**
     * Expects a present Optional; loadBudget calls it only after isPresent(). The table is
     * refilled with new ProductoFactura objects built from the quote's lines, so table edits do
     * not touch the quote's own line objects.
     */
    public void loadBudgetFact(Optional<Cotizacion> cot) {
        isUpdate = true;
        tvProducto.getItems().clear();
        clienteActual = cot.get().getCliente();
        tfCliente.setText(clienteActual.getCliente());
        tfRazonSocial.setText(clienteActual.getRazonSocial());
        tfDireccion.setText(clienteActual.getDireccion());
        tfTelefono.setText(clienteActual.getTelefono());
        tfEmail.setText(clienteActual.getEmail());
        tfComment.setText(cot.get().getComment());
        // Together with isUpdate, this quote number is what guardar uses to link the invoice and
        // to update the quote status.
        fromCotizacion = cot.get().getNumero();

        cot.get().getProductos().forEach((pf) -> {
            ProductoFactura p = new ProductoFactura();
            p.setCantidad(pf.getCantidad());
            p.setComentario(pf.getComentario());
            p.setDescuento(pf.getDescuento());
            p.setImpuesto(pf.getImpuesto());
            p.setImpuesto_linea(pf.getImpuesto_linea());
            p.setPor_descuento(pf.getPor_descuento());
            p.setPrecio_item(pf.getPrecio_item());
            p.setPrecio_venta(pf.getPrecio_venta());
            p.setProducto(pf.getProducto());
            p.setTotal(pf.getTotal());
            p.setTotal_linea(pf.getTotal_linea());
            tvProducto.getItems().add(p);

        });

        actualizarFactura();
        Platform.runLater(() -> tfProducto.requestFocus());
    }

    private void guardar(int estado) {
        // Checks run in order: client, invoice number, email, government product codes, payment
        // type. Each failure shows an error and returns before any invoice is built.
        if (clienteActual == null) {
            Dialogs.error((StackPane) parent, "Sin cliente", "Seleccione el cliente a facturar.");
            return;
        }

        if (tfFaccturaNo.getText().trim().isEmpty()) {
            Dialogs.error((StackPane) parent, "Falta No. factura", "Se requiere indicar el número de factura.");
            return;
        }

        // Only a null text is rejected here; an empty email passes this check.
        if (tfEmail.getText() == null) {
            Dialogs.error((StackPane) parent, "Revisar información", "Debe agregar un email en el cliente.");
            return;
        }

        // Email is copied before the comparison below, so the email test there always matches. An
        // edit to the email alone does not cause a save.
        clienteActual.setEmail(tfEmail.getText());

        // The client is saved only when an editable field differs from the loaded record. The
        // instance returned by the service then replaces clienteActual.
        if (!clienteActual.getRazonSocial().equals(tfRazonSocial.getText())
                || !clienteActual.getDireccion().equals(tfDireccion.getText())
                || !clienteActual.getEmail().equals(tfEmail.getText())
                || !clienteActual.getTelefono().equals(tfTelefono.getText())) {
            clienteActual.setRazonSocial(tfRazonSocial.getText());
            clienteActual.setDireccion(tfDireccion.getText());
            clienteActual.setTelefono(tfTelefono.getText());
            clienteActual.setEmail(tfEmail.getText());
            clienteActual = cs.save(clienteActual);

        }
        // Copies the table rows into an insertion-ordered set, so the invoice keeps table order.
        // Rows that are equal under equals() collapse into a single entry.
        Set<ProductoFactura> items = tvProducto.getItems().stream().collect(Collectors.toCollection(LinkedHashSet::new));
        
        // For clients of type "03", every line needs both a family and a segment code. One missing
        // code on any line blocks the whole invoice.
        if (clienteActual.getType_client().equals("03")) {
            // The flag is a field because the lambda below cannot reassign a local. It must be
            // reset here, or one earlier failure would block every later save.
            failedProd=false;
            items.stream().forEach(p -> { 
                if(p.getCodigo_familia()== null || p.getCodigo_segmento()==null){
                    failedProd=true;
                }
            });
            
            if(failedProd){
                Dialogs.error((StackPane) parent, "Productos", "Para clientes tipo gobierno se requiere seleccionar la familia y segmento de cada producto. Puede marcarlo en la opción de editar en cada linea del producto.");
                return;
            }
        }
        
        
        String tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();

        // The "Seleccionar" placeholder counts as no choice, except on credit, where the payment
        // type is replaced by "Crédito" anyway.
        if ("Seleccionar".equals(tipoPago) && !cbxPagoCredito.selectedProperty().getValue()) {
            Dialogs.error((StackPane) parent, "Tipo de pago", "Seleccione el tipo de pago.");
            return;
        }

        textNumber(tfMontoRecibido);
        textNumber(tfTotal);
        Factura factura = new Factura();
        factura.setCliente(clienteActual);
        factura.setProductos(items);
        factura.setFecha(LocalDate.now());
        factura.setSubtotal(textNumber(tfSubtotal));
        factura.setTotal(textNumber(tfTotal));
        factura.setImpuesto(textNumber(tfImpuesto));
        factura.setDescuento(textNumber(tfDecuento));
        factura.setComment(tfComment.getText().trim());
        factura.setPagoCredito(cbxPagoCredito.isSelected());
        factura.setDevuelta(false);
        // isUpdate is set only by loadBudgetFact and cleared by limpiarGui, so the invoice is
        // linked to a quote only when it was loaded from one.
        if (isUpdate) {
            factura.setFromCotizacion(true);
            factura.setCotNumber(fromCotizacion);
        }

        if (!cbxPagoCredito.selectedProperty().getValue()) {
            factura.setTipoPago(tipoPago);
        } else {
            factura.setTipoPago("Crédito");
        }

        // Credit invoices start unpaid; all others are marked paid at once.
        if (cbxPagoCredito.isSelected()) {
            factura.setPagado(false);
        } else {
            factura.setPagado(true);
        }

        factura.setEstado(estado);
        Dialog<Boolean> dialog = FacturaDialog.create(factura);

        // Only a true result from the confirmation dialog continues. Cancelling or returning false
        // leaves the form untouched for editing.
        dialog.showAndWait().ifPresent((res) -> {
            if (res) {
                updateNumFac();
                factura.setNumero(tfFaccturaNo.getText().trim());
                // Estado becomes 1 only when printing succeeds; otherwise it keeps the value
                // passed in (0 from onGuardar).
                if (onImprimir(factura)) {
                    factura.setEstado(1);
                }

                // A missing fiscal number is stored as "" rather than null.
                if (numeroFiscal != null) {
                    factura.setNumeroFiscal(numeroFiscal);
                } else {
                    factura.setNumeroFiscal("");
                }

                // Only a printed invoice marks the source quote as invoiced and clears the form.
                // When printing fails, the data stays on screen so it can be retried.
                if (factura.getEstado() == 1) {
                    if (fromCotizacion != null) {
                        cotizacionservice.updateStatusFac(fromCotizacion);
                    }
                    updateNumFac();
                    limpiarGui();
                    clienteActual = null;
                }
            }
        });

        Platform.runLater(() -> tfCliente.requestFocus());

    }

    @FXML
    private void onLimpiar(ActionEvent event) {
        limpiarGui();
        Platform.runLater(() -> tfCliente.requestFocus());

    }

    private void showAlert(String msg) {
        Alert dg = new Alert(Alert.AlertType.ERROR);
        dg.setTitle("Error al guardar");
        dg.setHeaderText("Compo requerido");
        dg.setContentText(msg);
        dg.showAndWait();
    }

    /**
     * Resets the table, the quote link, the client and the payment state. The combo goes back to
     * its first item, and the export fields become "" rather than null. actualizarFactura then
     * recalculates totals on the empty table.
     */
    private void limpiarGui() {
        tvProducto.getItems().clear();
        fromCotizacion = null;
        isUpdate = false;
        tfSubtotal.clear();
        tfImpuesto.clear();
        tfTotal.clear();
        tfCliente.clear();
        tfRazonSocial.clear();
        tfEmail.clear();
        tfDireccion.clear();
        tfTelefono.clear();
        tfComment.clear();
        tfDecuento.clear();
        tfProducto.clear();
        tfCliente.clear();
        cbxPagoCredito.setSelected(false);
        cbxDescuento.setSelected(false);
        tfDecuento.setEditable(false);
        cbxTipoPago.getSelectionModel().selectFirst();
        tfMontoRecibido.clear();
        tfCambio.clear();
        producto_index = 0;
        clienteActual=null;
        
        terminoVenta ="";
    direccionEntrega="";
        numpedido="";
        numcajas = "";
        pesofact = "";
        totalexcol = "";
        dochadling = "";
        fobcolon = "";
        ground = "";
        insura = "";
        totalcif = "";
        actualizarFactura();

    }

    /**
     * Strips "$" and commas before parsing, e.g. "$1,234.50" becomes 1234.5. Text that still fails
     * to parse, including "", yields 0.0.
     */
    private Double textNumber(TextField field) {
        try {
            String text = field.getText().replaceAll("\\$", "").replaceAll(",", "");
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}
