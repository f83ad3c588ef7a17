/*
 * Stand-in for the e-invoice service's SOAP client: the port interface org.tempuri.IService, written as a WSDL
 * tool would make it (operations Enviar and FoliosRestantes, document/literal wrapped).
 */
package org.tempuri;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

import org.datacontract.schemas._2004._07.services.EnviarResponse;
import org.datacontract.schemas._2004._07.services.FoliosRestantesResponse;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocumentoElectronico;

@WebService(name = "IService", targetNamespace = "http://tempuri.org/")
@XmlSeeAlso({
    org.datacontract.schemas._2004._07.services.ObjectFactory.class,
    org.datacontract.schemas._2004._07.services_objcomprobante.ObjectFactory.class
})
public interface IService {

    @WebMethod(operationName = "Enviar", action = "http://tempuri.org/IService/Enviar")
    @WebResult(name = "EnviarResult", targetNamespace = "http://tempuri.org/")
    @RequestWrapper(localName = "Enviar", targetNamespace = "http://tempuri.org/")
    @ResponseWrapper(localName = "EnviarResponse", targetNamespace = "http://tempuri.org/")
    EnviarResponse enviar(
        @WebParam(name = "tokenEmpresa", targetNamespace = "http://tempuri.org/") String tokenEmpresa,
        @WebParam(name = "tokenPassword", targetNamespace = "http://tempuri.org/") String tokenPassword,
        @WebParam(name = "documento", targetNamespace = "http://tempuri.org/") DocumentoElectronico documento);

    @WebMethod(operationName = "FoliosRestantes", action = "http://tempuri.org/IService/FoliosRestantes")
    @WebResult(name = "FoliosRestantesResult", targetNamespace = "http://tempuri.org/")
    @RequestWrapper(localName = "FoliosRestantes", targetNamespace = "http://tempuri.org/")
    @ResponseWrapper(localName = "FoliosRestantesResponse", targetNamespace = "http://tempuri.org/")
    FoliosRestantesResponse foliosRestantes(
        @WebParam(name = "tokenEmpresa", targetNamespace = "http://tempuri.org/") String tokenEmpresa,
        @WebParam(name = "tokenPassword", targetNamespace = "http://tempuri.org/") String tokenPassword);
}
