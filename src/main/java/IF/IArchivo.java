/*
 * Declares text-file operations: splitting a line into invoice, debit-note or credit-note headers,
 * adding detail lines to a given header, and reading, deleting and copying files.
 */
package IF;

public interface IArchivo
{
    public FacturaCab SepararCabeceraFACTI(String linea);
    public void SepararCabeceraFACMV(FacturaCab factura, String linea);    
    public NotaDeb SepararCabeceraNDTI(String linea);
    public NotaCreCab SepararCabeceraNCTI(String linea);    
    public void SepararCabeceraNCMV(NotaCreCab nota, String linea);
    public String LeerArchivo();
    public void SepararNombre();
    public void EliminarArchivo();
    public void copiarArchivos(String origen, String destino);
}
