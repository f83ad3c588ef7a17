/*
 * Contract for checking that a path exists and for listing the files whose names start with a
 * prefix.
 */
package IF;

import java.util.List;

public interface IDirectorio
{
    public boolean ValidarDirectorio(String path);    
    public List<Archivo> ListarArchivos(String path, String tipo);   
}
