/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services_objcomprobante.TotalesSubTotales,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services_objcomprobante;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Carries a set of totals as optional JAXB elements bound through their fields, and marshals them
 * in propOrder order. Amounts and counts are held as strings. The discount list, the payment-form
 * list and the withholding nest as ListaDescBonificacion, ListaFormaPago and Retencion objects.
 * Each accessor only reads or replaces one reference, with no copy or check. A null field leaves
 * its element out of the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TotalesSubTotales", propOrder = {
    "listaDescBonificacion",
    "listaFormaPago",
    "nroItems",
    "retencion",
    "tiempoPago",
    "totalAcarreoCobrado",
    "totalDescuento",
    "totalFactura",
    "totalISC",
    "totalITBMS",
    "totalMontoGravado",
    "totalPrecioNeto",
    "totalTodosItems",
    "totalValorRecibido",
    "valorSeguroCobrado",
    "vuelto"
})
public class TotalesSubTotales {

    @XmlElementRef(name = "ListaDescBonificacion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<ListaDescBonificacion> listaDescBonificacion;
    @XmlElementRef(name = "ListaFormaPago", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<ListaFormaPago> listaFormaPago;
    @XmlElementRef(name = "NroItems", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> nroItems;
    @XmlElementRef(name = "Retencion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<Retencion> retencion;
    @XmlElementRef(name = "TiempoPago", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tiempoPago;
    @XmlElementRef(name = "TotalAcarreoCobrado", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> totalAcarreoCobrado;
    @XmlElementRef(name = "TotalDescuento", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> totalDescuento;
    @XmlElementRef(name = "TotalFactura", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> totalFactura;
    @XmlElementRef(name = "TotalISC", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> totalISC;
    @XmlElementRef(name = "TotalITBMS", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> totalITBMS;
    @XmlElementRef(name = "TotalMontoGravado", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> totalMontoGravado;
    @XmlElementRef(name = "TotalPrecioNeto", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> totalPrecioNeto;
    @XmlElementRef(name = "TotalTodosItems", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> totalTodosItems;
    @XmlElementRef(name = "TotalValorRecibido", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> totalValorRecibido;
    @XmlElementRef(name = "ValorSeguroCobrado", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> valorSeguroCobrado;
    @XmlElementRef(name = "Vuelto", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> vuelto;

    public JAXBElement<ListaDescBonificacion> getListaDescBonificacion() {
        return listaDescBonificacion;
    }

    public void setListaDescBonificacion(JAXBElement<ListaDescBonificacion> value) {
        this.listaDescBonificacion = value;
    }

    public JAXBElement<ListaFormaPago> getListaFormaPago() {
        return listaFormaPago;
    }

    public void setListaFormaPago(JAXBElement<ListaFormaPago> value) {
        this.listaFormaPago = value;
    }

    public JAXBElement<String> getNroItems() {
        return nroItems;
    }

    public void setNroItems(JAXBElement<String> value) {
        this.nroItems = value;
    }

    public JAXBElement<Retencion> getRetencion() {
        return retencion;
    }

    public void setRetencion(JAXBElement<Retencion> value) {
        this.retencion = value;
    }

    public JAXBElement<String> getTiempoPago() {
        return tiempoPago;
    }

    public void setTiempoPago(JAXBElement<String> value) {
        this.tiempoPago = value;
    }

    public JAXBElement<String> getTotalAcarreoCobrado() {
        return totalAcarreoCobrado;
    }

    public void setTotalAcarreoCobrado(JAXBElement<String> value) {
        this.totalAcarreoCobrado = value;
    }

    public JAXBElement<String> getTotalDescuento() {
        return totalDescuento;
    }

    public void setTotalDescuento(JAXBElement<String> value) {
        this.totalDescuento = value;
    }

    public JAXBElement<String> getTotalFactura() {
        return totalFactura;
    }

    public void setTotalFactura(JAXBElement<String> value) {
        this.totalFactura = value;
    }

    public JAXBElement<String> getTotalISC() {
        return totalISC;
    }

    public void setTotalISC(JAXBElement<String> value) {
        this.totalISC = value;
    }

    public JAXBElement<String> getTotalITBMS() {
        return totalITBMS;
    }

    public void setTotalITBMS(JAXBElement<String> value) {
        this.totalITBMS = value;
    }

    public JAXBElement<String> getTotalMontoGravado() {
        return totalMontoGravado;
    }

    public void setTotalMontoGravado(JAXBElement<String> value) {
        this.totalMontoGravado = value;
    }

    public JAXBElement<String> getTotalPrecioNeto() {
        return totalPrecioNeto;
    }

    public void setTotalPrecioNeto(JAXBElement<String> value) {
        this.totalPrecioNeto = value;
    }

    public JAXBElement<String> getTotalTodosItems() {
        return totalTodosItems;
    }

    public void setTotalTodosItems(JAXBElement<String> value) {
        this.totalTodosItems = value;
    }

    public JAXBElement<String> getTotalValorRecibido() {
        return totalValorRecibido;
    }

    public void setTotalValorRecibido(JAXBElement<String> value) {
        this.totalValorRecibido = value;
    }

    public JAXBElement<String> getValorSeguroCobrado() {
        return valorSeguroCobrado;
    }

    public void setValorSeguroCobrado(JAXBElement<String> value) {
        this.valorSeguroCobrado = value;
    }

    public JAXBElement<String> getVuelto() {
        return vuelto;
    }

    public void setVuelto(JAXBElement<String> value) {
        this.vuelto = value;
    }
}
