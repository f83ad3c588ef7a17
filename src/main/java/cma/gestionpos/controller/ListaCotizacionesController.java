/*
 * Spring-managed JavaFX controller that lists quotation records in a filterable table and runs
 * per-row actions on them. visualize resets the search fields, loads every record from
 * fs.findNotaCreditoFalse into a FilteredList bound to tvFacturas, and copies connection settings
 * from mainController. onCargarDatos replaces the rows with a date-range query, and pressing Enter
 * in tfCliente narrows whichever list was last installed by client name. Row buttons open a
 * read-only detail dialog, a modal editor followed by a reload, a Jasper PDF preview built by
 * mapProducto, previewReport and printReport, or a confirmed status update.
 */
package cma.gestionpos.controller;

import cma.gestionpos.GestionPos;
import cma.gestionpos.GestionPosAuthenticationManager;
import cma.gestionpos.gui.CustomActionTableCell1;
import cma.gestionpos.gui.CustomActionTableCot;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Cotizacion;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoCotizacion;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.CotizacionService;
import cma.gestionpos.service.ProductoService;

import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextField;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.xml.ws.BindingProvider;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.tempuri.IService;
import org.tempuri.Service;

import win.zqxu.jrviewer.JRViewerFX;

@Component
public class ListaCotizacionesController extends BaseController implements Initializable {

    /**
     * Injected services: fs serves every list query and lookup, and ps and cs are passed only to
     * the editor. ctx supplies the authentication manager for reports and wires the editor
     * controller.
     */
    @Autowired private CotizacionService fs;
    @Autowired private ProductoService ps;
    @Autowired private ClienteService cs;
    @Autowired private ApplicationContext ctx;

    /**
     * Settings filled from mainController on every visualize call, so they reflect its values at
     * the time the view was last shown.
     */
    String wsdl = "";
    String tokenEmpresa = "";
    String pac = "";
    String authdigifact = "";
    String tokenPassword = "";
    String username = "";
    String ruc = "";
    String sucursal = "";
    String estacion = "";
    boolean prod = false;

    Service service = new Service();
    IService port = service.getBasicHttpBindingIService();
    BindingProvider bindingProvider =
         (BindingProvider) port;

    /**
     * fechaE is formatted once, when the controller is built, so it keeps that instant; the
     * pattern writes "-05:00" as literal text rather than deriving the offset from the system
     * zone.
     */
    Date fechaHoy = new Date();
    SimpleDateFormat fechaHoyFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
    String fechaE = fechaHoyFormat.format(fechaHoy);

    @FXML
    private TableView<Cotizacion> tvFacturas;

    @FXML
    private TableColumn<Cotizacion,String> tcNo;

    @FXML
    private TableColumn<Cotizacion,String> tCufe;

    @FXML
    private TableColumn<Cotizacion,String> tcCliente;

    @FXML
    private TableColumn<Cotizacion,LocalDate> tcFecha;

    @FXML
    private TableColumn<Cotizacion,Double> tcMonto;

    @FXML 
    private TableColumn<Cotizacion,Double> tcITBMS;

    @FXML 
    private TableColumn<Cotizacion,Double> tcTotal;

    @FXML
    private TableColumn<Cotizacion,Boolean> tcAccion;

    @FXML
    private TableColumn<Cotizacion,String> fe;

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
     * Rebuilt on every reload with a pass-all predicate, so a reload also drops any client search
     * that was applied.
     */
    private FilteredList<Cotizacion> filter;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        //Configure table
        tvFacturas.setEditable(true);
        // Each factory wraps a fresh property around the getter's current value, so the cells show
        // values as of the last refresh and do not track later changes to the Cotizacion.
        tcNo.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNumero()));
        tCufe.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getStatusString()));
        // Equal preferred, minimum and maximum widths pin the column at 70 pixels so it cannot be
        // resized.
        tCufe.setPrefWidth(70);
        tCufe.setMinWidth(70);
        tCufe.setMaxWidth(70);
        // Every row must have a Cliente with a non-null razon social, otherwise this factory
        // throws while rendering.
        tcCliente.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCliente().getRazonSocial()));
        tcFecha.setCellValueFactory(cell -> new SimpleObjectProperty(cell.getValue().getFecha()));
        tcFecha.setPrefWidth(100);
        tcFecha.setMinWidth(100);
        tcFecha.setMaxWidth(100);
        // asObject turns the DoubleProperty into the ObservableValue<Double> that a TableColumn of
        // Double requires.
        tcMonto.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getSubtotal()).asObject());
        tcITBMS.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getImpuesto()).asObject());
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotal()).asObject());
        tcMonto.setCellFactory(cf -> new MoneyTableCell<>());
        tcITBMS.setCellFactory(cf -> new MoneyTableCell<>());
        tcTotal.setCellFactory(cf -> new MoneyTableCell<>());
        // The "Ver" button loads DetalleCotizacion.fxml and hands the row's Cotizacion to its
        // controller through showCliente.
        tcAccion.setCellFactory(cell -> new CustomActionTableCell1<Cotizacion,Boolean>("Ver",factura -> {
            try {
                FXMLLoader fl = new FXMLLoader();
                fl.setLocation(getClass().getResource("/cma/gestionpos/fxml/DetalleCotizacion.fxml"));
                fl.load();

                Parent root = fl.getRoot();
                Stage modal_dialog = new Stage(StageStyle.DECORATED);
                modal_dialog.initModality(Modality.APPLICATION_MODAL);
                // The owner is read before setStage below replaces it, so this dialog belongs to
                // whichever window was set last.
                modal_dialog.initOwner(primaryStage);
                modal_dialog.setTitle("Detalles de la Cotizaci\u00f3n");
                Scene scene = new Scene(root);
                DetalleCotizacionController controller = fl.getController();
                controller.showCliente(factura);
                // From here on primaryStage is this detail dialog, so later editors and report
                // previews are owned by it.
                setStage(modal_dialog);
                modal_dialog.setScene(scene);
                // show returns at once; nothing is reloaded after the detail window closes, unlike
                // the edit path.
                modal_dialog.show();
            } catch (IOException ex) {
                // A failed FXML load is only logged and no window opens.
                Logger.getLogger(ListaCotizacionesController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }));
        tcAccion.setPrefWidth(70);
        tcAccion.setMinWidth(70);
        tcAccion.setMaxWidth(70);

        // Action cell: the handler receives a list whose first entry names the action (EDIT, PDF, DELETE)
        fe.setCellFactory(cell -> new CustomActionTableCot( "Facturar DGI", factura -> {
            // The payload is read positionally: index 0 is the action, index 2 the quotation
            // number used by PDF, and index 3 the numeric id used by EDIT and DELETE. Only a
            // payload whose runtime class is ArrayList is handled; anything else does nothing.
            if( factura.getClass().getSimpleName().equals("ArrayList") ){
               List<String> list = (List<String>) factura;           
               if( list.get(0).equals("EDIT") ){
                  try {
                     // A non-numeric id makes parseLong throw NumberFormatException, which the
                     // IOException handler below does not catch; an unknown id yields an empty
                     // Optional that is still passed to the editor.
                     Optional<Cotizacion> cot = fs.findById(Long.parseLong(list.get(3)));
                     FXMLLoader fl = new FXMLLoader();
                     fl.setLocation(getClass().getResource("/cma/gestionpos/fxml/CrearCotizacion.fxml"));
                     fl.load();

                     Parent root = fl.getRoot();
                     Stage modal_dialog = new Stage(StageStyle.DECORATED);
                     modal_dialog.initModality(Modality.APPLICATION_MODAL);
                     modal_dialog.initOwner(primaryStage);       
                     modal_dialog.setTitle("Editar Cotizaci\u00f3n");
                     Scene scene = new Scene(root);
                     CrearCotizacionController controller = fl.getController();
                     // The editor's own services (segments and families for its line editor) and the main window.
                     ctx.getAutowireCapableBeanFactory().autowireBean(controller);
                     controller.setParent(mainController);
                     // Its dialogs open over the editor; visualize clears the form, so it comes before the quotation is loaded.
                     controller.visualize(root);
                     // The editor receives the Optional as found, the "dialog" mode string and all
                     // three services.
                     controller.loadCotizacion(cot,"dialog",fs,ps,cs);
                     setStage(modal_dialog);
                     modal_dialog.setScene(scene);
                     // showAndWait blocks until the editor closes, so the reload below picks up
                     // its changes; the reload also clears any client search.
                     modal_dialog.showAndWait();
                     loadDataDefault();
                      
                  } catch (IOException ex) {
                     // Load failures are only printed and the list is left unchanged.
                     System.out.println(ex.getMessage());
                  }
               } else if( list.get(0).equals("PDF") ){
                  // PDF looks the record up by number, not by id.
                  Cotizacion cot = fs.findByNumero(list.get(2));
                  List<Cotizacion> info = null;

                  // One row per stored line, so two product lines with identical code, price,
                  // quantity, comment and total print as two rows.
                  List<Map<String,Object>> pc = cot.getProductos().stream().map(this::mapProducto).collect(Collectors.toList());
                  JRBeanCollectionDataSource dataSource = new JRBeanCollectionDataSource(pc);
                  Map<String,Object> params = new HashMap<>();
                  // A fixed en_US locale makes the report format numbers and dates the same on
                  // every machine.
                  Locale locale = new Locale("en","US");
                  params.put("REPORT_LOCALE", locale);
                  // The report's RUC parameter carries the client code, NUMERO carries the
                  // client's phone, and the quotation number goes in PRESUPUESTO.
                  params.put("RUC",cot.getCliente().getCliente());
                  params.put("CLIENTE",cot.getCliente().getRazonSocial());
                  params.put("NUMERO",cot.getCliente().getTelefono());
                  params.put("DIR",cot.getCliente().getDireccion());
                  params.put("PRESUPUESTO",cot.getNumero());
                  params.put("FECHA",cot.getFecha());
                  params.put("VENCE",cot.getVence());
                  params.put("COMMENT",cot.getComment());
                  // Issuer details come from mainController, so the report shows its current
                  // company data, not data stored with the quotation.
                  params.put("USERNAME",mainController.getUsername());
                  params.put("COMPANY",mainController.getCompany());
                  params.put("RUCCOMPANY",mainController.getRUC());
                  params.put("ADDRESSCOMPANY",mainController.getAddress());
                  params.put("PHONECOMPANY",mainController.getPhone());
                  params.put("DVCOMPANY",mainController.getDV());
                  params.put("SUBTOTAL",cot.getSubtotal());
                  params.put("ITBMS",cot.getImpuesto());
                  params.put("DESCUENTO",cot.getDescuento());
                  params.put("TOTAL",cot.getTotal());

                  // The name selects /resources/reports/cotizacion.jasper, and pc becomes the
                  // detail rows.
                  previewReport("cotizacion",pc,params);
               } else if( list.get(0).equals("DELETE") ) {
                  Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                  alert.setTitle("Eliminar cotizaci\u00f3n");
                  alert.setContentText("\u00bfConfirma eliminar la cotizaci\u00f3n?");
                  alert.setHeaderText(null);

                  alert.showAndWait();
                  // Only OK continues; Cancel or closing the dialog leaves the record as it is.
                  if( alert.getResult() == ButtonType.OK ){
                     Optional<Cotizacion> cot = fs.findById(Long.parseLong(list.get(3)));
                     // The record is changed through fs.updateStatus rather than removed here, and
                     // the reload shows whatever findNotaCreditoFalse returns afterwards.
                     fs.updateStatus(cot);
                     loadDataDefault();
                  }
               }
            }
        }));

        // Filtering runs only on Enter, so typing alone leaves the current rows in place.
        tfCliente.setOnKeyPressed(key -> {
           if( key.getCode().equals(KeyCode.ENTER) ){
              filtrarClientes();
           }
        });
    }

    /**
     * Builds one report row from a stored line. PRECIO, IMPUESTO and DESCRIPCION come from the
     * Producto; CANTIDAD, COMENTARIO and the base of TOTAL come from the line. TOTAL adds the tax
     * percentage, for example a line total of 100.00 with impuesto 7 gives 100 + 100*7/100 =
     * 107.00.
     */
    private Map<String,Object> mapProducto(ProductoCotizacion pf){
       Producto p = pf.getProducto();
       Map<String,Object> map = new HashMap<>();
       map.put("CODIGO",p.getCodigo());
       map.put("PRECIO",p.getPrecio());
       map.put("IMPUESTO",p.getImpuesto());
       map.put("DESCRIPCION",p.getDescripcion());
       map.put("CANTIDAD",pf.getCantidad());
       map.put("COMENTARIO",pf.getComentario());
       map.put("TOTAL",pf.getTotal() + (pf.getTotal()*p.getImpuesto())/100.00);
       return map;
    } 

    /**
     * Loads the compiled report from the classpath and fills it with params and the row data. On
     * Mac OS X it writes cotizacion.pdf to the working directory and opens it with the system
     * "open" command; on any other system it shows an in-app viewer.
     */
    private void printReport(JRBeanCollectionDataSource data, String filename, Map<String,Object> params) throws JRException {
        InputStream is = getClass().getResourceAsStream( "/resources/reports/" + filename + ".jasper");
        JasperReport reporte = (JasperReport) JRLoader.loadObject(is);
        JasperPrint print = JasperFillManager.fillReport(reporte, params, data);

        String os = System.getProperty("os.name");
        // An exact string comparison, so only an os.name of precisely "Mac OS X" takes the
        // PDF-file path.
        if( os.equals("Mac OS X") ){
          try {
            File outDir = new File("jasperoutput");
            outDir.mkdirs();
            JasperExportManager.exportReportToPdfFile(print, "cotizacion.pdf");
            // The relative file name resolves against the process working directory, the same
            // place the export above wrote to.
            Runtime.getRuntime().exec("open cotizacion.pdf");
            
          } catch (IOException ex) {
            Logger.getLogger(GestionPosController.class.getName()).log(Level.SEVERE, null, ex);
          }
        } else {
          JRViewerFX view = new JRViewerFX(print);
          view.setPadding(new Insets(8));
          Scene scene = new Scene(view, 800, 600);
          scene.getStylesheets().add(getClass().getResource("/resources/css/report.css").toExternalForm());
          Stage preview = new Stage();
          preview.initOwner(primaryStage);
          // WINDOW_MODAL blocks only the owner window, which is the last stage passed to setStage.
          preview.initModality(Modality.WINDOW_MODAL);
          preview.setScene(scene);
          preview.setTitle("GestionPOS - Reportes");
          preview.getIcons().addAll(GestionPos.icons());
          preview.showAndWait();
        }
    }

    /**
     * The report is produced only while the authentication manager reports a logged-in user;
     * otherwise the call returns silently. Report errors are printed and do not reach the caller.
     */
    public <T> void previewReport(String name, List<T> data, Map<String,Object> params ){
        try {            
          GestionPosAuthenticationManager authManager = ctx.getBean(GestionPosAuthenticationManager.class);
          if ( authManager.userInfo() != null ){ 
             JRBeanCollectionDataSource dataSource = new JRBeanCollectionDataSource(data);

             printReport(dataSource,name,params);
          }
        } catch (JRException ex) {
          ex.printStackTrace();
        }
    }

    /**
     * Reloads the full list from findNotaCreditoFalse and resets the filter; the edit and delete
     * actions use it so the table reflects their changes.
     */
    public void loadDataDefault(){
        ObservableList<Cotizacion> items = FXCollections.observableArrayList(fs.findNotaCreditoFalse());
        filter = new FilteredList<>(items);
        filter.setPredicate(c -> true);
        tvFacturas.setItems(filter);
    }

    /**
     * Sets the owner used by later dialogs and previews; the detail and edit actions also call it
     * with their own windows.
     */
    public void setStage( Stage temp){
        primaryStage = temp;
    }

    /**
     * Keeps rows whose client razon social contains the trimmed search text, ignoring case; for
     * example "  nor " matches "Grupo Norte". Blank text matches every row, because every string
     * contains "".
     */
    private void filtrarClientes(){
        // The text is read when each row is tested, but a FilteredList re-tests rows only when its
        // predicate or source changes, so edits in tfCliente take effect on the next Enter.
        filter.setPredicate(c -> {
           Cliente cl = c.getCliente();

           String s = cl.getRazonSocial().toLowerCase();
           return s.contains(tfCliente.getText().trim().toLowerCase());
        });
    }

    @Override
    public void visualize(Parent parent){
      super.visualize(parent);
      fechaInicio.setValue(null);
      fechaFinal.setValue(null);
      tfCliente.setText("");
      ObservableList<Cotizacion> items = FXCollections.observableArrayList(fs.findNotaCreditoFalse());
      filter = new FilteredList<>(items);
      filter.setPredicate(c-> true);
      tvFacturas.setItems(filter);
      
      // Copying the settings on each showing picks up any changes made in mainController since the
      // view was last shown.
      wsdl = mainController.getWsdl();
      tokenEmpresa = mainController.getToken();
      tokenPassword = mainController.getTokenPass();
      sucursal = mainController.getSucursal();
      estacion = mainController.getEstacion();
      pac = mainController.getPac();
      prod = mainController.getProd();
      ruc = mainController.getRUC();
      authdigifact = mainController.getAuthDigifact();
      username = mainController.getUsername();
    }

    /**
     * Either date may be null and is passed to findFacturasFecha unchanged. Any failure shows an
     * error dialog on parentPane, which must be a StackPane for the cast to succeed.
     */
    private void loadData(Parent parentPane){
      try {
             LocalDate fi = fechaInicio.getValue();
             LocalDate ff = fechaFinal.getValue();
             System.out.println("fecha incio");
             System.out.println(fi);
             ObservableList<Cotizacion> items = FXCollections.observableArrayList(fs.findFacturasFecha(fi,ff));
             filter = new FilteredList<>(items);
             filter.setPredicate(c -> true);
             tvFacturas.setItems(filter);
      } catch(Exception ex){
             ex.printStackTrace();
             Dialogs.error( (StackPane)parentPane, "Error leer los datos", "No se ha podido conectar a la base de datos." );
      }
     
    }

    @FXML
    private void onCargarDatos(ActionEvent event){
       // parent is the pane that visualize received, so the button works only after the view has
       // been shown.
       loadData(parent);
    }

    @FXML
    private void onRegistrarFactura(ActionEvent event){
       // Creating a quotation switches the main window to the CrearCotizacion view instead of
       // opening a modal, so this list is not reloaded automatically afterwards.
       mainController.showView("CrearCotizacion");
    }

    
}
