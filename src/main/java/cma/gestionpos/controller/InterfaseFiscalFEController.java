/*
 * Lists pending invoices and credit notes read from the configured input folder and sends a chosen
 * one to a SOAP electronic-document service. When the reply carries code "200", the document is
 * stored through the Facti or Ncti service, its input file is handed to EliminarArchivo and the
 * tables are reloaded. visualize must run first, because the tokens, folders, printer name and
 * Procesos are only set there. Both build methods fill one shared documentoElectronico and reset
 * shared running totals before each send. Accepted documents can be downloaded as PDF or XML or
 * printed as a receipt, and automatic mode runs runPrints every two seconds.
 */
package cma.gestionpos.controller;

import IF.Archivo;
import IF.Directorio;
import IF.FacturaCab;
import IF.NotaCreCab;
import IF.NotaDeb;
import IF.Procesos;

import cma.gestionpos.fe.SamplesCommon;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.model.Facmv;
import cma.gestionpos.model.Facti;
import cma.gestionpos.model.Gestion;
import cma.gestionpos.model.Ncmv;
import cma.gestionpos.model.Ncti;
import cma.gestionpos.model.Ndti;
import cma.gestionpos.repository.FactiRepository;
import cma.gestionpos.service.FactiService;
import cma.gestionpos.service.GestionService;
import cma.gestionpos.service.NctiService;
import cma.gestionpos.service.NdtiService;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;
import com.github.anastaciocintra.output.PrinterOutputStream;
import com.jfoenix.controls.JFXButton;
import com.sun.xml.ws.client.ClientTransportException;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.print.PrintService;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.ws.BindingProvider;

import org.controlsfx.control.Notifications;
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

import tfhka.PrinterException;

@Component
public class InterfaseFiscalFEController extends BaseController implements  Initializable{
    /**
     * Serves as the duplicate check (getDocument by document number) before an invoice is sent or
     * printed, and persists the accepted invoice in guardar_factura.
     */
    @Autowired
    FactiService facti;
    @Autowired
    private FactiRepository fr;
     /**
      * Plays the role of facti for credit notes. getDocument is the duplicate check in the process
      * button and in runPrints, and save stores the accepted note.
      */
     @Autowired
    private NctiService ncti;
      /**
       * Persists the debit-note rows built by guardar_notaD.
       */
      @Autowired
    private NdtiService ndti;
      /**
       * Source of the configuration row named "GPosSystem", which is loaded in visualize.
       */
      @Autowired
    private GestionService gs;
      /**
       * Built from the configuration's port and its input and output folders, in visualize and
       * again at the start of each runPrints pass. It is null until visualize runs, so onProcesar
       * and onProcesarNC depend on that call having happened.
       */
      private Procesos procesos;
      /**
       * Invoice rows parsed from FACTI files in the input folder. Each load replaces the items
       * list as a whole rather than editing it in place.
       */
      @FXML
    private TableView<FacturaCab> tvFacturas;
     /**
      * Credit-note rows parsed from NCTI files, loaded together with tvFacturas.
      */
     @FXML
    private TableView<NotaCreCab> tvNC;
    @FXML
    private TableColumn<FacturaCab,String> tcNo;
    @FXML
    private TableColumn<FacturaCab,String> tcCliente;
    @FXML
    private TableColumn<FacturaCab,String> tcRuc;
     @FXML
    private TableColumn<FacturaCab,Double> tcTotal;
    /**
     * Holds the per-row "Procesar Factura" button. The Boolean value is never read, because the
     * cell builds its own graphic.
     */
    @FXML
    private TableColumn<FacturaCab,Boolean> tcAccion;
     /**
      * Per-row button that opens the invoice detail window.
      */
     @FXML
    private TableColumn<FacturaCab,Boolean> detalleFac;
    
       @FXML
    private TableColumn<NotaCreCab,String> tcNo1;
    @FXML
    private TableColumn<NotaCreCab,String> tcCliente1;
    @FXML
    private TableColumn<NotaCreCab,String> tcRuc1;
     @FXML
    private TableColumn<NotaCreCab,Double> tcTotal1;
    /**
     * Per-row "Procesar Nota Crédito" button, the credit-note counterpart of tcAccion.
     */
    @FXML
    private TableColumn<NotaCreCab,Boolean> tcAccion1;
    /**
     * Per-row button that opens the credit-note detail window.
     */
    @FXML
    private TableColumn<NotaCreCab,Boolean> tcAccion11;

    /**
     * Loop condition of the automatic-print thread started in onPrintAutomatic. Setting it to
     * false lets that loop end after its current two-second sleep.
     */
    private boolean printAutomatic=false;
    /**
     * Show the configured input and output folders; visualize fills them.
     */
    @FXML
    private Label lbl_in;
    @FXML
    private Label lbl_out;
    /**
     * Toggles automatic mode. onPrintAutomatic switches its colour and text to show the current
     * state.
     */
    @FXML
    private JFXButton btnAutomatic;
    @FXML
    private Label lblStatus;
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(0);
     private Gestion gestion;
    private Stage primaryStage;
     /**
      * Running sums rebuilt by each build method. They are fields, not locals, because the
      * per-line lambdas add to them and a Java lambda cannot assign a captured local variable.
      * Each build resets them to zero before its line loop, so nothing from the previous document
      * leaks in.
      */
     Double allItbms;
     Double subtot;
    int totItems=0;
    /**
     * Connection and company settings copied from mainController in visualize. They stay empty
     * strings until then, so a send before visualize would go out with an empty endpoint and empty
     * tokens.
     */
    String wsdl="";
    String tokenEmpresa="";
    String tokenPassword="";
    String sucursal="";
    String estacion="";
    String companyName="";
    String ruc="";
    String phone="";
    String address="";
    /**
     * When true, getPDF and getXML use the production download paths instead of the test ones.
     */
    boolean prod=false;
    /**
     * useP decides whether the print button is offered after an invoice is accepted. When
     * pAutomatic is also true, the receipt prints at once, before the result dialog appears.
     */
    public boolean useP;
    public boolean pAutomatic;
    /**
     * Printer name passed to PrinterOutputStream.getPrintServiceByName in printFact.
     */
    String printer="";
    /**
     * Tax total shown on the printed receipt. printFact resets it to zero at its start and adds to
     * it inside its per-line lambda, which is why it is a field.
     */
    Double ITBMSFact=0.0;
     /**
      * Sum of the untaxed line amounts (rounded unit price times quantity) for the document being
      * built. It feeds TotalPrecioNeto and the rebuilt grand total.
      */
     Double amountItems=0.0;
     /**
      * One SOAP service and port are created with the controller and reused for every send. The
      * endpoint address on the binding provider is overwritten with wsdl just before each call.
      */
     Service service=new Service();

    IService port=service.getBasicHttpBindingIService();
    BindingProvider bindingProvider=(BindingProvider)port;
    /**
     * Request objects shared by both build methods. A build overwrites only the fields it sets, so
     * a field set by one builder but not the other would keep the previous document's value. Both
     * builders currently set the same fields; keep them in step when adding one.
     */
    DocumentoElectronico documentoElectronico=new DocumentoElectronico();
    DatosTransaccion datosTransaccion=new DatosTransaccion();
    /**
     * Creates the JAXBElement wrappers that every setter of the generated request classes expects.
     */
    ObjectFactory factory =new ObjectFactory();
   Date fechaHoy=new Date();
   /**
    * Quoted text in a SimpleDateFormat pattern is copied literally, so "-05:00" is fixed text
    * while the clock fields use the JVM default time zone. fechaE is formatted once, when the
    * controller is created; the builders format a fresh date for each send.
    */
   SimpleDateFormat fechaHoyFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
   String fechaE=fechaHoyFormat.format(fechaHoy);
   
     /**
      * Wires the two tables. Value factories read straight from each header object, the total
      * columns display through MoneyTableCell, and the four action columns get cell factories that
      * build one button per visible row. Invoices show getTotfinal in their total column and
      * credit notes show getTotneto.
      */
     public void initialize(URL url, ResourceBundle rb) {
        tcNo.setCellValueFactory(cell->new SimpleStringProperty(cell.getValue().getDocumento()));                
        tcNo1.setCellValueFactory(cell->new SimpleStringProperty(cell.getValue().getDocumento()));
        tcCliente.setCellValueFactory(cell->new SimpleStringProperty(cell.getValue().getNombre()));       
        tcCliente1.setCellValueFactory(cell->new SimpleStringProperty(cell.getValue().getNombre()));
        tcRuc.setCellValueFactory(cell->new SimpleStringProperty(cell.getValue().getRucrif()));       
        tcRuc1.setCellValueFactory(cell->new SimpleStringProperty(cell.getValue().getRucrif()));
        
        // asObject turns the primitive double property into the ObjectProperty<Double> that a
        // TableColumn typed with Double requires.
        tcTotal.setCellValueFactory(cell->new SimpleDoubleProperty(cell.getValue().getTotfinal()).asObject());
        tcTotal.setCellFactory(cf -> new MoneyTableCell<>());
        tcTotal1.setCellValueFactory(cell->new SimpleDoubleProperty(cell.getValue().getTotneto()).asObject());
        tcTotal1.setCellFactory(cf -> new MoneyTableCell<>());
        
        // Each updateItem call creates a fresh button. The row is looked up with getIndex when the
        // button is clicked, so the handler acts on whatever item the reused cell shows at that
        // moment.
        detalleFac.setCellFactory(col -> new TableCell<FacturaCab, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                Button button = new Button();
                button.setText("Ver Detalles");
                button.setStyle("-fx-background-color: #a7a7a7");
               
                button.setOnAction(event -> {
                    try {
                        FacturaCab fa = getTableView().getItems().get(getIndex());
                        
                         // Loads the detail view, hands the header to its controller and opens it
                         // as an application-modal window owned by primaryStage. setStage then
                         // makes this dialog the owner of the next modal opened from here.
                         FXMLLoader fl = new FXMLLoader();
            fl.setLocation(getClass()
                    .getResource("/cma/gestionpos/fxml/DetalleFacturaIF.fxml"));
            fl.load();
            Parent root = (Parent) fl.getRoot();

            Stage modal_dialog = new Stage(StageStyle.DECORATED);

            modal_dialog.initModality(Modality.APPLICATION_MODAL);
            modal_dialog.initOwner(primaryStage);
            modal_dialog.setTitle("Detalles del documento");
            Scene scene = new Scene(root);
            DetalleFacturaIFController t1 = (DetalleFacturaIFController) fl.getController();
            t1.showFactFE(fa);
            setStage(modal_dialog);
            modal_dialog.setScene(scene);
            modal_dialog.show();
                    } catch (IOException ex) {
                        Logger.getLogger(ListaFacturasFEController.class.getName()).log(Level.SEVERE, null, ex);
                }
                });
                // Empty filler rows below the data get no button, so no action is offered for a
                // row without an item.
                if (empty) {
                    setGraphic(null);
                } else {
                    setGraphic(button);
                }
            }
        
        });
        
        tcAccion.setCellFactory(col -> new TableCell<FacturaCab, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                Button button = new Button();
                button.setText("Procesar Factura");
                button.setStyle("-fx-background-color: #03adfc");
                button.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.CLOUD_UPLOAD, "16"));
               
                button.setOnAction(event -> {
                    
                    // The item is resolved at click time from the cell's current index.
                    FacturaCab fa = getTableView().getItems().get(getIndex());
                     Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                      alert.setTitle("Procesar Factura");
                      alert.setContentText("¿Desea procesar el documento?");
                      alert.setHeaderText(null);
                      // showAndWait blocks until the user answers. Only OK continues; Cancel or
                      // closing the window leaves the row untouched.
                      alert.showAndWait();
                        if(alert.getResult()==ButtonType.OK){
                           // The toast is queued before the send, but onProcesar runs on this same
                           // FX thread. The window therefore stays unresponsive until the service
                           // answers or fails.
                           Notifications.create().title("Procesar Documento").
                            text("Enviando documento electrónico...").position(Pos.TOP_RIGHT).
                            hideAfter(Duration.seconds(3)).show();
                             // Duplicate guard: a stored row with this document number means it
                             // was already accepted, so an error is shown and nothing is sent. If
                             // getDocument returns a row whose number differs, no branch runs and
                             // the click does nothing.
                             Facti facti_row = facti.getDocument(fa.getDocumento());
                             if(facti_row!=null){
                                 if(facti_row.getDocumento().equals(fa.getDocumento())){
                                    Alert dg = new Alert(Alert.AlertType.ERROR);
                                dg.setTitle("Error al imprimir");
                                dg.setHeaderText(null);
                                dg.setContentText("El número de documento ya se encuentra registrado como impreso en la base de datos.");
                                dg.showAndWait(); 
                          } 
                             }else{
                               // onProcesar returns true only after the service answered "200" and
                               // QR, protocol, CUFE and reception date were copied into fa, so
                               // guardar_factura must come after it. The result dialog appears
                               // even when saving failed. In that case the return skips the file
                               // removal and the document stays listed.
                               if(onProcesar(fa)){
                                   boolean guardado=guardar_factura(fa);
                                    showMessageFAC(fa.getCufe(),fa.getDocumento(),"FAC",fa);
                                    if(!guardado){
                                        return;
                                    }
                                    
                                     // The input file is addressed as <documento>.txt inside the
                                     // configured input folder and handed to EliminarArchivo. For
                                     // example, document "X1" becomes <if_in>/X1.txt, so the
                                     // accepted document drops out of the reload below.
                                     Archivo arch=new Archivo();
                
                String t=gestion.getIf_in();
                String[] parts = t.split("\\\\");
                
                String nombre = fa.getDocumento()+".txt";
                String localFilePath = gestion.getIf_in()+File.separator+nombre;
                
                arch.setNombreArchivo(nombre);
                arch.setPath(localFilePath);
                arch.SepararNombre();
                arch.EliminarArchivo();
                // Rescans the input folder so both tables match the files left on disk.
                loadData(parent);
                                }else{
                                 // Reached when onProcesar returned false; that method has already
                                 // shown the reason.
                                 System.out.println("CONTRARIO DEL GUADAR");
                             }
                          }   
                }
                
         });
        if (empty) {
            setGraphic(null);
        } else {
            setGraphic(button);
        }
    }

});
        // Credit-note counterpart of detalleFac, opening the credit-note detail view.
        tcAccion11.setCellFactory(col -> new TableCell<NotaCreCab, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                Button button = new Button();
                button.setText("Ver Detalles");
                button.setStyle("-fx-background-color: #a7a7a7");
                
                button.setOnAction(event -> {
                    try {
                        NotaCreCab fa = getTableView().getItems().get(getIndex());
                        
                        
                         FXMLLoader fl = new FXMLLoader();
            fl.setLocation(getClass()
                    .getResource("/cma/gestionpos/fxml/DetalleNCIF.fxml"));
            fl.load();
            Parent root = (Parent) fl.getRoot();

            Stage modal_dialog = new Stage(StageStyle.DECORATED);

            modal_dialog.initModality(Modality.APPLICATION_MODAL);
            modal_dialog.initOwner(primaryStage);
            modal_dialog.setTitle("Detalles del documento");
            Scene scene = new Scene(root);
            DetalleNCIFController t1 = (DetalleNCIFController) fl.getController();
            t1.showNCIF(fa);
            setStage(modal_dialog);
            modal_dialog.setScene(scene);
            modal_dialog.show();
                        
                    } catch (IOException ex) {
                        Logger.getLogger(ListaFacturasFEController.class.getName()).log(Level.SEVERE, null, ex);
                }
                });
                if (empty) {
                    setGraphic(null);
                } else {
                    setGraphic(button);
                }
            }
        
        
        });
         // Credit-note processing in the same order as the invoice button: confirm, duplicate
         // check, send, save, result dialog, file removal. It uses Ncti and onProcesarNC, and
         // shows no toast before the send.
         tcAccion1.setCellFactory(col -> new TableCell<NotaCreCab, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                Button button = new Button();
                button.setStyle("-fx-background-color: #03adfc");
                button.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.CLOUD_UPLOAD, "16"));
                button.setText("Procesar Nota Crédito");
                button.setOnAction(event -> {
                    NotaCreCab fa = getTableView().getItems().get(getIndex());
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                      alert.setTitle("Procesar Documento");
                      alert.setContentText("¿Desea procesar el documento?");
                      alert.setHeaderText(null);
                      alert.showAndWait();
                        if(alert.getResult()==ButtonType.OK){
                         // Duplicate guard against the Ncti store; a stored row with the same
                         // number blocks the send.
                         Ncti nc_row = ncti.getDocument(fa.getDocumento());
                             if(nc_row!=null){
                                 if(nc_row.getDocumento().equals(fa.getDocumento())){
                                    Alert dg = new Alert(Alert.AlertType.ERROR);
                                dg.setTitle("Error al imprimir");
                                dg.setHeaderText(null);
                                dg.setContentText("El número de documento ya se encuentra registrado como impreso en la base de datos.");
                                dg.showAndWait(); 
                          } 
                             }else{
                                 // After a successful send, fa carries the CUFE and also
                                 // comentario9, which buildDocumentoElectronicoNC set to the
                                 // document type ("04" or "06"). showMessage passes that type to
                                 // the PDF and XML downloads so they request the matching document
                                 // kind.
                                 if(onProcesarNC(fa)){
                                     boolean guardado=guardar_notaC(fa);
                                     System.out.println("DATOS DE LA NOTA DE CREDITO");
                                     System.out.println(fa);
                                    showMessage(fa.getCufe(),fa.getDocumento(),"NC",fa.getComentario9());
                                    // A failed save stops here, so the source file is kept and the
                                    // note stays listed.
                                    if(!guardado){
                                        return;
                                    }
                                   
                                     // Removes <documento>.txt from the input folder, in the same
                                     // way as for invoices.
                                     Archivo arch=new Archivo();
                String t=gestion.getIf_in();
                String[] parts = t.split("\\\\");

                String nombre = fa.getDocumento()+".txt";
                String localFilePath = gestion.getIf_in()+File.separator+nombre;
                
                arch.setNombreArchivo(nombre);
                arch.setPath(localFilePath);
                arch.SepararNombre();
                arch.EliminarArchivo();
                loadData(parent);
                                 }else{
                                 System.out.println("CONTRARIO DEL GUADAR");
                             }
                          }    
                }
                
         });
        if (empty) {
            setGraphic(null);
        } else {
            setGraphic(button);
        }
    }

});
}
      
          /**
           * Result dialog for an accepted invoice, with the CUFE in its header and buttons to
           * download PDF or XML or print a receipt. typeDoc "FAC" makes getPDF and getXML request
           * tipoDocumento "01" and ignore their last argument, which is why that argument is an
           * empty string.
           */
          void showMessageFAC(String cufe,String documento,String typeDoc,FacturaCab factura){
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Documento Procesado");
                alert.setHeaderText("CUFE: "+cufe);
     
                // The automatic receipt prints before the dialog opens, so a printer error dialog
                // from printFact appears first.
                if(useP && pAutomatic){
                    printFact(factura);
                }
     
                Button btnPDF=new Button("Descargar PDF");
                Button btnXML=new Button("Descargar XML");
                 Button btnPrint=new Button("Imprimir Comprobante");
     
                btnPDF.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILE_PDF_ALT,"16"));
     
                btnXML.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.FILE_XML,"16"));
               btnPrint.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.PRINTER,"16"));
     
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
     
               btnPrint.setStyle("-fx-font-size:14px;");
               btnPDF.setStyle("-fx-font-size:14px;");
               btnXML.setStyle("-fx-font-size:14px;");
     
               btnPDF.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // Both downloads save under the CUFE as the file name, because cufe is
                        // passed as the fe parameter.
                        getPDF(documento,cufe,typeDoc,"");
                    }
                });
                btnXML.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        getXML(documento,cufe,typeDoc,"");
                    }
                });
                // This button prints regardless of pAutomatic, so a receipt already printed
                // automatically can be printed again.
                btnPrint.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        System.out.println("IMPRESION DEL DOC");
                        printFact(factura);
                    }
                });
     
                VBox root=new VBox();
     
                root.setAlignment(Pos.CENTER);
                root.setSpacing(10);
                root.setPadding(new Insets(10));
     
                // The print button is placed in the dialog only when printing is enabled in the
                // settings.
                if(useP){
                root.getChildren().addAll(btnPrint,btnPDF,btnXML);
                }else{
                root.getChildren().addAll(btnPDF,btnXML);
                }
                alert.getDialogPane().setContent(root);
     
                // Blocks until the dialog is closed. The buttons stay usable while it is open, so
                // one dialog can trigger several downloads or prints.
                alert.showAndWait();
    }


            /**
             * Result dialog for credit notes. t carries the tipoDocumento ("04" or "06") that
             * getPDF and getXML send in place of the invoice default "01". Only the PDF and XML
             * buttons are placed in the dialog.
             */
            void showMessage(String cufe,String documento,String typeDoc,String t){
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Documento Procesado");
                alert.setHeaderText("CUFE: "+cufe);
     
                Button btnPDF=new Button("Descargar PDF");
                Button btnXML=new Button("Descargar XML");
                 Button btnPrint=new Button("Imprimir Comprobante");
     
                btnPDF.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILE_PDF_ALT,"16"));
     
                btnXML.setGraphic(new MaterialDesignIconView(MaterialDesignIcon.FILE_XML,"16"));
     
               btnPDF.setMaxWidth(160);
               btnPDF.setMinWidth(160);
               btnPDF.setMaxHeight(80);
               btnPDF.setMinHeight(80);
     
               btnXML.setMaxWidth(160);
               btnXML.setMinWidth(160);
               btnXML.setMaxHeight(80);
               btnXML.setMinHeight(80);
     
                
               btnPrint.setMaxWidth(160);
               btnPrint.setMinWidth(160);
               btnPrint.setMaxHeight(80);
               btnPrint.setMinHeight(80);
     
               btnPrint.setStyle("-fx-font-size:14px;");
               btnPDF.setStyle("-fx-font-size:14px;");
               btnXML.setStyle("-fx-font-size:14px;");
     
               btnPDF.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        getPDF(documento,cufe,typeDoc,t);
                    }
                });
                btnXML.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        getXML(documento,cufe,typeDoc,t);
                    }
                });
                btnPrint.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        System.out.println("IMPRESION DEL DOC");
                    }
                });
     
                VBox root=new VBox();
     
                root.setAlignment(Pos.CENTER);
                root.setSpacing(10);
                root.setPadding(new Insets(10));
     
               root.getChildren().addAll(btnPDF,btnXML);
                alert.getDialogPane().setContent(root);
     
                alert.showAndWait();
}
           
        /**
         * Writes a receipt to the configured ESC/POS printer: logo, company header, customer
         * block, one entry per line, totals, QR code and CUFE, then a full cut. printFile becomes
         * true only after the cut command is written. Any exception before that point therefore
         * leads to the connection error dialog in finally.
         */
        private void printFact(FacturaCab factura) {
        PrinterOutputStream printerOutputStream = null;
        Boolean printFile=false;
        try {
			//Find printer by name
			PrintService printService = PrinterOutputStream.getPrintServiceByName(printer);

			//Get stream
			printerOutputStream = new PrinterOutputStream(printService);

			//Initialize escpos which is used to write commands over the printer
			EscPos escpos = new EscPos(printerOutputStream);


			// subtitle, center and bold start from a copy of the printer's current style with one
			// attribute changed, while title and title2 start from a default Style.
			Style title = new Style()
					.setFontSize(Style.FontSize._1, Style.FontSize._1)
					.setJustification(EscPosConst.Justification.Center);

                        Style subtitle = new Style(escpos.getStyle())
					.setBold(true);
                        
                        
			Style center = new Style(escpos.getStyle())
					.setJustification(EscPosConst.Justification.Center);

                        Style bold = new Style(escpos.getStyle())
					.setBold(true);

			Style title2 = new Style()
					.setFontSize(Style.FontSize._1, Style.FontSize._1)
					.setJustification(EscPosConst.Justification.Center);
			
			
			// Print the logo image
				BufferedImage imageBufferedImage = SamplesCommon.getImage(SamplesCommon.sampleImages.logo);

				// The logo is converted to black and white by a fixed threshold and sent as a
				// centred raster image.
				RasterBitImageWrapper imageWrapper = new RasterBitImageWrapper(); 
				imageWrapper.setJustification(EscPosConst.Justification.Center);

				Bitonal algorithm = new BitonalThreshold(200);

				EscPosImage escposImage = new EscPosImage(new CoffeeImageImpl(imageBufferedImage), algorithm);

				escpos.write(imageWrapper, escposImage);
                        
			
                        escpos.feed(2);
                        // The printed date and time are those of printing, not the invoice's own
                        // dates, which only go to the console.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
                        String strDate = formatter.format(new Date());    
                        String strtime = time.format(new Date()); 
                            DecimalFormat formato1 = new DecimalFormat("#,###.00");
                            System.out.println("DATOS PARA PRINTEAR");
                            System.out.println(factura.getFecha());
                            System.out.println(factura.getFecha_impresion());
                            // Reset for each receipt, because the lambda below adds to this field.
                            ITBMSFact=0.0;
                            DecimalFormat df = new DecimalFormat("0.00");
                            
							// substring(5) drops the first five characters of the document number,
							// the same offset the invoice builder uses for numeroDocumentoFiscal.
							// A number shorter than five characters throws here, and finally then
							// shows the error dialog.
							escpos.writeLF(title2,"Comprobante Auxiliar de Facturación Electrónica")
							.feed(1).writeLF(title,companyName)
							.feed(1).writeLF(center,"RUC: "+ruc).feed(1)
							.writeLF(center,address).feed(1).writeLF(center,phone).feed(2)
							.write(subtitle,"Cliente: ").writeLF(factura.getNombre()).feed(1)
							.write(subtitle,"RUC/DNI: ").writeLF(factura.getRucrif()).feed(1)
							.write(subtitle,"Dirección: ").writeLF(factura.getDireccion()).feed(1)
							.write(subtitle,"Teléfono: ").writeLF(factura.getComentario4()).feed(1)
							.write(subtitle,"Email: ").writeLF(factura.getComentario3()).feed(1)
							.writeLF("------------------------------------------------")
							.write(subtitle,"Nº: ").writeLF(factura.getDocumento().substring(5)).feed(1)
							.writeLF(subtitle,"Fecha                             Hora")
							.writeLF(strDate+"                        "+strtime).feed(1);
                            escpos.writeLF(subtitle, "Descripción                       Precio")
                                                            .writeLF("------------------------------------------------");
                            factura.getFacMV().stream().forEach(p->{
                            
                            // Line tax is price times quantity times the rate as a percentage: 2 x
                            // 10.00 at 7 gives 1.40. Unlike in the builders, the unit price is not
                            // rounded first.
                            double valorITBMS=(p.getPrecio()*p.getCantidad())*p.getAlicuota()/100;
                                    ITBMSFact=ITBMSFact+valorITBMS;
                                    System.out.println(ITBMSFact);
                              
                                    try {
                                        // The quantity prints as a raw double (2 becomes "2.0"),
                                        // and the line total comes from the parsed file, not from
                                        // the amount computed here. A write failure on one line is
                                        // logged and the loop carries on.
                                        escpos.writeLF(p.getCantidad()+" x $ "+df.format(p.getPrecio())+"                       $ "+p.geTtotallinea())
								.writeLF(p.getCodigo()+" "+p.getNombreart()).feed(1);
                                    } catch (IOException ex) {
                                        Logger.getLogger(ArchivoFacturaFEController.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                            });
                            // The subtotal is derived backwards from the header total: a total of
                            // 21.40 minus summed tax of 1.40 gives 20.00. It therefore agrees with
                            // the printed TOTAL even when line amounts were rounded differently.
                            Double subt=factura.getTotfinal()-ITBMSFact;

						// TOTAL prints getTotfinal without df, so it shows the Double's own text:
						// 21.4 rather than 21.40.
						escpos.writeLF("------------------------------------------------")
								.feed(1).writeLF(bold,"SUBTOTAL                          $ "+df.format(subt)).feed(1)
								.writeLF(bold,"ITBMS                             $ "+df.format(ITBMSFact)).feed(1)
								.writeLF(bold,"TOTAL                             $ "+factura.getTotfinal())
								.writeLF("------------------------------------------------")
								 .feed(2)
								.writeLF(bold,"Medio de Pago: ").feed(3)
                                                                .writeLF(title2,"Puede consultar la validez del documento").writeLF(title2,"escaneando el código QR");
                            /*QR*/
                                                        escpos.feed(2);
				// The QR payload is the QR text on the header, which onProcesar copies from the
				// service reply.
				QRCode qrcode = new QRCode();
				qrcode.setSize(6);
				qrcode.setJustification(EscPosConst.Justification.Center);
				escpos.write(qrcode, factura.getQr());
                                escpos.feed(3);
                                escpos.writeLF("CUFE: "+factura.getCufe());
                                escpos.feed(2);
                            qrcode.setJustification(EscPosConst.Justification.Center);
                        escpos.feed(10);
                        escpos.cut(EscPos.CutMode.FULL);
                        printFile=true;
                        escpos.close();
		} catch (IOException ex) {
                    
			Logger.getLogger(GestionPosController.class.getName()).log(Level.SEVERE, null, ex);
		}finally {
                    // Runs on success and failure alike. The dialog appears whenever printFile is
                    // still false, including when any step before the cut threw.
                    if(!printFile){
                        Alert dg = new Alert(Alert.AlertType.ERROR);
                        dg.setTitle("Conexión Fallida");
                        dg.setHeaderText(null);
                        dg.setContentText("Verifique la conexión y nombre de la impresora");
                        dg.showAndWait();
                    }
			// The stream is closed here even on failure. After a successful escpos.close, this
			// second close is still attempted, and an IOException from it is only logged.
			try {
				if(printerOutputStream!=null){
					printerOutputStream.close();
				}
			} catch (IOException ex) {
				Logger.getLogger(GestionPosController.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

        
/**
 * Sends a credit note and interprets the reply. On code "200", QR, protocol, CUFE and reception
 * date are copied into ncredito for guardar_notaC and showMessage, and Procesos writes an output
 * record; a failure there is only printed and true is still returned. Any other code shows the
 * code and message and returns false. Transport failures and any other exception, such as a null
 * reply element, show an error on parent and return false.
 */
private boolean onProcesarNC(NotaCreCab ncredito){
        try {
            EnviarResponse er=new EnviarResponse();
            NotaCreCab f=ncredito;
            er = EnviarFENC(f);

            // The reply members are JAXBElements, and getValue yields their text.
            if(er.getCodigo().getValue().equals("200")){
                f.setQr(er.getQr().getValue());
                f.setProtocolo(er.getNroProtocoloAutorizacion().getValue());
                f.setCufe(er.getCufe().getValue());
                f.setRecepcion(er.getFechaRecepcionDGI().getValue());
                
                String tipo="NC";
                String documento=f.getDocumento();
                String nombreCliente=f.getNombre();
                String rucRif=f.getRucrif();
                // String.format uses the JVM default locale, so this amount's decimal separator
                // follows that locale; 12.5 becomes "12.50" under a dot locale.
                String montoDocumento=String.format("%.2f",f.getTotneto());
                
                if(!procesos.ArchivoSalidaFE(tipo, documento, nombreCliente, rucRif, montoDocumento, f.getCufe(), f.getRecepcion(), f.getQr(), f.getProtocolo())){
                System.out.println("ERROR AL GENERAR ARCHIVO DE SALIDA");
                }else{
                    System.out.println("ARCHIVO DE SALIDA CREADO CORRECTAMENTE");
                }
                return true;
            } else{
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Erorr al procesar Factura en DGI");
                alert.setContentText(er.getCodigo().getValue()+" - "+er.getMensaje().getValue());
                alert.setHeaderText(null);
                alert.showAndWait();
                return false;
            }
           
        } catch (ClientTransportException ex) {
            System.err.println(ex);
            // parent is cast to StackPane for Dialogs.error, so the view's root is expected to be
            // a StackPane.
            Dialogs.error((StackPane)parent,"Error al generar Factura","No hay comunicación con el PAC. Verifique su conexión");
            return false;
        }catch (Exception e) {
            System.err.println(e);
            Dialogs.error((StackPane)parent,"Error al generar Factura","No se ha prodido procesar la factura.");
            return false;
        }
        
    }

    /**
     * Invoice counterpart of onProcesarNC with the same reply handling. The output record is typed
     * "FAC" and carries getTotfinal as its amount.
     */
    private boolean onProcesar(FacturaCab factura){
        try {
            EnviarResponse er=new EnviarResponse();
            FacturaCab f=factura;
            er = EnviarFE(f);

            if(er.getCodigo().getValue().equals("200")){
                f.setQr(er.getQr().getValue());
                f.setProtocolo(er.getNroProtocoloAutorizacion().getValue());
                f.setCufe(er.getCufe().getValue());
                f.setRecepcion(er.getFechaRecepcionDGI().getValue());
                
                
                String tipo="FAC";
                String documento=f.getDocumento();
                String nombreCliente=f.getNombre();
                String rucRif=f.getRucrif();
                String montoDocumento=String.format("%.2f",f.getTotfinal());
                
                if(!procesos.ArchivoSalidaFE(tipo, documento, nombreCliente, rucRif, montoDocumento, f.getCufe(), f.getRecepcion(), f.getQr(), f.getProtocolo())){
                System.out.println("ERROR AL GENERAR ARCHIVO DE SALIDA");
                }else{
                    System.out.println("ARCHIVO DE SALIDA CREADO CORRECTAMENTE");
                }
                return true;
            } else{
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Erorr al procesar Factura en DGI");
                alert.setContentText(er.getCodigo().getValue()+" - "+ er.getMensaje().getValue());
                alert.setHeaderText(null);
                alert.showAndWait();
                return false;
            }
           
        } catch (ClientTransportException ex) {
            System.err.println(ex);
            Dialogs.error((StackPane)parent,"Error al generar Factura","No hay comunicación con el PAC. Verifique su conexión");
            return false;
        }catch (Exception e) {
            System.err.println(e);
            Dialogs.error((StackPane)parent,"Error al generar Factura","No se ha prodido procesar la factura.");
            return false;
        }
        
    }
    
    /**
     * Downloads the XML of an accepted document. The JSON request names the document by number,
     * branch, billing point, emission type "01" and tipoDocumento, and the tokens go in headers.
     * On HTTP 200 with inner codigo "200", the base64 documento is decoded into
     * ./facturas/xml/<fe>.xml and opened with explorer; any other codigo shows a warning. Every
     * exception is printed and swallowed, and the method returns null on every path.
     */
    public JSONArray getXML(String factura,String fe,String type, String t) {
   try {
       // Credit notes drop four leading characters and use the caller's type; everything else
       // drops five and is sent as "01". For example, type "NC", factura "ABCD123" and t "04" give
       // number "123" with tipoDocumento "04".
       String typeDocument="01";
       String numValid=factura;
       if(type.equals("NC")){
         typeDocument=t;
         numValid = factura.substring(4);
       }
       else{
       numValid = factura.substring(5);
       }
  JSONObject jo=new JSONObject();
    JSONObject jo2=new JSONObject();
  jo2.put("numeroDocumentoFiscal", numValid);
  jo2.put("codigoSucursalEmisor", sucursal);
  jo2.put("puntoFacturacionFiscal", estacion);
  jo2.put("tipoEmision", "01");
  jo2.put("tipoDocumento", typeDocument);
  jo.put("datosDocumento", jo2);
       
      String url="";

      // prod switches between the production and test download paths on the same host.
      if(prod)
      url="http://203.0.113.10/api/prod/descarga_xml";
      else
      url="http://203.0.113.10/api/descarga_xml";

      URL object=new URL(url);

      HttpURLConnection con = (HttpURLConnection) object.openConnection();
      con.setDoOutput(true);
      con.setDoInput(true);
      con.setRequestProperty("Content-Type", "application/json");
      con.setRequestProperty("Accept", "application/json");
      con.setRequestProperty("tokenEmpresa",tokenEmpresa);
      con.setRequestProperty("tokenPassword", tokenPassword);
      con.setRequestMethod("POST");


      OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
      wr.write(jo.toString());
      wr.flush();

      //read the response of the POST request

      StringBuilder sb = new StringBuilder();  
      // Only HTTP 200 is read; any other status is just printed to the console.
      int HttpResult =con.getResponseCode(); 
      if (HttpResult ==HttpURLConnection.HTTP_OK) {
          BufferedReader br = new BufferedReader(
           new InputStreamReader(con.getInputStream(), "utf-8"));
          String line = null;  
          String inline="";
          while ((line = br.readLine()) != null) {  
              sb.append(line + "\n");  
              inline += line + "\n";
          }  
          br.close(); 

          // The body is a JSON object whose DescargaXMLResult member holds the codigo and, on
          // success, the base64 documento.
          JSONParser parse = new JSONParser();
          JSONObject data_obj = (JSONObject) parse.parse(inline);
          JSONObject data_result = (JSONObject) data_obj.get("DescargaXMLResult");
          System.out.println(data_result);
          
          // Re-parsing the member's JSON text yields an equivalent object. A missing codigo makes
          // the equals call throw, and the outer catch swallows it.
          JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());
          if(json.get("codigo").equals("200")){
                                            // resolveInside rejects a CUFE that would land outside
                                            // ./facturas/xml, and mkdirs creates the folder on
                                            // first use. A decode or launch failure is only
                                            // printed and leaves whatever was already written to
                                            // the file.
                                            File file= resolveInside(new File("./facturas/xml"), fe + ".xml");
                                            file.getParentFile().mkdirs(); 
                                             try (FileOutputStream fos=new FileOutputStream(file)){
                                                 String b64 =(String)json.get("documento");
                                                byte[] decoder = Base64.getDecoder().decode(b64);
                                                fos.write(decoder);
                                                // explorer is started with the file path to open the
                                                // document. Where that program is missing, start
                                                // throws and the error is only printed.
                                                ProcessBuilder processBuilder =new ProcessBuilder("explorer",file.getPath());
                                                processBuilder.start();
                                            }
                                                    catch(Exception e){
                                                e.printStackTrace();
                                            }
                  }else{
                      //error
                      Alert alert = new Alert(Alert.AlertType.WARNING);
                                            alert.setTitle("Error al generar PDF");
                                            alert.setContentText("Error al generar PDF");
                                            alert.setHeaderText(null);
                                            alert.showAndWait();
                  }

      }else{
          System.out.println(con);
          System.out.println(con.getResponseMessage());
      }
   }
    catch(Exception e){
                                            e.printStackTrace();
  }
   return null;
   }
    
    /**
     * Same request and reply handling as getXML, but against the PDF path: it reads
     * DescargaPDFResult and saves to ./facturas/pdf/<fe>.pdf.
     */
    public JSONArray getPDF(String factura,String fe,String type, String t) {
   try {
       String typeDocument="01";
       String numValid=factura;
       // These offsets match the builders, which drop four characters for credit notes and five
       // for invoices, so the download names the same fiscal number that was sent.
       if(type.equals("NC")){
         typeDocument=t;
         numValid = factura.substring(4);
       }
       else{
       numValid = factura.substring(5);
       }
       
       System.out.println("DATOS");
       System.out.println(typeDocument);
       System.out.println(numValid);
  JSONObject jo=new JSONObject();
    JSONObject jo2=new JSONObject();
  jo2.put("numeroDocumentoFiscal", numValid);
  jo2.put("codigoSucursalEmisor", sucursal);
  jo2.put("puntoFacturacionFiscal", estacion);
  jo2.put("tipoEmision", "01");
  jo2.put("tipoDocumento", typeDocument);
  jo.put("datosDocumento", jo2);
       
      String url="";

      if(prod)
          url="http://203.0.113.10/api/prod/descarga_pdf";
      else
          url="http://203.0.113.10/api/descarga_pdf";

      URL object=new URL(url);

      HttpURLConnection con = (HttpURLConnection) object.openConnection();
      con.setDoOutput(true);
      con.setDoInput(true);
      con.setRequestProperty("Content-Type", "application/json");
      con.setRequestProperty("Accept", "application/json");
      con.setRequestProperty("tokenEmpresa",tokenEmpresa);
      con.setRequestProperty("tokenPassword", tokenPassword);
      con.setRequestMethod("POST");


      OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
      wr.write(jo.toString());
      wr.flush();

      //read the response of the POST request

      StringBuilder sb = new StringBuilder();  
      int HttpResult =con.getResponseCode(); 
      if (HttpResult ==HttpURLConnection.HTTP_OK) {
          BufferedReader br = new BufferedReader(
           new InputStreamReader(con.getInputStream(), "utf-8"));
          String line = null;  
          String inline="";
          while ((line = br.readLine()) != null) {  
              sb.append(line + "\n");  
              inline += line + "\n";
          }  
          br.close(); 

          JSONParser parse = new JSONParser();
          JSONObject data_obj = (JSONObject) parse.parse(inline);
          System.out.println("cma.gestionpos.controller.InterfaseFiscalFEController.getPDF()");
          System.out.println(data_obj);
          JSONObject data_result = (JSONObject) data_obj.get("DescargaPDFResult");
          System.out.println("cma.gestionpos.controller.InterfaseFiscalFEController.getPDF()");
          System.out.println(data_result);
          JSONObject json = (JSONObject) new JSONParser().parse(data_result.toString());
                           // Any codigo other than "200" shows the generic PDF warning; the
                           // service's own message is not displayed.
                           if(json.get("codigo").equals("200")){
                                            File file= resolveInside(new File("./facturas/pdf"), fe + ".pdf");
                                            file.getParentFile().mkdirs(); 
                                             try (FileOutputStream fos=new FileOutputStream(file)){
                                                 String b64 =(String)json.get("documento");
                                                byte[] decoder = Base64.getDecoder().decode(b64);
                                                fos.write(decoder);
                                                ProcessBuilder processBuilder =new ProcessBuilder("explorer",file.getPath());
                                                processBuilder.start();
                                            }
                                                    catch(Exception e){
                                                e.printStackTrace();
                                            }
                  }else{
                      //error
                      Alert alert = new Alert(Alert.AlertType.WARNING);
                                            alert.setTitle("Error al generar PDF");
                                            alert.setContentText("Error al generar PDF");
                                            alert.setHeaderText(null);
                                            alert.showAndWait();
                  }
                     

      }else{
          System.out.println(con);
          System.out.println(con.getResponseMessage());
      }
   }
    catch(Exception e){
                                            e.printStackTrace();
  }
   return null;
   }

    /**
     * Joins name under base and accepts the result only if its canonical path starts with base's
     * canonical path plus a separator. With base ./facturas/pdf, the name "../x.pdf" resolves to
     * ./facturas/x.pdf and throws. The trailing separator also stops "../pdf2/x.pdf" from passing
     * the prefix test.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Nombre de documento no válido: " + name);
        }
        return file;
    }

    /**
     * Points the shared port at wsdl, rebuilds documentoElectronico from the invoice, then sends
     * it with both tokens. The build must come first because enviar transmits whatever the shared
     * object holds. Exceptions from either step propagate to onProcesar.
     */
    public EnviarResponse EnviarFE(FacturaCab factura) {

        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,wsdl);

        buildDocumentoElectronico(factura);

        EnviarResponse enviarResponse=port.enviar(tokenEmpresa,tokenPassword,documentoElectronico);

        return enviarResponse;
    }
    
    /**
     * Credit-note counterpart of EnviarFE. As a side effect of the build, it also leaves the
     * chosen tipoDocumento in notacredito's comentario9.
     */
    public EnviarResponse EnviarFENC(NotaCreCab notacredito) {

        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,wsdl);

        buildDocumentoElectronicoNC(notacredito);

        EnviarResponse enviarResponse=port.enviar(tokenEmpresa,tokenPassword,documentoElectronico);

        return enviarResponse;
    }

    /**
     * Fills the shared request from a credit-note header and its lines. Client fields use a
     * different comentario order than invoices: email 2, phone 3, province 4, district 5,
     * corregimiento 6, location code 7, reference date 8. The client type comes from
     * getFacturasoftware and the RUC check digit from getSerial.
     */
    private void buildDocumentoElectronicoNC(NotaCreCab factura){
        Cliente cliente=new Cliente();

        cliente.setTipoClienteFE(factory.createClienteTipoClienteFE(factura.getFacturasoftware()));
     // 01 : Contribuyente, 02 Consumidor final, 03 Gobierno, 04 Extranjero (EXTRANJERO SIEMPRE TIPO DE CONTRIBUYENTE)
     
     if(factura.getComentario2().equals("04")){
        //EXTRANJERO
        cliente.setRazonSocial(factory.createClienteRazonSocial(factura.getNombre()));
        // In this foreign-client branch, chosen when comentario2 is "04", only name,
        // identification type "01", country "PA" and an empty other-country field are set.
        cliente.setTipoIdentificacion(factory.createClienteTipoIdentificacion("01"));
        cliente.setPais(factory.createClientePais("PA"));
        cliente.setPaisOtro(factory.createClientePaisOtro(""));
     }else{
       //RUC   
       if(factura.getFacturasoftware().equals("02")){
       // Client type "02" maps to a natural-person contributor; any other non-foreign value maps
       // to a juridical one.
       cliente.setTipoContribuyente(factory.createClienteTipoContribuyente("1")); //1=Natural, 2=Juridico 
     }else{
       cliente.setTipoContribuyente(factory.createClienteTipoContribuyente("2")); //1=Natural, 2=Juridico
     }
        cliente.setNumeroRUC(factory.createClienteNumeroRUC(factura.getRucrif()));
        cliente.setDigitoVerificadorRUC(factory.createClienteDigitoVerificadorRUC(factura.getSerial()));
        cliente.setRazonSocial(factory.createClienteRazonSocial(factura.getNombre()));
        cliente.setCodigoUbicacion(factory.createClienteCodigoUbicacion(factura.getComentario7()));
        cliente.setDireccion(factory.createClienteDireccion(factura.getDireccion()));
        cliente.setCorregimiento(factory.createClienteCorregimiento(factura.getComentario6()));
        cliente.setDistrito(factory.createClienteDistrito(factura.getComentario5()));
        cliente.setProvincia(factory.createClienteProvincia(factura.getComentario4()));
        cliente.setTelefono1(factory.createClienteTelefono1(factura.getComentario3()));
        // comentario2 is sent as the email here, while also being the value tested for the foreign
        // case above.
        cliente.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getComentario2()));
        cliente.setPais(factory.createClientePais("PA"));
        
        cliente.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(""));
        cliente.setPaisExtranjero(factory.createClientePaisExtranjero(""));
     }


        // A new Cliente is built on each call, so no client field carries over between documents
        // even though datosTransaccion is shared.
        datosTransaccion.setCliente(factory.createCliente(cliente));
        Random rand = new Random();
        int upperbound = 99999999;
        int int_random = rand.nextInt(upperbound);
        String DocName=factura.getDocumento();
        // The fiscal number is the document number minus its first four characters: "ABCD123"
        // gives "123". A shorter number throws, which onProcesarNC reports as a generic failure.
        String numValid = DocName.substring(4);
       System.out.println("NUMERO DOCUMENTO FISCAL");
       System.out.println(numValid);
        datosTransaccion.setNumeroDocumentoFiscal(factory.createDatosTransaccionNumeroDocumentoFiscal(numValid));
        datosTransaccion.setTipoEmision(factory.createDatosTransaccionTipoEmision("01")); //01 sistema, 02 contingencia
        datosTransaccion.setFechaInicioContingencia(factory.createDatosTransaccionFechaInicioContingencia(""));
        datosTransaccion.setMotivoContingencia(factory.createDatosTransaccionMotivoContingencia(""));
        // facturafiscal "0" marks a note without a referenced electronic invoice and selects type
        // "06". Any other value is taken as the referenced CUFE and selects "04". The code is also
        // written into comentario9 for showMessage, and guardar_notaC stores it as comentario8.
        if(factura.getFacturafiscal().equals("0")){
       datosTransaccion.setTipoDocumento(factory.createDatosTransaccionTipoDocumento("06"));
       factura.setComentario9("06") ;
    }else{
        factura.setComentario9("04") ;
       datosTransaccion.setTipoDocumento(factory.createDatosTransaccionTipoDocumento("04")); 
    } //01=Factura // 02=Nota Débito // 04=Nota Crédito
        datosTransaccion.setPuntoFacturacionFiscal(factory.createDatosTransaccionPuntoFacturacionFiscal(estacion));
        // A fresh timestamp per send, in the same fixed-offset pattern as the field formatter.
        Date fechaHoy=new Date();
        SimpleDateFormat fechaHoyFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
        String fechaE=fechaHoyFormat.format(fechaHoy);
        datosTransaccion.setFechaEmision(factory.createDatosTransaccionFechaEmision(fechaE));
        datosTransaccion.setFechaSalida(factory.createDatosTransaccionFechaSalida(""));
        datosTransaccion.setNaturalezaOperacion(factory.createDatosTransaccionNaturalezaOperacion("01")); //01=Venta de bienes // 02=Exportación
        datosTransaccion.setTipoOperacion(factory.createDatosTransaccionTipoOperacion("1"));//1=Operación comercial // 2=Operación hecha por la DGI
        datosTransaccion.setDestinoOperacion(factory.createDatosTransaccionDestinoOperacion("1"));//1=local // 2=extranjero.
        datosTransaccion.setFormatoCAFE(factory.createDatosTransaccionFormatoCAFE("1")); //1=Impreso // 2=Otro
        datosTransaccion.setEntregaCAFE(factory.createDatosTransaccionEntregaCAFE("1")); //1=Consumidor Final // 2= Receptor
        datosTransaccion.setEnvioContenedor(factory.createDatosTransaccionEnvioContenedor("1")); //1=Servicio gratuito // 2=Cobro agregado // 3=Servicio Cobro por CAFE // 4=Otro.
        datosTransaccion.setProcesoGeneracion(factory.createDatosTransaccionProcesoGeneracion("1")); //1=Sistema Proveedor Autorizado de Facturacion Electronica // 2=Personalizado
        datosTransaccion.setTipoVenta(factory.createDatosTransaccionTipoVenta("1")); //1=Normal // 2=Zona Libre // 3=Otro
        datosTransaccion.setInformacionInteres(factory.createDatosTransaccionInformacionInteres(factura.getNota()));
        //Documental de referencia
        ListaDocsFiscalReferenciados listaDocsFiscalReferenciados=new ListaDocsFiscalReferenciados();
        DocFiscalReferenciado docFiscalReferenciado=new DocFiscalReferenciado();
        
        System.out.println("REFERENCIA FISCAL ");
        System.out.println(factura.getFacturafiscal());
        // Type "06" notes send a null reference list. Otherwise the list holds one entry, with the
        // CUFE from facturafiscal and the issue date from comentario8.
        if(factura.getFacturafiscal().equals("0")){
           System.out.println("   FACTURA VIEJA ");
           datosTransaccion.setListaDocsFiscalReferenciados(null);
        }else{
           docFiscalReferenciado.setCufeFEReferenciada(factory.createDocFiscalReferenciadoCufeFEReferenciada(factura.getFacturafiscal()));
           docFiscalReferenciado.setFechaEmisionDocFiscalReferenciado(factory.createDocFiscalReferenciadoFechaEmisionDocFiscalReferenciado(factura.getComentario8()));
        listaDocsFiscalReferenciados.getDocFiscalReferenciado().add(docFiscalReferenciado);
       datosTransaccion.setListaDocsFiscalReferenciados(factory.createListaDocsFiscalReferenciados(listaDocsFiscalReferenciados)); 
        }

        // The branch code here and the billing point above come from the settings read in
        // visualize.
        documentoElectronico.setCodigoSucursalEmisor(factory.createDocumentoElectronicoCodigoSucursalEmisor(sucursal));
        documentoElectronico.setTipoSucursal(factory.createDocumentoElectronicoTipoSucursal(""));
        documentoElectronico.setDatosTransaccion(factory.createDatosTransaccion(datosTransaccion));

        ListaItems items=new ListaItems();
        allItbms=0.0;
        subtot=0.0;
        totItems=0;
        amountItems=0.0;

// Builds one Item per credit-note line. add(0, item) below inserts at the front, so lines A, B, C
// are sent as C, B, A, while the counters still count every line.
factura.getNotCreMV().stream().forEach(p->{

    totItems=totItems+1;
    Item item=new Item();

       item.setDescripcion(factory.createItemDescripcion(p.getNombreart()));
       item.setCodigo(factory.createItemCodigo(p.getCodigo()));
       item.setUnidadMedida(factory.createItemUnidadMedida(p.getUnidad()));//unidades det14a
       

       // With "#.00", a value under one loses its leading zero (0.5 formats as ".50"), so amounts
       // below one use "0.00" instead. Both formats round half-even in the default locale: 1.125
       // becomes "1.12".
       DecimalFormat df = new DecimalFormat("#.00");
       DecimalFormat df31 = new DecimalFormat("0.00");
       String precioMath="";
       if(p.getPrecio()<1){
       precioMath = df31.format(p.getPrecio());
       }else{
       precioMath = df.format(p.getPrecio());
       }
       // The line amount uses the rounded price as sent: 1.125 x 4 becomes 1.12 x 4 = 4.48, tax at
       // 7 is about 0.3136, and the total is about 4.7936. Parsing back requires the default
       // locale to format with a dot decimal separator.
       double a=Double.parseDouble(precioMath);
       double precioIt=(a)*p.getCantidad();
       double valorITBMS=precioIt*p.getAlicuota()/100;
       double total=precioIt+valorITBMS;

        // Quantity always carries two decimals; 3 becomes "3.00".
        item.setCantidad(factory.createItemCantidad(df.format(p.getCantidad())));
        item.setFechaFabricacion(factory.createItemFechaFabricacion(""));
        item.setFechaCaducidad(factory.createItemFechaCaducidad(""));
        item.setInfoItem(factory.createItemInfoItem(""));
       
        if(p.getPrecio()<1.0){
          item.setPrecioUnitario(factory.createItemPrecioUnitario(df31.format(p.getPrecio())));
        }else{
           item.setPrecioUnitario(factory.createItemPrecioUnitario(df.format(p.getPrecio())));
        }
       
       item.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento("0.00"));
       if(precioIt<1){
         item.setPrecioItem(factory.createItemPrecioItem((df31.format(precioIt))));
       }else{
          item.setPrecioItem(factory.createItemPrecioItem(df.format(precioIt)));  
       }
       
       //a nivel de item no se agrega al subtotal el ITBMS
       
       amountItems=amountItems+precioIt;
        item.setPrecioAcarreo(factory.createItemPrecioAcarreo("0.00"));
        item.setPrecioSeguro(factory.createItemPrecioSeguro(""));

     // ValorTotal includes the line tax: 4.48 + 0.3136 is sent as "4.79".
     if(total<1.0){
          item.setValorTotal(factory.createItemValorTotal(df31.format(total)));
        }else{
           item.setValorTotal(factory.createItemValorTotal(df.format(total)));
        }

        item.setCodigoGTIN(factory.createItemCodigoGTIN(""));
        item.setCantGTINCom(factory.createItemCantGTINCom(""));
        item.setCodigoGTINInv(factory.createItemCodigoGTINInv(""));
        item.setCantGTINComInv(factory.createItemCantGTINComInv(""));
        String typeImpuesto="00";
        
        // Only rates of exactly 7, 10 or 15 get their own code. Any other rate, such as 12, is
        // sent as code "00", while valorITBMS is still computed at 12 percent.
        double itbmsT=p.getAlicuota();
        if(itbmsT==7){
            typeImpuesto="01";
        }else if(itbmsT==10){
            typeImpuesto="02";
        }else if(itbmsT==15){
            typeImpuesto="03";
        }else{
            typeImpuesto="00";
        }
        item.setTasaITBMS(factory.createItemTasaITBMS(typeImpuesto));//00=0%, 01=7%, 02=10%, 03=15%
        
      if(valorITBMS<1.0){
          item.setValorITBMS(factory.createItemValorITBMS(df31.format(valorITBMS)));
        }else{
           item.setValorITBMS(factory.createItemValorITBMS(df.format(valorITBMS)));
        }

        // Summed unrounded, so the total tax can differ by a cent from the sum of the rounded
        // per-line values sent above.
        allItbms=allItbms+valorITBMS;

        item.setTasaISC(factory.createItemTasaISC(""));
        item.setValorISC(factory.createItemValorISC(""));

        System.out.println("CODIGO CPBVS");
        System.out.println(p.getComentario3());
        // Missing product codes are defaulted on the line object itself, so guardar_notaC later
        // stores these defaults. The abbreviation sent is comentario3, while the full code is
        // always the literal below, regardless of comentario4.
        if(p.getComentario3()==null){
            p.setComentario3("23");
        }
        if(p.getComentario4()==null){
            p.setComentario4("2310");
        }
        
        
        item.setCodigoCPBSAbrev(factory.createItemCodigoCPBSAbrev(p.getComentario3()));
        item.setCodigoCPBS(factory.createItemCodigoCPBS("2310"));
        item.setUnidadMedidaCPBS(factory.createItemUnidadMedidaCPBS("und"));
        
          
        items.getItem().add(0,item);
});
        // subtot only decides which format TotalPrecioNeto uses; the value sent there is
        // amountItems.
        subtot=factura.getTotneto()-allItbms;
      
        documentoElectronico.setListaItems(factory.createListaItems(items));


       // df2 drops the leading zero below one, so df3 is used whenever the selecting value is
       // under one, as in the line loop.
       DecimalFormat df2 = new DecimalFormat("#.00");
       DecimalFormat df3 = new DecimalFormat("0.00");
      TotalesSubTotales totalesSubTotales=new TotalesSubTotales();
       totalesSubTotales.setNroItems(factory.createTotalesSubTotalesNroItems(totItems+""));
       totalesSubTotales.setTiempoPago(factory.createTotalesSubTotalesTiempoPago("1"));//1=Inmediato // 2=Plazo
        totalesSubTotales.setTotalAcarreoCobrado(factory.createTotalesSubTotalesTotalAcarreoCobrado(""));
        totalesSubTotales.setTotalDescuento(factory.createTotalesSubTotalesTotalDescuento("0.00"));
        // The grand total is rebuilt from the lines, not taken from getTotneto: 4.48 + 0.3136 =
        // 4.7936 is sent as "4.79". getTotneto only selects the format.
        double newTotal=amountItems+allItbms;
         
       if(factura.getTotneto()<1.0){
           totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df3.format(newTotal)));
        totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df3.format(newTotal)));
        totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df3.format(newTotal))); 
       }else{
        totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df2.format(newTotal)));
        totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df2.format(newTotal)));
        totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df2.format(newTotal)));     
       }
       
        totalesSubTotales.setTotalISC(factory.createTotalesSubTotalesTotalISC(""));
        // TotalMontoGravado is filled with the tax sum, the same figure as TotalITBMS.
        if(allItbms<1.0){
            totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df3.format(allItbms)));
        }else{
           totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df2.format(allItbms))); 
        }
        
        if(allItbms<1.0){
            totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df3.format(allItbms)));
        }else{
           totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df2.format(allItbms))); 
        }
        
        if(subtot<1.0){
            totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df3.format(amountItems)));
       }else{
           totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df2.format(amountItems)));
       }
        totalesSubTotales.setVuelto(factory.createTotalesSubTotalesVuelto("0.00"));
        totalesSubTotales.setValorSeguroCobrado(factory.createTotalesSubTotalesValorSeguroCobrado(""));

      FormaPago formaPago=new FormaPago();
      ListaFormaPago listaFormaPago=new ListaFormaPago();
      // tipoPago is the constant "Efectivo", so pagoF always ends up "02" and the description
      // below is empty. The other branches and the "99" description apply only to other tipoPago
      // values.
      String tipoPago="Efectivo";
      String pagoF="99";
       if(tipoPago.equals("Efectivo")){
           pagoF="02";
       }else  if(tipoPago.equals("Cheque")){
           pagoF="09";
       }else  if(tipoPago.equals("TC")){
           pagoF="03";
       }else  if(tipoPago.equals("Tarjeta Debito")){
           pagoF="04";
       }else  if(tipoPago.equals("ACH")){
           pagoF="08";
       }
        
        formaPago.setFormaPagoFact(factory.createFormaPagoFormaPagoFact(pagoF)); //01=Crédito // 02=Efectivo // 03=Tarjeta de crédito // 04=Tarjeta de débito // 05=Tarjeta de fidelización // 06=Vale // 07=Tarjeta de regalo // 08=Transferencia ACH // 09=Cheque // 99=Otro
        // The single payment entry covers the whole rebuilt total and is formatted like
        // TotalFactura.
        if(factura.getTotneto()<1.0){
          formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df3.format((newTotal))));
        }else{
          formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df2.format(newTotal)));
        }
        if(pagoF.equals("99")){
        formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago("Pago mediante plataforma Yappy"));
        }else{
       formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago(""));
        }
        // add(0, …) on the new empty list just makes this payment the only entry.
        listaFormaPago.getFormaPago().add(0,formaPago);
        totalesSubTotales.setListaFormaPago(factory.createListaFormaPago(listaFormaPago));

        Retencion retencion=new Retencion();
        retencion.setCodigoRetencion(factory.createRetencionCodigoRetencion("8"));
        retencion.setMontoRetencion(factory.createRetencionMontoRetencion("0.00"));

      ///impresiones
       System.out.println(toXml(documentoElectronico.getListaItems()));
      //totalesSubTotales, IMPUESTO
        documentoElectronico.setTotalesSubTotales(factory.createTotalesSubTotales(totalesSubTotales));

        // Console dump of the totals just attached. toXml returns an empty string if marshalling
        // fails, so a failure here only prints a stack trace.
        System.out.println(toXml(documentoElectronico.getTotalesSubTotales()));
    }
     /**
      * Invoice counterpart of buildDocumentoElectronicoNC. Client type and the foreign test come
      * from comentario2, and the contact fields sit one comentario later than for credit notes:
      * email 3, phone 4, province 5, district 6, corregimiento 7, location code 8. The check digit
      * comes from getDv, and type "01" is sent without referenced documents.
      */
     private void buildDocumentoElectronico(FacturaCab factura){
        Cliente cliente=new Cliente();
     cliente.setTipoClienteFE(factory.createClienteTipoClienteFE(factura.getComentario2()));
     // 01 : Contribuyente, 02 Consumidor final, 03 Gobierno, 04 Extranjero (EXTRANJERO SIEMPRE TIPO DE CONTRIBUYENTE)
     
     if(factura.getComentario2().equals("04")){
        //EXTRANJERO
        cliente.setRazonSocial(factory.createClienteRazonSocial(factura.getNombre()));
        cliente.setTipoIdentificacion(factory.createClienteTipoIdentificacion("01"));
        // Foreign clients send the rucrif value as the foreign identification number with the
        // fixed foreign country "GT", plus phone, email and address.
        cliente.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(factura.getRucrif()));
        cliente.setPaisExtranjero(factory.createClientePaisExtranjero("GT"));
        cliente.setTelefono1(factory.createClienteTelefono1(factura.getComentario4()));
        cliente.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getComentario3()));
        cliente.setPais(factory.createClientePais("PA"));
        cliente.setPaisOtro(factory.createClientePaisOtro(""));
        cliente.setDireccion(factory.createClienteDireccion(factura.getDireccion()));
     }else{
       //RUC   
       if(factura.getComentario2().equals("02")){
       // comentario2 "02" maps to a natural-person contributor; any other non-foreign type maps to
       // a juridical one.
       cliente.setTipoContribuyente(factory.createClienteTipoContribuyente("1")); //1=Natural, 2=Juridico 
     }else{
       cliente.setTipoContribuyente(factory.createClienteTipoContribuyente("2")); //1=Natural, 2=Juridico
     }
        cliente.setNumeroRUC(factory.createClienteNumeroRUC(factura.getRucrif()));
        cliente.setDigitoVerificadorRUC(factory.createClienteDigitoVerificadorRUC(factura.getDv()));
        cliente.setRazonSocial(factory.createClienteRazonSocial(factura.getNombre()));
        cliente.setCodigoUbicacion(factory.createClienteCodigoUbicacion(factura.getComentario8()));
        cliente.setDireccion(factory.createClienteDireccion(factura.getDireccion()));
        cliente.setCorregimiento(factory.createClienteCorregimiento(factura.getComentario7()));
        cliente.setDistrito(factory.createClienteDistrito(factura.getComentario6()));
        cliente.setProvincia(factory.createClienteProvincia(factura.getComentario5()));
        cliente.setTelefono1(factory.createClienteTelefono1(factura.getComentario4()));
        cliente.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getComentario3()));
        cliente.setPais(factory.createClientePais("PA"));
        
        cliente.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(""));
        cliente.setPaisExtranjero(factory.createClientePaisExtranjero(""));
     }


        datosTransaccion.setCliente(factory.createCliente(cliente));
        Random rand = new Random();
        int upperbound = 99999999;
        int int_random = rand.nextInt(upperbound);
        String DocName=factura.getDocumento();
        // Invoices drop five leading characters, the same offset used by printFact, getPDF and
        // getXML: "ABCDE123" gives "123".
        String numValid = DocName.substring(5);
       System.out.println("NUMERO DOCUMENTO FISCAL");
       System.out.println(numValid);
        datosTransaccion.setNumeroDocumentoFiscal(factory.createDatosTransaccionNumeroDocumentoFiscal(numValid));
        datosTransaccion.setTipoEmision(factory.createDatosTransaccionTipoEmision("01")); //01 sistema, 02 contingencia
        datosTransaccion.setFechaInicioContingencia(factory.createDatosTransaccionFechaInicioContingencia(""));
        datosTransaccion.setMotivoContingencia(factory.createDatosTransaccionMotivoContingencia(""));
        datosTransaccion.setTipoDocumento(factory.createDatosTransaccionTipoDocumento("01")); //01=Factura // 02=Nota Débito // 04=Nota Crédito
        datosTransaccion.setPuntoFacturacionFiscal(factory.createDatosTransaccionPuntoFacturacionFiscal(estacion));
        // Formatted at each send with the shared field formatter, so the emission time is the send
        // time.
        datosTransaccion.setFechaEmision(factory.createDatosTransaccionFechaEmision(fechaHoyFormat.format(new Date())));
        datosTransaccion.setFechaSalida(factory.createDatosTransaccionFechaSalida(""));
        datosTransaccion.setNaturalezaOperacion(factory.createDatosTransaccionNaturalezaOperacion("01")); //01=Venta de bienes // 02=Exportación
        datosTransaccion.setTipoOperacion(factory.createDatosTransaccionTipoOperacion("1"));//1=Operación comercial // 2=Operación hecha por la DGI
        datosTransaccion.setDestinoOperacion(factory.createDatosTransaccionDestinoOperacion("1"));//1=local // 2=extranjero.
        datosTransaccion.setFormatoCAFE(factory.createDatosTransaccionFormatoCAFE("1")); //1=Impreso // 2=Otro
        datosTransaccion.setEntregaCAFE(factory.createDatosTransaccionEntregaCAFE("1")); //1=Consumidor Final // 2= Receptor
        datosTransaccion.setEnvioContenedor(factory.createDatosTransaccionEnvioContenedor("1")); //1=Servicio gratuito // 2=Cobro agregado // 3=Servicio Cobro por CAFE // 4=Otro.
        datosTransaccion.setProcesoGeneracion(factory.createDatosTransaccionProcesoGeneracion("1")); //1=Sistema Proveedor Autorizado de Facturacion Electronica // 2=Personalizado
        datosTransaccion.setTipoVenta(factory.createDatosTransaccionTipoVenta("1")); //1=Normal // 2=Zona Libre // 3=Otro
        // The invoice's getComentario text is sent as the free-text information field.
        datosTransaccion.setInformacionInteres(factory.createDatosTransaccionInformacionInteres(factura.getComentario()));
        //Documental de referencia
        ListaDocsFiscalReferenciados listaDocsFiscalReferenciados=new ListaDocsFiscalReferenciados();
        DocFiscalReferenciado docFiscalReferenciado=new DocFiscalReferenciado();
        docFiscalReferenciado.setCufeFEReferenciada(factory.createDocFiscalReferenciadoCufeFEReferenciada(""));
        docFiscalReferenciado.setFechaEmisionDocFiscalReferenciado(factory.createDocFiscalReferenciadoFechaEmisionDocFiscalReferenciado(""));
        listaDocsFiscalReferenciados.getDocFiscalReferenciado().add(null);
       // Invoices send the reference-list element wrapping null.
       datosTransaccion.setListaDocsFiscalReferenciados(factory.createListaDocsFiscalReferenciados(null)); 

        documentoElectronico.setCodigoSucursalEmisor(factory.createDocumentoElectronicoCodigoSucursalEmisor(sucursal));
        documentoElectronico.setTipoSucursal(factory.createDocumentoElectronicoTipoSucursal(""));
        documentoElectronico.setDatosTransaccion(factory.createDatosTransaccion(datosTransaccion));

        ListaItems items=new ListaItems();
        allItbms=0.0;
        subtot=0.0;
        totItems=0;
        amountItems=0.0;

// Uses the same per-line pricing, formatting and front insertion as the credit-note loop, whose
// comments trace the worked figures.
factura.getFacMV().stream().forEach(p->{

    totItems=totItems+1;
    Item item=new Item();

       item.setDescripcion(factory.createItemDescripcion(p.getNombreart()));
       item.setCodigo(factory.createItemCodigo(p.getCodigo()));
       item.setUnidadMedida(factory.createItemUnidadMedida(p.getUnidad()));//unidades det14a
       

       DecimalFormat df = new DecimalFormat("#.00");
       DecimalFormat df31 = new DecimalFormat("0.00");
       String precioMath="";
       if(p.getPrecio()<1){
       precioMath = df31.format(p.getPrecio());
       }else{
       precioMath = df.format(p.getPrecio());
       }
       double a=Double.parseDouble(precioMath);
       double precioIt=(a)*p.getCantidad();
       double valorITBMS=precioIt*p.getAlicuota()/100;
       double total=precioIt+valorITBMS;

        item.setCantidad(factory.createItemCantidad(df.format(p.getCantidad())));
        item.setFechaFabricacion(factory.createItemFechaFabricacion(""));
        item.setFechaCaducidad(factory.createItemFechaCaducidad(""));
        item.setInfoItem(factory.createItemInfoItem(""));
        
        System.out.println("PRECIO UNITARIO");
        System.out.println(p.getPrecio());
        System.out.println(df.format(p.getPrecio()));
        System.out.println("PRECIO ROUND");
        System.out.println(precioMath);
        if(p.getPrecio()<1.0){
          item.setPrecioUnitario(factory.createItemPrecioUnitario(df31.format(p.getPrecio())));
        }else{
           item.setPrecioUnitario(factory.createItemPrecioUnitario(df.format(p.getPrecio())));
        }
       
       item.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento("0.00"));
       if(precioIt<1){
        System.out.println("IF MENOR");
        System.out.println(df31.format(precioIt));
         item.setPrecioItem(factory.createItemPrecioItem((df31.format(precioIt))));
       }else{
           System.out.println("IF mayor");
        System.out.println(df.format(precioIt));
          item.setPrecioItem(factory.createItemPrecioItem(df.format(precioIt)));  
       }
       
       
       System.out.println("PRECIO ITEM"+precioIt);
       //a nivel de item no se agrega al subtotal el ITBMS
       
       amountItems=amountItems+precioIt;
        item.setPrecioAcarreo(factory.createItemPrecioAcarreo("0.00"));
        item.setPrecioSeguro(factory.createItemPrecioSeguro(""));

     if(total<1.0){
          item.setValorTotal(factory.createItemValorTotal(df31.format(total)));
        }else{
           item.setValorTotal(factory.createItemValorTotal(df.format(total)));
        }

        item.setCodigoGTIN(factory.createItemCodigoGTIN(""));
        item.setCantGTINCom(factory.createItemCantGTINCom(""));
        item.setCodigoGTINInv(factory.createItemCodigoGTINInv(""));
        item.setCantGTINComInv(factory.createItemCantGTINComInv(""));
        String typeImpuesto="00";
        
        double itbmsT=p.getAlicuota();
        if(itbmsT==7){
            typeImpuesto="01";
        }else if(itbmsT==10){
            typeImpuesto="02";
        }else if(itbmsT==15){
            typeImpuesto="03";
        }else{
            typeImpuesto="00";
        }
        item.setTasaITBMS(factory.createItemTasaITBMS(typeImpuesto));//00=0%, 01=7%, 02=10%, 03=15%
        
      if(valorITBMS<1.0){
          item.setValorITBMS(factory.createItemValorITBMS(df31.format(valorITBMS)));
        }else{
           item.setValorITBMS(factory.createItemValorITBMS(df.format(valorITBMS)));
        }

        allItbms=allItbms+valorITBMS;

        item.setTasaISC(factory.createItemTasaISC(""));
        item.setValorISC(factory.createItemValorISC(""));

        // Product classification codes are sent only for client type "03". They come straight from
        // comentario3 and comentario4, without the defaults the credit-note builder applies; other
        // client types send none.
        if(factura.getComentario2().equals("03")){
        item.setCodigoCPBSAbrev(factory.createItemCodigoCPBSAbrev(p.getComentario3()));
        item.setCodigoCPBS(factory.createItemCodigoCPBS(p.getComentario4()));
        item.setUnidadMedidaCPBS(factory.createItemUnidadMedidaCPBS("und"));
        }
        
        
        items.getItem().add(0,item);
});
        // The subtotal derived from the header total only chooses the TotalPrecioNeto format;
        // amountItems is what is sent.
        subtot=factura.getTotfinal()-allItbms;
      
        documentoElectronico.setListaItems(factory.createListaItems(items));


       DecimalFormat df2 = new DecimalFormat("#.00");
       DecimalFormat df3 = new DecimalFormat("0.00");
      TotalesSubTotales totalesSubTotales=new TotalesSubTotales();
       totalesSubTotales.setNroItems(factory.createTotalesSubTotalesNroItems(totItems+""));
       totalesSubTotales.setTiempoPago(factory.createTotalesSubTotalesTiempoPago("1"));//1=Inmediato // 2=Plazo
        totalesSubTotales.setTotalAcarreoCobrado(factory.createTotalesSubTotalesTotalAcarreoCobrado(""));
        totalesSubTotales.setTotalDescuento(factory.createTotalesSubTotalesTotalDescuento("0.00"));
        System.out.println("DATOS*****");
        System.out.println(allItbms);
        // As for credit notes, the total is recomputed from the lines; getTotfinal only picks the
        // format.
        double newTotal=amountItems+allItbms;
        System.out.println(newTotal);
        // 1.0f is widened to double for this comparison, so it behaves like 1.0.
        if(factura.getTotfinal()<1.0f){
           totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df3.format(newTotal)));
        totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df3.format(newTotal)));
        totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df3.format(newTotal))); 
       }else{
        totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df2.format(newTotal)));
        totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df2.format(newTotal)));
        totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df2.format(newTotal)));     
       }

        totalesSubTotales.setTotalISC(factory.createTotalesSubTotalesTotalISC(""));
        if(allItbms<1.0){
            totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df3.format(allItbms)));
        }else{
           totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df2.format(allItbms))); 
        }
        
        if(allItbms<1.0){
            totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df3.format(allItbms)));
        }else{
           totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df2.format(allItbms))); 
        }
        if(subtot<1.0){
            totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df3.format(amountItems)));
       }else{
           totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df2.format(amountItems)));
       }
       System.out.println("*******TOTAL PRECIO NETO");
       System.out.println(subtot);
       System.out.println(amountItems);
       if(subtot<1.0){
           System.out.println("if");
           System.out.println(df3.format(subtot));
       }else{
           System.out.println("ELSE");
           System.out.println(df2.format(subtot));
       }
       
        
        totalesSubTotales.setVuelto(factory.createTotalesSubTotalesVuelto("0.00"));
        totalesSubTotales.setValorSeguroCobrado(factory.createTotalesSubTotalesValorSeguroCobrado(""));

      FormaPago formaPago=new FormaPago();
      ListaFormaPago listaFormaPago=new ListaFormaPago();
      // The payment form is fixed to cash ("02") through the constant tipoPago, as in the
      // credit-note builder.
      String tipoPago="Efectivo";
      String pagoF="99";
       if(tipoPago.equals("Efectivo")){
           pagoF="02";
       }else  if(tipoPago.equals("Cheque")){
           pagoF="09";
       }else  if(tipoPago.equals("TC")){
           pagoF="03";
       }else  if(tipoPago.equals("Tarjeta Debito")){
           pagoF="04";
       }else  if(tipoPago.equals("ACH")){
           pagoF="08";
       }
        
        formaPago.setFormaPagoFact(factory.createFormaPagoFormaPagoFact(pagoF)); //01=Crédito // 02=Efectivo // 03=Tarjeta de crédito // 04=Tarjeta de débito // 05=Tarjeta de fidelización // 06=Vale // 07=Tarjeta de regalo // 08=Transferencia ACH // 09=Cheque // 99=Otro
        if(factura.getTotfinal()<1.0f){
          formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df3.format((newTotal))));
        }else{
          formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df2.format(newTotal)));
        }
        if(pagoF.equals("99")){
        formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago("Pago mediante plataforma Yappy"));
        }else{
       formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago(""));
        }
        listaFormaPago.getFormaPago().add(0,formaPago);
        totalesSubTotales.setListaFormaPago(factory.createListaFormaPago(listaFormaPago));

        Retencion retencion=new Retencion();
        retencion.setCodigoRetencion(factory.createRetencionCodigoRetencion("8"));
        retencion.setMontoRetencion(factory.createRetencionMontoRetencion("0.00"));

      ///impresiones
      System.out.println("print XML");
      // Console dumps of the transaction, items and totals; marshalling only reads them and leaves
      // the request unchanged.
      System.out.println(documentoElectronico.getDatosTransaccion());
      System.out.println(toXml(documentoElectronico.getDatosTransaccion()));
        System.out.println(toXml(documentoElectronico.getListaItems()));
      //totalesSubTotales, IMPUESTO
        documentoElectronico.setTotalesSubTotales(factory.createTotalesSubTotales(totalesSubTotales));

        System.out.println(toXml(documentoElectronico.getTotalesSubTotales()));
    }


       /**
        * Marshals a generated JAXB element to indented XML for console output, building a
        * JAXBContext from the runtime class of the wrapped value. Any exception, including one
        * from a null element, is printed and turned into an empty string, so callers never see a
        * failure.
        */
       public String toXml(JAXBElement element){
        try {

            JAXBContext jc = JAXBContext.newInstance(element.getValue().getClass());
            Marshaller marshaller = jc.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            marshaller.marshal(element,baos);
            return baos.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
       
       /**
        * Sets the owner for detail windows; the row buttons call it with each new modal.
        */
       public void setStage(Stage temp) {
        this.primaryStage = temp;
    }
   /**
    * Maps a debit note onto an Ndti row and saves it. Header comentario2 to comentario9 go into
    * comentario1 to comentario8, and the printer document number fills both the serial and the
    * fiscal number. A save exception is only printed, so the result is always true.
    */
   public boolean guardar_notaD(NotaDeb nd) {
        boolean retorno=true;
        Ndti nds=new Ndti();
        nds.setDocumento(nd.getDocumento());
        nds.setCliente(nd.getNombre());
        nds.setRuc(nd.getRucrif());
        nds.setNota(nd.getNota());
        nds.setDoc_base(nd.getDocbase());
        nds.setAlicuota(nd.getAlicuota());
        nds.setDireccion(nd.getDireccion());
        nds.setTotalneto(nd.getTotneto());
        nds.setComentario1(nd.getComentario2());
        nds.setComentario2(nd.getComentario3());
        nds.setComentario3(nd.getComentario4());
        nds.setComentario4(nd.getComentario5());
        nds.setComentario5(nd.getComentario6());
        nds.setComentario6(nd.getComentario7());
        nds.setComentario7(nd.getComentario8());
        nds.setComentario8(nd.getComentario9());
        nds.setSerialfiscal(nd.getDocimpresora());
            nds.setNumero_fiscal(nd.getDocimpresora());
        
        nds.setFecha_impresion(new Date());
        
try{
this.ndti.save(nds);
}catch(Exception e){
System.out.println(e);
}
 return retorno;
   
    }
   
   /**
    * Maps an accepted credit note and its lines onto an Ncti row and saves it, returning false
    * only when save throws. The comentario fields shift down by one, so comentario9, the document
    * type from the builder, lands in comentario8. QR, CUFE, protocol and reception date are the
    * values onProcesarNC copied in.
    */
   public boolean guardar_notaC(NotaCreCab nc) {
        boolean retorno=true;
        Ncti ncs=new Ncti();
        ncs.setDocumento(nc.getDocumento());
        ncs.setCliente(nc.getNombre());
        ncs.setRuc(nc.getRucrif());
        ncs.setAlicuota(nc.getAlicuota());
        ncs.setDireccion(nc.getDireccion());
        ncs.setFecha_devolucion(nc.getFecha());
        ncs.setHora_devolucion(nc.getHora());
        ncs.setNota(nc.getNota());
        ncs.setNum_factura_soft(nc.getFacturasoftware());
        ncs.setTipo(nc.getTipo());
        ncs.setTotalneto(nc.getTotneto());
        ncs.setComentario1(nc.getComentario2());
        ncs.setComentario2(nc.getComentario3());
        ncs.setComentario3(nc.getComentario4());
        ncs.setComentario4(nc.getComentario5());
        ncs.setComentario5(nc.getComentario6());
        ncs.setComentario6(nc.getComentario7());
        ncs.setComentario7(nc.getComentario8());
        ncs.setComentario8(nc.getComentario9());
        ncs.setSerialfiscal(nc.getDocimpresora());
        ncs.setNumero_fiscal(nc.getDocimpresora());
        // fecha_impresion records when the row is stored, not when the note was issued.
        ncs.setFecha_impresion(new Date());
        ncs.setQr(nc.getQr());
        ncs.setCufe(nc.getCufe());
        ncs.setProtocolo(nc.getProtocolo());
        ncs.setRecepcion(nc.getRecepcion());
       
        // Each line stores quantity, net price, rate and grouping; unlike invoice lines, no line
        // total is stored.
        List<Ncmv>items=new ArrayList<Ncmv>();
        nc.getNotCreMV().stream().forEach(p->{
                    Ncmv prod=new Ncmv();
                    prod.setDocumento(nc.getDocumento());
                    prod.setCodigo(p.getCodigo());
                    prod.setNombre(p.getNombreart());
                    prod.setUnidad_venta(p.getUnidad());
                     prod.setComentario1(p.getComentario2());
                     prod.setComentario2(p.getComentario3());
                     prod.setComentario3(p.getComentario4());
                     prod.setComentario4(p.getComentario5());
                     prod.setComentario5(p.getComentario6());
                     prod.setComentario6(p.getComentario7());
                     prod.setComentario7(p.getComentario8());
                     prod.setComentario8(p.getComentario9());
                    
                    prod.setCantidad(p.getCantidad());
                    prod.setPrecio_neto(p.getPrecio());
                    prod.setAlicuota(p.getAlicuota());
                    prod.setAgrupado(p.getAgrupado());
                    items.add(prod);
        });
      ncs.setProductos(items);
try{
this.ncti.save(ncs);
}catch(Exception e){
System.out.println(e);
retorno=false;
}
 return retorno;
   
    }  
    /**
     * Maps an invoice and its lines onto a Facti row and saves it, returning false only when save
     * throws. Payment amounts, discounts and surcharges come straight from the header. The
     * comentario fields shift down by one, as for credit notes.
     */
    public boolean guardar_factura(FacturaCab fac) {
        boolean retorno=true;
        Facti fe=new Facti();
        fe.setDocumento(fac.getDocumento());
        fe.setCliente(fac.getNombre());
        fe.setRuc(fac.getRucrif());
        fe.setDireccion(fac.getDireccion());
        fe.setTotaldescuento(fac.getTotdesc());
        fe.setTotalpago(fac.getTotpagos());
        fe.setTotalfinal(fac.getTotfinal());
        fe.setRecargos(fac.getRecargos());
        fe.setPor_recargos(fac.getPorcrecar());
        fe.setEfectivo(fac.getEfectivo());
        fe.setCheque(fac.getCheque());
        fe.setTdc(fac.getTarcredito());
        fe.setTdd(fac.getTardebito());
        fe.setNotacredito(fac.getNotcre());
        fe.setOtraforma(fac.getOtraforma());
        fe.setDv(fac.getDv());
        fe.setComentario(fac.getComentario());
        fe.setVendedor(fac.getVendedor());
        fe.setComentario1(fac.getComentario2());
        fe.setComentario2(fac.getComentario3());
        fe.setComentario3(fac.getComentario4());
        fe.setComentario4(fac.getComentario5());
        fe.setComentario5(fac.getComentario6());
        fe.setComentario6(fac.getComentario7());
        fe.setComentario7(fac.getComentario8());
        fe.setComentario8(fac.getComentario9());
       fe.setSerialfiscal(fac.getDocumentoImpresora());
       fe.setNumero_fiscal(fac.getDocumentoImpresora()); 
        // QR, CUFE, protocol and reception date come from onProcesar on the button path; on the
        // runPrints path they hold whatever the parsed header had.
        fe.setQr(fac.getQr());
        fe.setCufe(fac.getCufe());
        fe.setProtocolo(fac.getProtocolo());
        fe.setRecepcion(fac.getRecepcion());
        fe.setFecha_impresion(new Date());
        List<Facmv>items=new ArrayList<Facmv>();
        fac.getFacMV().stream().forEach(p->{
                    Facmv prod=new Facmv();
                    prod.setDocumento(fac.getDocumento());
                    prod.setCodigo(p.getCodigo());
                    prod.setNombre(p.getNombreart());
                    prod.setUnidad_venta(p.getUnidad());
                     prod.setComentario1(p.getComentario2());
                     prod.setComentario2(p.getComentario3());
                     prod.setComentario3(p.getComentario4());
                     prod.setComentario4(p.getComentario5());
                     prod.setComentario5(p.getComentario6());
                     prod.setComentario6(p.getComentario7());
                     prod.setComentario7(p.getComentario8());
                     prod.setComentario8(p.getComentario9());
                     // The line total is raw price times quantity, untaxed and unrounded: 1.125 x
                     // 4 stores 4.5, while the request sent 4.48 for the same line.
                     prod.setTotal(p.getPrecio()*p.getCantidad());
                    prod.setCantidad(p.getCantidad());
                    prod.setPrecio_neto(p.getPrecio());
                    prod.setAlicuota(p.getAlicuota());
                    prod.setDescuento(p.getDescuento());
                    prod.setIsc(p.getIsc());
                    items.add(prod);
        });
      fe.setProductos(items);

      try{
System.out.println("GUARDAR FACTURA");
this.facti.save(fe);
}catch(Exception e){
System.out.println(e);
retorno=false;
}
 return retorno;
   
    }
    /**
     * Runs when the view is shown. It loads the "GPosSystem" configuration, builds Procesos,
     * copies every connection, company and printer setting from mainController, then scans the
     * input folder. The configuration calls sit outside the try, so failures there reach the
     * caller. Any exception during the scan is swallowed, and the tables get the entries read up
     * to that point.
     */
    @Override
    public void visualize(Parent parent) {
        super.visualize(parent);
        
        gestion=gs.findByName("GPosSystem");
        // Procesos receives the configured port and both folders; runPrints builds a fresh one on
        // each pass from the same values.
        procesos = new Procesos(gestion.getPort(),gestion.getIf_in(),gestion.getIf_out());
        lbl_in.setText("Folder IN: "+gestion.getIf_in());
        lbl_out.setText("Folder OUT: "+gestion.getIf_out());
        
         // These settings must be copied before any send, download or print, since those read them
         // from the fields.
         wsdl=mainController.getWsdl();
        
         tokenEmpresa=mainController.getToken();
         tokenPassword=mainController.getTokenPass();
         sucursal=mainController.getSucursal();
         estacion=mainController.getEstacion();
         prod=mainController.getProd();
         pAutomatic=mainController.getPrintAutomatic();
         useP=mainController.getUsePrint();
         printer=mainController.getImpresora();
        companyName=mainController.getCompany();
        ruc=mainController.getRUC();
        phone=mainController.getPhone();
        address=mainController.getAddress();
         
        ObservableList<FacturaCab> facts=FXCollections.observableArrayList();
        ObservableList<NotaCreCab> ntcs=FXCollections.observableArrayList();
        ObservableList<NotaDeb> nds=FXCollections.observableArrayList();
        
        Directorio directorio=new Directorio();
        try{
            if(directorio.ValidarDirectorio(gestion.getIf_in())){
                for(Archivo arch:directorio.ListarArchivos(gestion.getIf_in(), "FACTI")){
                    
                           // The same character-set string is passed to every parser call in this
                           // class. A null result, or an invoice without lines, is skipped.
                           FacturaCab cabeceraFAC=arch.SepararCabeceraFACTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                           if(cabeceraFAC!=null){
                               if(!cabeceraFAC.getFacMV().isEmpty()){
                                   if(cabeceraFAC.getFacMV().size()>0){
                                       facts.add(cabeceraFAC);
                                   }
                               }
                           }
                        }
                for(Archivo arch:directorio.ListarArchivos(gestion.getIf_in(), "NDTI")){
                    
                           NotaDeb notaDeb=arch.SepararCabeceraNDTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                           if(notaDeb!=null){
                                       nds.add(notaDeb);
                           }
                        }
                // Credit notes are listed only when they have at least one line.
                for(Archivo arch:directorio.ListarArchivos(gestion.getIf_in(), "NCTI")){
                    
                           NotaCreCab notaCre=arch.SepararCabeceraNCTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                           if(notaCre!=null){
                               if(notaCre.getNotCreMV().size()>0){
                                       ntcs.add(notaCre);
                               }
                           }
                        }
            }
        }catch(Exception e){}
       
        // The tables are assigned once, after all files are read, even after a swallowed failure.
        tvFacturas.setItems(facts);
        tvNC.setItems(ntcs);
    }
    
   /**
    * One automatic-mode pass. Each invoice or credit-note file with lines, whose number is not yet
    * stored, is printed through Procesos, stored, handed to EliminarArchivo, and followed by a
    * table reload. The save result is not checked, so removal happens even when storing failed.
    * Already-stored documents stay in the folder on every pass. Nothing is sent electronically
    * here, and debit notes are not processed.
    */
   public void runPrints() {
       procesos = new Procesos(gestion.getPort(),gestion.getIf_in(),gestion.getIf_out());
         Directorio directorio=new Directorio();
        // Nothing happens when the input folder fails validation.
        if(directorio.ValidarDirectorio(gestion.getIf_in())){
                for(Archivo arch:directorio.ListarArchivos(gestion.getIf_in(), "FACTI")){
                    
                           FacturaCab cabeceraFAC=arch.SepararCabeceraFACTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                           if(cabeceraFAC!=null){
                               if(!cabeceraFAC.getFacMV().isEmpty()){
                                   if(cabeceraFAC.getFacMV().size()>0){
                                        // Printer and file exceptions are logged per document and
                                        // the scan moves on to the next file; other runtime
                                        // exceptions end the pass.
                                        try {
                                            Facti facti_row = facti.getDocument(cabeceraFAC.getDocumento());
                                            if(facti_row!=null){
                                                 if(facti_row.getDocumento().equals(cabeceraFAC.getDocumento())){
                                          } 
                                            }else{
                                                 if(procesos.imprimir_factura(cabeceraFAC)){
                                                    if(guardar_factura(cabeceraFAC)){
                                                    }
                                                    String t=gestion.getIf_in();
                                String[] parts = t.split("\\\\");

                                String nombre = cabeceraFAC.getDocumento()+".txt";
                                String localFilePath = gestion.getIf_in()+File.separator+nombre;

                                arch.setNombreArchivo(nombre);
                                arch.setPath(localFilePath);
                                arch.SepararNombre();
                                arch.EliminarArchivo();
                                // Reloads after each processed file, while the loop continues over
                                // the file list it already fetched.
                                loadData(parent);
                                                 }
                                            }
                                        } catch (PrinterException ex) {
                                            Logger.getLogger(InterfaseFiscalFEController.class.getName()).log(Level.SEVERE, null, ex);
                                        } catch (FileNotFoundException ex) {
                                            Logger.getLogger(InterfaseFiscalFEController.class.getName()).log(Level.SEVERE, null, ex);
                                        } catch (UnsupportedEncodingException ex) {
                                            Logger.getLogger(InterfaseFiscalFEController.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                       
                                   }
                               }
                           }
                        }
                // Credit notes go through the same duplicate check, print, store and removal
                // sequence, using imprimir_notaC and guardar_notaC.
                for(Archivo arch:directorio.ListarArchivos(gestion.getIf_in(), "NCTI")){
                    
                           NotaCreCab notaCre=arch.SepararCabeceraNCTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                           if(notaCre!=null){
                               if(notaCre.getNotCreMV().size()>0){
                                   try {
                                       Ncti nc_row = ncti.getDocument(notaCre.getDocumento());
                                       if(nc_row!=null){
                                            if(nc_row.getDocumento().equals(notaCre.getDocumento())){
                                     } 
                                       }else{
                                            if(procesos.imprimir_notaC(notaCre)){
                                                    if(guardar_notaC(notaCre)){
                                                    }
                                                    String t=gestion.getIf_in();
                                String[] parts = t.split("\\\\");

                                String nombre = notaCre.getDocumento()+".txt";
                                String localFilePath = gestion.getIf_in()+File.separator+nombre;

                                arch.setNombreArchivo(nombre);
                                arch.setPath(localFilePath);
                                arch.SepararNombre();
                                arch.EliminarArchivo();
                                loadData(parent);
                                                 }
                                       }
                                       
                                   } catch (PrinterException ex) {
                                       Logger.getLogger(InterfaseFiscalFEController.class.getName()).log(Level.SEVERE, null, ex);
                                   } catch (FileNotFoundException ex) {
                                       Logger.getLogger(InterfaseFiscalFEController.class.getName()).log(Level.SEVERE, null, ex);
                                   } catch (UnsupportedEncodingException ex) {
                                       Logger.getLogger(InterfaseFiscalFEController.class.getName()).log(Level.SEVERE, null, ex);
                                   }
                                 
                                      
                               }
                           }
                        
                }
            
            }
        
    }

    /**
     * Clears and refreshes both tables, then rescans the input folder with the same filters
     * visualize uses. Unlike visualize, it has no catch, so a parsing exception reaches the
     * caller, such as a row button's handler.
     */
    private void loadData(Parent parent1) {
        // Setting the items to null drops the old rows, so refresh redraws empty tables before the
        // new lists are assigned.
        tvFacturas.setItems(null);
        tvFacturas.refresh();
        tvNC.setItems(null);
        tvNC.refresh();
        
        ObservableList<FacturaCab> facts=FXCollections.observableArrayList();
        ObservableList<NotaCreCab> ntcs=FXCollections.observableArrayList();
        ObservableList<NotaDeb> nds=FXCollections.observableArrayList();
        
        Directorio directorio=new Directorio();
        // When the folder fails validation, both tables stay empty because they were cleared
        // above.
        if(directorio.ValidarDirectorio(gestion.getIf_in())){
                for(Archivo arch:directorio.ListarArchivos(gestion.getIf_in(), "FACTI")){
                    
                           FacturaCab cabeceraFAC=arch.SepararCabeceraFACTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                           if(cabeceraFAC!=null){
                               if(!cabeceraFAC.getFacMV().isEmpty()){
                                   if(cabeceraFAC.getFacMV().size()>0){
                                       facts.add(cabeceraFAC);
                                   }
                               }
                           }
                        }
                for(Archivo arch:directorio.ListarArchivos(gestion.getIf_in(), "NCTI")){
                    
                           NotaCreCab notaCre=arch.SepararCabeceraNCTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                           if(notaCre!=null){
                               if(notaCre.getNotCreMV().size()>0){
                                       ntcs.add(notaCre);
                               }
                           }
                        }
            
            }
       
        tvFacturas.setItems(facts);
        tvNC.setItems(ntcs);
    }

    /**
     * Both toolbar handlers just reload the folder.
     */
    @FXML
    private void onCargarDatos(ActionEvent event) {
         loadData(parent);
    }

    @FXML
    private void onLoadData(ActionEvent event) {
         loadData(parent);
    }

    /**
     * Toggles automatic mode. Turning it on sets the flag, applies the table disable binding and
     * starts a new background thread. That thread sleeps two seconds, queues runPrints on the FX
     * thread, and repeats while the flag stays true. Turning it off clears the flag, so the loop
     * ends after its current sleep; a pass already queued still runs.
     */
    @FXML
    private void onPrintAutomatic(ActionEvent event) {
        Thread taskThread = new Thread( new Runnable() {
    @Override
    public void run() {
        double progress = 0;

        // Runs off the FX thread. All table and dialog work is posted through Platform.runLater,
        // so passes run one at a time on the FX thread, and a pass longer than two seconds makes
        // later passes queue up behind it.
        while(printAutomatic) {
            try {
                Thread.sleep(2*1000);
            }
            catch( InterruptedException e ) {
                e.printStackTrace();
            }

            progress += 0.1;
            double reportedProgress = progress;

            // runPrints updates the tables and may open dialogs, so it is posted to the FX thread
            // instead of running on this loop's thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    runPrints();
                }
            });
        }
    }
});
    // The flag, read on the FX thread, decides the direction of the toggle. A new thread object is
    // created on every click but started only when switching on.
    if(!printAutomatic){
         printAutomatic=true;
         try{
         disableButtons(true);
         btnAutomatic.setStyle("-fx-background-color: #ff9999");
         lblStatus.setText("Impresión Automatica: **ACTIVADA**");
         btnAutomatic.setText("DESACTIVAR IMPRESIÓN AUTOMÁTICA");
         taskThread.start();
         }catch(Exception e){
         System.out.println(e);
         }
        }else{
            disableButtons(false);
            btnAutomatic.setStyle("-fx-background-color: #869bb1");
            // Switching off restores the button colour and status text and binds both tables back
            // to enabled through disableButtons(false).
            tvFacturas.setEditable(true);
            lblStatus.setText("Impresión Automatica: **DESACTIVADA**");
            printAutomatic=false;
            btnAutomatic.setText("ACTIVAR IMPRESIÓN AUTOMÁTICA");
            taskThread.stop();
            }
    }
   
    /**
     * Binds the disable state of both tables. With true, both are disabled whenever tvFacturas has
     * no selected row; with false, both are bound to a constant false and stay enabled. The
     * property stays bound either way, so calling setDisable on these tables elsewhere would
     * throw. Calling this method again replaces the previous binding.
     */
    public void disableButtons(boolean status){
        if(status){
            BooleanBinding selected = tvFacturas.getSelectionModel().selectedItemProperty().isNull();
            tvFacturas.disableProperty().bind(selected);
            tvNC.disableProperty().bind(selected);
        }else{
           BooleanBinding selected = Bindings.createBooleanBinding(() -> false);
            tvFacturas.disableProperty().bind(selected);
            tvNC.disableProperty().bind(selected); 
        }
           
    }
}
