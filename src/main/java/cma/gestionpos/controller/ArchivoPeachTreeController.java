/*
 * Loads sales-journal invoices from an accounting database into a checkable table and sends the
 * checked ones to a fiscal printer. visualize and the load button build a date-filtered query, and
 * fillTable runs it off the UI thread through readFactura. readFactura connects with the main
 * controller's URL and credentials, merges rows that share an invoice number using mergeFactura,
 * and derives the tax. onProcesarFactura passes the checked rows to printFiscal, which opens the
 * printer port, sends customer, item and closing commands for each invoice through enviarComando,
 * and records the fiscal number. Invoices that printed are saved through FacturaService and
 * removed from the table.
 */
package cma.gestionpos.controller;

import cma.gestionpos.gui.Dialogs;
import cma.gestionpos.gui.MoneyTableCell;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.ProductoFactura;
import cma.gestionpos.model.mapper.FacturaRowMapper;
import cma.gestionpos.service.FacturaService;

import com.jfoenix.controls.JFXDatePicker;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.StackPane;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import tfhka.pa.S1PrinterData;
import tfhka.pa.Tfhka;

@Component
public class ArchivoPeachTreeController extends BaseController implements Initializable {

    /**
     * Persists only invoices the printer accepted, through saveAllPT, after printing has finished.
     */
    @Autowired
    private FacturaService fs;
    @Autowired
    private JdbcTemplate peachtree;
    @FXML
    private TableView<Factura> tvFacturas;
    @FXML
    private TableColumn<Factura, String> tcNo;
    @FXML
    private TableColumn<Factura, String> tcCliente;
    @FXML
    private TableColumn<Factura, String> tcCliente1;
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
    private JFXDatePicker fechaInicio;
    @FXML
    private JFXDatePicker fechaFinal;
    // Interface con la impresora
    private Tfhka Impresora;
    /**
     * Holds the printer's answer to the last command sent; enviarComando throws when it is false.
     */
    public boolean Respuesta;
    // Resultado del S1
    private S1PrinterData EstatusS1;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Columnas de tabla Facturas Peachtree
        tvFacturas.setEditable(true);
        // Each column reads straight from the row's Factura; tcCliente shows the customer id, the
        // same value printFiscal sends as the RUC, and tcCliente1 shows the billing name.
        tcNo.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getNumero()));
        tcCliente.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCliente().getCliente()));
        tcCliente1.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getCliente().getRazonSocial()));
        tcFecha.setCellValueFactory(cell -> new SimpleObjectProperty(cell.getValue().getFecha()));
        tcMonto.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getSubtotal()).asObject());
        tcITBMS.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getImpuesto()).asObject());
        tcTotal.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotal()).asObject());
        // MoneyTableCell handles display only; the cell values stay Double.
        tcMonto.setCellFactory(cf -> new MoneyTableCell<>());
        tcITBMS.setCellFactory(cf -> new MoneyTableCell<>());
        tcTotal.setCellFactory(cf -> new MoneyTableCell<>());
        // The checkbox is bound to the invoice's own property, so ticking a row changes
        // getPtPrecesar, which onProcesarFactura filters on; the table is made editable above so
        // the boxes can be toggled.
        tcAccion.setCellValueFactory(cell -> cell.getValue().getPtPrecesar());
        tcAccion.setCellFactory(CheckBoxTableCell.forTableColumn(tcAccion));
        // One printer interface per controller is reused; printFiscal opens and closes its port on
        // each run.
        Impresora = new Tfhka();
    }

    @FXML
    private void onProcesarFactura(ActionEvent event) {
        try {
            // Only ticked rows are processed, in table order.
            List<Factura> facturas = tvFacturas.getItems().stream().filter(f -> f.getPtPrecesar().get()).collect(Collectors.toList());
            if (facturas.size() > 0) {
                // Invoices that printed are saved and taken off the table even when others fail.
                // The table is cleared only when every selected invoice printed.
                List<Factura> impresas = new ArrayList<>();
                boolean todas = printFiscal(facturas, impresas);
                if (!impresas.isEmpty()) {
                    // Saving runs after all printing, so an invoice that failed at the printer
                    // stays in the table, unsaved, for another attempt.
                    fs.saveAllPT(impresas);
                    tvFacturas.getItems().removeAll(impresas);
                }
                if (todas) {
                    // This also drops unticked rows: with 5 rows, 2 ticked and both printed, the 2
                    // are saved and the other 3 are cleared too, so the table stays empty until
                    // reloaded.
                    tvFacturas.getItems().clear();
                    showInfo("Procesar facturas", "Se procesó (" + facturas.size() + ") facturas.");
                }
            } else {
                showError("Facturas no seleccionadas", "No se ha seleccionado ningún documento");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in this method, including one raised while saving, is reported with
            // this database-connection message.
            showError("Error, al conectar a ODBC", "No se ha podido conectar a la base de datos.");
        }
    }

    @Override
    public void visualize(Parent parent) {
        super.visualize(parent);
        // Every time the view is shown, the table reloads using the current date pickers.
        loadDataPeachTree(parent);
    }

    private void loadDataPeachTree(Parent parentNode) {
        try {
            // With no database URL configured, nothing is queried and the table keeps its current
            // content.
            if (mainController.getUrl().isEmpty()) {
                return;
            }
            // Joins each journal header that has a positive main amount with its rows of type 0,
            // an optional line item and the customer, so the result has one row per invoice line,
            // ordered newest first.
            String sql = "select JH.Reference as numero,"
                    + " JH.TransactionDate as fecha, "
                    + "JH.MainAmount as total, "
                    + "JH.ShipToAddress1 as c_direccion, "
                    + "ABS(JR.Amount) as subtotal, "
                    + "JR.StockingQuantity as cantidad, "
                    + "JR.StockingUnitCost as costo, "
                    + "LI.ItemID as codigo, "
                    + "LI.ItemDescription as descripcion, "
                    + "LI.UPC_SKU as sku, "
                    + "C.Balance as c_saldo, "
                    + "C.CustomerID as c_cliente, "
                    + "C.Phone_Number as c_telefono, "
                    + "C.Customer_Bill_Name as c_razon_social, "
                    + "JH.SalesTaxCode as tax "
                    + "FROM JrnlHdr AS JH "
                    + "INNER JOIN JrnlRow   AS JR ON JR.PostOrder = JH.PostOrder AND JR.RowType = 0 AND JH.MainAmount > 0 "
                    + "LEFT  JOIN LineItem  AS LI ON LI.ItemRecordNumber = JR.ItemRecordNumber "
                    + "INNER JOIN Customers AS C  ON C.CustomerRecordNumber = JH.CustVendId ";

            LocalDate fi = fechaInicio.getValue(), ff = fechaFinal.getValue();
            // With neither date chosen the filter starts at today, formatted as yyyy-MM-dd, the
            // same form LocalDate.toString gives in the other branches.
            if (fi == null && ff == null) {
                LocalDate dateObj = LocalDate.now();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                String date = dateObj.format(formatter);
                sql += " WHERE fecha >= '" + date + "'";
            } else {
                // When at least one date is set, exactly one of the three branches below applies:
                // open start, open end, or an inclusive range.
                if (fi != null && ff == null) {
                    sql += " WHERE fecha >= '" + fi.toString() + "'";
                }
                if (ff != null && fi == null) {
                    sql += " WHERE fecha <= '" + ff.toString() + "'";
                }
                if (fi != null && ff != null) {
                    sql += " WHERE fecha BETWEEN '" + fi.toString() + "' AND '" + ff.toString() + "'";
                }
            }
            sql += " ORDER BY JH.TransactionDate DESC;";
            // The query is copied into an effectively final variable so the lambda can capture it.
            String sqlQuery = sql;
            // The query runs on a background thread through fillTable, so errors raised while
            // reading are handled in readFactura, not in the catch below.
            fillTable(tvFacturas, () -> readFactura(sqlQuery));
        } catch (Exception ex) {
            ex.printStackTrace();
            Dialogs.error((StackPane) parentNode, "Error, al conectar a ODBC", "No se ha podido conectar a la base de datos.");
        }
    }

    @FXML
    private void onCargarDatos(ActionEvent event) {
        loadDataPeachTree(parent);
    }

    private List<Factura> readFactura(String sqlQuery) {
        try {
            // A new pool is built for each load from the main controller's credentials and closed
            // in the finally block right after the query, so no connection outlives one call.
            BasicDataSource dataSource = new BasicDataSource();
            dataSource.setDriverClassName("com.pervasive.jdbc.v2.Driver");
            dataSource.setUsername(mainController.getUsername());
            dataSource.setPassword(mainController.getPass());
            dataSource.setUrl(mainController.getUrl());
            dataSource.setValidationQuery("SELECT 1");
            JdbcTemplate jt = new JdbcTemplate(dataSource);
            List<Factura> rawFacts;
            try {
                rawFacts = jt.query(sqlQuery, new FacturaRowMapper());
            } finally {
                dataSource.close();
            }
            //Reducir facturas
            Map<String, Factura> itemsData = rawFacts.stream()
                    .collect(Collectors.toMap(Factura::getNumero, f -> f, (f1, f2) -> mergeFactura(f1, f2)));
            // toMap groups the per-line rows by invoice number and folds duplicates pairwise
            // through mergeFactura; tax is then derived as |total| − |subtotal|, so a total of
            // 107.00 with a merged subtotal of 100.00 gives 7.00.
            itemsData.values().forEach(f -> f.setImpuesto(Math.abs(f.getTotal()) - Math.abs(f.getSubtotal())));
            // The list follows the map's iteration order, not the query's date ordering.
            return new ArrayList<>(itemsData.values());
        } catch (Exception e) {
            System.err.println(e);
            // The error is only printed, and the caller receives null rather than an exception.
            return null;
        }
    }

    /**
     * Combines two rows with the same invoice number. A side with a product of zero quantity and
     * zero price counts as a placeholder, and the other side's products and subtotal replace its
     * own. Otherwise f1 gains f2's products and the subtotals add, so 40 and 60 give 100. The
     * returned object is changed in place, so folding many rows builds up a single Factura.
     */
    private Factura mergeFactura(Factura f1, Factura f2) {
        boolean ok1 = f1.getProductos().stream().filter(p -> p.getCantidad().doubleValue() == 0.0
                && p.getProducto().getPrecio().doubleValue() == 0.0).findFirst().isPresent();
        boolean ok2 = f2.getProductos().stream().filter(p -> p.getCantidad().doubleValue() == 0.0
                && p.getProducto().getPrecio().doubleValue() == 0.0).findFirst().isPresent();
        Factura factura;
        if (ok1) {
            factura = f1;
            factura.setProductos(f2.getProductos());
            factura.setSubtotal(f2.getSubtotal());
        } else if (ok2) {
            factura = f2;
            factura.setProductos(f1.getProductos());
            factura.setSubtotal(f1.getSubtotal());
        } else {
            factura = f1;
            factura.getProductos().addAll(f2.getProductos().stream().collect(Collectors.toList()));
            factura.setSubtotal(f1.getSubtotal() + f2.getSubtotal());
        }
        return factura;
    }

    /**
     * Returns false if the printer is not found, the port fails, or any single invoice fails. A
     * failing invoice does not stop the others from printing; each one printed is added to impresas.
     */
    private boolean printFiscal(List<Factura> facturas, List<Factura> impresas) {
        // Only the failure paths set ok to false.
        boolean ok = true;
        try {
            // The port name comes from the main controller, and CheckFprinter confirms the device
            // answers before any invoice is sent.
            Impresora.OpenFpctrl(mainController.getPortName());
            if (!Impresora.CheckFprinter()) {
                Dialogs.error((StackPane) parent, "Impresora desconectada", "La impresora se encuentra desconectada.");
                // Nothing has been added to impresas at this point, so the caller saves nothing.
                return false;
            }
            for (Factura fac : facturas) {
                try {
                    //Cliente
                    Cliente clienteActual = fac.getCliente();
                    String ruc = clienteActual.getCliente();
                    String name = clienteActual.getRazonSocial();
                    String address = clienteActual.getDireccion();
                    String phone = clienteActual.getTelefono();
                    //ruc, nombre, direccion, telefono 
                    enviarComando("jR" + ruc);
                    enviarComando("jS" + name);
                    enviarComando("j1Direccion: " + address);
                    enviarComando("j2Telefono: " + phone);
                    // Productos
                    List<ProductoFactura> data = fac.getProductos().stream().collect(Collectors.toList());
                    // One item command per product, built by facturarArticulo from the price,
                    // quantity, tax rate and product code.
                    for (int count = 0; count < data.size(); count++) {
                        ProductoFactura pf = data.get(count);
                        Float precio = pf.getProducto().getPrecio().floatValue();
                        Float cantidad = pf.getCantidad().floatValue();
                        String nombre = pf.getProducto().getCodigo();
                        Double impuesto = pf.getProducto().getImpuesto();
                        String product = facturarArticulo(precio, cantidad, impuesto, nombre);
                        enviarComando(product);
                    }
                    // The closing commands are reached only after every item command was accepted.
                    enviarComando("3");
                    enviarComando("101");
                    // Extraemos el último número de la factura generada (F fiscal)
                    EstatusS1 = Impresora.getS1PrinterData();
                    String nFiscal = "" + EstatusS1.getLastInvoiceNumber();
                    fac.setNumeroFiscal(nFiscal);
                    fac.setFac_pt(true);
                    // An invoice is added only after all of its commands succeeded, so impresas
                    // holds only fully printed invoices.
                    impresas.add(fac);
                } catch (Exception e) {
                    ok = false;
                    showError("Error al imprimir", "No se ha podido imprimir la factura: " + fac.getNumero());
                }
            } // Fin for
            // An exception while opening the port or here is caught by the outer catch and
            // reported as a connection failure.
            Impresora.CloseFpctrl();
        } catch (Exception e) {
            ok = false;
            showError("Error al imprimir", "No se ha podido conectar con la impresora.");
        }
        return ok;
    }

    /**
     * Turns a rejected command into an exception, which is how printFiscal detects that one
     * invoice failed.
     */
    private void enviarComando(String comando) throws Exception {
        Respuesta = Impresora.SendCmd(comando);
        if (!Respuesta) {
            throw new Exception("La impresora rechazó el comando: " + comando);
        }
    }

    /*
     * Construye el comando para la impresora que imprime el item
     * que se obtiene de los parametros
     */
    public String facturarArticulo(Float precio, Float cantidad, Double impuesto,
            String descripcion) {
        // Builds one item command: a one-character tax code, then the price and the quantity as
        // fixed-width digits with the point removed, then the description. For price 12.5,
        // quantity 2 and tax 7, the price becomes "0000001250" and the quantity "00002000 ",
        // keeping the pattern's trailing space, giving "!0000001250" + "00002000 " + code.
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        // A fixed '.' separator keeps the output independent of the default locale, so the replace
        // calls remove the right character.
        simbolos.setDecimalSeparator('.');
        String comando = getCodigoImpuesto(impuesto);
        DecimalFormat fmt = new DecimalFormat("00000000.00"); // Obtiene dos posiciones decimales para precio
        fmt.setDecimalFormatSymbols(simbolos);
        comando += fmt.format(precio).replace(".", ""); // Concatena el precio sin el punto
        fmt = new DecimalFormat("00000.000 "); // Obtiene tres decimales de cantidad
        fmt.setDecimalFormatSymbols(simbolos);
        comando += fmt.format(cantidad).replace(".", ""); // Concatena cantidad sin el punto
        comando += descripcion; // Concatena nombre del producto
        return comando;
    }

    // ! - 7%
    // " - 10%
    // # - 15%
    private String getCodigoImpuesto(Double impuesto) {
        // Rates are compared exactly: null and 0 give a blank, and any rate other than 0, 7, 10 or
        // 15 gets the 7% code.
        if (impuesto == null || impuesto.doubleValue() == 0) {
            return " ";
        } else if (impuesto.doubleValue() == 7d) {
            return "!";
        } else if (impuesto.doubleValue() == 10d) {
            return "\"";
        } else if (impuesto.doubleValue() == 15d) {
            return "#";
        } else {
            return "!";
        }

    }

}
