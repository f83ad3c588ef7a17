/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services.FoliosRestantesResponse,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FoliosRestantesResponse", propOrder = {
    "codigo",
    "foliosRestantes",
    "mensaje"
})
public class FoliosRestantesResponse {

    @XmlElementRef(name = "Codigo", namespace = "http://schemas.datacontract.org/2004/07/Services", type = JAXBElement.class, required = false)
    protected JAXBElement<String> codigo;
    @XmlElementRef(name = "FoliosRestantes", namespace = "http://schemas.datacontract.org/2004/07/Services", type = JAXBElement.class, required = false)
    protected JAXBElement<String> foliosRestantes;
    @XmlElementRef(name = "Mensaje", namespace = "http://schemas.datacontract.org/2004/07/Services", type = JAXBElement.class, required = false)
    protected JAXBElement<String> mensaje;

    public JAXBElement<String> getCodigo() {
        return codigo;
    }

    public void setCodigo(JAXBElement<String> value) {
        this.codigo = value;
    }

    public JAXBElement<String> getFoliosRestantes() {
        return foliosRestantes;
    }

    public void setFoliosRestantes(JAXBElement<String> value) {
        this.foliosRestantes = value;
    }

    public JAXBElement<String> getMensaje() {
        return mensaje;
    }

    public void setMensaje(JAXBElement<String> value) {
        this.mensaje = value;
    }
}
