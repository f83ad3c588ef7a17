/*
 * Lists credit notes in a table that can be filtered by client name, opens their details, submits
 * a note to DGI over SOAP, and downloads its PDF or XML. visualize loads the notes from
 * FacturaService and copies connection settings from mainController into plain fields. The send
 * and download handlers read those fields when clicked, so they only see real values after
 * visualize has run. The fe column's handler routes a download request to one of two HTTP
 * protocols, chosen by pac, or routes a Factura to EnviarFE. EnviarFE fills the reused
 * documentoElectronico and calls the port. Each download decodes base64 into ./nc/xml or ./nc/pdf
 * and opens the file with the desktop viewer.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.CustomActionTableCell1;
import cma.gestionpos.gui.CustomActionTableCellFE;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.service.FacturaService;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextField;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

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
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.Event;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.xml.ws.BindingProvider;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.datacontract.schemas._2004._07.services.EnviarResponse;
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

/**
 *
 * Controlador de la vista que lista las notas de crédito, muestra sus detalles,
 * las envía a la DGI y descarga sus documentos PDF/XML.
 */
@Component
public class ListaNotasCreditoFEController extends BaseController implements Initializable {

    /**
     * FacturaService supplies the note lists shown in the table and the referenced invoice lookup
     * used while building a submission. Its saveFE stores the DGI response fields after a
     * successful send.
     */
    @Autowired
    private FacturaService fs;
    @FXML
    private TableView<Factura> tvFacturas;
    @FXML
    private TableColumn<Factura, String> tcNo;
    @FXML
    private TableColumn<Factura, String> tcNo2;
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
    /**
     * Only a cell factory is installed for this column and for fe; each cell draws an action
     * button instead of a row value.
     */
    @FXML
private TableColumn<Factura, Boolean> tcAccion;
 @FXML
    private JFXDatePicker fechaInicio;
    @FXML
    private JFXDatePicker fechaFinal;
@FXML
    private JFXTextField tfCliente;
/**
 * Its cells hand the handler in initialize either a download request list or the row's Factura to
 * send.
 */
@FXML
private TableColumn<Factura, String> fe;
    /**
     * Owner window for detail dialogs; setStage sets it, and the details handler calls setStage
     * again with each dialog it opens.
     */
    private Stage primaryStage;
    
    /**
     * These settings start blank and are filled from mainController in visualize. wsdl is both the
     * SOAP endpoint for EnviarFE and the base URL prefix of the *DIGIFACT download requests. The
     * tokens go out as SOAP arguments or HTTP headers, sucursal and estacion go into request
     * bodies, and pac picks the download protocol.
     */
    String wsdl = "";
    String tokenEmpresa = "";
    String tokenPassword = "";
    String sucursal = "";
    String estacion = "";
    String pac = "";
    String authdigifact = "";
    String username = "";
    String ruc = "";
    /**
     * Picks the production path or the other path of the same host in getXML and getPDF.
     */
    boolean prod = false;
/**
 * The SOAP service and its port are created once per controller. bindingProvider is the same port
 * object viewed as a BindingProvider, so EnviarFE can point it at wsdl before each call.
 */
Service service = new Service();
IService port = service.getBasicHttpBindingIService();
 BindingProvider bindingProvider = (BindingProvider) port;
/**
 * These are single instances reused by every send. buildDocumentoElectronico overwrites their
 * fields each time, so the document passed to enviar is the one built just before it in EnviarFE.
 */
DocumentoElectronico documentoElectronico = new DocumentoElectronico();
DatosTransaccion datosTransaccion = new DatosTransaccion();
ObjectFactory factory = new ObjectFactory();
Date fechaHoy = new Date();
/**
 * The pattern quotes the offset, so the text always ends in "-05:00" whatever the JVM time zone
 * is, while the date and time fields come from the default zone. fechaE is formatted once, at
 * construction, and keeps that moment.
 */
SimpleDateFormat fechaHoyFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
String fechaE = fechaHoyFormat.format(fechaHoy);
    
    /**
     * Wraps the currently loaded list. visualize and loadData replace it, and filtrarClientes only
     * changes its predicate, so it has to exist before Enter is pressed in tfCliente.
     */
    private FilteredList<Factura> filter;

    /**
     * Wires the columns and the two action cells. Each value factory wraps a Factura getter in a
     * fresh property every time a cell asks for it. The table therefore does not notice later
     * changes to a Factura until refresh is called.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tvFacturas.setEditable(true);
        tcNo.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNumero()));
        tcNo2.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCufe()));
        // Every Factura needs a non-null Cliente; a null one throws while the cell is being
        // rendered.
        tcCliente.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCliente().getRazonSocial()));
        tcFecha.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().getFecha()));
        tcMonto.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getSubtotal()).asObject());
        tcITBMS.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getImpuesto()).asObject());
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotal()).asObject());
        tcMonto.setCellFactory(column -> new MoneyTableCell<>());
        tcITBMS.setCellFactory(column -> new MoneyTableCell<>());
        tcTotal.setCellFactory(column -> new MoneyTableCell<>());
              // The details button loads DetalleNotaCredito.fxml and hands the row's Factura to
              // its controller through showCliente. It then shows the result as an
              // application-modal window owned by primaryStage.
              tcAccion.setCellFactory(column -> new CustomActionTableCell1<>("Ver Detalles", factura -> {
            try {
                FXMLLoader fl = new FXMLLoader();
                fl.setLocation(getClass().getResource("/cma/gestionpos/fxml/DetalleNotaCredito.fxml"));
                // load must run before getRoot and getController, because both stay null until the
                // FXML has been parsed.
                fl.load();
                Parent root = fl.getRoot();
                Stage modal_dialog = new Stage(StageStyle.DECORATED);
                modal_dialog.initModality(Modality.APPLICATION_MODAL);
                modal_dialog.initOwner(primaryStage);
                modal_dialog.setTitle("Detalles de la nota de crédito");
                Scene scene = new Scene(root);

                DetalleNotaCreditoController t1 = (DetalleNotaCreditoController) fl.getController();
                t1.showCliente(factura);
                // setStage replaces primaryStage with this dialog, so the next details window
                // opened is owned by this dialog rather than by the earlier owner.
                setStage(modal_dialog);
                modal_dialog.setScene(scene);
                modal_dialog.show();

            } catch (IOException ex) {
                // A missing or broken FXML is only logged; no window opens and the table is left
                // as it was.
                Logger.getLogger(ListaNotasCreditoFEController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }));
        
        // La celda entrega una lista para descargar PDF/XML o la factura para enviarla a la DGI
        fe.setCellFactory(column -> new CustomActionTableCellFE("Enviar DGI", factura -> {
            // Dispatch is on the payload's runtime class name: an ArrayList is a download request
            // and a Factura is a send request. Any other payload falls through and nothing
            // happens.
            if(factura.getClass().getSimpleName().equals("ArrayList")){
                // The list is read by position. Index 0 is the format ("XML" or "PDF"), 1 is
                // passed as the CUFE and file name, and 2 as the document number. Indexes 4 and 5
                // go only to the *DIGIFACT variants, and 6 is the type whose nullness chooses
                // tipoDocumento in getXML and getPDF.
                List<String> list = (List<String>)factura;
                if(list.get(0).equals("XML")){
                    // pac chooses the protocol: a GET keyed by CUFE through the *DIGIFACT methods,
                    // or otherwise a JSON POST keyed by document number.
                    if(pac.equals("DIGIFACT")){
                        getXMLDIGIFACT(list.get(2),list.get(1),list.get(4),list.get(5));
                    }else{
                        getXML(list.get(2),list.get(1),list.get(6));
                    }
                }else if(list.get(0).equals("PDF")){
                    if(pac.equals("DIGIFACT")){
                        getPDFDIGIFACT(list.get(2),list.get(1),list.get(4),list.get(5));
                    }else{
                        getPDF(list.get(2),list.get(1),list.get(6));
                    }
                }
            }else if(factura.getClass().getSimpleName().equals("Factura")){
                // The placeholder response is replaced by EnviarFE's result at once. If building
                // the document fails, EnviarFE throws IllegalStateException and the handler exits
                // without showing a dialog.
                EnviarResponse er = new EnviarResponse();
                Factura f = (Factura)factura;
                er = EnviarFE(f);
                // Only the code "200" counts as accepted. The returned QR, authorization protocol,
                // CUFE and DGI reception date are copied onto the row's Factura, estado is set to
                // 1, and the record is saved before the dialog appears, so it stays stored even if
                // the user just closes the dialog.
                if(er.getCodigo().getValue().equals("200")){
                    f.setQr(er.getQr().getValue());
                    f.setProtocolo(er.getNroProtocoloAutorizacion().getValue());
                    f.setCufe(er.getCufe().getValue());
                    f.setRecepcion(er.getFechaRecepcionDGI().getValue());
                    f.setEstado(1);
                    fs.saveFE(f);
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Nota de Crédito Procesada");
                    alert.setHeaderText("CUFE: "+er.getCufe().getValue());

                    // Both buttons are fixed at 160 by 80 so they stack as equal blocks in the
                    // VBox that replaces the alert's content.
                    Button btnPDF = new Button("Descargar PDF");
                    Button btnXML = new Button("Descargar XML");
                    btnPDF.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILE_PDF_ALT, "16"));
                    btnXML.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.FILE_XML, "16"));
                    btnPDF.setMaxWidth(160);
                    btnPDF.setMinWidth(160);
                    btnPDF.setMaxHeight(80);
                    btnPDF.setMinHeight(80);
                    btnXML.setMaxWidth(160);
                    btnXML.setMinWidth(160);
                    btnXML.setMaxHeight(80);
                    btnXML.setMinHeight(80);
                    btnPDF.setStyle("-fx-font-size:14px;");
                    btnXML.setStyle("-fx-font-size:14px;");

                    // Each button reads the number, CUFE and type from f when clicked, after the
                    // response fields were copied onto it, so the download uses the CUFE just
                    // returned.
                    btnPDF.setOnAction(new EventHandler() {
                        @Override
                        public void handle(Event event) {
                            getPDF(f.getNumero(),f.getCufe(),f.getTypeNC());
                        }
                    });

                    btnXML.setOnAction(new EventHandler() {
                        @Override
                        public void handle(Event event) {
                            getXML(f.getNumero(),f.getCufe(),f.getTypeNC());
                        }
                    });

                    VBox root = new VBox();
                    root.setAlignment(Pos.CENTER);
                    root.setSpacing(10);
                    root.setPadding(new Insets(10));
                    root.getChildren().addAll(btnPDF, btnXML);

                    alert.getDialogPane().setContent(root);
                    alert.showAndWait();
                    // The column values were copied into fresh properties when the cells were
                    // drawn, so without refresh the CUFE column would keep showing the value from
                    // before the send.
                    tvFacturas.refresh();
                }else{
                    // Any other code is shown together with the service's message; the Factura is
                    // neither changed nor saved.
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Erorr al procesar Factura en DGI");
                    alert.setContentText(er.getCodigo().getValue()+" - "+er.getMensaje().getValue());
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }
            }
        }));
        
        
        // Filtering runs only when Enter is pressed, not on every keystroke.
        tfCliente.setOnKeyPressed((KeyEvent key) -> {
            if (key.getCode().equals(KeyCode.ENTER)) {
                filtrarClientes();
            }
        });
    }
    
    
    /**
     * Downloads the XML for a CUFE with a GET to wsdl plus "GetDocument", putting CUFE, ruc and
     * username in the query and authdigifact in the Authorization header. The JSON reply carries
     * REQUEST_DATA[0].Codigo. When that code is "1", the base64 payload in
     * RESPONSE[0].ResponseData1 is written to ./nc/xml/<CUFE>.xml and opened. Every path returns
     * null; problems surface only as alerts or printed traces.
     */
    public JSONArray getXMLDIGIFACT(String factura, String fe, String suc, String est){
        try{
            String endpoint = this.wsdl+"GetDocument?CUFE="+fe+"&RUC="+ruc+"&FORMAT=XML|PDF&USERNAME="+username;
            URL url = new URL(endpoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", this.authdigifact);
            
            // A 401 is treated as a missing token, and the alert tells the user where to generate
            // it. The first getResponseCode call is what actually performs the request.
            if(conn.getResponseCode()==401){
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Sin Token DIGIFACT");
                alert.setContentText("Genere el Token del servicio en la configuración. \nMenu:\n-> Configuración\n--> Configurar tipo de facturación\n---> Generar Key");
                alert.setHeaderText(null);
                alert.showAndWait();
            }else if(conn.getResponseCode()==200){
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                
                Gson gson = new Gson();
                String json = response.toString();
                // Gson reads the body into plain Maps and Lists, hence the unchecked casts. A
                // missing REQUEST_DATA or an empty list throws, which lands in the outer catch and
                // is only printed.
                Map<String, Object> responseMap = gson.fromJson(response.toString(), Map.class);

                List<Map<String, Object>> requestData = (List<Map<String, Object>>) responseMap.get("REQUEST_DATA");
                Map<String, Object> requestDatum = requestData.get(0);
                String responseCode = (String) requestDatum.get("Codigo");
                
                // Codigo "0" shows the service's Descripcion, "1" means the document came back,
                // and any other value gets a generic message.
                if(responseCode.equals("0")){
                    String responseMessage = (String) requestDatum.get("Descripcion");
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Erorr al Descargar PDF");
                    alert.setContentText(responseMessage);
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }else if(responseCode.equals("1")){
                    List<Map<String, Object>> responseData = (List<Map<String, Object>>) responseMap.get("RESPONSE");
                    Map<String, Object> responseDataMap = responseData.get(0);
                    // archivoEnCarpeta throws IOException when the CUFE would place the file
                    // outside ./nc/xml; that exception reaches the outer catch. mkdirs creates the
                    // folder on first use.
                    File file = archivoEnCarpeta("./nc/xml", fe+".xml");
                    file.getParentFile().mkdirs();
                    try(FileOutputStream fos = new FileOutputStream(file))
                    {
                        // ResponseData1 carries the XML; getPDFDIGIFACT reads ResponseData3 from
                        // the same reply shape.
                        String b64 = (String) responseDataMap.get("ResponseData1");
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        fos.write(decoder);

                        // The written file is opened with "open" when os.name is exactly "Mac OS
                        // X", and with "explorer" on any other system.
                        String os = System.getProperty("os.name");
                        if (os.equals("Mac OS X")) {
                          new ProcessBuilder("open", file.getPath()).start();
                        }else{
                          ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                          processBuilder.start();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else{
                    String responseMessage = (String) requestDatum.get("Descripcion");
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Erorr al Descargar PDF");
                    alert.setContentText("Error desconocido");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }
            }else{
                    // Any other HTTP status shows the status message in an alert and prints it
                    // along with the code.
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Erorr al Descargar PDF");
                    alert.setContentText(conn.getResponseMessage());
                    alert.setHeaderText(null);
                    alert.showAndWait();
                
                System.out.println("********");
                System.out.println("Response body: " + conn.getResponseMessage());
                System.out.println("OTHER CODE--> "+conn.getResponseCode());
                
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        
        
        return null;
    }
    
    /**
     * Handles the request and the reply the same way as getXMLDIGIFACT, but sends through OkHttp.
     * It takes the PDF from RESPONSE[0].ResponseData3 and saves it as ./nc/pdf/<CUFE>.pdf. Every
     * path returns null.
     */
    public JSONArray getPDFDIGIFACT(String factura, String fe, String suc, String est){
        try{
            String endpoint = this.wsdl+"GetDocument?CUFE="+fe+"&RUC="+ruc+"&FORMAT=XML|PDF&USERNAME="+username;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("Authorization", this.authdigifact)
                .build();
            // execute blocks the calling thread until the reply arrives or the call fails.
            Response response = client.newCall(request).execute();
            
            int responseCode = response.code();
            
            if(responseCode==401){
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Sin Token DIGIFACT");
                alert.setContentText("Genere el Token del servicio en la configuración. \nMenu:\n-> Configuración\n--> Configurar tipo de facturación\n---> Generar Key");
                alert.setHeaderText(null);
                alert.showAndWait();
            }else if(responseCode==200){
                // An OkHttp body can be read only once, so responseBody is the single copy that
                // gets parsed below.
                String responseBody = response.body().string();
                
                Gson gson = new Gson();
                Map<String, Object> responseMap = gson.fromJson(responseBody, Map.class);

                List<Map<String, Object>> requestData = (List<Map<String, Object>>) responseMap.get("REQUEST_DATA");
                Map<String, Object> requestDatum = requestData.get(0);
                String responseCode2 = (String) requestDatum.get("Codigo");
                
                // The same code rules apply as in the XML variant: "0" shows Descripcion, "1"
                // saves the file, and anything else shows a generic message.
                if(responseCode2.equals("0")){
                    String responseMessage = (String) requestDatum.get("Descripcion");
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al Descargar PDF");
                    alert.setContentText(responseMessage);
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }else if(responseCode2.equals("1")){
                    List<Map<String, Object>> responseData = (List<Map<String, Object>>) responseMap.get("RESPONSE");
                    Map<String, Object> responseDataMap = responseData.get(0);
                    // The same folder rule applies: a CUFE that resolves outside ./nc/pdf throws
                    // before anything is written.
                    File file = archivoEnCarpeta("./nc/pdf", fe+".pdf");
                    file.getParentFile().mkdirs();
                    try(FileOutputStream fos = new FileOutputStream(file))
                    {
                        String b64 = (String) responseDataMap.get("ResponseData3");
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        fos.write(decoder);

                        String os = System.getProperty("os.name");
                        if (os.equals("Mac OS X")) {
                          new ProcessBuilder("open", file.getPath()).start();
                        }else{
                          ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                                        processBuilder.start();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else{
                    String responseMessage = (String) requestDatum.get("Descripcion");
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al Descargar PDF");
                    alert.setContentText("Error desconocido");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }
            }else{
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Error al Descargar PDF");
                alert.setContentText(response.message());
                alert.setHeaderText(null);
                alert.showAndWait();
                System.out.println("********");
                System.out.println("Response body: " + response.message());
                System.out.println("OTHER CODE--> "+responseCode);
                
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        
        
        return null;
    }
    
    /**
     * Sets the owner window for detail dialogs opened after this call.
     */
    public void setStage(Stage temp) {
        primaryStage = temp;
    }

    /**
     * Builds carpeta/nombre and rejects a name whose canonical path is the folder itself or lies
     * outside it. Example: carpeta "./nc/pdf" with nombre "../x.pdf" resolves to ./nc/x.pdf, which
     * does not start with the canonical ./nc/pdf, so IOException is thrown. Path.startsWith
     * compares whole name elements, so a sibling such as ./nc/pdf2 does not pass. The
     * non-canonical File is returned, and the folder need not exist yet.
     */
    private static File archivoEnCarpeta(String carpeta, String nombre) throws IOException {
        File base = new File(carpeta).getCanonicalFile();
        File file = new File(carpeta, nombre);
        File destino = file.getCanonicalFile();
        if (!destino.toPath().startsWith(base.toPath()) || destino.equals(base)) {
            throw new IOException("Nombre de archivo no válido: " + nombre);
        }
        return file;
    }
    
    /**
     * Keeps the rows whose client razonSocial contains the trimmed text, ignoring case; for
     * example " ABC " matches "xabcx". It needs filter to be set by visualize or loadData first,
     * and a null razonSocial throws inside the predicate.
     */
    private void filtrarClientes(){
        filter.setPredicate((c) -> {
            Cliente cl = c.getCliente();
            return cl.getRazonSocial().toLowerCase().contains(tfCliente.getText().trim().toLowerCase());
        });
    }

    /**
     * Downloads a note's XML by document number. It POSTs {"datosDocumento": {...}} with sucursal,
     * estacion, tipoEmision "01" and tipoDocumento, and sends tokenEmpresa and tokenPassword as
     * headers. When an HTTP 200 reply has DescargaXMLResult.codigo equal to "200", its base64
     * documento is written to ./nc/xml/<fe>.xml and opened. fe serves only as the file name. The
     * method returns null.
     */
    public JSONArray getXML(String factura, String fe, String type){
        try{
            JSONObject jo = new JSONObject();
            JSONObject jo2= new JSONObject();
            jo2.put("numeroDocumentoFiscal", factura);
            jo2.put("codigoSucursalEmisor", this.sucursal);
            jo2.put("puntoFacturacionFiscal", this.estacion);
            jo2.put("tipoEmision", "01");
            // A null type sends tipoDocumento "04"; any non-null value sends "06".
            if(type!=null){
                jo2.put("tipoDocumento", "06");
            }else{
                jo2.put("tipoDocumento", "04");
            }
            
            jo.put("datosDocumento", jo2);
            String url ="";
            if(this.prod){
                url = "http://203.0.113.10/api/prod/descarga_xml";
            }else{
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
            // The method has to be set before getOutputStream, which opens the connection; setting
            // it afterwards throws.
            con.setRequestMethod("POST");
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            // flush pushes the JSON out before getResponseCode waits for the reply. The writer
            // uses the platform default charset, while the reply is read as UTF-8.
            wr.flush();
            StringBuilder sb = new StringBuilder();
            int HttpResult = con.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                // The body is joined back together with newline separators before it is parsed.
                String inline="";
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline += line + "\n";
                }
                br.close();
                
                JSONParser parse = new JSONParser(); 
                JSONObject data_obj = (JSONObject) parse.parse(inline);
                
                JSONObject data_result = (JSONObject) data_obj.get("DescargaXMLResult");

                System.out.println(data_result);
                
                // The result is parsed again from its own text, which gives an equivalent
                // JSONObject. A reply without DescargaXMLResult leaves data_result null, and this
                // call then throws into the outer catch.
                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());

                // Success requires codigo to be the string "200"; a missing codigo throws into the
                // outer catch.
                if (json.get("codigo").equals("200")) {
                    File file = archivoEnCarpeta("./nc/xml", fe+".xml");
                    file.getParentFile().mkdirs();
                    try(FileOutputStream fos = new FileOutputStream(file))
                    {
                        String b64 = (String) json.get("documento");
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        fos.write(decoder);

                        String os = System.getProperty("os.name");
                        if (os.equals("Mac OS X")) {
                          new ProcessBuilder("open", file.getPath()).start();
                        }else{
                          ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                          processBuilder.start();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else{
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al generar PDF");
                    alert.setContentText("Error al generar PDF");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }
            } else {
                // Any non-200 HTTP status is only printed; the user gets no alert.
                System.out.println(con);
                System.out.println(con.getResponseMessage());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        
        
        return null;
    }
    
    /**
     * Sends the same request as getXML, to the descarga_pdf paths. The PDF comes from
     * DescargaPDFResult and is saved as ./nc/pdf/<fe>.pdf. Unlike getXML, a reply without
     * DescargaPDFResult is handled by showing its top-level "error" value in an alert.
     */
    public JSONArray getPDF(String factura, String fe, String type){
        try{
            JSONObject jo = new JSONObject();
            JSONObject jo2= new JSONObject();
            jo2.put("numeroDocumentoFiscal", factura);
            jo2.put("codigoSucursalEmisor", this.sucursal);
            jo2.put("puntoFacturacionFiscal", this.estacion);
            jo2.put("tipoEmision", "01");
            if(type!=null){
                jo2.put("tipoDocumento", "06");
            }else{
                jo2.put("tipoDocumento", "04");
            }
            
            
            jo.put("datosDocumento", jo2);
            String url ="";
            if(this.prod){
                url = "http://203.0.113.10/api/prod/descarga_pdf";
            }else{
                url = "http://203.0.113.10/api/descarga_pdf";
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
                String inline="";
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                    inline += line + "\n";
                }
                br.close();
                
                JSONParser parse = new JSONParser(); 
                JSONObject data_obj = (JSONObject) parse.parse(inline);
                System.out.println("data");
                System.out.println(data_obj);
                JSONObject data_result = (JSONObject) data_obj.get("DescargaPDFResult");

                System.out.println("data_result");
                System.out.println(data_result);
                // A missing DescargaPDFResult sends control to the error branch below instead of
                // throwing.
                if(data_result!=null){
                System.out.println("dentro del if");

                JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());

                if (json.get("codigo").equals("200")) {
                    File file = archivoEnCarpeta("./nc/pdf", fe+".pdf");
                    file.getParentFile().mkdirs();
                    try(FileOutputStream fos = new FileOutputStream(file))
                    {
                        String b64 = (String) json.get("documento");
                        byte[] decoder = Base64.getDecoder().decode(b64);
                        fos.write(decoder);

                        String os = System.getProperty("os.name");
                        if (os.equals("Mac OS X")) {
                          new ProcessBuilder("open", file.getPath()).start();
                        }else{
                          ProcessBuilder processBuilder = new ProcessBuilder("explorer", file.getPath());
                          processBuilder.start();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else{
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al generar PDF");
                    alert.setContentText("Error al generar PDF");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }
                }else{
                    // A reply that has neither DescargaPDFResult nor "error" makes get("error")
                    // return null, and toString then throws into the outer catch.
                    JSONObject jsonerr = (JSONObject) new JSONParser().parse(data_obj.toString());
                    String err = jsonerr.get("error").toString();
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Error al descargar");
                    alert.setContentText(err);
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }
            } else {
                System.out.println(con);
                System.out.println(con.getResponseMessage());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        
        
        return null;
    }
    
    /**
     * Points the port at the current wsdl, rebuilds the shared documentoElectronico from the note,
     * and sends it with both tokens through the SOAP enviar operation. The response comes back
     * unchecked, and the caller inspects its codigo. A build failure raises IllegalStateException
     * before any request is made.
     */
    public EnviarResponse EnviarFE(Factura factura){
        // The port was created with the WSDL's own address. Setting ENDPOINT_ADDRESS_PROPERTY on
        // every call makes it follow whatever wsdl visualize last loaded.
        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,wsdl);
        buildDocumentoElectronico(factura);
        EnviarResponse enviarResponse = port.enviar(tokenEmpresa, tokenPassword, documentoElectronico);
        return enviarResponse;
    }
    
    /**
     * Fills datosTransaccion and documentoElectronico in this order: client, transaction header,
     * referenced invoice, items, then totals and payment. Every value is sent as text. Amounts use
     * "#.00", but values below 1 use "0.00" so the leading zero stays: 0.4 becomes ".40" with the
     * first pattern and "0.40" with the second. Any exception is printed and rethrown as
     * IllegalStateException.
     */
    private void buildDocumentoElectronico(Factura factura){
            try {
                // A fresh Cliente of the service's schema type, not the app's model Cliente, is
                // built on every call.
                org.datacontract.schemas._2004._07.services_objcomprobante.Cliente cliente = new org.datacontract.schemas._2004._07.services_objcomprobante.Cliente();
                cliente.setTipoClienteFE(factory.createClienteTipoClienteFE(factura.getCliente().getType_client()));
                // For type_client "04", the foreign identification fields are filled (number from
                // getCliente, country from getCountry) and the RUC fields are left unset. Any
                // other type fills the RUC, check digit and address fields and sends the foreign
                // fields blank. Both branches send país "PA", and a null type_client throws here.
                if(factura.getCliente().getType_client().equals("04")){
                    cliente.setRazonSocial(factory.createClienteRazonSocial(factura.getCliente().getRazonSocial()));
                    cliente.setTipoIdentificacion(factory.createClienteTipoIdentificacion("01"));
                    cliente.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(factura.getCliente().getCliente()));
                    cliente.setPaisExtranjero(factory.createClientePaisExtranjero(factura.getCliente().getCountry()));
                    cliente.setTelefono1(factory.createClienteTelefono1(factura.getCliente().getTelefono()));
                    cliente.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getCliente().getEmail()));
                    
                    cliente.setPais(factory.createClientePais("PA"));
                    cliente.setPaisOtro(factory.createClientePaisOtro(""));
                }else{
                    // An empty type_contr falls back to "2"; a null one throws.
                    if(!factura.getCliente().getType_contr().equals("")){
                        cliente.setTipoContribuyente(factory.createClienteTipoContribuyente(factura.getCliente().getType_contr()));
                    }else{
                        cliente.setTipoContribuyente(factory.createClienteTipoContribuyente("2"));
                    }
                    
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

                
                datosTransaccion.setCliente(factory.createCliente(cliente));
                
                datosTransaccion.setNumeroDocumentoFiscal(factory.createDatosTransaccionNumeroDocumentoFiscal(factura.getNumero()));
                datosTransaccion.setTipoEmision(factory.createDatosTransaccionTipoEmision("01"));
                datosTransaccion.setFechaInicioContingencia(factory.createDatosTransaccionFechaInicioContingencia(""));
                datosTransaccion.setMotivoContingencia(factory.createDatosTransaccionMotivoContingencia(""));
                // The transaction carries the note's own number and estacion, with tipoEmision
                // "01" and tipoDocumento "04" fixed.
                datosTransaccion.setTipoDocumento(factory.createDatosTransaccionTipoDocumento("04"));
                datosTransaccion.setPuntoFacturacionFiscal(factory.createDatosTransaccionPuntoFacturacionFiscal(estacion));
                
                // The emission date is the moment of sending, with the same fixed "-05:00" suffix;
                // unlike fechaE, it is formatted fresh on each call.
                Date fechaHoy2 = new Date();
                SimpleDateFormat fechaHoyFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
                String fechaE2 = fechaHoyFormat2.format(fechaHoy2);
                datosTransaccion.setFechaEmision(factory.createDatosTransaccionFechaEmision(fechaE2));
                datosTransaccion.setFechaSalida(factory.createDatosTransaccionFechaSalida(""));
                datosTransaccion.setNaturalezaOperacion(factory.createDatosTransaccionNaturalezaOperacion("01"));
                datosTransaccion.setTipoOperacion(factory.createDatosTransaccionTipoOperacion("1"));
                datosTransaccion.setDestinoOperacion(factory.createDatosTransaccionDestinoOperacion("1"));
                datosTransaccion.setFormatoCAFE(factory.createDatosTransaccionFormatoCAFE("1"));
                datosTransaccion.setEntregaCAFE(factory.createDatosTransaccionEntregaCAFE("1"));
                datosTransaccion.setEnvioContenedor(factory.createDatosTransaccionEnvioContenedor("1"));
                datosTransaccion.setProcesoGeneracion(factory.createDatosTransaccionProcesoGeneracion("1"));
                datosTransaccion.setTipoVenta(factory.createDatosTransaccionTipoVenta("1"));
                datosTransaccion.setInformacionInteres(factory.createDatosTransaccionInformacionInteres(factura.getComment()));
                
                // The referenced invoice is looked up by the note's numeroFiscal. Its CUFE and
                // reception date, as saved after its own send, fill the single referenced
                // document. If no invoice is found, the null leads to IllegalStateException.
                Factura factReferencia = this.fs.findByNumeroFE(factura.getNumeroFiscal());
                
ListaDocsFiscalReferenciados listaDocsFiscalReferenciados = new ListaDocsFiscalReferenciados();
                DocFiscalReferenciado docFiscalReferenciado = new DocFiscalReferenciado();

                docFiscalReferenciado.setCufeFEReferenciada(factory.createDocFiscalReferenciadoCufeFEReferenciada(factReferencia.getCufe()));
                docFiscalReferenciado.setFechaEmisionDocFiscalReferenciado(factory.createDocFiscalReferenciadoFechaEmisionDocFiscalReferenciado(factReferencia.getRecepcion()));
                listaDocsFiscalReferenciados.getDocFiscalReferenciado().add(docFiscalReferenciado);
                
                datosTransaccion.setListaDocsFiscalReferenciados(factory.createListaDocsFiscalReferenciados(listaDocsFiscalReferenciados));
                
                this.documentoElectronico.setCodigoSucursalEmisor(factory.createDocumentoElectronicoCodigoSucursalEmisor(sucursal));
                this.documentoElectronico.setTipoSucursal(factory.createDocumentoElectronicoTipoSucursal(""));
                this.documentoElectronico.setDatosTransaccion(factory.createDatosTransaccion(datosTransaccion));
            
            // Items are built from getProductos, and add(0, item) prepends, so products A, B, C
            // are sent as C, B, A.
            ListaItems items = new ListaItems();
            factura.getProductos().stream().forEach((p) -> {
                Item item = new Item();
                item.setDescripcion(factory.createItemDescripcion(p.getProducto().getDescripcion()));
                item.setCodigo(factory.createItemCodigo(p.getProducto().getCodigo()));
                item.setUnidadMedida(factory.createItemUnidadMedida("und"));
                DecimalFormat df = new DecimalFormat("#.00"); 
                DecimalFormat df3 = new DecimalFormat("0.00");
                // Worked numbers: precio 10 and cantidad 2 give precioIt 20. With impuesto 7,
                // valorITBMS is 1.4 and total is 21.4. They are sent as "20.00", "1.40" and
                // "21.40", and cantidad as "2.00".
                double precioIt = p.getProducto().getPrecio()*p.getCantidad();
                double valorITBMS = (precioIt * p.getProducto().getImpuesto())/100;
                double total = precioIt+valorITBMS;
                
                item.setCantidad(factory.createItemCantidad(df.format(p.getCantidad())));
                item.setFechaFabricacion(factory.createItemFechaFabricacion(""));
                item.setFechaCaducidad(factory.createItemFechaCaducidad(""));
                item.setInfoItem(factory.createItemInfoItem(p.getProducto().getDescripcion()));
                // Each amount picks its own pattern; for example, precio 0.5 is sent as "0.50"
                // through df3, and precio 2 as "2.00" through df.
                if(p.getProducto().getPrecio()<1){
                    item.setPrecioUnitario(factory.createItemPrecioUnitario(df3.format(p.getProducto().getPrecio())));
                }else{
                    item.setPrecioUnitario(factory.createItemPrecioUnitario(df.format(p.getProducto().getPrecio())));
                }
                item.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento("0.00"));
                
                if(precioIt<1){
                    item.setPrecioItem(factory.createItemPrecioItem(df3.format(precioIt)));
                }else{
                    item.setPrecioItem(factory.createItemPrecioItem(df.format(precioIt)));
                }
                
                item.setPrecioAcarreo(factory.createItemPrecioAcarreo("0.00"));
                item.setPrecioSeguro(factory.createItemPrecioSeguro(""));
                
                if(total<1){
                    item.setValorTotal(factory.createItemValorTotal(df3.format(total)));
                }else{
                    item.setValorTotal(factory.createItemValorTotal(df.format(total)));
                }
                
                item.setCodigoGTIN(factory.createItemCodigoGTIN(""));
                item.setCantGTINCom(factory.createItemCantGTINCom(""));
                item.setCodigoGTINInv(factory.createItemCodigoGTINInv(""));
                item.setCantGTINComInv(factory.createItemCantGTINComInv(""));

                // The tax code comes from the exact percentage: 7 gives "01", 10 gives "02", 15
                // gives "03", and any other value, 0 included, gives "00". The comparison is exact
                // equality on a double.
                String typeImpuesto = "00";
                double itbmsT = p.getProducto().getImpuesto();
                if(itbmsT == 7){
                    typeImpuesto = "01";
                }else if(itbmsT == 10){
                    typeImpuesto = "02";
                }else if(itbmsT == 15){
                    typeImpuesto = "03";
                }else{
                    typeImpuesto = "00";
                }
                
                item.setTasaITBMS(factory.createItemTasaITBMS(typeImpuesto));

                if(valorITBMS<1){
                    item.setValorITBMS(factory.createItemValorITBMS(df3.format(valorITBMS)));
                }else{
                    item.setValorITBMS(factory.createItemValorITBMS(df.format(valorITBMS)));
                }
                
                item.setTasaISC(factory.createItemTasaISC(""));
                item.setValorISC(factory.createItemValorISC(""));
                item.setCodigoCPBS(factory.createItemCodigoCPBS(""));
                item.setUnidadMedidaCPBS(factory.createItemUnidadMedidaCPBS(""));

                items.getItem().add(0, item);

            });

            documentoElectronico.setListaItems(factory.createListaItems(items));


            DecimalFormat df2 = new DecimalFormat("#.00");
            DecimalFormat df3 = new DecimalFormat("0.00");
            
            TotalesSubTotales totalesSubTotales = new TotalesSubTotales();
            // NroItems is the product count as text. The totals below come from the Factura's
            // stored values, not from sums of the item amounts computed above.
            totalesSubTotales.setNroItems(factory.createTotalesSubTotalesNroItems(factura.getProductos().size()+""));
            totalesSubTotales.setTiempoPago(factory.createTotalesSubTotalesTiempoPago("1"));
            totalesSubTotales.setTotalAcarreoCobrado(factory.createTotalesSubTotalesTotalAcarreoCobrado(""));
            totalesSubTotales.setTotalDescuento(factory.createTotalesSubTotalesTotalDescuento("0.00"));
            
             // A total of 0.75 is sent as "0.75" in all three fields; 12.5 is sent as "12.50".
             if(factura.getTotal()<1){
                totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df3.format(factura.getTotal())));
                totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df3.format(factura.getTotal())));
                totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df3.format(factura.getTotal())));
            }else{
                totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df2.format(factura.getTotal())));
                totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df2.format(factura.getTotal())));
                totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df2.format(factura.getTotal())));
            }
             
            totalesSubTotales.setTotalISC(factory.createTotalesSubTotalesTotalISC(""));
            if(factura.getImpuesto()<1){
                totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df3.format(factura.getImpuesto())));
            }else{
                totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df2.format(factura.getImpuesto())));
            }
            if(factura.getImpuesto()<1){
                totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df3.format(factura.getImpuesto())));
            }else{
                totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df2.format(factura.getImpuesto())));
            }
            
            // TotalPrecioNeto is the Factura's subtotal, with the same format choice below or
            // above 1.
            if(factura.getSubtotal()<1){
                totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df3.format(factura.getSubtotal())));
            }else{
                totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df2.format(factura.getSubtotal())));
            }
             
            totalesSubTotales.setVuelto(factory.createTotalesSubTotalesVuelto("0.00"));
            totalesSubTotales.setValorSeguroCobrado(factory.createTotalesSubTotalesValorSeguroCobrado(""));

            FormaPago formaPago = new FormaPago();
            ListaFormaPago listaFormaPago = new ListaFormaPago();

            // tipoPago is matched exactly and case-sensitively: "Efectivo" gives 02, "Cheque" 09,
            // "TC" 03, "Tarjeta Debito" 04 and "ACH" 08. Only when none of these matches is
            // getPagoCredito checked, which gives 01; otherwise the code stays "99". A null
            // tipoPago throws.
            String tipoPago = factura.getTipoPago();
            String pagoF = "99";

            if(tipoPago.equals("Efectivo")){
                    pagoF = "02";
            }else if(tipoPago.equals("Cheque")){
                    pagoF = "09";
            }else if(tipoPago.equals("TC")){
                    pagoF = "03";
            }else if(tipoPago.equals("Tarjeta Debito")){
                    pagoF = "04";
            }else if(tipoPago.equals("ACH")){
                    pagoF = "08";
            }else if(factura.getPagoCredito()){
                    pagoF = "01";
            }

            formaPago.setFormaPagoFact(factory.createFormaPagoFormaPagoFact(pagoF));
            if(factura.getTotal()<1){
                formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df3.format(factura.getTotal())));
            }else{
                formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df2.format(factura.getTotal())));
            }
            
            
            // Only code "99" gets a fixed description text; every other code sends an empty
            // description.
            if(pagoF.equals("99")){
                formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago("Pago mediante plataforma Yappy"));
            }else{
                formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago(""));
            }
            

            // A single payment entry covers the whole total.
            listaFormaPago.getFormaPago().add(0,formaPago);
            totalesSubTotales.setListaFormaPago(factory.createListaFormaPago(listaFormaPago));

            // The retention is always sent with code "8" and amount "0.00".
            Retencion retencion = new Retencion();
            retencion.setCodigoRetencion(factory.createRetencionCodigoRetencion("8"));
            retencion.setMontoRetencion(factory.createRetencionMontoRetencion("0.00"));
            totalesSubTotales.setRetencion(factory.createRetencion(retencion));



            this.documentoElectronico.setTotalesSubTotales(factory.createTotalesSubTotales(totalesSubTotales));
            System.out.println("STEP 3");
        } catch (Exception e){
            // Wrapping the exception stops EnviarFE before enviar, so a partly built document is
            // never sent.
            System.out.println("Exception :"+e.toString());
            throw new IllegalStateException("No se pudo generar el documento electrónico", e);
        }
    }
    
    /**
     * Each time the view is shown, this clears the date and name inputs, reloads every note
     * through findNotaCreditoTrue(), and installs a fresh filter that lets all rows through. It
     * then copies the connection settings from mainController into the fields that the send and
     * download handlers read later.
     */
    @Override
    public void visualize(Parent parent){
        super.visualize(parent);
        fechaInicio.setValue(null);
        fechaFinal.setValue(null);
        tfCliente.setText("");
        ObservableList<Factura> items = FXCollections.observableArrayList(fs.findNotaCreditoTrue());
       
        filter = new FilteredList<>(items);
        filter.setPredicate((c) -> true);
        tvFacturas.setItems(filter); 
        
        // The settings are read on every visualize, so configuration changed elsewhere takes
        // effect the next time this view is shown.
        this.wsdl = mainController.getWsdl();
        this.tokenEmpresa = mainController.getToken();
        this.tokenPassword = mainController.getTokenPass();
        this.sucursal = mainController.getSucursal();
        this.estacion = mainController.getEstacion();
        this.prod = mainController.getProd();
        this.pac = mainController.getPac();
        this.ruc = mainController.getRUC();
        this.authdigifact = mainController.getAuthDigifact();
        this.username = mainController.getUsername();
    }

    /**
     * Asks for a target file; cancelling returns null and nothing is written. It exports
     * tvFacturas.getItems(), which is the filtered list, so only rows passing the current name
     * filter are written.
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
     * Writes a 14-column header and then one line per note. FileWriter replaces any existing file
     * and uses the default charset. Amounts are formatted with %.2f in the default locale, so
     * subtotal 12.5 becomes "12.50", or "12,50" where the locale uses a comma. Null text values
     * appear as "null".
     */
    public void exportToCSV(List<Factura> facturas, String filePath) {
        try (FileWriter writer = new FileWriter(filePath)) {
            // Escribir encabezados
            writer.write("Número,Cliente,RUC,DV,Email,Fecha,Subtotal,ITBMS,Descuento,Total,Sucursal,Estación,CUFE,QR\n");

            // Escribir datos de los objetos
            for (Factura factura : facturas) {
                String id = factura.getNumero();
                String CUFE = factura.getCufe();
                String cliente = factura.getCliente().getRazonSocial();
                // Commas are removed only from the client name, so "Sol, S.A." is written as "Sol
                // S.A."; the other text fields are written as they are.
                cliente = cliente.replace(",", "");
                String ruc = factura.getCliente().getCliente();
                String dv = factura.getCliente().getDv();
                String email = factura.getCliente().getEmail();
                String fecha = factura.getFecha()+"";
                double subtotal = factura.getSubtotal();
                double itbms = factura.getImpuesto();
                double total = factura.getTotal();
                double descuento = factura.getDescuento();
                String sucursal = factura.getSucursal();
                String estacion = factura.getEstacion();
                String qr = factura.getQr();
                
                

                writer.write(String.format(
                        "%s,%s,%s,%s,%s,%s,%.2f,%.2f,%.2f,%.2f,%s,%s,%s,%s\n", id,cliente,ruc,dv,email, fecha, subtotal, itbms, descuento, total, sucursal, estacion, CUFE, qr));
            }
            writer.flush();
            showInfo("Exportar facturas", "Se ha exportado a un archivo CSV correctamente.");
            System.out.println("Se ha exportado la clase a un archivo CSV correctamente.");
        } catch (IOException e) {
            // Lines written before the failure stay in the file; the user only sees the error
            // dialog.
            showError("Exportar facturas", "Error al exportar a un archivo CSV.");
            System.err.println("Error al exportar la clase a un archivo CSV: " + e.getMessage());
        }
    }
    
    /**
     * Reloads the notes between the two picked dates; either date may be null, and
     * findNotaCreditoTrue decides what that means. The filter is replaced with one that lets every
     * row through, while tfCliente keeps its text. Any exception is printed and shown as an error
     * dialog.
     */
    private void loadData(Parent parent) {
        try {
            LocalDate fi = fechaInicio.getValue();
            LocalDate ff = fechaFinal.getValue();
            ObservableList<Factura> items = FXCollections.observableArrayList(fs.findNotaCreditoTrue(fi,ff));
           System.out.println("LISTA DE NOTAS DE CREDITO");
           System.out.println(items);
            filter = new FilteredList<>(items);
            filter.setPredicate((c) -> true);
            tvFacturas.setItems(filter);
        } catch (Exception ex) {
            ex.printStackTrace();

            // parent has to be a StackPane, or the cast throws ClassCastException inside this
            // catch.
            Dialogs.error((StackPane) parent,
                    "Error leer los datos",
                    "No se ha podido conectar a la base de datos.");
        }
    }
    
    /**
     * Button handler; it passes the inherited parent field so a load error appears on that pane.
     */
    @FXML
    private void onCargarDatos(ActionEvent event) {
        loadData(parent);
    }

    
    /**
     * Asks mainController to switch to the view registered as "archivoNotaCreditoFE".
     */
    @FXML
    private void onRegistrarNC(ActionEvent event) {
        mainController.showView("archivoNotaCreditoFE");
    }
    
}
