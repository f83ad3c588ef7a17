/*
 * Scans the fiscal-interface input folder named in a Gestion record for invoice, credit-note and
 * debit-note files, lists the parsed documents in three tables, and sends them to the fiscal
 * printer through Procesos. Printing happens either one row at a time from a button or in an
 * automatic mode driven by a background loop. visualize must run first, because it loads the
 * Gestion record and builds the Procesos object that the print buttons, runPrints and loadData all
 * use. After a successful print, each document is stored as a Facti, Ncti or Ndti row through its
 * service, and a stored row with the same number stops that document from being printed again. The
 * source .txt file is then passed to Archivo.EliminarArchivo, and loadData rescans the folder to
 * rebuild the tables.
 */
package cma.gestionpos.controller;

import IF.Archivo;
import IF.Directorio;
import IF.FacturaCab;
import IF.NotaCreCab;
import IF.NotaDeb;
import IF.Procesos;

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

import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tfhka.PrinterException;

@Component
public class InterfaseFiscalController extends BaseController implements Initializable{

    /**
     * Invoice service: getDocument looks up a stored Facti by document number for the duplicate
     * check, and save stores the header and lines built by guardar_factura.
     */
    @Autowired
    FactiService facti;
    
    @Autowired
    private FactiRepository fr;
    
    /**
     * Credit-note service; the debit-note print button also queries it, so a debit note whose
     * number matches a stored credit note is refused too.
     */
    @Autowired
    private NctiService ncti;
    
    /**
     * Debit-note service, used for the duplicate check and for saving Ndti rows.
     */
    @Autowired
    private NdtiService ndti;
        
    /**
     * Supplies the Gestion record that visualize loads by name.
     */
    @Autowired
    private GestionService gs;
    /**
     * Built in visualize and rebuilt at the start of every runPrints from the Gestion port and its
     * input and output folders; every print call goes through it, so it must exist before any
     * print button is pressed.
     */
    private Procesos procesos;

    @FXML
    private TableView<FacturaCab> tvFacturas;

    @FXML
    private TableView<NotaCreCab> tvNC;
    
    @FXML
    private TableColumn<FacturaCab, String> tcNo;

    @FXML
    private TableColumn<FacturaCab, String> tcCliente;

    @FXML
    private TableColumn<FacturaCab, String> tcRuc;

    @FXML
    private TableColumn<FacturaCab, Double> tcTotal;

    /**
     * The three action columns (tcAccion, tcAccion1, tcAccion11) get no cell value factory, so
     * their Boolean item is not used and the cells only carry a print button.
     */
    @FXML
    private TableColumn<FacturaCab, Boolean> tcAccion;
    
    @FXML
    private TableView<NotaDeb> tvND;
    
    @FXML
    private TableColumn<NotaDeb, String> tcNo11;

    @FXML
    private TableColumn<NotaDeb, String> tcCliente11;

    @FXML
    private TableColumn<NotaDeb, String> tcRuc11;

    @FXML
    private TableColumn<NotaDeb, Double> tcTotal11;

    @FXML
    private TableColumn<NotaDeb, Boolean> tcAccion11;
    
    @FXML
    private TableColumn<NotaCreCab, String> tcNo1;

    @FXML
    private TableColumn<NotaCreCab, String> tcCliente1;

    @FXML
    private TableColumn<NotaCreCab, String> tcRuc1;

    @FXML
    private TableColumn<NotaCreCab, Double> tcTotal1;

    @FXML
    private TableColumn<NotaCreCab, Boolean> tcAccion1;
    
    /**
     * True while automatic printing is on; onPrintAutomatic flips it, and the worker loop re-reads
     * it before each wait.
     */
    private boolean printAutomatic = false;
    
    @FXML
    private Label lbl_in;
    
    @FXML
    private Label lbl_out;
    
    @FXML
    private JFXButton btnAutomatic;
    
    @FXML
    private Label lblStatus;
    
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(0);
    
    
    /**
     * Configuration loaded in visualize; its if_in folder is the source of every listed document,
     * and its port and folders configure Procesos. It stays null until visualize runs, so
     * runPrints and loadData depend on that call.
     */
    private Gestion gestion;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

         // Number, client name and getRucrif columns read the same getters on invoices, credit
         // notes and debit notes.
         tcNo.setCellValueFactory((TableColumn.CellDataFeatures<FacturaCab, String> cell) -> new SimpleStringProperty(cell.getValue().getDocumento()));
        
        tcNo1.setCellValueFactory((TableColumn.CellDataFeatures<NotaCreCab, String> cell) -> new SimpleStringProperty(cell.getValue().getDocumento()));
        
        tcNo11.setCellValueFactory((TableColumn.CellDataFeatures<NotaDeb, String> cell) -> new SimpleStringProperty(cell.getValue().getDocumento()));
        
        tcCliente.setCellValueFactory((TableColumn.CellDataFeatures<FacturaCab, String> cell) -> new SimpleStringProperty(cell.getValue().getNombre()));
        
        tcCliente1.setCellValueFactory((TableColumn.CellDataFeatures<NotaCreCab, String> cell) -> new SimpleStringProperty(cell.getValue().getNombre()));
        
        tcCliente11.setCellValueFactory((TableColumn.CellDataFeatures<NotaDeb, String> cell) -> new SimpleStringProperty(cell.getValue().getNombre()));
        
        tcRuc.setCellValueFactory((TableColumn.CellDataFeatures<FacturaCab, String> cell) -> new SimpleStringProperty(cell.getValue().getRucrif()));
        
        tcRuc1.setCellValueFactory((TableColumn.CellDataFeatures<NotaCreCab, String> cell) -> new SimpleStringProperty(cell.getValue().getRucrif()));
        
        tcRuc11.setCellValueFactory((TableColumn.CellDataFeatures<NotaDeb, String> cell) -> new SimpleStringProperty(cell.getValue().getRucrif()));
        
        // Invoices show getTotfinal while both note tables show getTotneto; all three total
        // columns render through MoneyTableCell.
        tcTotal.setCellValueFactory((TableColumn.CellDataFeatures<FacturaCab, Double> cell) -> new SimpleDoubleProperty(cell.getValue().getTotfinal()).asObject());
        tcTotal.setCellFactory(cf -> new MoneyTableCell<>());
        
        tcTotal1.setCellValueFactory((TableColumn.CellDataFeatures<NotaCreCab, Double> cell) -> new SimpleDoubleProperty(cell.getValue().getTotneto()).asObject());
        tcTotal1.setCellFactory(cf -> new MoneyTableCell<>());
        
        tcTotal11.setCellValueFactory((TableColumn.CellDataFeatures<NotaDeb, Double> cell) -> new SimpleDoubleProperty(cell.getValue().getTotneto()).asObject());
        tcTotal11.setCellFactory(cf -> new MoneyTableCell<>());
 
        // Every non-empty row of the invoice table gets a print button wired to the manual print
        // flow below.
        tcAccion.setCellFactory(col -> {
            TableCell<FacturaCab, Boolean> cell = new TableCell<FacturaCab, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                     
                    Button button = new Button();
                    button.setText("Imprimir Documento");
                    button.setStyle("-fx-background-color: #a7a7a7");
                    button.setOnAction(event -> {
                       
                        FacturaCab fa = getTableView().getItems().get(getIndex());
                        Alert alert = new Alert(AlertType.CONFIRMATION);
                        alert.setTitle("Imprimir Documento");
                        alert.setContentText("¿Desea imprimir el documento?");
                        alert.setHeaderText(null);
                        // showAndWait blocks until the user answers; any result other than OK,
                        // including closing the dialog, ends the handler without printing.
                        alert.showAndWait();
                        if (alert.getResult() == ButtonType.OK) {
                            try {
                                
                                // Duplicate check: a stored Facti under the same number blocks
                                // printing, and the printer receives the document only when no row
                                // is found.
                                Facti facti_row = facti.getDocument(fa.getDocumento());
                                if(facti_row != null){
                                    if(!facti_row.getDocumento().equals(fa.getDocumento())){
                                        
                                    }else{
                                        // With a matching number the user is told the document is
                                        // already recorded as printed, and the printer is not
                                        // called.
                                        Alert dg = new Alert(AlertType.ERROR);
                                        dg.setTitle("Error al imprimir");
                                        dg.setHeaderText(null);
                                        dg.setContentText("El número de documento ya se encuentra registrado como impreso en la base de datos.");
                                        dg.showAndWait();
                                    }
                                }else{
                                    // Only a true return from imprimir_factura leads to storing,
                                    // the file step and the reload; a false return or one of the
                                    // caught exceptions (logged at SEVERE) leaves the file and the
                                    // table as they were.
                                    if (procesos.imprimir_factura(fa)) {
                                        // When storing fails the handler stops here, so the .txt
                                        // file stays in the input folder and the table is not
                                        // reloaded.
                                        if(!guardar_factura(fa)){
                                            return;
                                        }
                                        Archivo arch = new Archivo();
                                        gestion.getIf_in().split("\\\\");
                                        // The file is located by document number, not by the name
                                        // the listing returned: with if_in C:\pos\in and document
                                        // F-0001 on Windows the path becomes C:\pos\in\F-0001.txt.
                                        String nombre = fa.getDocumento() + ".txt";
                                        String localFilePath = gestion.getIf_in() + File.separator + nombre;
                                        arch.setNombreArchivo(nombre);
                                        arch.setPath(localFilePath);
                                        // SepararNombre runs after the name and path are set and
                                        // before EliminarArchivo, the same order used in every
                                        // print path of this class.
                                        arch.SepararNombre();
                                        arch.EliminarArchivo();
                                        // Rescanning rebuilds all three tables, so the list
                                        // reflects the folder after the file step.
                                        loadData(parent);
                                    }
                                }
                            } catch (PrinterException ex) {
                                Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (FileNotFoundException ex) {
                                Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (UnsupportedEncodingException ex) {
                                Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    });
 
                    if (empty) {
                        setGraphic(null);
                    } else {
                        setGraphic(button);
                    }
                }
            };
 
            return cell;
        });
             
        // Credit-note rows follow the same confirm, check, print, store, file and reload steps as
        // invoices, using Ncti, imprimir_notaC and guardar_notaC.
        tcAccion1.setCellFactory(col -> {
            TableCell<NotaCreCab, Boolean> cell = new TableCell<NotaCreCab, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                     
                    Button button = new Button();
                    button.setText("Imprimir Documento");
                    button.setStyle("-fx-background-color: #a7a7a7");

                    button.setOnAction(event -> {
                       
                        NotaCreCab fa = getTableView().getItems().get(getIndex());
                        Alert alert = new Alert(AlertType.CONFIRMATION);
                        alert.setTitle("Imprimir Documento");
                        alert.setContentText("¿Desea imprimir el documento?");
                        alert.setHeaderText(null);
                        alert.showAndWait();
                        if (alert.getResult() == ButtonType.OK) {
                            try {
                                // Only stored credit notes are checked for a duplicate number
                                // here.
                                Ncti nc_row = ncti.getDocument(fa.getDocumento());
                                if(nc_row != null){
                                    if(!nc_row.getDocumento().equals(fa.getDocumento())){
                                        
                                    }else{
                                        Alert dg = new Alert(AlertType.ERROR);
                                        dg.setTitle("Error al imprimir");
                                        dg.setHeaderText(null);
                                        dg.setContentText("El número de documento ya se encuentra registrado como impreso en la base de datos.");
                                        dg.showAndWait();
                                    }
                                }else{
                                    if (procesos.imprimir_notaC(fa)) {
                                        // A failed save ends the handler with the file left in
                                        // place and no reload.
                                        if(!guardar_notaC(fa)){
                                            return;
                                            
                                        }
                                        Archivo arch = new Archivo();
                                        gestion.getIf_in().split("\\\\");
                                        String nombre = fa.getDocumento() + ".txt";
                                        String localFilePath = gestion.getIf_in() + File.separator + nombre;
                                        arch.setNombreArchivo(nombre);
                                        arch.setPath(localFilePath);
                                        arch.SepararNombre();
                                        arch.EliminarArchivo();
                                        loadData(parent);
                                    }
                                }
                            } catch (PrinterException ex) {
                                Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (FileNotFoundException ex) {
                                Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (UnsupportedEncodingException ex) {
                                Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    });
 
                    if (empty) {
                        setGraphic(null);
                    } else {
                        setGraphic(button);
                    }
                }
            };
 
            return cell;
        });
        
       
            
        // Debit-note rows use the same flow, but the duplicate check runs in two stages before
        // imprimir_notaD is called.
        tcAccion11.setCellFactory(col -> {
            TableCell<NotaDeb, Boolean> cell = new TableCell<NotaDeb, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                     
                    Button button = new Button();
                    button.setText("Imprimir Documento");
                    button.setStyle("-fx-background-color: #a7a7a7");

                    button.setOnAction(event -> {
                       
                        NotaDeb fa = getTableView().getItems().get(getIndex());
                        Alert alert = new Alert(AlertType.CONFIRMATION);
                        alert.setTitle("Imprimir Documento");
                        alert.setContentText("¿Desea imprimir el documento?");
                        alert.setHeaderText(null);
                        alert.showAndWait();
                        if (alert.getResult() == ButtonType.OK) {
                            try {
                                // First stage: a stored credit note (Ncti) with this number blocks
                                // the print, so this button will not print a debit note that
                                // shares a number with a stored credit note.
                                Ncti facti_row = ncti.getDocument(fa.getDocumento());
                                if(facti_row != null){
                                    if(!facti_row.getDocumento().equals(fa.getDocumento())){
                                        
                                    }else{
                                        Alert dg = new Alert(AlertType.ERROR);
                                        dg.setTitle("Error al imprimir");
                                        dg.setHeaderText(null);
                                        dg.setContentText("El número de documento ya se encuentra registrado como impreso en la base de datos.");
                                        dg.showAndWait();
                                    }
                                }else{
                                    // Second stage, reached only when no credit note matched: a
                                    // stored debit note (Ndti) with the same number also blocks
                                    // the print.
                                    Ndti nd_row = ndti.getDocument(fa.getDocumento());
                                     if(nd_row != null){
                                        if(!nd_row.getDocumento().equals(fa.getDocumento())){
                                        
                                        }else{
                                            Alert dg = new Alert(AlertType.ERROR);
                                            dg.setTitle("Error al imprimir");
                                            dg.setHeaderText(null);
                                            dg.setContentText("El número de documento ya se encuentra registrado como impreso en la base de datos.");
                                            dg.showAndWait();
                                         }
                                     }else{
                                        if (procesos.imprimir_notaD(fa)) {
                                            // As with the other types, a failed save returns
                                            // before the file step and the reload.
                                            if(!guardar_notaD(fa)){
                                                return;
                                        
                                            }
                                            Archivo arch = new Archivo();
                                            gestion.getIf_in().split("\\\\");
                                            String nombre = fa.getDocumento() + ".txt";
                                            String localFilePath = gestion.getIf_in() + File.separator + nombre;
                                            arch.setNombreArchivo(nombre);
                                            arch.setPath(localFilePath);
                                            arch.SepararNombre();
                                            arch.EliminarArchivo();
                                            loadData(parent);
                                        }  
                                     }
                                }
                                
                            } catch (PrinterException ex) {
                                Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (FileNotFoundException ex) {
                                Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (UnsupportedEncodingException ex) {
                                Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    });
 
                    if (empty) {
                        setGraphic(null);
                    } else {
                        setGraphic(button);
                    }
                }
            };
 
            return cell;
        });

    }
    
    /**
     * Builds an Ndti row from a printed debit note and saves it through ndti; the return value
     * tells the caller whether the save went through.
     */
    public boolean guardar_notaD(NotaDeb nd){
       
        // Starts true and is cleared only by the catch below.
        boolean retorno = true;
     
        Ndti nds = new Ndti();
        
        nds.setDocumento(nd.getDocumento());
        nds.setCliente(nd.getNombre());
        nds.setRuc(nd.getRucrif());
        nds.setNota(nd.getNota());
        nds.setDoc_base(nd.getDocbase());
        nds.setAlicuota(nd.getAlicuota());
        nds.setDireccion(nd.getDireccion());
        nds.setTotalneto(nd.getTotneto());
        // Comment fields shift by one: target comentarioN takes source comentario(N+1), so source
        // comentario2 to comentario9 fill targets 1 to 8.
        nds.setComentario1(nd.getComentario2());
        nds.setComentario2(nd.getComentario3());
        nds.setComentario3(nd.getComentario4());
        nds.setComentario4(nd.getComentario5());
        nds.setComentario5(nd.getComentario6());
        nds.setComentario6(nd.getComentario7());
        nds.setComentario7(nd.getComentario8());
        nds.setComentario8(nd.getComentario9());
        // Both the fiscal serial and the fiscal number are taken from getDocimpresora.
        nds.setSerialfiscal(nd.getDocimpresora());
        nds.setNumero_fiscal(nd.getDocimpresora());
        // The print date is the moment of saving, not a value carried by the document.
        nds.setFecha_impresion(new Date());
        
          // Save errors are printed to standard output and not rethrown. The method returns false
          // when the save fails, so callers can tell whether the row was stored.
          try {
               this.ndti.save(nds);
            } catch (Exception e) {
                System.out.println(e);
                retorno = false;
            }
        
        return retorno;
    }
    
    /**
     * Builds an Ncti header plus one Ncmv for each credit-note line and saves them through ncti in
     * one call; false means the save threw.
     */
    public boolean guardar_notaC(NotaCreCab nc){
       
        boolean retorno = true;
     
        Ncti ncs = new Ncti();
        
        ncs.setDocumento(nc.getDocumento());
        ncs.setCliente(nc.getNombre());
        ncs.setRuc(nc.getRucrif());
        ncs.setAlicuota(nc.getAlicuota());
        ncs.setDireccion(nc.getDireccion());
        // The return date and time come from the note's own getFecha and getHora, and
        // num_factura_soft keeps getFacturasoftware.
        ncs.setFecha_devolucion(nc.getFecha());
        ncs.setHora_devolucion(nc.getHora());
        ncs.setNota(nc.getNota());
        ncs.setNum_factura_soft(nc.getFacturasoftware());
        ncs.setTipo(nc.getTipo());
        ncs.setTotalneto(nc.getTotneto());
        // The same one-place shift of comment fields as in the other save methods.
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
        ncs.setFecha_impresion(new Date());
        
        // Every line of getNotCreMV becomes an Ncmv tagged with the note's document number; unlike
        // invoice lines, no total is computed, and agrupado is carried over.
        List<Ncmv> items = new ArrayList<>();
            nc.getNotCreMV().stream().forEach((p) -> {
                /* Almacenamos lo datos de los Items*/
                Ncmv prod = new Ncmv();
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

                //añadirmos a lista
                items.add(prod);
            });
            // The line list is attached before saving, so the header and its lines go through a
            // single ncti.save call.
            ncs.setProductos(items);
        
          // Save errors are printed and swallowed. The method returns false when the save
          // fails.
          try {
               this.ncti.save(ncs);
            } catch (Exception e) {
                System.out.println(e);
                retorno = false;
            }
        
        return retorno;
    }
    
    /**
     * Builds a Facti header with its payment amounts and one Facmv for each invoice line, then
     * saves through facti; returns false if the save throws.
     */
    public boolean guardar_factura(FacturaCab fac){
       
        boolean retorno = true;
     
        Facti fe = new Facti();
        
        fe.setDocumento(fac.getDocumento());
        fe.setCliente(fac.getNombre());
        fe.setRuc(fac.getRucrif());
        fe.setDireccion(fac.getDireccion());
        // Totals, surcharges and each payment amount are copied field by field; nothing is
        // recomputed here.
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
        // Here the source's plain getComentario goes to comentario, while comentario2 to
        // comentario9 shift down to comentario1 to comentario8.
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
        // Serial and fiscal number both come from getDocumentoImpresora.
        fe.setSerialfiscal(fac.getDocumentoImpresora());
        fe.setNumero_fiscal(fac.getDocumentoImpresora());
        fe.setFecha_impresion(new Date());
        
        List<Facmv> items = new ArrayList<>();
            // Each invoice line becomes a Facmv keyed by the invoice's document number.
            fac.getFacMV().stream().forEach((p) -> {
                /* Almacenamos lo datos de los Items*/
                Facmv prod = new Facmv();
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
                // The line total is price times quantity; the net price is the unit price.
                prod.setTotal(p.getPrecio()*p.getCantidad());
                // Example: precio 12.5 and cantidad 4 give total 50.0, while precio_neto keeps
                // 12.5.
                prod.setCantidad(p.getCantidad());
                prod.setPrecio_neto(p.getPrecio());
                prod.setAlicuota(p.getAlicuota());
                prod.setDescuento(p.getDescuento());
                prod.setIsc(p.getIsc());

                //añadirmos a lista
                items.add(prod);
            });
            fe.setProductos(items);  
        
          // Save errors are printed and swallowed. The method returns false when the save
          // fails.
          try {
               this.facti.save(fe);
            } catch (Exception e) {
                System.out.println(e);
                retorno = false;
            }
        
        return retorno;
    }
    
    
    /**
     * Runs when the view is shown: it loads the configuration, creates Procesos, labels the
     * folders and fills the three tables from the input folder.
     */
    @Override
    public void visualize (Parent parent) {
        super.visualize(parent);
        // The Gestion record is looked up by a fixed name and kept in the field for every later
        // scan and print.
        gestion = gs.findByName("GPosSystem");
        // The port and the input and output folders from that record configure the printer access
        // used by all print actions.
        procesos = new Procesos(gestion.getPort(), gestion.getIf_in(), gestion.getIf_out());
        lbl_in.setText("Folder IN: "+gestion.getIf_in());
        lbl_out.setText("Folder OUT: "+gestion.getIf_out());
        // Fresh lists are filled and bound to the tables only at the end, so the tables change in
        // one step.
        ObservableList<FacturaCab> facts = FXCollections.observableArrayList();
        ObservableList<NotaCreCab> ntcs = FXCollections.observableArrayList();
        ObservableList<NotaDeb> nds = FXCollections.observableArrayList();
        
        Directorio directorio = new Directorio();

        
      
        try{
          // Nothing is listed when the input folder fails ValidarDirectorio, and the tables are
          // then bound to empty lists.
          if(directorio.ValidarDirectorio(gestion.getIf_in())){

            // Files are selected by the FACTI, NDTI and NCTI arguments, and each file is parsed
            // with the same string literal used in all nine parse calls of this class.
            List<Archivo> archivos = directorio.ListarArchivos(gestion.getIf_in(), "FACTI");
            
            for (Archivo arch : archivos) {
                FacturaCab cabeceraFAC = arch.SepararCabeceraFACTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                if(cabeceraFAC != null){
                    // An invoice is listed only when it parsed and has at least one line.
                    if(!cabeceraFAC.getFacMV().isEmpty()){
                        if(cabeceraFAC.getFacMV().size() > 0)
                            facts.add(cabeceraFAC);    
                    }                
                }
                

            }
            
            
            List<Archivo> archivos2 = directorio.ListarArchivos(gestion.getIf_in(), "NDTI");
            
            for (Archivo arch : archivos2) {
                NotaDeb notaDeb = arch.SepararCabeceraNDTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                if(notaDeb != null){
                    
                    // A debit note is listed whenever parsing gives a non-null result, with no
                    // line check.
                    nds.add(notaDeb);
    
                }
            }
            
            List<Archivo> archivos3 = directorio.ListarArchivos(gestion.getIf_in(), "NCTI");
            
            for (Archivo arch : archivos3) {
                NotaCreCab notaCre = arch.SepararCabeceraNCTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                // A credit note needs at least one line, as invoices do.
                if(notaCre != null)
                    if(notaCre.getNotCreMV().size() > 0)
                        ntcs.add(notaCre);
                
            }
           
             
            }
            
          
        }catch(Exception e){}
        
        // Any exception in the scan is caught and ignored above, so the tables show whatever was
        // collected before it was thrown.
        tvFacturas.setItems(facts);
        tvNC.setItems(ntcs);
        tvND.setItems(nds);
       
    }
    
    
    
    /**
     * Makes one automatic pass over the input folder and is run on the JavaFX thread by the loop
     * in onPrintAutomatic. It prints every listed invoice, then credit note, then debit note that
     * has no stored row, without showing dialogs, and gestion must already be set by visualize.
     */
    public void runPrints(){
        // Procesos is rebuilt on each pass from the current Gestion values.
        procesos = new Procesos(gestion.getPort(), gestion.getIf_in(), gestion.getIf_out());
        
        Directorio directorio = new Directorio();
        
      
      
          // An input folder that fails validation makes the pass do nothing.
          if(directorio.ValidarDirectorio(gestion.getIf_in())){
            
            List<Archivo> archivos = directorio.ListarArchivos(gestion.getIf_in(), "FACTI");
            
            for (Archivo arch : archivos) {
                
                FacturaCab cabeceraFAC = arch.SepararCabeceraFACTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
        if(cabeceraFAC != null){
                    
                    if(!cabeceraFAC.getFacMV().isEmpty()){
                        if(cabeceraFAC.getFacMV().size() > 0){
                        
                            try {
                                
                                // Any stored row returned for this number leaves the document
                                // untouched in this pass: no print, no dialog, and the file stays.
                                Facti facti_row = facti.getDocument(cabeceraFAC.getDocumento());
                                if(facti_row != null){
                                    if(!facti_row.getDocumento().equals(cabeceraFAC.getDocumento())){
                                        
                                    }else{
                                        
                                    }
                                }else{
                                    if (procesos.imprimir_factura(cabeceraFAC)) { 

                                        // The save result does not gate the next steps; the file
                                        // step and the reload run even when guardar_factura
                                        // returned false.
                                        if(guardar_factura(cabeceraFAC)){
                                        }
                                        gestion.getIf_in().split("\\\\");
                                        String nombre = cabeceraFAC.getDocumento() + ".txt";
                                        String localFilePath = gestion.getIf_in() + File.separator + nombre;
                                        // The Archivo from the listing is reused and re-pointed at
                                        // if_in plus the document number and .txt before the file
                                        // step.
                                        arch.setNombreArchivo(nombre);
                                        arch.setPath(localFilePath);
                                        arch.SepararNombre();
                                        arch.EliminarArchivo();
                                        // The tables reload after each printed document, while
                                        // this loop keeps walking its own list from the earlier
                                        // listing.
                                        loadData(parent);
                                    }
                                }
                            } catch (PrinterException ex) {
                                Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (FileNotFoundException ex) {
                                Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (UnsupportedEncodingException ex) {
                                Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        
                        }
                    }
                
                }
                
            }
                
            // Credit notes are handled second, and each one needs at least one line.
            List<Archivo> archivos3 = directorio.ListarArchivos(gestion.getIf_in(), "NCTI");
            
            for (Archivo arch : archivos3) {
                NotaCreCab notaCre = arch.SepararCabeceraNCTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                if(notaCre != null){
                    if(notaCre.getNotCreMV().size() > 0){
                        try {
                            
                            // Only stored Ncti rows are consulted for credit notes.
                            Ncti nc_row = ncti.getDocument(notaCre.getDocumento());
                            if(nc_row != null){
                                if(!nc_row.getDocumento().equals(notaCre.getDocumento())){
                                        
                                }else{
                                    
                                }
                            }else{
                                if (procesos.imprimir_notaC(notaCre)) {
                                    // As for invoices, a failed save does not stop the file step.
                                    if(guardar_notaC(notaCre)){

                                    }
                                    gestion.getIf_in().split("\\\\");
                                    String nombre = notaCre.getDocumento() + ".txt";
                                    String localFilePath = gestion.getIf_in() + File.separator + nombre;
                                    arch.setNombreArchivo(nombre);
                                    arch.setPath(localFilePath);
                                    arch.SepararNombre();
                                    arch.EliminarArchivo();
                                    loadData(parent);
                                }
                            }
                        } catch (PrinterException ex) {
                            Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (FileNotFoundException ex) {
                            Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (UnsupportedEncodingException ex) {
                            Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    
                    }
                }
            }
            
            // Debit notes come last, and any non-null parse result is a candidate.
            List<Archivo> archivos2 = directorio.ListarArchivos(gestion.getIf_in(), "NDTI");
            
            for (Archivo arch : archivos2) {
                NotaDeb notaDeb = arch.SepararCabeceraNDTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                if(notaDeb != null){
                    
                    try {
                            
                        // Only stored debit notes are consulted here, while the row button for
                        // debit notes also checks stored credit notes.
                        Ndti nd_row = ndti.getDocument(notaDeb.getDocumento());
                        if(nd_row != null){
                            if(!nd_row.getDocumento().equals(notaDeb.getDocumento())){
                                        
                            }else{
                                
                            }
                        }else{
                            if (procesos.imprimir_notaD(notaDeb)) {
                                // The file step runs whatever guardar_notaD returned.
                                if(guardar_notaD(notaDeb)){

                                }
                                gestion.getIf_in().split("\\\\");
								String nombre = notaDeb.getDocumento() + ".txt";
								String localFilePath = gestion.getIf_in() + File.separator + nombre;
								arch.setNombreArchivo(nombre);
								arch.setPath(localFilePath);
								arch.SepararNombre();
								arch.EliminarArchivo();
								loadData(parent);
                            }
                        }
                    } catch (PrinterException ex) {
                        Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (FileNotFoundException ex) {
                        Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (UnsupportedEncodingException ex) {
                        Logger.getLogger(InterfaseFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                
                }
            }
            
            
            
            
           
             
            }
      
        
    }
    /**
     * Rescans the input folder into new lists and rebinds the three tables. It relies on gestion
     * from visualize and, unlike visualize, catches nothing, so a scan exception reaches the
     * caller.
     */
    private void loadData(Parent parent1) {
        // Setting the items to null and refreshing clears each table before the new lists are
        // bound.
        tvFacturas.setItems(null);
        tvFacturas.refresh();
        tvNC.setItems(null);
        tvNC.refresh();
        tvND.setItems(null);
        tvND.refresh();
        ObservableList<FacturaCab> facts = FXCollections.observableArrayList();
        ObservableList<NotaCreCab> ntcs = FXCollections.observableArrayList();
        ObservableList<NotaDeb> nds = FXCollections.observableArrayList();
        
        Directorio directorio = new Directorio();
        
      
      
          // Uses the same listing and filters as visualize, in the order FACTI, NCTI, NDTI.
          if(directorio.ValidarDirectorio(gestion.getIf_in())){
            
            List<Archivo> archivos = directorio.ListarArchivos(gestion.getIf_in(), "FACTI");
            
            for (Archivo arch : archivos) {
                FacturaCab cabeceraFAC = arch.SepararCabeceraFACTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                
                if(cabeceraFAC != null){
                    if(!cabeceraFAC.getFacMV().isEmpty()){
                        if(cabeceraFAC.getFacMV().size() > 0)
                            facts.add(cabeceraFAC);    
                    }                
                }
                

            }
            
            List<Archivo> archivos2 = directorio.ListarArchivos(gestion.getIf_in(), "NCTI");
            
            for (Archivo arch : archivos2) {
                NotaCreCab notaCre = arch.SepararCabeceraNCTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                if(notaCre != null)
                    if(notaCre.getNotCreMV().size() > 0)
                        ntcs.add(notaCre);
                
            }
            
            List<Archivo> archivos3 = directorio.ListarArchivos(gestion.getIf_in(), "NDTI");
            
            for (Archivo arch : archivos3) {
                NotaDeb notaDeb = arch.SepararCabeceraNDTI("A-Z-a-z ñÑáéíóúÁÉÍÓÚ/0-9,\\\\.()#$%&':|");
                if(notaDeb != null){
                    nds.add(notaDeb);
                }
            }
          
        }
        
        
        // Binding happens even when the folder check fails, which leaves the tables empty.
        tvFacturas.setItems(facts);
        tvNC.setItems(ntcs);
        tvND.setItems(nds);
        
    }

    /**
     * This handler and onLoadData both only rescan the input folder.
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
     * Toggles automatic printing. A new worker thread object is made on every click, but it is
     * started only in the turning-on branch.
     */
    @FXML
    private void onPrintAutomatic(ActionEvent event) {
        
            Thread taskThread = new Thread(new Runnable() {
                
            @Override
            public void run() {
                double progress = 0;
                // While the flag stays true, the worker waits 2000 ms and then queues one
                // runPrints on the JavaFX thread, so passes run about every two seconds and never
                // on the worker itself.
                while (printAutomatic) {
                    try {
                        // An interrupt during the wait is printed, and the loop still goes on to
                        // queue a pass.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    progress = progress + 0.1;
                    final double reportedProgress = progress;
                    // runPrints reloads the tables through loadData, which has to happen on the
                    // JavaFX thread; a pass that is already queued still runs after the flag is
                    // cleared.
                    Platform.runLater(new Runnable() {
                        
                        @Override
                        public void run() {
                            runPrints();
                            
                        }
                    });
                }
            }
    });
        // Turning on: the flag is set before the worker starts, so the worker's first loop check
        // sees true.
        if(!printAutomatic){
            printAutomatic = true;
        
            try{
                // The tables are tied to the selection binding of disableButtons(true), and the
                // button style, status label and button text switch to the active state.
                disableButtons(true);
                btnAutomatic.setStyle("-fx-background-color: #ff9999");
                lblStatus.setText("Impresión Automatica: **ACTIVADA**");
                btnAutomatic.setText("DESACTIVAR IMPRESIÓN AUTOMÁTICA");
                taskThread.start();
            }catch(Exception e){
                System.out.println(e);
            }
        }else{
            // Turning off re-enables the tables, resets the style and texts, and clears the flag
            // that the running worker's loop checks.
            disableButtons(false);
            btnAutomatic.setStyle("-fx-background-color: #869bb1");
            tvFacturas.setEditable(true);
            lblStatus.setText("Impresión Automatica: **DESACTIVADA**");
            printAutomatic = false;
            btnAutomatic.setText("ACTIVAR IMPRESIÓN AUTOMÁTICA");
            taskThread.stop();
        
        }
    }

    /**
     * Rebinds the disable property of all three tables; bind replaces any earlier binding, so true
     * and false calls can alternate.
     */
    public void disableButtons(boolean status){
        
        if(status){
            // With status true the three tables are disabled whenever the invoice table has no
            // selected row; the credit-note and debit-note tables follow the invoice selection,
            // not their own.
            BooleanBinding selected = tvFacturas.getSelectionModel().selectedItemProperty().isNull();
            tvFacturas.disableProperty().bind(selected);
            tvNC.disableProperty().bind(selected);
            tvND.disableProperty().bind(selected);
            
        }else{ 
            // With status false, the tables stay enabled whatever is selected.
            BooleanBinding selected = Bindings.createBooleanBinding(() -> false);
            tvFacturas.disableProperty().bind(selected);
            tvNC.disableProperty().bind(selected);
            tvND.disableProperty().bind(selected);
            
        }
        
    }
}
