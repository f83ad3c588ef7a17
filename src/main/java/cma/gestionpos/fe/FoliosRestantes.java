/*
 * Asks the service for the remaining folios of a pair of company tokens. Each call sets the given
 * endpoint on the shared port and then calls foliosRestantes. Any exception is printed, and null
 * is returned instead of a response.
 */
package cma.gestionpos.fe;

import cma.gestionpos.GestionPos;

import javax.xml.ws.BindingProvider;

import org.datacontract.schemas._2004._07.services.FoliosRestantesResponse;
import org.tempuri.IService;
import org.tempuri.Service;

public class FoliosRestantes {
    
    Service service = new Service();
    IService port = service.getBasicHttpBindingIService();
    BindingProvider bindingProvider = (BindingProvider) port;
    
    GestionPos gpos = new GestionPos();

    public FoliosRestantesResponse FoliosRestantes(String wsdl, String tokenEmpresa, String tokenPassword) {
        
        try {
            bindingProvider.getRequestContext().put("javax.xml.ws.service.endpoint.address", wsdl);

            FoliosRestantesResponse foliosRestantesResponse = port.foliosRestantes(tokenEmpresa, tokenPassword);
            return foliosRestantesResponse;
        } catch (Exception e) {
            System.out.println("Exception :" + e.toString());
        }
        return null;
    }

}
