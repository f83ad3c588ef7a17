/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services_objcomprobante.FormaPago,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services_objcomprobante;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FormaPago", propOrder = {
    "descFormaPago",
    "formaPagoFact",
    "valorCuotaPagada"
})
public class FormaPago {

    @XmlElementRef(name = "DescFormaPago", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> descFormaPago;
    @XmlElementRef(name = "FormaPagoFact", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> formaPagoFact;
    @XmlElementRef(name = "ValorCuotaPagada", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> valorCuotaPagada;

    public JAXBElement<String> getDescFormaPago() {
        return descFormaPago;
    }

    public void setDescFormaPago(JAXBElement<String> value) {
        this.descFormaPago = value;
    }

    public JAXBElement<String> getFormaPagoFact() {
        return formaPagoFact;
    }

    public void setFormaPagoFact(JAXBElement<String> value) {
        this.formaPagoFact = value;
    }

    public JAXBElement<String> getValorCuotaPagada() {
        return valorCuotaPagada;
    }

    public void setValorCuotaPagada(JAXBElement<String> value) {
        this.valorCuotaPagada = value;
    }
}
