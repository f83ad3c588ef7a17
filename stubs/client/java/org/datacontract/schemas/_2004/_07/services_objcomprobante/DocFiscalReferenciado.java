/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services_objcomprobante.DocFiscalReferenciado,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services_objcomprobante;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocFiscalReferenciado", propOrder = {
    "cufeFEReferenciada",
    "fechaEmisionDocFiscalReferenciado"
})
public class DocFiscalReferenciado {

    @XmlElementRef(name = "CufeFEReferenciada", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> cufeFEReferenciada;
    @XmlElementRef(name = "FechaEmisionDocFiscalReferenciado", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> fechaEmisionDocFiscalReferenciado;

    public JAXBElement<String> getCufeFEReferenciada() {
        return cufeFEReferenciada;
    }

    public void setCufeFEReferenciada(JAXBElement<String> value) {
        this.cufeFEReferenciada = value;
    }

    public JAXBElement<String> getFechaEmisionDocFiscalReferenciado() {
        return fechaEmisionDocFiscalReferenciado;
    }

    public void setFechaEmisionDocFiscalReferenciado(JAXBElement<String> value) {
        this.fechaEmisionDocFiscalReferenciado = value;
    }
}
