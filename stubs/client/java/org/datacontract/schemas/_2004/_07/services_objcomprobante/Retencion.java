/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services_objcomprobante.Retencion,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services_objcomprobante;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds a withholding code and amount as optional string elements bound through their fields;
 * accessors only read or replace the references, and a null leaves the element out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Retencion", propOrder = {
    "codigoRetencion",
    "montoRetencion"
})
public class Retencion {

    @XmlElementRef(name = "CodigoRetencion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> codigoRetencion;
    @XmlElementRef(name = "MontoRetencion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> montoRetencion;

    public JAXBElement<String> getCodigoRetencion() {
        return codigoRetencion;
    }

    public void setCodigoRetencion(JAXBElement<String> value) {
        this.codigoRetencion = value;
    }

    public JAXBElement<String> getMontoRetencion() {
        return montoRetencion;
    }

    public void setMontoRetencion(JAXBElement<String> value) {
        this.montoRetencion = value;
    }
}
