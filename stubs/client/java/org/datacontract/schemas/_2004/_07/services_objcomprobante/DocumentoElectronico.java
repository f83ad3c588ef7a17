/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services_objcomprobante.DocumentoElectronico,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services_objcomprobante;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentoElectronico", propOrder = {
    "codigoSucursalEmisor",
    "datosTransaccion",
    "listaItems",
    "tipoSucursal",
    "totalesSubTotales"
})
public class DocumentoElectronico {

    @XmlElementRef(name = "CodigoSucursalEmisor", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> codigoSucursalEmisor;
    @XmlElementRef(name = "DatosTransaccion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<DatosTransaccion> datosTransaccion;
    @XmlElementRef(name = "ListaItems", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<ListaItems> listaItems;
    @XmlElementRef(name = "TipoSucursal", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tipoSucursal;
    @XmlElementRef(name = "TotalesSubTotales", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<TotalesSubTotales> totalesSubTotales;

    public JAXBElement<String> getCodigoSucursalEmisor() {
        return codigoSucursalEmisor;
    }

    public void setCodigoSucursalEmisor(JAXBElement<String> value) {
        this.codigoSucursalEmisor = value;
    }

    public JAXBElement<DatosTransaccion> getDatosTransaccion() {
        return datosTransaccion;
    }

    public void setDatosTransaccion(JAXBElement<DatosTransaccion> value) {
        this.datosTransaccion = value;
    }

    public JAXBElement<ListaItems> getListaItems() {
        return listaItems;
    }

    public void setListaItems(JAXBElement<ListaItems> value) {
        this.listaItems = value;
    }

    public JAXBElement<String> getTipoSucursal() {
        return tipoSucursal;
    }

    public void setTipoSucursal(JAXBElement<String> value) {
        this.tipoSucursal = value;
    }

    public JAXBElement<TotalesSubTotales> getTotalesSubTotales() {
        return totalesSubTotales;
    }

    public void setTotalesSubTotales(JAXBElement<TotalesSubTotales> value) {
        this.totalesSubTotales = value;
    }
}
