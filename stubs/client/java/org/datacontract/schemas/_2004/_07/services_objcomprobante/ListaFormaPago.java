/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services_objcomprobante.ListaFormaPago,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services_objcomprobante;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ListaFormaPago", propOrder = {
    "formaPago"
})
public class ListaFormaPago {

    @XmlElement(name = "FormaPago", nillable = true)
    protected List<FormaPago> formaPago;

    public List<FormaPago> getFormaPago() {
        if (formaPago == null) {
            formaPago = new ArrayList<FormaPago>();
        }
        return this.formaPago;
    }
}
