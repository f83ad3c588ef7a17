package cma.gestionpos.controller;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.service.FacturaService;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.sun.xml.ws.client.ClientTransportException;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.transformation.FilteredList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import org.datacontract.schemas._2004._07.services.EnviarResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArchivoFacturaFEController extends BaseController implements Initializable {

    @Autowired
    private FacturaService facturas;

    @FXML
    private JFXTextField tfCliente;
    @FXML
    private JFXTextField tfProducto;

    @FXML
    private TableView<ProductoFactura> tvProducto;

    @FXML
    private JFXComboBox<String> cbxTipoPago;

    public boolean useP;
    public boolean pAutomatic;
    String pac = "";
    String sucursal = "";
    String estacion;
    String pdfbase64_export = "";
    String xmlbase64_export = "";
    /**
     * Set to true only when the service reports a duplicate, and reset to false on success or any
     * other error.
     */
    boolean errDuplicado = false;


    /**
     * Shared across dialog openings, so the last predicate set here stays active the next time the
     * dialog is shown.
     */
    private FilteredList<Producto> filter_producto;

    /**
     * Buscar producto dialog
     */
    private void showSearchProduct() {
        JFXCheckBox checkNombre = new JFXCheckBox("Por código");

        TextField search = new TextField();
        search.setPromptText("Filtro para buscar");
        // This text is set before the listener below is attached, so it does not narrow the list
        // until the text or the checkbox changes.
        search.setText(tfProducto.getText().trim());
        // The predicate is rebuilt on every edit. Null, empty or blank text shows every product,
        // and otherwise it does a case-insensitive substring match on the code or the description,
        // depending on the checkbox.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            if (checkNombre.isSelected()) {
                filter_producto.setPredicate(producto -> {
                    if (newValue == null || newValue.isEmpty() || newValue.isBlank()) {
                        return true;
                    }

                    String searchKeyword = newValue.toLowerCase();

                    return producto.getCodigo() != null && producto.getCodigo().toLowerCase().contains(searchKeyword);
                });
            } else {
                filter_producto.setPredicate(producto -> {
                    if (newValue == null || newValue.isEmpty() || newValue.isBlank()) {
                        return true;
                    }

                    String searchKeyword = newValue.toLowerCase();

                    return producto.getDescripcion() != null && producto.getDescripcion().toLowerCase().contains(searchKeyword);
                });
            }
        });

        ListView<Producto> productos = new ListView<>();
        productos.setItems(filter_producto);
        productos.setPrefWidth(350);
        productos.setPrefHeight(200);
        productos.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(Producto item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    setText(item.getDescripcion());
                } else {
                    setText("");
                }
            }
        });
        // Toggling the checkbox reapplies the filter using the current search text, so switching
        // between code and description takes effect without typing.
        checkNombre.setOnAction(event -> {
            boolean b = checkNombre.isSelected();
            if (b) {
                filter_producto.setPredicate(producto -> {

                    String newValue = search.getText();
                    if (newValue == null || newValue.isEmpty() || newValue.isBlank()) {
                        return true;
                    }

                    String searchKeyword = newValue.toLowerCase();

                    return producto.getCodigo() != null && producto.getCodigo().toLowerCase().contains(searchKeyword);
                });
            } else {
                filter_producto.setPredicate(producto -> {

                    String newValue = search.getText();
                    if (newValue == null || newValue.isEmpty() || newValue.isBlank()) {
                        return true;
                    }

                    String searchKeyword = newValue.toLowerCase();

                    return producto.getDescripcion() != null && producto.getDescripcion().toLowerCase().contains(searchKeyword);
                });
            }
        });


        HBox hbx = new HBox(search, checkNombre);
        hbx.setSpacing(5);
        hbx.setAlignment(Pos.CENTER);
        HBox.setHgrow(search, Priority.ALWAYS);

        VBox root = new VBox(hbx, productos);
        root.setSpacing(10);
        root.setPadding(new Insets(10));
        VBox.setVgrow(productos, Priority.ALWAYS);

        Dialog<Producto> dialog = new Dialog<>();
        dialog.setTitle("Buscar producto");
        dialog.setHeaderText("Escriba lo que desea buscar...");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true);
        // Preselects the first match so that Enter or Aceptar returns a product straight away. On
        // an empty list nothing is selected and the result is null.
        dialog.setOnShowing(event -> {
            productos.getSelectionModel().select(0);
        });
        dialog.getDialogPane().getStylesheets().add(
                getClass().getResource("/resources/css/dialog.css").toExternalForm());
        ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
        ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(btnOk);
        dialog.getDialogPane().getButtonTypes().add(btnCl);
        final Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);
        buttonOne.setDefaultButton(true);
        Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
        buttonTwo.setCancelButton(true);

        // Focus sits on the list, so Enter and Escape are forwarded to the dialog buttons
        // explicitly.
        productos.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                buttonOne.fire();
            } else if (keyEvent.getCode() == KeyCode.ESCAPE) {
                buttonTwo.fire();
            }
        });

        productos.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {

                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    if (mouseEvent.getClickCount() == 2) {
                        buttonOne.fire();
                    }
                }
            }
        });


        dialog.setOnShown(event -> productos.requestFocus());
        // Cancel, or OK with no selection, yields null. showAndWait then returns an empty
        // Optional, so addProduct only ever receives a present value.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == btnOk) {
                return productos.getSelectionModel().getSelectedItem();
            }
            return null;
        });
        Optional<Producto> result = dialog.showAndWait();

        if (result.isPresent()) {
            addProduct(result);
        }

        Platform.runLater(() -> tfProducto.requestFocus());

        // Runs whether or not a product was picked.
        actualizarFactura();
    }

    /**
     * Adds one unit with tax applied on top of the price. For example, price 10 with impuesto 7
     * gives a tax of 0.7 and a total of 10.7. The Optional must be present.
     */
    private void addProduct(Optional<Producto> result) {
        double _impuesto = result.get().getPrecio()
                * (result.get().getImpuesto() / 100.0);
        ProductoFactura pf = new ProductoFactura();
        pf.setCantidad(1d);
        pf.setProducto(result.get());
        pf.setImpuesto(result.get().getImpuesto());
        pf.setTotal(pf.getCantidad()
                * (pf.getProducto().getPrecio() + _impuesto));

        tvProducto.getItems().add(pf);
        tfProducto.clear();
    }


    /**
     * Envía la factura al PAC, la guarda y muestra las opciones de descarga e impresión.
     *
     * @param factura factura a procesar
     * @return true si el documento fue aceptado
     */

    @FXML
    private boolean onImprimir(Factura factura) {

        try {
            List<ProductoFactura> data = tvProducto.getItems().stream().collect(Collectors.toList());

            // The float conversions discard their results. A null product, price or quantity
            // throws here, before anything is sent, and ends in the generic catch below with a
            // false return.
            for (int count = 0; count < data.size(); count++) {
                ProductoFactura pf = data.get(count);
                System.out.println("cp2");
                System.out.println(pf.getProducto().getDescripcion());

                pf.getProducto().getPrecio().floatValue();
                pf.getCantidad().floatValue();
            }


            String tipoPago;
            tipoPago = cbxTipoPago.getSelectionModel().getSelectedItem();
            String generateCUFE = "";

            EnviarResponse er = new EnviarResponse();
            Factura f = factura;


            // With the default empty value, every invoice goes through the other sending path. pac
            // must not be null, because equals is called on it.
            if (pac.equals("DIGIFACT")) {
                Factura fdigifact = EnviarFEDigifact(f);

                // Only an invoice that came back with a CUFE is saved and gets the result dialog.
                // Otherwise this branch shows nothing and falls through to the return below.
                if (fdigifact.getCufe() != null) {
                    fdigifact.setEstado(1);
                    fdigifact.setEstacion(estacion);
                    fdigifact.setSucursal(sucursal);
                    facturas.save(fdigifact);

                    if (useP && pAutomatic) printFact(f);

                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Documento Procesado");
                    alert.setHeaderText("CUFE: " + fdigifact.getCufe());
                    Button btnPDF = new Button("Descargar PDF");
                    Button btnXML = new Button("Descargar XML");
                    Button btnPrint = new Button("Imprimir Comprobante");

                    btnPDF.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILE_PDF_ALT, "16"));
                    btnXML.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.FILE_XML, "16"));
                    btnPrint.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.PRINTER, "16"));

                    btnPDF.setMaxWidth(220);
                    btnPDF.setMinWidth(220);
                    btnPDF.setMaxHeight(80);
                    btnPDF.setMinHeight(80);
                    btnXML.setMaxWidth(220);
                    btnXML.setMinWidth(220);
                    btnXML.setMaxHeight(80);
                    btnXML.setMinHeight(80);

                    btnPrint.setMaxWidth(220);
                    btnPrint.setMinWidth(220);
                    btnPrint.setMaxHeight(80);
                    btnPrint.setMinHeight(80);

                    btnPDF.setStyle("-fx-font-size:14px;");
                    btnXML.setStyle("-fx-font-size:14px;");
                    btnPrint.setStyle("-fx-font-size:14px;");

                    btnPDF.setOnAction(new EventHandler() {
                        @Override
                        public void handle(Event event) {

                            // The file is named after the CUFE under a path relative to the
                            // working directory. Saving the same document again overwrites it, and
                            // mkdirs creates the folders on first use.
                            File file = new File("./facturas/pdf/" + fdigifact.getCufe() + ".pdf");
                            file.getParentFile().mkdirs();

                            try (FileOutputStream fos = new FileOutputStream(file)) {

                                // The Base64 text is read from the field when the button is
                                // clicked, not when the dialog is built. Invalid Base64 throws
                                // there and is only printed.
                                String b64 = pdfbase64_export;
                                byte[] decoder = Base64.getDecoder().decode(b64);
                                fos.write(decoder);
                                String os = System.getProperty("os.name");
                                // The viewer is launched with "open" on macOS and "explorer" on
                                // everything else. Errors from either launch are only printed.
                                if (os.equals("Mac OS X")) {
                                    new ProcessBuilder("open", file.getPath()).start();
                                } else {
                                    ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                                    processBuilder.start();
                                }



                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    btnXML.setOnAction(new EventHandler() {
                        @Override
                        public void handle(Event event) {
                            File file = new File("./facturas/xml/" + fdigifact.getCufe() + ".xml");
                            file.getParentFile().mkdirs();

                            try (FileOutputStream fos = new FileOutputStream(file)) {

                                String b64 = xmlbase64_export;
                                byte[] decoder = Base64.getDecoder().decode(b64);
                                fos.write(decoder);

                                ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                                processBuilder.start();


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    btnPrint.setOnAction(new EventHandler() {
                        @Override
                        public void handle(Event event) {
                            printFact(fdigifact);
                        }
                    });

                    VBox root = new VBox();
                    root.setAlignment(Pos.CENTER);

                    root.setSpacing(10);
                    root.setPadding(new Insets(10));
                    // The print button is offered only when useP is set. Download buttons are
                    // always shown.
                    if (useP) root.getChildren().addAll(btnPrint, btnPDF, btnXML);
                    else
                        root.getChildren().addAll(btnPDF, btnXML);

                    alert.getDialogPane().setContent(root);
                    alert.showAndWait();

                }

                // Reached in both outcomes of this branch, so the return value does not report
                // acceptance here.
                return false;
            } else {
                er = EnviarFE(f);
            }

            // Success is recognised only by the code "200". The service's QR, protocol, CUFE and
            // reception date are copied onto the invoice, and it is saved before any printing or
            // dialog, so the record persists even if those later steps throw.
            if (er.getCodigo().getValue().equals("200")) {
                f.setQr(er.getQr().getValue());
                f.setProtocolo(er.getNroProtocoloAutorizacion().getValue());
                f.setCufe(er.getCufe().getValue());
                f.setEstacion(estacion);
                f.setSucursal(sucursal);
                f.setRecepcion(er.getFechaRecepcionDGI().getValue());
                f.setEstado(1);
                facturas.save(f);

                errDuplicado = false;

                // Automatic printing needs both flags set. With only useP, printing stays manual
                // through the dialog button.
                if (useP && pAutomatic) printFact(f);

                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Documento Procesado");
                alert.setHeaderText("CUFE: " + er.getCufe().getValue());
                Button btnPDF = new Button("Descargar PDF");
                Button btnXML = new Button("Descargar XML");
                Button btnPrint = new Button("Imprimir Comprobante");

                btnPDF.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILE_PDF_ALT, "16"));
                btnXML.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.FILE_XML, "16"));
                btnPrint.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.PRINTER, "16"));

                btnPDF.setMaxWidth(220);
                btnPDF.setMinWidth(220);
                btnPDF.setMaxHeight(80);
                btnPDF.setMinHeight(80);
                btnXML.setMaxWidth(220);
                btnXML.setMinWidth(220);
                btnXML.setMaxHeight(80);
                btnXML.setMinHeight(80);

                btnPrint.setMaxWidth(220);
                btnPrint.setMinWidth(220);
                btnPrint.setMaxHeight(80);
                btnPrint.setMinHeight(80);

                btnPDF.setStyle("-fx-font-size:14px;");
                btnXML.setStyle("-fx-font-size:14px;");
                btnPrint.setStyle("-fx-font-size:14px;");

                btnPDF.setOnAction(new EventHandler() {
                    @Override
                    public void handle(Event event) {
                        getPDF(f.getNumero(), f.getCufe());
                    }
                });

                btnXML.setOnAction(new EventHandler() {
                    @Override
                    public void handle(Event event) {
                        getXML(f.getNumero(), f.getCufe());
                    }
                });

                btnPrint.setOnAction(new EventHandler() {
                    @Override
                    public void handle(Event event) {
                        printFact(f);
                    }
                });

                VBox root = new VBox();
                root.setAlignment(Pos.CENTER);

                root.setSpacing(10);
                root.setPadding(new Insets(10));
                if (useP) root.getChildren().addAll(btnPrint, btnPDF, btnXML);
                else
                    root.getChildren().addAll(btnPDF, btnXML);

                alert.getDialogPane().setContent(root);
                alert.showAndWait();

                // runLater lets the alert close before focus returns to the client field for the
                // next invoice.
                Platform.runLater(() -> tfCliente.requestFocus());
                return true;

            } else if (er.getMensaje().getValue().equals("El documento está duplicado")) {
                System.out.println("documento duplicado para validar");
                errDuplicado = true;

                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Erorr al procesar Factura en DGI");
                alert.setContentText("Documento existente, intente nuevamente procesar la factura por favor.");
                alert.setHeaderText(null);
                alert.showAndWait();

                return false;
            } else {

                errDuplicado = false;

                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Erorr al procesar Factura en DGI");
                alert.setContentText(er.getCodigo().getValue() + " - " + er.getMensaje().getValue());
                alert.setHeaderText(null);
                alert.showAndWait();

                return false;
            }
        } catch (ClientTransportException ex) {
            System.err.println(ex);
            Dialogs.error(((StackPane) parent), "Error al generar Factura", "No hay comunicación con el PAC. Verifique su conexión");

            return false;
        } catch (Exception e) {
            System.err.println(e);
            Dialogs.error(((StackPane) parent), "Error al generar Factura", "No se ha prodido procesar la factura.");
        }


        return false;
    }
}
