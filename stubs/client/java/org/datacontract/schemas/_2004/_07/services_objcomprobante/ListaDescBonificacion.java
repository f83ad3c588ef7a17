/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services_objcomprobante.ListaDescBonificacion,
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
@XmlType(name = "ListaDescBonificacion", propOrder = {
    "descuentoBonificacion"
})
public class ListaDescBonificacion {

    @XmlElement(name = "DescuentoBonificacion", nillable = true)
    protected List<DescuentoBonificacion> descuentoBonificacion;

    public List<DescuentoBonificacion> getDescuentoBonificacion() {
        if (descuentoBonificacion == null) {
            descuentoBonificacion = new ArrayList<DescuentoBonificacion>();
        }
        return this.descuentoBonificacion;
    }
}
