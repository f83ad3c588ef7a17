/*
 * Lists invoices in a JavaFX table and lets the user open a detail dialog or download a fiscal PDF
 * or XML for each row. visualize loads every Facti from FactiService into the table and copies the
 * connection settings (tokens, branch, station, prod flag) from mainController. getPDF and getXML
 * read those fields, so they send real values only after visualize has run. onCargarDatos reloads
 * the table with the documents between the two picked dates. Each download POSTs a JSON request,
 * decodes a Base64 document from the reply, saves it under ./facturas and starts an external
 * program to open it.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.CustomActionTableCell1;
import cma.gestionpos.gui.CustomActionTableCellFEIF;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.model.Facti;
import cma.gestionpos.service.FactiService;

import com.jfoenix.controls.JFXDatePicker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.xml.ws.BindingProvider;

import org.datacontract.schemas._2004._07.services_objcomprobante.DatosTransaccion;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocumentoElectronico;
import org.datacontract.schemas._2004._07.services_objcomprobante.ObjectFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tempuri.IService;
import org.tempuri.Service;

@Component
public class ListaFacturasFEIFController extends BaseController implements Initializable {

    @Autowired
    private FactiService fs;

    /**
     * Connection settings start empty and are overwritten from mainController each time visualize
     * runs; the download methods send whatever these hold at call time.
     */
    String wsdl = "";
    String tokenEmpresa = "";
    String tokenPassword = "";
    String sucursal = "";
    String estacion = "";
    /**
     * Selects the production endpoint paths in getPDF and getXML when true, and the test paths
     * otherwise.
     */
    boolean prod = false;

    /**
     * These SOAP client objects are built when the controller itself is constructed, before
     * initialize or visualize run.
     */
    Service service = new Service();
    IService port = service.getBasicHttpBindingIService();
    BindingProvider bindingProvider = (BindingProvider) port;
    DocumentoElectronico documentoElectronico = new DocumentoElectronico();
    DatosTransaccion datosTransaccion = new DatosTransaccion();
    ObjectFactory factory = new ObjectFactory();

    Date fechaHoy = new Date();
    /**
     * The '-05:00' offset is quoted literal text, so it is appended as written rather than taken
     * from the default time zone.
     */
    SimpleDateFormat fechaHoyFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
    /**
     * Formatted once, when the controller is constructed, so it holds the creation time and not
     * the time of any later action.
     */
    String fechaE = fechaHoyFormat.format(fechaHoy);

    @FXML
    private TableView<Facti> tvFacturas;
    @FXML
    private TableColumn<Facti, String> tcNo;
    @FXML
    private TableColumn<Facti, String> tCufe;
    @FXML
    private TableColumn<Facti, String> tcCliente;
    @FXML
    private TableColumn<Facti, LocalDate> tcFecha;
    @FXML
    private TableColumn<Facti, Double> tcMonto;
    @FXML
    private TableColumn<Facti, Boolean> tcAccion;
    @FXML
    private TableColumn<Facti, String> fe;
    @FXML
    private JFXDatePicker fechaInicio;
    @FXML
    private JFXDatePicker fechaFinal;

    @FXML
    private AnchorPane ap;

    private Stage primaryStage;
    private FilteredList<Facti> filter;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each cell value factory wraps the row's getter in a fresh property, so the cells show a
        // snapshot of the Facti fields and are not bound to later changes.
        tvFacturas.setEditable(true);

        tcNo.setCellValueFactory(
                cellData -> new SimpleStringProperty(cellData.getValue().getDocumento())
        );
        tCufe.setCellValueFactory(
                cellData -> new SimpleStringProperty(cellData.getValue().getCufe())
        );
        tcCliente.setCellValueFactory(
                cellData -> new SimpleStringProperty(cellData.getValue().getCliente())
        );
        tcFecha.setCellValueFactory(
                cellData -> new SimpleObjectProperty(cellData.getValue().getRecepcion())
        );
        tcMonto.setCellValueFactory(
                cellData -> new SimpleDoubleProperty(cellData.getValue().getTotalfinal().floatValue()).asObject()
        );
        tcMonto.setCellFactory(
                column -> new MoneyTableCell<>()
        );
        // The "Detalles" button opens DetalleFacturaFEIF.fxml in an application-modal window and
        // passes the row's Facti to its controller through showFactIF.
        tcAccion.setCellFactory(
                column -> new CustomActionTableCell1<>("Detalles", factura -> {
                    try {
                        FXMLLoader fl = new FXMLLoader();
                        fl.setLocation(getClass().getResource("/cma/gestionpos/fxml/DetalleFacturaFEIF.fxml"));
                        fl.load();
                        Parent root = (Parent) fl.getRoot();
                        Stage modal_dialog = new Stage(StageStyle.DECORATED);
                        modal_dialog.initModality(Modality.APPLICATION_MODAL);
                        // The owner is read from primaryStage before setStage replaces it below,
                        // so each new detail window is owned by the window opened before it.
                        modal_dialog.initOwner(primaryStage);
                        modal_dialog.setTitle("Detalles de la Factura");
                        Scene scene = new Scene(root);
                        DetalleFacturaFEIFController t1 = (DetalleFacturaFEIFController) fl.getController();
                        t1.showFactIF(factura);
                        // After this call, primaryStage refers to the dialog just created, not the
                        // main window.
                        setStage(modal_dialog);
                        modal_dialog.setScene(scene);
                        modal_dialog.show();
                    } catch (IOException ex) {
                        // A load failure is only logged, and no window appears.
                        Logger.getLogger(ListaFacturasFEIFController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                })
        );

        // The "Facturar DGI" cell hands back an object. Only an ArrayList is acted on: element 0
        // selects "XML" or "PDF", element 1 becomes the saved file name and element 2 the invoice
        // number. Any other kind is ignored.
        fe.setCellFactory(
                column -> new CustomActionTableCellFEIF("Facturar DGI", factura -> {
                    if (factura.getClass().getSimpleName().equals("ArrayList")) {
                        List<String> list = (List<String>) factura;
                        if (list.get(0).equals("XML")) {
                            getXML(list.get(2), list.get(1));
                        } else if (list.get(0).equals("PDF")) {
                            getPDF(list.get(2), list.get(1));
                        }
                    }

                })
        );

    }
/**
 * Always returns null; the result is a file written to ./facturas/pdf and a viewer process. Every
 * exception, including a failed connection, parse or cast, is printed and not rethrown.
 */
public JSONArray getPDF(String factura, String fe) {
        try {

            // Drops the first five characters of the invoice number, so "ABCDE42" is sent as "42".
            // A string shorter than five characters throws, and the outer catch prints the error.
            String fact = factura.substring(5);
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();
            jo2.put("numeroDocumentoFiscal", fact);
            jo2.put("codigoSucursalEmisor", this.sucursal);
            jo2.put("puntoFacturacionFiscal", this.estacion);
            jo2.put("tipoEmision", "01");
            jo2.put("tipoDocumento", "01");
            // The body has the shape {"datosDocumento": {...}}, with the branch and station taken
            // from the settings copied in visualize.
            jo.put("datosDocumento", jo2);

            String url = "";
            if (this.prod) {
                url = "http://203.0.113.10/api/prod/descarga_pdf";
            } else {
                url = "http://203.0.113.10/api/descarga_pdf";
            }
            URL object = new URL(url);

            HttpURLConnection con = (HttpURLConnection) object.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            // The credentials go in custom request headers, not in the JSON body.
            con.setRequestProperty("tokenEmpresa", this.tokenEmpresa);
            con.setRequestProperty("tokenPassword", this.tokenPassword);
            con.setRequestMethod("POST");

            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            // Flushing pushes the buffered JSON into the connection before getResponseCode sends
            // the request and waits for the reply.
            wr.flush();

            StringBuilder sb = new StringBuilder();
            int HttpResult = con.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                String inline = "";
                // Reads the whole reply, appending "\n" after each line, so that the complete text
                // can be parsed as one JSON object.
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline += line + "\n";
                }
                br.close();

                JSONParser parse = new JSONParser();

                JSONObject data_obj = (JSONObject) parse.parse(inline);
                System.out.println("DOCUMENT");
                System.out.println(data_obj);

                // The useful payload sits under "DescargaPDFResult". If that key is missing,
                // data_result is null and the next line throws into the outer catch.
                JSONObject data_result = (JSONObject) data_obj.get("DescargaPDFResult");

                // Re-parses the serialized result object, which yields an equivalent JSONObject.
                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());

                // codigo is compared with the string "200". A numeric 200 or any other value leads
                // to the warning alert, and a missing codigo throws into the outer catch.
                if (json.get("codigo").equals("200")) {
                    File file = new File("./facturas/pdf/" + fe + ".pdf");
                    // Creates ./facturas/pdf when it does not exist yet; an existing file with the
                    // same name is overwritten.
                    file.getParentFile().mkdirs();

                    try (FileOutputStream fos = new FileOutputStream(file)) {

                        String b64 = (String) json.get("documento");
                        // The "documento" field carries the PDF bytes in standard Base64.
                        // Malformed input throws IllegalArgumentException, which the inner catch
                        // prints after the file has already been created.
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        fos.write(decoder);
                        String os = System.getProperty("os.name");

                        // The os.name check must match "Mac OS X" exactly. Every other system,
                        // Linux included, gets the explorer command.
                        if (os.equals("Mac OS X")) {

                            new ProcessBuilder("open", "facturas/pdf/" + fe + ".pdf").start();

                        } else {

                            ProcessBuilder processBuilder = new ProcessBuilder("explorer", ".\\facturas\\pdf\\" + fe + ".pdf");
                            processBuilder.start();

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al generar PDF");
                    alert.setContentText("Error al generar PDF");
                    alert.setHeaderText(null);

                    // Mostrar y esperar.
                    alert.showAndWait();
                }

            } else {
                // A non-200 HTTP status is only printed to the console; the user sees no alert.
                System.out.println(con);
                System.out.println(con.getResponseMessage());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same request and reply flow as getPDF, but against the XML download path. The reply payload
     * sits under "DescargaXMLResult", and the file is saved to ./facturas/xml/<fe>.xml. Always
     * returns null.
     */
    public JSONArray getXML(String factura, String fe) {

        try {

            // Also drops the first five characters, as getPDF does, so both downloads send the
            // same document number for a row.
            String fact = factura.substring(5);
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();
            jo2.put("numeroDocumentoFiscal", fact);
            jo2.put("codigoSucursalEmisor", this.sucursal);
            jo2.put("puntoFacturacionFiscal", this.estacion);
            jo2.put("tipoEmision", "01");
            jo2.put("tipoDocumento", "01");
            jo.put("datosDocumento", jo2);

            String url = "";
            if (this.prod) {
                url = "http://203.0.113.10/api/prod/descarga_xml";
            } else {
                url = "http://203.0.113.10/api/descarga_xml";
            }
            URL object = new URL(url);

            HttpURLConnection con = (HttpURLConnection) object.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("tokenEmpresa", this.tokenEmpresa);
            con.setRequestProperty("tokenPassword", this.tokenPassword);
            con.setRequestMethod("POST");

            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            wr.flush();

            StringBuilder sb = new StringBuilder();
            int HttpResult = con.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                String inline = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline += line + "\n";

                }
                br.close();

                JSONParser parse = new JSONParser();

                JSONObject data_obj = (JSONObject) parse.parse(inline);

                JSONObject data_result = (JSONObject) data_obj.get("DescargaXMLResult");
                System.out.println(data_result);
                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());

                // Only a string codigo of "200" writes the file; any other value shows the warning
                // alert instead.
                if (json.get("codigo").equals("200")) {
                    File file = new File("./facturas/xml/" + fe + ".xml");
                    file.getParentFile().mkdirs();

                    try (FileOutputStream fos = new FileOutputStream(file)) {

                        String b64 = (String) json.get("documento");
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        fos.write(decoder);

                        // The saved XML is handed to explorer, with no operating system check.
                        ProcessBuilder processBuilder = new ProcessBuilder("explorer", ".\\facturas\\xml\\" + fe + ".xml");
                        processBuilder.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al generar PDF");
                    alert.setContentText("Error al generar PDF");
                    alert.setHeaderText(null);

                    // Mostrar y esperar.
                    alert.showAndWait();
                }

            } else {
                System.out.println(con);
                System.out.println(con.getResponseMessage());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the owner stage used for the next detail dialog; initialize calls it with each
     * dialog it opens.
     */
    public void setStage(Stage temp) {
        primaryStage = temp;
    }

    private void filtrarClientes() {

    }

    /**
     * Each time the view is shown, the date pickers are cleared and the table is reloaded with
     * everything from findFacti(), discarding any date-range results from loadData.
     */
    @Override
    public void visualize(Parent parent) {
        super.visualize(parent);
        this.fechaInicio.setValue(null);
        this.fechaFinal.setValue(null);
        ObservableList<Facti> items = FXCollections.observableArrayList(fs.findFacti());
        System.out.println("ITEMS RETURN");
        System.out.println(items);
        this.filter = new FilteredList<>(items);
        // The predicate accepts every row. The FilteredList is only a wrapper, so a later
        // predicate could narrow the rows without rebuilding the list.
        filter.setPredicate((c) -> {
            return true;
        });
        this.tvFacturas.setItems(filter);
        
        // The settings are copied after the table is loaded. A download started from the table
        // reads them from these fields and not from mainController directly.
        wsdl = this.mainController.getWsdl();
        tokenEmpresa = this.mainController.getToken();
        tokenPassword = this.mainController.getTokenPass();
        sucursal = this.mainController.getSucursal();
        estacion = this.mainController.getEstacion();
        prod = this.mainController.getProd();
    }

    /**
     * Reloads the table with the documents from DocumentosProcesados for the range in the two
     * pickers. Either date can be null, for example right after visualize cleared them, and is
     * passed on as null.
     */
    private void loadData(Parent parent1) {
        try {
            LocalDate fi = fechaInicio.getValue();
            LocalDate ff = fechaFinal.getValue();

            ObservableList<Facti> items = FXCollections.observableArrayList(fs.DocumentosProcesados(fi,ff));
            this.filter = new FilteredList<>(items);
            filter.setPredicate((c) -> {
                return true;
            });
            this.tvFacturas.setItems(filter);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The error dialog is shown in parent1, which must be a StackPane for this cast to
            // succeed.
            Dialogs.error(((StackPane) parent1),
                    "Error leer los datos", "No se ha podido conectar a la base de datos.");
        }
    }

    @FXML
    private void onCargarDatos(ActionEvent event) {
        // Passes the inherited parent node so that a load error can be shown inside the current
        // view.
        this.loadData(parent);
    }

    @FXML
    private void onRegistrarFactura(ActionEvent event) {
        // Switches the main window to the view registered as "archivoFacturaFE".
        this.mainController.showView("archivoFacturaFE");
    }
}
