/*
 * Declares the printing operations. It prints invoices, debit notes and credit notes either by
 * document number or from a parsed object, and saves each kind. It also writes output and error
 * files, reads a property, runs the X and Z reports, tests the connection and reprints by number.
 * Printing and file-writing methods declare the tfhka PrinterException and file and encoding
 * exceptions, so callers must handle them.
 */
package IF;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import tfhka.PrinterException;

public interface IProcesos 
{
    public boolean ImprimirFacturaNumDoc (String numdoc);
    public boolean imprimir_factura (FacturaCab factura) throws PrinterException, FileNotFoundException, UnsupportedEncodingException;
    public boolean guardar_factura (FacturaCab factura);
    public boolean ImprimirNotaDebitoNumDoc (String numdoc);
    public boolean imprimir_notaD (NotaDeb nota) throws PrinterException, FileNotFoundException, UnsupportedEncodingException;
    public boolean guardar_notaD (NotaDeb nota);
    public boolean ImprimirNotaCreditoNumDoc (String numdoc);
    public boolean imprimir_notaC (NotaCreCab nota)throws PrinterException, FileNotFoundException, UnsupportedEncodingException;
    public boolean guardar_notaC (NotaCreCab nota);
    /**
     * Takes monto and descuento as double, while FacturaCab keeps its totals as float.
     */
    public boolean ArchivoSalida (String docimpresora, String puerto, String numfactura, String numnota, String serial, double monto, double descuento) throws PrinterException, FileNotFoundException, UnsupportedEncodingException;
    public void ArchivoError (String cod, String mensaje, String puerto, String fecha) throws PrinterException, FileNotFoundException, UnsupportedEncodingException;
    public String loadProperties(String prop);
    public boolean imprimirReporteX();
    public boolean imprimirReporteZ();
    public boolean probarConeccion(Component parent);
    public boolean reimprimirFactura(String numDoc);
    public boolean reimprimirNotaCredito(String numNot);
    public boolean reimprimirNotaDebito(String numNot);
    public void ObtenerDatosImpresion();
    public String[] ObtenerDatosImpresora();
}
