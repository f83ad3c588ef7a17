/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services_objcomprobante.ListaDocsFiscalReferenciados,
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
@XmlType(name = "ListaDocsFiscalReferenciados", propOrder = {
    "docFiscalReferenciado"
})
public class ListaDocsFiscalReferenciados {

    @XmlElement(name = "DocFiscalReferenciado", nillable = true)
    protected List<DocFiscalReferenciado> docFiscalReferenciado;

    public List<DocFiscalReferenciado> getDocFiscalReferenciado() {
        if (docFiscalReferenciado == null) {
            docFiscalReferenciado = new ArrayList<DocFiscalReferenciado>();
        }
        return this.docFiscalReferenciado;
    }
}
