/*
 * Drives the credit-note screen: the user picks an invoice that has no credit note yet, edits how
 * much of each line to return, ticks lines, and the note is printed on a fiscal printer and then
 * saved through FacturaService. Pressing Enter in tfFacturaNo or the search button opens
 * showSearchFactura, which loads the table with the chosen invoice's products and stores that
 * invoice in factura and its id in facturaaux. onProcesar reads the ticked rows, fills in the
 * invoice totals, sends header, item and closing commands through the shared Impresora, and reads
 * back the printer's last credit-note number. It then saves the note and the returned lines.
 * visualize must have stored parent before any error dialog is shown, because those dialogs cast
 * it to StackPane.
 */
package cma.gestionpos.controller;

import cma.gestionpos.Visualizable;
import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.ModelStringConverter;
import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.gui.SafeDoubleStringConverter;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.service.FacturaService;

import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tfhka.pa.S1PrinterData;
import tfhka.pa.Tfhka;

@Component
public class ArchivoNotaCreditoController extends BaseController implements Initializable, Visualizable{

    /**
     * Service that loads uncredited invoices and saves the credit note and the returned
     * quantities.
     */
    @Autowired private FacturaService fs;
    
    /**
     * Rows are the chosen invoice's ProductoFactura lines; the table is editable so the quantity
     * column can be changed.
     */
    @FXML private TableView<ProductoFactura> tvFactura;
    @FXML private TableColumn<ProductoFactura, String> tcCodigo;
    @FXML private TableColumn<ProductoFactura, String> tcDescripcion;
    @FXML private TableColumn<ProductoFactura, String> tcDescripcion1;
    /**
     * Editable column bound to disponible, the quantity the user wants to return; the limit is
     * checked in its edit-commit handler.
     */
    @FXML private TableColumn<ProductoFactura, Double> tcCantidad;
    @FXML private TableColumn<ProductoFactura, Double> tcCantidadaux;
    @FXML private TableColumn<ProductoFactura, Double> tcCantidad1;
    @FXML private TableColumn<ProductoFactura, Double> tcCantidaddev;
    @FXML private TableColumn<ProductoFactura, Double> tcPrecio;
    @FXML private TableColumn<ProductoFactura, Double> tcTotal;
    @FXML private TableColumn<ProductoFactura, Double> tcTotal1;
    @FXML private TableColumn<ProductoFactura, Boolean> tcSelect;
    
    @FXML private JFXTextField tfFacturaNo;
    @FXML private JFXTextField tfComment;
    
    private Factura factura;
    private Long facturaaux;
    private FilteredList<Factura> filter_factura;
    /**
     * One printer handle, created in initialize and reused for every note; each print opens and
     * closes the port.
     */
    private Tfhka Impresora; 
    /**
     * Running AND of every SendCmd result for the note being printed; any false makes onProcesar
     * throw before the number is read.
     */
    private boolean Respuesta; 
    private S1PrinterData EstatusS1;
    /**
     * Credit-note number read from the printer after printing, passed to the save calls and shown
     * if saving fails.
     */
    private String numeroFiscal;
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        tvFactura.setEditable(true);
        
        // Enter in the invoice-number field opens the same search dialog as the button,
        // prefiltered with the typed text.
        tfFacturaNo.setOnKeyPressed(event -> {
            if(event.getCode().equals(KeyCode.ENTER)){
                showSearchFactura();
            }
        });
        
        tcCodigo.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getProducto().getCodigo()));
        tcDescripcion.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getProducto().getDescripcion()));
        tcDescripcion1.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getComentario()));
        tcCantidad1.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCantidad()).asObject());
        tcCantidaddev.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCantdev()).asObject());
        tcCantidadaux.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getQty_base()).asObject());
        tcCantidad.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getDisponible()).asObject());
        tcPrecio.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getPrecio_venta()).asObject());
        tcTotal1.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getDescuento()).asObject());
        
        tcPrecio.setCellFactory(cf -> new MoneyTableCell<>());
        tcTotal.setCellFactory(cf -> new MoneyTableCell<>());
        tcTotal1.setCellFactory(cf -> new MoneyTableCell<>());
        
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotalWithDiscount()).asObject());
        // Set after the MoneyTableCell above, so this cell is the one tcTotal uses. Painting a row
        // also copies disponible into cantidad, and onProcesar later totals and prints cantidad.
        tcTotal.setCellFactory(tc -> new TableCell<ProductoFactura,Double>(){
            @Override
            protected void updateItem(Double total, boolean empty){
                super.updateItem(total, empty);
                if(empty){
                    setText(null);
                }else{
                    ProductoFactura prod = getTableView().getItems().get(getIndex());
                    prod.setCantidad(prod.getDisponible());
                    // Example: precio_venta 10, descuento 2, impuesto 7 gives tax 8 × 0.07 = 0.56;
                    // with disponible 3 the cell shows 3 × 8.56 = $25.68.
                    double _impuesto = (prod.getPrecio_venta() - prod.getDescuento())*(prod.getImpuesto() / 100); 
                    double totalVal = prod.getDisponible() * ((prod.getPrecio_venta() - prod.getDescuento()) + _impuesto);
                    setText(String.format("$%.2f", totalVal));  
                }
            }
        });
        
        tcCantidad.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        tcCantidad.setOnEditCommit( event -> {
            if(event.getNewValue() != null){
                // The most that can still be returned is the original quantity minus what was
                // already returned. Example: qty_base 5, cantdev 2 allows up to 3. Entering 4
                // shows an error, and the refresh redraws the old value. A null from the converter
                // is ignored.
                double cantVal = event.getRowValue().getQty_base() - event.getRowValue().getCantdev();
                
                if( event.getNewValue() <= cantVal){
                    event.getRowValue().setCantidad(event.getNewValue());
                    event.getRowValue().setDisponible(event.getNewValue());
                    // Both cantidad and disponible take the new value so that the printed quantity
                    // and the displayed one match.
                    event.getRowValue().setTotal(calculateTotalByNewCantidad(event));                     
                    event.getTableView().refresh();
                }else{
                    Dialogs.error((StackPane)parent, "Cantidad excedida", "La cantidad excede del disponible para devolver.");                    
                    event.getTableView().refresh();
                }
            }             
        });
        
        // The checkbox is bound to the row's own ptPrecesar property, so ticking it writes
        // straight into the ProductoFactura that onProcesar filters on.
        tcSelect.setCellValueFactory(cell -> cell.getValue().getPtPrecesar());
        tcSelect.setCellFactory(CheckBoxTableCell.forTableColumn(tcSelect));
        Impresora =new Tfhka();
    }

    /**
     * Keeps the root node; the Dialogs.error calls cast it to StackPane.
     */
    @Override
    public void visualize(Parent parent) { this.parent = parent; }
    
    @FXML
    private void onBuscarFactura(ActionEvent event) {
        showSearchFactura();
    }
 
    /**
     * Builds and shows a modal search dialog over uncredited invoices. On Accept with a selection,
     * it replaces the table rows and sets factura and facturaaux. On Cancel, or when nothing is
     * selected, all of these stay as they were.
     */
    private void showSearchFactura(){
        TextField search = new TextField(); 
        search.setPromptText("Filtro para buscar");
        search.setText(tfFacturaNo.getText().trim());
        // Typing replaces the predicate: an empty text shows everything, otherwise a row matches
        // if the lower-cased text occurs in the number, the fiscal number or the client's name.
        // The lambda reads the filter_factura field when it runs, so it works on the list rebuilt
        // when the dialog is showing.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            filter_factura.setPredicate(c -> {            
                if (newValue == null || newValue.isEmpty()) {return true;}
                String lowerCaseFilter = newValue.toLowerCase();
                if(c.getNumero().toLowerCase().indexOf(lowerCaseFilter) != -1){ return true;}
                if(c.getNumeroFiscal().toLowerCase().indexOf(lowerCaseFilter) != -1){ return true;}
                if(c.getCliente().getRazonSocial().toLowerCase().indexOf(lowerCaseFilter) != -1){ return true;}                
                return false;
            });
        });
        
        ListView<Factura> clientes = new ListView<>();
        // filter_factura may still be null or from an earlier search here. The showing handler
        // below passes fillListFilter a supplier that builds a fresh list from
        // fs.findNotaCreditoFalse().
        clientes.setItems(filter_factura);
        clientes.setPrefWidth(350);
        clientes.setPrefHeight(280);
        clientes.setCellFactory(lv -> new TextFieldListCell<>(ModelStringConverter.factura()));
           
        VBox root = new VBox(search, clientes);
        root.setSpacing(10);
        root.setPadding(new Insets(10));
        VBox.setVgrow(clientes, Priority.ALWAYS);

        Dialog<Factura> dialog = new Dialog<>();
        dialog.setTitle("Buscar factura");
        dialog.setHeaderText("Busque por número de documento, cliente o documento fiscal.");
        dialog.getDialogPane().setContent(root);
        dialog.setResizable(true); 
        dialog.setOnShowing(e -> fillListFilter(clientes, () -> {
            filter_factura = new FilteredList<>(FXCollections.observableArrayList(fs.findNotaCreditoFalse()));
            // The first filter matches only the invoice number against the text already in
            // tfFacturaNo; the other fields are matched only once the user types in the search
            // box.
            filter_factura.setPredicate(c -> c.getNumero().toLowerCase().contains(tfFacturaNo.getText().trim().toLowerCase()));
            return filter_factura;
        }));

        dialog.getDialogPane().getStylesheets().add(getClass().getResource("/resources/css/dialog.css").toExternalForm());
        ButtonType btnOk = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE );
        ButtonType btnCl = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(btnCl);
        dialog.getDialogPane().getButtonTypes().add(btnOk);
        
        // Looked up so Enter and Escape pressed in the list can fire the dialog buttons directly.
        Button buttonOne = (Button) dialog.getDialogPane().lookupButton(btnOk);        
	buttonOne.setDefaultButton(true);
        
	Button buttonTwo = (Button) dialog.getDialogPane().lookupButton(btnCl);
        buttonTwo.setCancelButton(true);
        
        clientes.setOnKeyPressed(k -> {
            if(k.getCode().equals(KeyCode.ENTER)){buttonOne.fire();} 
            else if(k.getCode().equals(KeyCode.ESCAPE)){buttonTwo.fire();}
        });
        
        // Deferred so the list gets focus after the dialog has finished showing, and arrow keys
        // and Enter work at once.
        dialog.setOnShown(v -> 
            Platform.runLater(() -> clientes.requestFocus())
        );
        
        // Returns the selected invoice only for Accept; Cancel or no selection gives null, so the
        // Optional below is empty.
        dialog.setResultConverter(b -> b == btnOk ? clientes.getSelectionModel().getSelectedItem() : null);
        Optional<Factura> result = dialog.showAndWait();
        if(result.isPresent()){
            tvFactura.getItems().clear();
            // The table gets a new list holding the invoice's products, so earlier edits and ticks
            // are discarded.
            tvFactura.getItems().addAll(FXCollections.observableArrayList(result.get().getProductos()));
            facturaaux = result.get().getId();
            factura = result.get();
        }  
        // Focus goes back to the invoice field whatever the dialog result was.
        Platform.runLater(() -> tfFacturaNo.requestFocus());
    }
    
    @FXML
    private void onProcesar(ActionEvent event) {

        if(this.factura!=null){
            if(Dialogs.confirm("Procesar nota de crédito", "Confirme si desea procesar la nota de crédito seleccionada.")){            
            // Only ticked lines with something left to return are included; a ticked line at 0 is
            // skipped.
            Set<ProductoFactura> pds = tvFactura.getItems().stream()
                    .filter(f -> f.getPtPrecesar().get())
                    .filter(f -> f.getDisponible() > 0)
                    .collect(Collectors.toSet());

            if(!pds.isEmpty()){
            // The subtotal and totals use precio_venta less the discount, as the printed lines do.
            double subtotal = pds.stream().mapToDouble(m -> m.getCantidad() * (m.getPrecio_venta() - m.getDescuento())).sum();
            // Example: cantidad 3, precio_venta 10, descuento 2, impuesto 7 adds 24 to subtotal,
            // 1.68 to itbms and 25.68 to total.
            double total = pds.stream().mapToDouble(m -> {
                double _impuesto = (m.getPrecio_venta() - m.getDescuento()) * (m.getImpuesto() / 100);                
                return m.getCantidad() *(m.getPrecio_venta() - m.getDescuento() + _impuesto);
                    }).sum();
            double itbms = pds.stream().mapToDouble(m -> {
                    double _impuesto = (m.getPrecio_venta() - m.getDescuento()) * (m.getImpuesto() / 100);                 
                    return m.getCantidad() * _impuesto;
            }).sum();

            // These setters change the selected invoice object before printing; if printing fails,
            // the changes are not saved, but they stay on that object.
            factura.setComment(tfComment.getText());
            factura.setProductos(pds);
            factura.setSubtotal(subtotal);
            factura.setImpuesto(itbms);
            factura.setTotal(total);
            // The note is dated with the local date at the moment of processing.
            factura.setFecha(LocalDate.now());
            
            //metodo de imprimir nota de credito
            
                try{

                    Cliente clienteActual = factura.getCliente();
                    String ruc = clienteActual.getCliente();
                    String name = clienteActual.getRazonSocial();
                    String address = clienteActual.getDireccion();
                    String phone = clienteActual.getTelefono();

                    String comment = tfComment.getText();

                    // The port name comes from mainController. CheckFprinter decides between
                    // printing and the disconnected message.
                    Impresora.OpenFpctrl(mainController.getPortName());
                    if(Impresora.CheckFprinter())
                    {

                    // Header commands send the client's RUC, name, the original fiscal number, the
                    // address and phone lines, and the comment; every result is ANDed into
                    // Respuesta.
                    Respuesta = Impresora.SendCmd("jR" + ruc);
                    Respuesta &= Impresora.SendCmd("jS" + name);
                    Respuesta &= Impresora.SendCmd("jF"+ factura.getNumeroFiscal());
                    Respuesta &= Impresora.SendCmd("j1Direccion: " + address);
                    Respuesta &= Impresora.SendCmd("j2Telefono: " + phone);
                    Respuesta &= Impresora.SendCmd("A" + comment);

                    // The same filter as pds, collected as a list so the lines print in table
                    // order.
                    List<ProductoFactura> data = tvFactura.getItems().stream()
                          .filter(f -> f.getPtPrecesar().get())
                          .filter(f -> f.getDisponible() > 0)
                          .collect(Collectors.toList());


                    for(int count=0; count<data.size(); count++)
                    {

                        ProductoFactura pf = data.get(count);

                        // The printed unit price is the sale price less the discount, matching the
                        // subtotal above.
                        Float precio = pf.getPrecio_venta().floatValue() - pf.getDescuento().floatValue();
                        Float cantidad = pf.getCantidad().floatValue();

                        String nombre = pf.getProducto().getDescripcion();
                        Double impuesto = pf.getImpuesto();

                        String product = facturarArticulo(precio, cantidad, impuesto, nombre);
                        Respuesta &= Impresora.SendCmd(product);


                        // A line comment is printed as its own "@" command only when it is not
                        // null.
                        if(pf.getComentario()!=null)
                        {
                            Respuesta &= Impresora.SendCmd("@" + pf.getComentario());
                        }

                    }

                    DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
                    simbolos.setDecimalSeparator('.');
                    DecimalFormat fmt = new DecimalFormat("0000000000.00");
                    fmt.setDecimalFormatSymbols(simbolos);

                    fmt.format(factura.getTotal()).replace(".", "");

                    Respuesta &= Impresora.SendCmd("3");
                    // Once this command is sent, any rejected command in the note turns into an
                    // exception, so no number is read and nothing is saved.
                    Respuesta &= Impresora.SendCmd("101");  //imprimie nota de credito
                    if(!Respuesta){
                        throw new Exception("La impresora rechazo un comando de la nota de credito.");
                    }

                    // The status is read after printing, so getLastCNNumber gives the number of
                    // the note just printed.
                    EstatusS1 = Impresora.getS1PrinterData();
                     numeroFiscal =""+ EstatusS1.getLastCNNumber();
                    // The port is released before saving, so a save failure does not leave it
                    // open.
                    Impresora.CloseFpctrl();        
                    
                    try{
                    // Invoices that have fac_pt set are saved with notaCreditoPT; all others are
                    // saved with notaCredito.
                    if(factura.getFac_pt()!=null){
                        fs.notaCreditoPT(factura,numeroFiscal);
                    }else{
                        fs.notaCredito(factura,numeroFiscal);
                    }
                   // Records the returned lines against the original invoice id kept from the
                   // search dialog.
                   fs.updateFac(facturaaux,data);               
                    }catch (Exception exGuardar) {
                        System.err.println(exGuardar);
                        showError("Guardar Nota de Crédito", "La nota de crédito " + numeroFiscal + " se imprimió pero no se ha podido guardar.");
                    }
                   
                    // Clearing happens once the note is printed, even if saving fails, so it is not
                    // printed twice. If the printer is disconnected or printing fails, the selection
                    // stays for another try.
                    limpiar();
                  

                }
                else{
                        // The port opened above is closed here as well; the table and the comment
                        // stay for another try.
                        Impresora.CloseFpctrl();
                        Dialogs.error((StackPane)parent, "Impresora desconectada", "La impresora se encuentra desconectada.");
                }
          }catch (Exception ex) {

                // Any printing failure ends here with the same message.
                Impresora.CloseFpctrl();
                // The printer port is closed and the error is printed before the same message is
                // shown for any printing failure.
                System.err.println(ex);
                showError("Imprimir Nota de Crédito", "No sa ha podido imprimir la nota de crédito.");
                }

            }else{
                // Shown when no line is ticked or every ticked line has disponible 0.
                Dialogs.error((StackPane)parent, "Seleccione productos", "Debe seleccionar productos para la nota de crédito.");
            }   
            }
        
        }else{
            showInfo("Factura no seleccionada", "Primero debe seleccionar una factura.");
        }     
    }

    @FXML
    private void onCancelar(ActionEvent event) {
        limpiar();
    }
    
    /**
     * Clears the rows, the chosen invoice and the comment; facturaaux and the text in tfFacturaNo
     * are left as they are.
     */
    private void limpiar() {
        tvFactura.getItems().clear();
        factura = null;
        tfComment.clear();
    }
    
    /**
     * Uses the product's base price and tax rate, not the line's precio_venta or discount.
     * Example: precio 10, impuesto 7, new quantity 2 gives 2 × 10.70 = 21.4.
     */
    private Double calculateTotalByNewCantidad(TableColumn.CellEditEvent<ProductoFactura,Double> value) {
        ProductoFactura _pf = value.getRowValue();
        double _impuesto = _pf.getProducto().getPrecio() * (_pf.getProducto().getImpuesto() / 100);         
        return  value.getNewValue() * (_pf.getProducto().getPrecio() + _impuesto);
    }
    
        /**
         * Builds one item command: "d", the tax code, the price as 8+2 digits and the quantity as
         * 5+3 digits, both without the decimal point, then the description. The quantity pattern
         * ends in a space, so one space comes before the description. Example: price 8, quantity
         * 3, rate 7 gives "d1" + "0000000800" + "00003000 " + description.
         */
        public String facturarArticulo(Float precio, Float cantidad, Double impuesto,String descripcion)
    {
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        // Forces '.' as the separator whatever the default locale, so the replace below removes
        // the right character.
        simbolos.setDecimalSeparator('.');

        String comando = "d" + getCodigoImpuestoDevolucion(impuesto); //d1

        DecimalFormat fmt = new DecimalFormat("00000000.00");
        fmt.setDecimalFormatSymbols(simbolos);
        comando += fmt.format(precio).replace(".", "");

        fmt = new DecimalFormat("00000.000 ");
        fmt.setDecimalFormatSymbols(simbolos);


        comando += fmt.format(cantidad).replace(".", "");

        comando +=  descripcion;



       return comando;
    }

    // Tasa de impuesto -> codigo de impuesto de la impresora fiscal
    private String getCodigoImpuestoDevolucion(Double impuesto) {

        // Null or 0 gives code "0", 7 gives "1" and 10 gives "2"; any other rate, such as 12,
        // falls through and also gives "0".
        if (impuesto == null || impuesto==0) {

            return "0";

        } else {

            if (impuesto == 7) {
                return "1";
            } else if (impuesto == 10) {
                return "2";
            }
        }

        return "0";
    }
}
