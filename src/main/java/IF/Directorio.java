package IF;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File-system helpers built on java.io.File.
 */
public class Directorio implements IDirectorio
{
    @Override
    public boolean ValidarDirectorio(String path) {
	
	File directoryInfo = new File(path);	
	return directoryInfo.exists();	
    }
    
    
    @Override
    public List<Archivo> ListarArchivos(String path, String tipo){
		
	List<Archivo> Archivos = new ArrayList<Archivo>();
	//Creamos el objeto para hacer visible el directorio
        File directoryInfo = new File(path);
	Archivo arch = new Archivo();		
	/*
	 Para recorrer los archivos cuyo nombre empieza por tipo,
	 utilizamos el método listFiles(), el cual arroja un arreglo
	 con los archivos del directorio.
	*/
	 File[] encontrados = directoryInfo.listFiles(
        		ff -> ff.getName().startsWith(tipo)
        		);
	 if (encontrados == null) {
	     return Archivos;
	 }
	 for (File archivo : encontrados)
	 {
                    String localFilePath;
                    // A fresh Archivo per entry keeps list elements from sharing one object.
                    arch = new Archivo();
                    //encapsula la ruta de los archivos contenidas en el directorio 
                    // path para mostrarlos posteriormente
                    localFilePath = archivo.getAbsolutePath();
                    arch.setNombreArchivo(archivo.getName());
                    arch.setPath(localFilePath);
                    // SepararNombre runs only after the name and path are set.
                    arch.SepararNombre();                                            
                    //guarda las rutas en un objeto List para usar posteriormente
                    Archivos.add(arch);                                    
         }
		
	return Archivos;
    }	
}
