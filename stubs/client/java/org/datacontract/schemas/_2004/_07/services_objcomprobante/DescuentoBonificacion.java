/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services_objcomprobante.DescuentoBonificacion,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services_objcomprobante;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescuentoBonificacion", propOrder = {
    "descDescuento",
    "montoDescuento"
})
public class DescuentoBonificacion {

    @XmlElementRef(name = "DescDescuento", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> descDescuento;
    @XmlElementRef(name = "MontoDescuento", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> montoDescuento;

    public JAXBElement<String> getDescDescuento() {
        return descDescuento;
    }

    public void setDescDescuento(JAXBElement<String> value) {
        this.descDescuento = value;
    }

    public JAXBElement<String> getMontoDescuento() {
        return montoDescuento;
    }

    public void setMontoDescuento(JAXBElement<String> value) {
        this.montoDescuento = value;
    }
}
