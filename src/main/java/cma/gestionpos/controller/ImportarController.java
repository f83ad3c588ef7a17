/*
 * Imports products, clients or invoices from a CSV file chosen by the user, showing its rows in a
 * preview table before they are saved. setTypeData must be called first: it stores the import kind
 * that picks both the expected header names in onAbrir and the entity mapping in onGuardar, and
 * sets the format hint. onAbrir parses the file into one String-keyed map per row in tvData, and
 * onGuardar turns those maps into entities and hands the whole list to the matching service. Any
 * exception while loading or saving is printed and reported in an error dialog.
 */
package cma.gestionpos.controller;

import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.Producto;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.service.ClienteService;
import cma.gestionpos.service.FacturaService;
import cma.gestionpos.service.ProductoService;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.io.File;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImportarController extends BaseController implements Initializable {

    /**
     * Chosen through setTypeData; with no type set, onGuardar saves nothing and onAbrir builds no
     * parser.
     */
    private ImportDataType dataType;

    @Autowired
    private ProductoService ps;
    @Autowired
    private ClienteService cs;
    @Autowired
    private FacturaService fs;

    @FXML
    private JFXTextField tfFileCSV;
    @FXML
    private TableView<Map<String, Object>> tvData;
    @FXML
    private JFXButton btnCargar;
    @FXML
    private Label lblInfo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }
    
    @Override
    public void visualize(Parent parent) {
        super.visualize(parent);        
        // Columns are removed as well as rows because each loaded file builds its own columns from
        // its header.
        clearTable();       
    }
    
    private void clearTable(){
        tvData.getColumns().clear();
        tvData.getItems().clear();
    }

    @FXML
    private void onAbrir(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open CSV File");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        // The dialog is owned by the window holding the text field; a cancelled dialog returns
        // null and leaves the table untouched.
        File selectedFile = fileChooser.showOpenDialog(tfFileCSV.getScene().getWindow());

        if (selectedFile != null) {
            clearTable();
            tfFileCSV.setText(selectedFile.toString());
            // The path is read back from the text field just set, and try-with-resources closes
            // the reader only after createProductTable has consumed the parser inside this block.
            try (Reader reader = Files.newBufferedReader(Paths.get(tfFileCSV.getText()))) {

                CSVParser csvParser = null;

                if (null != dataType) {
                    switch (dataType) {
                        case Producto:
                            // Giving the header names explicitly makes the parser treat the file's
                            // first line as data, which createProductTable drops; these names
                            // become the map keys that onGuardar reads, and withTrim strips spaces
                            // around each value.
                            csvParser = new CSVParser(reader,
                                    CSVFormat.DEFAULT.withHeader("Código", "Descripción", "Precio", "Impuesto", "Tipo","Existencia")
                                            .withIgnoreHeaderCase()
                                            .withTrim());
                            break;
                        case Cliente:
                            csvParser = new CSVParser(reader,
                                    CSVFormat.DEFAULT.withHeader("RUC", "Nombre", "Dirección", "Teléfono", "Saldo")
                                            .withIgnoreHeaderCase()
                                            .withTrim());
                            break;
                        case Factura:
                            csvParser = new CSVParser(reader,
                                    CSVFormat.DEFAULT.withHeader("Número", "Fecha", "Impuesto", "Subtotal", "Total", "RUC", "Nombre", "Dirección", "Teléfono", "Código", "Descripción", "Precio", "Cantidad")
                                            .withIgnoreHeaderCase()
                                            .withTrim());
                            break;
                    }

                }

                createProductTable(csvParser);

            } catch (Exception e) {
                e.printStackTrace();
                showError("Importar Datos", "Error al importar los datos del archivo CSV, verifique el formato.");

            }
        }
    }

    @FXML
    private void onGuardar(ActionEvent event) {

        try {
            if (null != dataType) {
                switch (dataType) {
                    case Producto:
                        // Each preview row is looked up by its code first; rows whose code already
                        // exists map to null, and new ones become active, non-reference products
                        // with every numeric column parsed by Double.valueOf.
                        int countProductos = ps.saveAll(tvData.getItems().stream().map(m -> {
                            
                            Producto pexist = ps.findByCodigo((String) m.get("Código"));
                            System.out.println("PRODUCTO REGISTRADO");
                            System.out.println(pexist);
                            if(pexist==null){
                            Producto p = new Producto();
                            p.setCodigo((String) m.get("Código"));
                            p.setImpuesto(Double.valueOf((String) m.get("Impuesto")));
                            p.setPrecio(Double.valueOf((String) m.get("Precio")));
                            p.setDescripcion((String) m.get("Descripción"));
                            p.setTipo((String) m.get("Tipo"));
                            p.setExistencia(Double.valueOf((String) m.get("Existencia")));
                            p.setReference(Boolean.FALSE);
                            p.setStatus(true);
                            
                            return p;
                            }
                            return null;

                        }).collect(Collectors.toList())).size();

                        showInfo("Importar Productos", "Se importaron (" + countProductos + ") productos.");
                        clearTable();                        
                        break;
                    case Cliente:
                        // Client rows are mapped without looking up existing records; a
                        // non-numeric Saldo throws NumberFormatException and the catch below
                        // reports the failure.
                        int countClientes = cs.save(tvData.getItems().stream().map(m -> {

                            Cliente c = new Cliente();
                            c.setCliente((String) m.get("RUC"));
                            c.setDireccion((String) m.get("Dirección"));
                            c.setRazonSocial((String) m.get("Nombre"));
                            c.setTelefono((String) m.get("Teléfono"));
                            c.setSaldo(Double.valueOf((String) m.get("Saldo")));

                            return c;

                        }).collect(Collectors.toList())).size();

                        showInfo("Importar Clientes", "Se importaron (" + countClientes + ") clientes.");
                        clearTable();
                        break;
                    case Factura:
                        // Every CSV row is turned into its own Factura with a new Cliente and a
                        // single ProductoFactura line, so one row carries both invoice and line
                        // data.
                        int countFacturas = fs.saveAll(tvData.getItems().stream().map(m -> {

                            Cliente cf = new Cliente();
                            cf.setCliente((String) m.get("RUC"));
                            cf.setDireccion((String) m.get("Dirección"));
                            cf.setRazonSocial((String) m.get("Nombre"));
                            cf.setTelefono((String) m.get("Teléfono"));

                            Producto p = new Producto();
                            p.setCodigo((String) m.get("Código"));
                            p.setPrecio(Double.valueOf((String) m.get("Precio")));
                            p.setDescripcion((String) m.get("Descripción"));
                            // Products built from invoice rows are flagged as references with zero
                            // cost and stock, unlike those from a product import.
                            p.setReference(Boolean.TRUE);
                            p.setCosto(0.0);
                            p.setExistencia(0.0);

                            ProductoFactura pf = new ProductoFactura();
                            pf.setCantidad(Double.valueOf((String) m.get("Cantidad")));
                            // The line total is taken from the invoice's Total column, not
                            // computed from price times quantity.
                            pf.setTotal(Double.valueOf((String) m.get("Total")));
                            pf.setProducto(p);

                            HashSet<ProductoFactura> pds = new HashSet<>();
                            pds.add(pf);

                            Factura f = new Factura();
                            f.setNumero((String) m.get("Número"));
                            // LocalDate.parse accepts only the ISO year-month-day form; any other
                            // date text throws and lands in the catch below.
                            f.setFecha(LocalDate.parse((String) m.get("Fecha")));
                            f.setImpuesto(Double.valueOf((String) m.get("Impuesto")));
                            f.setSubtotal(Double.valueOf((String) m.get("Subtotal")));
                            f.setTotal(Double.valueOf((String) m.get("Total")));
                            f.setCliente(cf);
                            f.setProductos(pds);

                            // The product gets the invoice's tax rate (its tax over its subtotal, 0
                            // for a zero subtotal), so it must be set after the invoice fields are read.
                            p.setImpuesto(f.getSubtotal() == 0 ? 0.0 : f.getImpuesto() * 100 / f.getSubtotal());

                            return f;

                        }).collect(Collectors.toList())).size();

                        showInfo("Importar Facturas", "Se importaron (" + countFacturas + ") facturas.");
                        clearTable();                        
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            showError("Importar Datos", "No se ha podido almacenar los datos, verifique el formato.");
        }
    }

    /**
     * Crea la tabla con todos los datos encontrados
     *
     * @param csvParser parser con todos los datos del CSV
     */
    private void createProductTable(CSVParser csvParser) {

        // Header entries are sorted by column index so the table columns appear in file order;
        // with the product header, Código has index 0 and Existencia index 5.
        csvParser.getHeaderMap().entrySet().stream().sorted(Map.Entry.comparingByValue()).forEachOrdered(e -> {
            TableColumn<Map<String, Object>, String> tc = new TableColumn<>(e.getKey());
            // Each cell reads its value from the row map by the column's header name.
            tc.setCellValueFactory((cvf) -> new SimpleObjectProperty(cvf.getValue().get(e.getKey())));
            tvData.getColumns().add(tc);
        });

        List<Map<String, Object>> items = new ArrayList<>();

        // getHeaderMap maps each name to its index, and csvRecord.get(v) fetches the value at that
        // index, so every row map has one entry per header name.
        for (CSVRecord csvRecord : csvParser) {
            Map<String, Object> data = new HashMap<>();
            csvParser.getHeaderMap().forEach((k, v) -> data.put(k, csvRecord.get(v)));
            items.add(data);
        }
        // La primera fila del archivo es la cabecera
        items.remove(0);

        // setAll replaces the rows in one change, and onGuardar later reads them back through
        // getItems.
        tvData.getItems().setAll(items);

    }
    
    /**
     * Resets the button caption and shows the expected column order for the chosen kind; the hint
     * lists the same names passed to withHeader in onAbrir, so both must change together.
     */
    public void setTypeData(ImportDataType dataType) {
        this.dataType = dataType;
        btnCargar.setText("Cargar Archivo");
        if(null != dataType)
          switch(dataType){
            case Producto:
                lblInfo.setText("Formato CSV: \"Código\", \"Descripción\", \"Precio\", \"Impuesto\", \"Tipo\" ,\"Existencia\"");
            break;
            case Cliente:
                lblInfo.setText("Formato CSV: \"RUC\", \"Nombre\", \"Dirección\", \"Teléfono\", \"Saldo\"");
            break;
            case Factura:
                lblInfo.setText("Formato CSV: \"Número\", \"Fecha\", \"Impuesto\", \"Subtotal\", \"Total\", \"RUC\", \"Nombre\", \"Dirección\", \"Teléfono\", \"Código\", \"Descripción\", \"Precio\", \"Cantidad\"");
            break;
          }
    }

    /**
     * Each constant selects one branch of the switch in onAbrir, onGuardar and setTypeData.
     */
    public enum ImportDataType {
        Producto,
        Cliente,
        Factura
    }

}
