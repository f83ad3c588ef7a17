/*
 * Shows issued invoices in a table, sends a chosen invoice as an electronic fiscal document
 * through a SOAP port, and downloads a sent document's PDF or XML from one of two HTTP back ends
 * picked by the pac setting. visualize must run before anything else: it fills the table through a
 * FilteredList and copies the endpoint, tokens, branch, station and user settings from
 * mainController into the fields every request reads. The FE column's callback gets either a
 * Factura, which goes EnviarFE, then buildDocumentoElectronico, then the SOAP call, then
 * fs.saveFE, or a string list, which is routed to getPDF/getXML or getPDFDIGIFACT/getXMLDIGIFACT.
 * The client search and the CSV export both act on the current filtered view.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.CustomActionTableCell1;
import cma.gestionpos.gui.CustomActionTableCellFE;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.model.Factura;
import cma.gestionpos.service.FacturaService;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextField;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.xml.ws.BindingProvider;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.datacontract.schemas._2004._07.services.EnviarResponse;
import org.datacontract.schemas._2004._07.services_objcomprobante.Cliente;
import org.datacontract.schemas._2004._07.services_objcomprobante.DatosTransaccion;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocFiscalReferenciado;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocumentoElectronico;
import org.datacontract.schemas._2004._07.services_objcomprobante.FormaPago;
import org.datacontract.schemas._2004._07.services_objcomprobante.Item;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaDocsFiscalReferenciados;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaFormaPago;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaItems;
import org.datacontract.schemas._2004._07.services_objcomprobante.ObjectFactory;
import org.datacontract.schemas._2004._07.services_objcomprobante.Retencion;
import org.datacontract.schemas._2004._07.services_objcomprobante.TotalesSubTotales;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tempuri.IService;
import org.tempuri.Service;

@Component
public class ListaFacturasFEController extends BaseController implements Initializable {

    /**
     * Spring-injected service that supplies the rows (findNotaCreditoFalse, findFacturasFecha) and
     * saves an invoice after a successful send (saveFE).
     */
    @Autowired
    private FacturaService fs;

    /**
     * Each setting below stays empty until visualize copies it from mainController, and visualize
     * copies it again on every show. wsdl has two jobs: it is the SOAP endpoint address in
     * EnviarFE and the base URL that the GetDocument queries are appended to.
     */
    String wsdl = "";
    String tokenEmpresa = "";
    /**
     * Chooses the download back end in the FE cell handler. Only an exact, case-sensitive match on
     * the compared value sends downloads to the GetDocument methods; any other value, including
     * the empty default, uses the POST methods getPDF and getXML.
     */
    String pac = "";
    String authdigifact = "";
    String tokenPassword = "";
    String username = "";
    String ruc = "";
    String sucursal = "";
    String estacion = "";
    /**
     * Read only by getPDF and getXML, where true selects the production path and false the test
     * path of the download service.
     */
    boolean prod = false;

    /**
     * The SOAP proxy is created once, when the controller is constructed. EnviarFE replaces its
     * endpoint with wsdl before each send, so the address built into the WSDL is never the one
     * used.
     */
    Service service = new Service();
    IService port = service.getBasicHttpBindingIService();

    /**
     * The cast succeeds because JAX-WS port proxies implement BindingProvider. This handle gives
     * access to the request context where the endpoint address is set.
     */
    BindingProvider bindingProvider = (BindingProvider) port;


    /**
     * These document objects are shared and reused. buildDocumentoElectronico overwrites their
     * fields for each invoice rather than creating new ones, so a send carries the last invoice
     * built, and two builds must not overlap.
     */
    DocumentoElectronico documentoElectronico = new DocumentoElectronico();
    DatosTransaccion datosTransaccion = new DatosTransaccion();
    ObjectFactory factory = new ObjectFactory();

    Date fechaHoy = new Date();
    /**
     * The '-05:00' offset is quoted literal text, so it is appended unchanged whatever the
     * machine's time zone is. Only the date and time fields come from the default zone.
     */
    SimpleDateFormat fechaHoyFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
    /**
     * Formatted once, when the controller is constructed. The emission date sent in
     * buildDocumentoElectronico is formatted fresh on each build instead.
     */
    String fechaE = fechaHoyFormat.format(fechaHoy);

    @FXML
    private TableView<Factura> tvFacturas;
    @FXML
    private TableColumn<Factura, String> tcNo;
    @FXML
    private TableColumn<Factura, String> tCufe;
    @FXML
    private TableColumn<Factura, String> tcCliente;
    @FXML
    private TableColumn<Factura, LocalDate> tcFecha;
    @FXML
    private TableColumn<Factura, Double> tcMonto;
    @FXML
    private TableColumn<Factura, Double> tcITBMS;
    @FXML
    private TableColumn<Factura, Double> tcTotal;
    @FXML
    private TableColumn<Factura, Boolean> tcAccion;
    @FXML
    private TableColumn<Factura, String> fe;

    @FXML
    private JFXDatePicker fechaInicio;
    @FXML
    private JFXDatePicker fechaFinal;
    @FXML
    private JFXTextField tfCliente;
    @FXML
    private AnchorPane ap;

    private Stage primaryStage;

    /**
     * Stays null until visualize or loadData wraps a newly loaded list. The table shows this view,
     * and filtrarClientes changes its predicate in place.
     */
    private FilteredList<Factura> filter;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each value factory calls the Factura getters every time a cell is rendered. The client
        // column reads getCliente().getRazonSocial() with no null check, so every row needs a
        // client.
        tvFacturas.setEditable(true);
        tcNo.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNumero()));
        tCufe.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCufe()));
        tcCliente.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCliente().getRazonSocial()));
        // The raw SimpleObjectProperty holds the reception value that a successful send copies
        // from the service response onto the invoice.
        tcFecha.setCellValueFactory(cell -> new SimpleObjectProperty(cell.getValue().getRecepcion()));
        tcMonto.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getSubtotal()).asObject());
        tcITBMS.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getImpuesto()).asObject());
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotal()).asObject());

        // The three amount columns share MoneyTableCell for display, while their values stay
        // doubles from the getters.
        tcMonto.setCellFactory(cf -> new MoneyTableCell<>());
        tcITBMS.setCellFactory(cf -> new MoneyTableCell<>());
        tcTotal.setCellFactory(cf -> new MoneyTableCell<>());

        // The Detalles button loads the details FXML again on each click, gives the row's invoice
        // to that view's controller, and shows it as an application-modal window. If load throws
        // an IOException, it is logged and no window opens.
        tcAccion.setCellFactory(cell -> new CustomActionTableCell1<>("Detalles", factura -> {
            try {
                FXMLLoader fl = new FXMLLoader();
                fl.setLocation(getClass().getResource("/cma/gestionpos/fxml/DetalleFactura.fxml"));
                fl.load();
                Parent root = fl.getRoot();
                Stage modal_dialog = new Stage(StageStyle.DECORATED);
                modal_dialog.initModality(Modality.APPLICATION_MODAL);
                modal_dialog.initOwner(primaryStage);
                modal_dialog.setTitle("Detalles de la Factura");
                Scene scene = new Scene(root);

                // getController only returns the controller after fl.load() has run, which is why
                // this call comes after loading.
                DetalleFacturaController detalleController = fl.getController();
                detalleController.showCliente(factura);

                setStage(modal_dialog);
                modal_dialog.setScene(scene);
                modal_dialog.show();

            } catch (IOException ex) {
                Logger.getLogger(ListaFacturasFEController.class.getName()).log(Level.SEVERE, null, ex);
            }

        }));

        // The callback receives a plain Object and branches on its runtime simple class name.
        // Exactly "ArrayList" means a download request and "Factura" means a send. Any other type,
        // for example a list from Arrays.asList, whose class name differs, is ignored without
        // notice.
        fe.setCellFactory(cell -> new CustomActionTableCellFE("Facturar DGI", factura -> {

            if (factura.getClass().getSimpleName().equals("ArrayList")) {

                // The list is read by position. Index 0 is "XML" or "PDF", index 1 is passed as fe
                // (used as the CUFE and as the file name), index 2 as the invoice number, and
                // indexes 4 and 5 as branch and station. Any other value at index 0 does nothing.
                List<String> list = (List<String>) factura;
                if (list.get(0).equals("XML")) {
                    if (pac.equals("DIGIFACT")) {
                        getXMLDIGIFACT(list.get(2), list.get(1), list.get(4), list.get(5));
                    } else {
                        getXML(list.get(2), list.get(1), list.get(4), list.get(5));
                    }
                } else if (list.get(0).equals("PDF")) {
                    if (pac.equals("DIGIFACT")) {
                        getPDFDIGIFACT(list.get(2), list.get(1), list.get(4), list.get(5));
                    } else {
                        getPDF(list.get(2), list.get(1), list.get(4), list.get(5));
                    }
                }

            } else if (factura.getClass().getSimpleName().equals("Factura")) {
                // EnviarFE replaces this placeholder response. EnviarFE can also throw the
                // IllegalStateException that buildDocumentoElectronico raises, and nothing in this
                // handler catches it.
                EnviarResponse er = new EnviarResponse();
                Factura f = (Factura) factura;
                er = EnviarFE(f);
                // Only a code of exactly "200" counts as success. The QR, authorization protocol,
                // CUFE and reception date from the response are then copied onto the row's own
                // Factura object before it is saved.
                if (er.getCodigo().getValue().equals("200")) {
                    f.setQr(er.getQr().getValue());
                    f.setProtocolo(er.getNroProtocoloAutorizacion().getValue());
                    f.setCufe(er.getCufe().getValue());
                    f.setRecepcion(er.getFechaRecepcionDGI().getValue());
                    // Sent with the branch and station of the settings, which its PDF/XML are asked by.
                    f.setSucursal(sucursal);
                    f.setEstacion(estacion);
                    // Saving happens only on success. On the warning path below nothing is stored,
                    // so the same invoice can be sent again.
                    fs.saveFE(f);
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Documento Procesado");
                    alert.setContentText("Documento: " + er.getCufe().getValue() + " generado correctamente");

                    alert.setHeaderText(null);
                    alert.showAndWait();

                    // The table's list still holds the same objects, which were changed in place,
                    // so refresh is what redraws the new CUFE and date in the row.
                    tvFacturas.refresh();
                } else {
                    // The service's code and message are shown together, for example "400 - "
                    // followed by the message text.
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Erorr al procesar Factura en DGI");
                    alert.setContentText(er.getCodigo().getValue() + " - "
                            + er.getMensaje().getValue());

                    alert.setHeaderText(null);
                    alert.showAndWait();
                }

            }
        }));

        // Only ENTER applies the client search; typing alone leaves the current filter unchanged.
        tfCliente.setOnKeyPressed(key -> {
            if (key.getCode().equals(KeyCode.ENTER)) {
                filtrarClientes();
            }
        });
    }

    /**
     * Always returns null; the outcome is reported through alerts and the saved file. One GET to
     * wsdl plus GetDocument asks for both formats. This method writes the PDF from ResponseData3,
     * and getXMLDIGIFACT writes the XML from ResponseData1 of the same reply shape.
     */
    public JSONArray getPDFDIGIFACT(String factura, String fe, String suc, String est) {
        try {

            String endpoint = wsdl + "GetDocument?CUFE=" + fe + "&RUC=" + ruc + "&FORMAT=XML|PDF&USERNAME=" + username;
            URL url = new URL(endpoint);

            // A new OkHttpClient is created on every call, and execute blocks the calling thread
            // until the reply arrives.
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", authdigifact)
                    .build();

            Response response = client.newCall(request).execute();

            int statusCode = response.code();

            // A 401 reply is treated as a missing key, and the alert walks the user to the
            // settings menu entry that generates it.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Sin Token DIGIFACT");
                alert.setContentText("Genere el Token del servicio en la configuración. " + "\n"
                        + "Menu:" + "\n"
                        + "-> Configuración" + "\n"
                        + "--> Configurar tipo de facturación" + "\n"
                        + "---> Generar Key");

                alert.setHeaderText(null);
                alert.showAndWait();

            } else if (statusCode == HttpURLConnection.HTTP_OK) {
                // Gson parses into raw Maps, so nested JSON arrays become Lists of Maps. Codigo
                // and Descripcion are cast to String, so the code must arrive as a JSON string to
                // compare against "0" and "1".
                String responseBody = response.body().string();
                Gson gson = new Gson();
                Map<String, Object> responseMap = gson.fromJson(responseBody, Map.class);
                List<Map<String, Object>> requestData = (List<Map<String, Object>>) responseMap.get("REQUEST_DATA");

                Map<String, Object> requestDatum = requestData.get(0);
                String responseCode = (String) requestDatum.get("Codigo");
                // "0" means the back end refused, and its Descripcion is shown. "1" means the
                // document is present. Any other code shows a generic message.
                if (responseCode.equals("0")) {
                    String responseMessage = (String) requestDatum.get("Descripcion");
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al Descargar PDF");
                    alert.setContentText(responseMessage);
                    alert.setHeaderText(null);
                    alert.showAndWait();

                } else if (responseCode.equals("1")) {
                    List<Map<String, Object>> responseData = (List<Map<String, Object>>) responseMap.get("RESPONSE");
                    Map<String, Object> responseDataMap = responseData.get(0);

                    // The path is relative to the working directory and named by the CUFE, so
                    // downloading the same document again overwrites the earlier file. mkdirs
                    // creates the pdf folder on first use.
                    File file = new File("./facturas/pdf/" + fe + ".pdf");
                    file.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        String b64 = (String) responseDataMap.get("ResponseData3");
                        // Bad base64 throws IllegalArgumentException. The inner catch prints it,
                        // so no file viewer is started, although an empty file may already have
                        // been created.
                        byte[] decoder = (Base64.getDecoder().decode(b64));
                        fos.write(decoder);
                        // Only an os.name of exactly "Mac OS X" uses open. Every other system,
                        // Linux included, is sent to explorer, and a start failure there is
                        // printed by the same inner catch.
                        String os = System.getProperty("os.name");
                        if (os.equals("Mac OS X")) {
                            Runtime.getRuntime().exec("open facturas/pdf/" + fe + ".pdf");
                        } else {
                            ProcessBuilder processBuilder = new ProcessBuilder("explorer", ".\\facturas\\pdf\\" + fe + ".pdf");
                            processBuilder.start();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String responseMessage = (String) requestDatum.get("Descripcion");
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al Descargar PDF");
                    alert.setContentText("Error desconocido");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }
            } else {
                // Any status other than 200 or 401 shows the HTTP reason phrase and also prints it
                // together with the code.
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Error al Descargar PDF");
                alert.setContentText(response.message());
                alert.setHeaderText(null);
                alert.showAndWait();
                System.out.println("********");
                System.out.println("Response body: " + response.message());
                System.out.println("OTHER CODE--> " + statusCode);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same flow as getPDFDIGIFACT but over HttpURLConnection, with ResponseData1 written to the
     * xml folder. Calling getResponseCode twice makes one request, because the connection caches
     * the status after the first call. Any exception is printed, and the method always returns
     * null.
     */
    public JSONArray getXMLDIGIFACT(String factura, String fe, String suc, String est) {
        try {

            String endpoint = wsdl + "GetDocument?CUFE=" + fe + "&RUC=" + ruc + "&FORMAT=XML|PDF&USERNAME=" + username;
            URL url = new URL(endpoint);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", authdigifact);

            // Get Response  
            if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Sin Token DIGIFACT");
                alert.setContentText("Genere el Token del servicio en la configuración. " + "\n"
                        + "Menu:" + "\n"
                        + "-> Configuración" + "\n"
                        + "--> Configurar tipo de facturación" + "\n"
                        + "---> Generar Key");
                alert.setHeaderText(null);
                alert.showAndWait();
            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                // Lines are joined without their line breaks. This is harmless for JSON, since
                // line breaks outside strings are insignificant.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;

                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                Gson gson = new Gson();
                String json = response.toString();
                Map<String, Object> responseMap = gson.fromJson(response.toString(), Map.class);
                List<Map<String, Object>> requestData = (List<Map<String, Object>>) responseMap.get("REQUEST_DATA");
                Map<String, Object> requestDatum = requestData.get(0);
                String responseCode = (String) requestDatum.get("Codigo");

                if (responseCode.equals("0")) {
                    String responseMessage = (String) requestDatum.get("Descripcion");
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Erorr al Descargar PDF");
                    alert.setContentText(responseMessage);
                    alert.setHeaderText(null);
                    alert.showAndWait();
                } else if (responseCode.equals("1")) {
                    List<Map<String, Object>> responseData = (List<Map<String, Object>>) responseMap.get("RESPONSE");
                    Map<String, Object> responseDataMap = responseData.get(0);

                    File file = new File("./facturas/xml/" + fe + ".xml");
                    file.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        String b64 = (String) responseDataMap.get("ResponseData1");
                        byte[] decoder = (Base64.getDecoder().decode(b64));
                        fos.write(decoder);
                        // Unlike the PDF path, the file is always opened with explorer, whatever
                        // the operating system.
                        ProcessBuilder processBuilder = new ProcessBuilder("explorer", ".\\facturas\\xml\\" + fe + ".xml");
                        processBuilder.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String responseMessage = (String) requestDatum.get("Descripcion");
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Erorr al Descargar PDF");
                    alert.setContentText("Error desconocido");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }
            } else {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Erorr al Descargar PDF");
                alert.setContentText(conn.getResponseMessage());
                alert.setHeaderText(null);
                alert.showAndWait();
                System.out.println("********");
                System.out.println("Response body: " + conn.getResponseMessage());
                System.out.println("OTHER CODE--> " + conn.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Asks the configured POST service for the PDF of a document that was sent with a given
     * number, branch and station, then saves and opens it. It always returns null.
     */
    public JSONArray getPDF(String factura, String fe, String suc, String est) {
        try {
            // If either argument is null, both are replaced by the configured values. For example,
            // suc "002" with est null becomes the settings' branch and station, and "002" is
            // dropped.
            if (suc == null || est == null) {
                suc = this.sucursal;
                est = this.estacion;
            }
            // The body is {"datosDocumento":{...}}. tipoEmision and tipoDocumento are fixed to the
            // same "01" values that buildDocumentoElectronico sends, so the lookup matches
            // documents issued by this controller.
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();

            jo2.put("numeroDocumentoFiscal", factura);
            jo2.put("codigoSucursalEmisor", suc);
            jo2.put("puntoFacturacionFiscal", est);
            jo2.put("tipoEmision", "01");
            jo2.put("tipoDocumento", "01");
            jo.put("datosDocumento", jo2);

            String url = "";
            // prod only chooses between the production and test paths on the same host.
            if (prod) {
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
            con.setRequestProperty("tokenEmpresa", tokenEmpresa);
            con.setRequestProperty("tokenPassword", tokenPassword);
            con.setRequestMethod("POST");

            // The JSON is written to the request body. The later getResponseCode call completes
            // the request and reads the status.
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            wr.flush();

            //display what returns the POST request

            StringBuilder sb = new StringBuilder();
            // Only HTTP 200 is read. Any other status is printed to the console only, and the user
            // sees no alert.
            int HttpResult = con.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                String inline = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline += line + "\n";
                }
                br.close();

                // The result object is serialized with toString and parsed again, which yields an
                // equivalent JSONObject. codigo is compared with equals against the string "200",
                // so a numeric 200 in the reply would not match.
                JSONParser parse = new JSONParser();

                JSONObject data_obj = (JSONObject) parse.parse(inline);
                JSONObject data_result = (JSONObject) data_obj.get("DescargaPDFResult");

                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());

                if (json.get("codigo").equals("200")) {
                    // Same file rules as the other PDF download: a relative path named by fe, the
                    // folder created if missing, and an earlier file overwritten.
                    File file = new File("./facturas/pdf/" + fe + ".pdf");
                    file.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        String b64 = (String) json.get("documento");
                        byte[] decoder = (Base64.getDecoder().decode(b64));
                        fos.write(decoder);
                        String os = System.getProperty("os.name");

                        if (os.equals("Mac OS X")) {
                            Runtime.getRuntime().exec("open facturas/pdf/" + fe + ".pdf");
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
     * XML counterpart of getPDF. It has the same null fallback for branch and station, the same
     * request body and headers, and reads DescargaXMLResult. The decoded document goes to the xml
     * folder and is opened with explorer on every system.
     */
    public JSONArray getXML(String factura, String fe, String suc, String est) {
        try {
            if (suc == null || est == null) {
                suc = this.sucursal;
                est = this.estacion;
            }
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();

            jo2.put("numeroDocumentoFiscal", factura);
            jo2.put("codigoSucursalEmisor", suc);
            jo2.put("puntoFacturacionFiscal", est);
            jo2.put("tipoEmision", "01");
            jo2.put("tipoDocumento", "01");
            jo.put("datosDocumento", jo2);

            String url = "";
            if (prod) {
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
            con.setRequestProperty("tokenEmpresa", tokenEmpresa);
            con.setRequestProperty("tokenPassword", tokenPassword);
            con.setRequestMethod("POST");

            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            wr.flush();

            //display what returns the POST request
            StringBuilder sb = new StringBuilder();
            int HttpResult = con.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), "utf-8"));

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

                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());

                // The same string "200" check as in getPDF. A refusal reuses the PDF-worded alert
                // text even though this is the XML download.
                if (json.get("codigo").equals("200")) {
                    File file = new File("./facturas/xml/" + fe + ".xml");
                    file.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        String b64 = (String) json.get("documento");
                        byte[] decoder = (Base64.getDecoder().decode(b64));
                        fos.write(decoder);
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
     * The endpoint is set on every call, so a wsdl reloaded by visualize takes effect on the next
     * send without a new proxy. The shared document objects are filled first; the console line
     * reads the number back from datosTransaccion, so it must come after the build.
     */
    public EnviarResponse EnviarFE(Factura factura) {
        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, wsdl);

        buildDocumentoElectronico(factura);
        System.out.println("### Enviando Documento Fiscal: " + datosTransaccion.getNumeroDocumentoFiscal().getValue() + " ###");
        EnviarResponse enviarResponse = port.enviar(tokenEmpresa, tokenPassword, documentoElectronico);

        return enviarResponse;
    }

    /**
     * Fills the shared documentoElectronico from one invoice: client, transaction data, branch,
     * items, totals, payment and retention. The caller reads the result from the fields, not from
     * a return value.
     */
    private void buildDocumentoElectronico(Factura factura) {

        try {

            // A new Cliente is made per build, unlike the shared transaction and document objects.
            Cliente cliente = new Cliente();

            cliente.setTipoClienteFE(factory.createClienteTipoClienteFE(factura.getCliente().getType_client()));
            // Only client type exactly "04" takes this branch. It sends getCliente() as a foreign
            // identification number with a fixed identification type. In both branches Pais is
            // fixed to "PA", and PaisOtro is set only here.
            if ("04".equals(factura.getCliente().getType_client())) {
                cliente.setRazonSocial(factory.createClienteRazonSocial(factura.getCliente().getRazonSocial()));
                cliente.setTipoIdentificacion(factory.createClienteTipoIdentificacion("01"));
                cliente.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(factura.getCliente().getCliente()));
                cliente.setPaisExtranjero(factory.createClientePaisExtranjero(factura.getCliente().getCountry()));
                cliente.setTelefono1(factory.createClienteTelefono1(factura.getCliente().getTelefono()));
                cliente.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getCliente().getEmail()));
                cliente.setPais(factory.createClientePais("PA"));
                cliente.setPaisOtro(factory.createClientePaisOtro(""));
            } else {
                // An empty contributor type is replaced by "2". A null value is not equal to "",
                // so it is passed through to the factory unchanged.
                if (!"".equals(factura.getCliente().getType_contr())) {
                    cliente.setTipoContribuyente(
                            factory.createClienteTipoContribuyente(factura.getCliente().getType_contr())
                    );
                } else {
                    cliente.setTipoContribuyente(
                            factory.createClienteTipoContribuyente("2")
                    );
                }

                // For every type other than "04", the client's getCliente() value is sent as the
                // RUC, together with its check digit and the address and location codes.
                cliente.setNumeroRUC(factory.createClienteNumeroRUC(factura.getCliente().getCliente()));
                cliente.setDigitoVerificadorRUC(factory.createClienteDigitoVerificadorRUC(factura.getCliente().getDv()));
                cliente.setRazonSocial(factory.createClienteRazonSocial(factura.getCliente().getRazonSocial()));
                cliente.setCodigoUbicacion(factory.createClienteCodigoUbicacion(factura.getCliente().getCod_direccion()));
                cliente.setDireccion(factory.createClienteDireccion(factura.getCliente().getDireccion()));
                cliente.setCorregimiento(factory.createClienteCorregimiento(factura.getCliente().getCorr()));
                cliente.setDistrito(factory.createClienteDistrito(factura.getCliente().getDis()));
                cliente.setProvincia(factory.createClienteProvincia(factura.getCliente().getProv()));
                cliente.setTelefono1(factory.createClienteTelefono1(factura.getCliente().getTelefono()));
                cliente.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getCliente().getEmail()));
                cliente.setPais(factory.createClientePais("PA"));
                cliente.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(""));
                cliente.setPaisExtranjero(factory.createClientePaisExtranjero(""));
            }

            //**************** Datos de la Transacción **************************//
            //***************Cliente **************//	
            datosTransaccion.setCliente(factory.createCliente(
                    cliente)
            );

            //*********** Datos en la Transacción **************//
            datosTransaccion.setNumeroDocumentoFiscal(
                    factory.createDatosTransaccionNumeroDocumentoFiscal(factura.getNumero()));
            // Most transaction fields below are fixed literals. Only the number, the station, the
            // emission time and the comment come from the invoice or the settings, so the station
            // sent here and the branch set on documentoElectronico are what later downloads must
            // look up by.
            datosTransaccion.setTipoEmision(
                    factory.createDatosTransaccionTipoEmision("01"));
            datosTransaccion.setFechaInicioContingencia(
                    factory.createDatosTransaccionFechaInicioContingencia(""));
            datosTransaccion.setMotivoContingencia(
                    factory.createDatosTransaccionMotivoContingencia(""));
            datosTransaccion.setTipoDocumento(
                    factory.createDatosTransaccionTipoDocumento("01"));
            datosTransaccion.setPuntoFacturacionFiscal(
                    factory.createDatosTransaccionPuntoFacturacionFiscal(estacion));
            // The emission time is formatted at build time with the same pattern as
            // fechaHoyFormat, so it includes the literal offset suffix.
            datosTransaccion.setFechaEmision(
                    factory.createDatosTransaccionFechaEmision(fechaHoyFormat.format(new Date())));
            datosTransaccion.setFechaSalida(
                    factory.createDatosTransaccionFechaSalida(""));
            datosTransaccion.setNaturalezaOperacion(
                    factory.createDatosTransaccionNaturalezaOperacion("01"));
            datosTransaccion.setTipoOperacion(
                    factory.createDatosTransaccionTipoOperacion("1"));
            datosTransaccion.setDestinoOperacion(
                    factory.createDatosTransaccionDestinoOperacion("1"));
            datosTransaccion.setFormatoCAFE(
                    factory.createDatosTransaccionFormatoCAFE("1"));
            datosTransaccion.setEntregaCAFE(
                    factory.createDatosTransaccionEntregaCAFE("1"));
            datosTransaccion.setEnvioContenedor(
                    factory.createDatosTransaccionEnvioContenedor("1"));
            datosTransaccion.setProcesoGeneracion(
                    factory.createDatosTransaccionProcesoGeneracion("1"));
            datosTransaccion.setTipoVenta(
                    factory.createDatosTransaccionTipoVenta("1"));
            // The invoice comment is passed through unchanged as the free-text information field.
            datosTransaccion.setInformacionInteres(
                    factory.createDatosTransaccionInformacionInteres(factura.getComment()));

            //***************Documentos Referenciados **************//
            //Tag Principal 
            ListaDocsFiscalReferenciados listaDocsFiscalReferenciados = new ListaDocsFiscalReferenciados();

            //Documentos Fiscales Referenciados 
            //Refernciado 1
            DocFiscalReferenciado docFiscalReferenciado = new DocFiscalReferenciado();
            docFiscalReferenciado.setCufeFEReferenciada(
                    factory.createDocFiscalReferenciadoCufeFEReferenciada(""));
            docFiscalReferenciado.setFechaEmisionDocFiscalReferenciado(
                    factory.createDocFiscalReferenciadoFechaEmisionDocFiscalReferenciado(""));

            listaDocsFiscalReferenciados.getDocFiscalReferenciado().add(null);
            //agrega lista a datos en la transaccion
            datosTransaccion.setListaDocsFiscalReferenciados(factory.createListaDocsFiscalReferenciados(null));

            // The branch comes from the settings, not from the invoice. The send handler stores
            // the same value on the invoice after success, so downloads ask with a matching
            // branch.
            documentoElectronico.setCodigoSucursalEmisor(factory.createDocumentoElectronicoCodigoSucursalEmisor(sucursal));
            documentoElectronico.setTipoSucursal(factory.createDocumentoElectronicoTipoSucursal(""));

            //Datos de la Transaccion
            documentoElectronico.setDatosTransaccion(factory.createDatosTransaccion(datosTransaccion));

            //***************items**************//
            //items 
            ListaItems items = new ListaItems();

            // One Item per product line. Each line's price, tax and total are computed here from
            // the product's unit price, tax percentage and quantity; they are not read from the
            // invoice.
            factura.getProductos().stream().forEach((p) -> {
                Item item = new Item();
                item.setDescripcion(factory.createItemDescripcion(p.getProducto().getDescripcion()));
                item.setCodigo(factory.createItemCodigo(p.getProducto().getCodigo()));
                item.setUnidadMedida(factory.createItemUnidadMedida("und"));
                // "#.00" drops the leading zero for amounts under one, so 0.42 prints as ".42",
                // while "0.00" prints "0.42". That is why each amount below switches to df31 when
                // it is less than 1.
                DecimalFormat df = new DecimalFormat("#.00");
                DecimalFormat df31 = new DecimalFormat("0.00");

                // Worked example: price 2.00, quantity 3 and tax 7 give precioIt 6.0, valorITBMS
                // 6.0 × 7 / 100 = 0.42, and total 6.42. These are sent as "6.00", "0.42" (under
                // one, so df31) and "6.42".
                double precioIt = p.getProducto().getPrecio() * p.getCantidad();
                double valorITBMS = (precioIt * p.getProducto().getImpuesto()) / 100;
                double total = precioIt + valorITBMS;

                item.setCantidad(factory.createItemCantidad(df.format(p.getCantidad())));
                item.setFechaFabricacion(factory.createItemFechaFabricacion(""));
                item.setFechaCaducidad(factory.createItemFechaCaducidad(""));
                item.setInfoItem(factory.createItemInfoItem(p.getProducto().getDescripcion()));
                if (p.getProducto().getPrecio() < 1) {
                    item.setPrecioUnitario(factory.createItemPrecioUnitario(df31.format(p.getProducto().getPrecio())));
                } else {
                    item.setPrecioUnitario(factory.createItemPrecioUnitario(df.format(p.getProducto().getPrecio())));
                }
                // The discount is always "0.00" per item, whatever the invoice's own descuento is.
                item.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento("0.00"));
                if (precioIt < 1) {
                    item.setPrecioItem(factory.createItemPrecioItem(df31.format(precioIt)));
                } else {
                    item.setPrecioItem(factory.createItemPrecioItem(df.format(precioIt)));
                }
                item.setPrecioAcarreo(factory.createItemPrecioAcarreo("0.00"));
                item.setPrecioSeguro(factory.createItemPrecioSeguro(""));
                if (total < 1) {
                    item.setValorTotal(factory.createItemValorTotal(df31.format(total)));
                } else {
                    item.setValorTotal(factory.createItemValorTotal(df.format(total)));
                }

                //CODIGOS GTIN
                item.setCodigoGTIN(factory.createItemCodigoGTIN(""));
                item.setCantGTINCom(factory.createItemCantGTINCom(""));
                item.setCodigoGTINInv(factory.createItemCodigoGTINInv(""));
                item.setCantGTINComInv(factory.createItemCantGTINComInv(""));

                //Impuestos
                String typeImpuesto = "00";
                // The tax percentage is mapped by exact double equality: 7 to "01", 10 to "02", 15
                // to "03". Any other rate, such as 0 or 7.5, is sent as "00", while valorITBMS is
                // still computed from the actual percentage.
                double itbmsT = p.getProducto().getImpuesto();
                if (itbmsT == 7) {
                    typeImpuesto = "01";
                } else if (itbmsT == 10) {
                    typeImpuesto = "02";
                } else if (itbmsT == 15) {
                    typeImpuesto = "03";
                } else {
                    typeImpuesto = "00";
                }

                item.setTasaITBMS(factory.createItemTasaITBMS(typeImpuesto));
                if (valorITBMS < 1) {
                    item.setValorITBMS(factory.createItemValorITBMS(df31.format(valorITBMS)));
                } else {
                    item.setValorITBMS(factory.createItemValorITBMS(df.format(valorITBMS)));
                }

                //Impuesto Selectivo de Consumo (item)
                item.setTasaISC(factory.createItemTasaISC(""));
                item.setValorISC(factory.createItemValorISC(""));

                item.setCodigoCPBS(factory.createItemCodigoCPBS(""));
                item.setUnidadMedidaCPBS(factory.createItemUnidadMedidaCPBS(""));

                // Inserting at index 0 reverses the order, so products A, B, C are sent as C, B,
                // A.
                items.getItem().add(0, item);
            });

            documentoElectronico.setListaItems(factory.createListaItems(items));

            //***************Totales **************//    
            DecimalFormat df2 = new DecimalFormat("#.00");
            DecimalFormat df3 = new DecimalFormat("0.00");

            TotalesSubTotales totalesSubTotales = new TotalesSubTotales();
            // Counts product lines, not units. Three lines of five units each send "3".
            totalesSubTotales.setNroItems(factory.createTotalesSubTotalesNroItems(factura.getProductos().size() + ""));
            totalesSubTotales.setTiempoPago(factory.createTotalesSubTotalesTiempoPago("1"));
            totalesSubTotales.setTotalAcarreoCobrado(factory.createTotalesSubTotalesTotalAcarreoCobrado(""));
            totalesSubTotales.setTotalDescuento(factory.createTotalesSubTotalesTotalDescuento("0.00"));

            // The invoice totals come from the stored Factura values, not from the item sums
            // computed above, so any difference between the two is sent as is. Each amount uses
            // the same under-one switch between df3 and df2.
            if (factura.getTotal() < 1) {
                totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df3.format(factura.getTotal())));
                totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df3.format(factura.getTotal())));
                totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df3.format(factura.getTotal())));
            } else {
                totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df2.format(factura.getTotal())));
                totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df2.format(factura.getTotal())));
                totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df2.format(factura.getTotal())));
            }
            totalesSubTotales.setTotalISC(factory.createTotalesSubTotalesTotalISC(""));
            if (factura.getImpuesto() < 1) {
                totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df3.format(factura.getImpuesto())));
            } else {
                totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df2.format(factura.getImpuesto())));
            }
            if (factura.getImpuesto() < 1) {
                totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df3.format(factura.getImpuesto())));
            } else {
                totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df2.format(factura.getImpuesto())));
            }

            if (factura.getSubtotal() < 1) {
                totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df3.format(factura.getSubtotal())));
            } else {
                totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df2.format(factura.getSubtotal())));
            }

            totalesSubTotales.setVuelto(factory.createTotalesSubTotalesVuelto("0.00"));
            totalesSubTotales.setValorSeguroCobrado(factory.createTotalesSubTotalesValorSeguroCobrado(""));

            //Forma de Pago
            FormaPago formaPago = new FormaPago();
            ListaFormaPago listaFormaPago = new ListaFormaPago();

            // A null payment type becomes "", which matches no named type and falls through to the
            // credit check.
            String tipoPago = factura.getTipoPago() == null ? "" : factura.getTipoPago();

            // Named types are tested first, so credit only counts when none of them matches. For
            // example, "Efectivo" with pagoCredito true still sends "02", and an unknown type
            // without credit keeps "99".
            String pagoF = "99";
            if (tipoPago.equals("Efectivo")) {
                pagoF = "02";
            } else if (tipoPago.equals("Cheque")) {
                pagoF = "09";
            } else if (tipoPago.equals("TC")) {
                pagoF = "03";
            } else if (tipoPago.equals("Tarjeta Debito")) {
                pagoF = "04";
            } else if (tipoPago.equals("ACH")) {
                pagoF = "08";
            } else if (Boolean.TRUE.equals(factura.getPagoCredito())) {
                pagoF = "01";
            }
            formaPago.setFormaPagoFact(factory.createFormaPagoFormaPagoFact(pagoF));
            // The whole invoice total is reported as a single paid installment in the only
            // FormaPago entry.
            if (factura.getTotal() < 1) {
                formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df3.format(factura.getTotal())));
            } else {
                formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df2.format(factura.getTotal())));
            }

            // Only code "99" gets a fixed description text; every mapped type sends an empty
            // description.
            if (pagoF.equals("99")) {
                formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago("Pago mediante plataforma Yappy"));
            } else {
                formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago(""));
            }

            listaFormaPago.getFormaPago().add(0, formaPago);
            totalesSubTotales.setListaFormaPago(factory.createListaFormaPago(listaFormaPago));

            // The retention is fixed to code "8" with a zero amount on every document.
            Retencion retencion = new Retencion();
            retencion.setCodigoRetencion(
                    factory.createRetencionCodigoRetencion("8"));
            retencion.setMontoRetencion(
                    factory.createRetencionMontoRetencion("0.00"));

            totalesSubTotales.setRetencion(factory.createRetencion(retencion));

            documentoElectronico.setTotalesSubTotales(factory.createTotalesSubTotales(totalesSubTotales));

        } catch (Exception e) {
            // Any exception while filling is printed and rethrown wrapped in
            // IllegalStateException, so EnviarFE never sends after a failed build. The shared
            // objects may be left partly filled until the next build overwrites them.
            System.out.println("Exception :" + e.toString());
            throw new IllegalStateException("No se pudo construir el documento electrónico", e);
        }
    }

    /**
     * Sets the stage that the details dialog uses as its owner.
     */
    public void setStage(Stage temp) {
        this.primaryStage = temp;
    }

    /**
     * Keeps rows whose client name contains the trimmed search text, ignoring case. Empty text
     * matches every row, because every string contains "". Requires filter to have been created by
     * visualize or loadData.
     */
    private void filtrarClientes() {

        filter.setPredicate(c -> {
            cma.gestionpos.model.Cliente cl = c.getCliente();
            return cl.getRazonSocial().toLowerCase().contains(tfCliente.getText().trim().toLowerCase());
        });

    }

    /**
     * A cancelled dialog returns null and nothing is written. The export uses the table's current
     * items, which is the filtered view, so only rows shown now are exported.
     */
    @FXML
    void downloadCSV(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Guardar archivo CSV");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Archivo CSV", "*.csv"));
        File file = fileChooser.showSaveDialog(new Stage());
        if (file != null) {
            String filePath = file.getAbsolutePath();
            exportToCSV(tvFacturas.getItems(), filePath);
        }
    }

    /**
     * Writes a 15-column header and then one line per invoice. FileWriter replaces any existing
     * file at filePath. Success or IOException is reported through showInfo or showError and
     * echoed to the console.
     */
    public void exportToCSV(List<Factura> facturas, String filePath) {
        try (FileWriter writer = new FileWriter(filePath)) {
            writer.write("Número,Cliente,RUC,DV,Email,Fecha,Subtotal,ITBMS,Descuento,Total,Tipo Pago,Sucursal,Estación,CUFE,QR" + "\n");

            for (Factura factura : facturas) {

                String id = factura.getNumero();
                String CUFE = factura.getCufe();
                String cliente = factura.getCliente().getRazonSocial();
                // Only commas in the client name are removed. Other text fields are written as
                // they are, and a null string value appears as the text "null".
                cliente = cliente.replace(",", "");
                String ruc = factura.getCliente().getCliente();
                String dv = factura.getCliente().getDv();
                String email = factura.getCliente().getEmail();
                String fecha = factura.getFecha() + "";
                String pago = factura.getTipoPago();
                double subtotal = factura.getSubtotal();
                double itbms = factura.getImpuesto();
                double total = factura.getTotal();
                double descuento = factura.getDescuento();
                String sucursal = factura.getSucursal();
                String estacion = factura.getEstacion();
                String qr = factura.getQr();

                // Amounts use %.2f, so a subtotal of 12.5 is written as "12.50". The fields follow
                // the same order as the header line.
                writer.write(String.format("%s,%s,%s,%s,%s,%s,%.2f,%.2f,%.2f,%.2f,%s,%s,%s,%s,%s\n", id, cliente, ruc, dv, email, fecha, subtotal, itbms, descuento, total, pago, sucursal, estacion, CUFE, qr));
            }

            writer.flush();
            showInfo("Exportar facturas", "Se ha exportado a un archivo CSV correctamente.");
            System.out.println("Se ha exportado la clase a un archivo CSV correctamente.");
        } catch (IOException e) {
            showError("Exportar facturas", "Error al exportar a un archivo CSV.");
            System.err.println("Error al exportar la clase a un archivo CSV: " + e.getMessage());
        }
    }

    @Override
    public void visualize(Parent parent) {
        // The base class is shown first, then the search controls are cleared, so every show
        // starts from the full list of invoices that are not credit notes.
        super.visualize(parent);
        fechaInicio.setValue(null);
        fechaFinal.setValue(null);
        tfCliente.setText("");
        ObservableList<Factura> items = FXCollections.observableArrayList(fs.findNotaCreditoFalse());
        //Crear una "Vista filtrada de una lista observable"
        filter = new FilteredList(items);
        //El FilteredList permite que asociemos un predicado para cada elemento, para que podamos controlar
        //que elementos mostramos y cuáles no. Al crearlo, por defecto, todos los elementos se mostrarán.
        filter.setPredicate(c -> true);
        tvFacturas.setItems(filter);

        // Settings are read again on every show, so changes made in configuration reach the
        // downloads and the next EnviarFE once this view is shown again.
        wsdl = this.mainController.getWsdl();
        tokenEmpresa = this.mainController.getToken();
        tokenPassword = this.mainController.getTokenPass();
        sucursal = this.mainController.getSucursal();
        estacion = this.mainController.getEstacion();
        pac = this.mainController.getPac();
        prod = this.mainController.getProd();
        ruc = this.mainController.getRUC();
        authdigifact = this.mainController.getAuthDigifact();
        username = this.mainController.getUsername();
    }

    /**
     * Reloads the table from fs.findFacturasFecha for the picked range and resets the filter as
     * visualize does. Either date may be null and is passed through as it is. Any failure is
     * printed and reported in an error dialog on parent, which must be a StackPane for the cast to
     * succeed.
     */
    private void loadData(Parent parent) {
        try {
            LocalDate fi = fechaInicio.getValue();
            LocalDate ff = fechaFinal.getValue();
            ObservableList<Factura> items = FXCollections.observableArrayList(fs.findFacturasFecha(fi, ff));
            //Crear una "Vista filtrada de una lista observable"
            filter = new FilteredList(items);
            //El FilteredList permite que asociemos un predicado para cada elemento, para que podamos controlar
            //que elementos mostramos y cuáles no. Al crearlo, por defecto, todos los elementos se mostrarán.
            filter.setPredicate(c -> true);
            tvFacturas.setItems(filter);
        } catch (Exception ex) {
            ex.printStackTrace();
            Dialogs.error((StackPane) parent, "Error leer los datos", "No se ha podido conectar a la base de datos.");
        }
    }

    @FXML
    private void onCargarDatos(ActionEvent event) {
        // parent is not declared in this class, so it comes from BaseController; it is the node
        // the error dialog in loadData is shown on.
        loadData(parent);
    }

    @FXML
    private void onRegistrarFactura(ActionEvent event) {
        // Switches the main window to the view registered as "archivoFacturaFE" rather than
        // opening a dialog.
        mainController.showView("archivoFacturaFE");
    }
}
