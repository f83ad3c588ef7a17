/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services_objcomprobante.Item,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services_objcomprobante;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Item", propOrder = {
    "cantGTINCom",
    "cantGTINComInv",
    "cantidad",
    "codigo",
    "codigoCPBS",
    "codigoCPBSAbrev",
    "codigoGTIN",
    "codigoGTINInv",
    "descripcion",
    "fechaCaducidad",
    "fechaFabricacion",
    "infoItem",
    "precioAcarreo",
    "precioItem",
    "precioSeguro",
    "precioUnitario",
    "precioUnitarioDescuento",
    "tasaISC",
    "tasaITBMS",
    "unidadMedida",
    "unidadMedidaCPBS",
    "valorISC",
    "valorITBMS",
    "valorTotal"
})
public class Item {

    @XmlElementRef(name = "CantGTINCom", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> cantGTINCom;
    @XmlElementRef(name = "CantGTINComInv", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> cantGTINComInv;
    @XmlElementRef(name = "Cantidad", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> cantidad;
    @XmlElementRef(name = "Codigo", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> codigo;
    @XmlElementRef(name = "CodigoCPBS", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> codigoCPBS;
    @XmlElementRef(name = "CodigoCPBSAbrev", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> codigoCPBSAbrev;
    @XmlElementRef(name = "CodigoGTIN", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> codigoGTIN;
    @XmlElementRef(name = "CodigoGTINInv", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> codigoGTINInv;
    @XmlElementRef(name = "Descripcion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> descripcion;
    @XmlElementRef(name = "FechaCaducidad", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> fechaCaducidad;
    @XmlElementRef(name = "FechaFabricacion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> fechaFabricacion;
    @XmlElementRef(name = "InfoItem", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> infoItem;
    @XmlElementRef(name = "PrecioAcarreo", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> precioAcarreo;
    @XmlElementRef(name = "PrecioItem", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> precioItem;
    @XmlElementRef(name = "PrecioSeguro", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> precioSeguro;
    @XmlElementRef(name = "PrecioUnitario", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> precioUnitario;
    @XmlElementRef(name = "PrecioUnitarioDescuento", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> precioUnitarioDescuento;
    @XmlElementRef(name = "TasaISC", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tasaISC;
    @XmlElementRef(name = "TasaITBMS", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tasaITBMS;
    @XmlElementRef(name = "UnidadMedida", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> unidadMedida;
    @XmlElementRef(name = "UnidadMedidaCPBS", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> unidadMedidaCPBS;
    @XmlElementRef(name = "ValorISC", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> valorISC;
    @XmlElementRef(name = "ValorITBMS", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> valorITBMS;
    @XmlElementRef(name = "ValorTotal", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> valorTotal;

    public JAXBElement<String> getCantGTINCom() {
        return cantGTINCom;
    }

    public void setCantGTINCom(JAXBElement<String> value) {
        this.cantGTINCom = value;
    }

    public JAXBElement<String> getCantGTINComInv() {
        return cantGTINComInv;
    }

    public void setCantGTINComInv(JAXBElement<String> value) {
        this.cantGTINComInv = value;
    }

    public JAXBElement<String> getCantidad() {
        return cantidad;
    }

    public void setCantidad(JAXBElement<String> value) {
        this.cantidad = value;
    }

    public JAXBElement<String> getCodigo() {
        return codigo;
    }

    public void setCodigo(JAXBElement<String> value) {
        this.codigo = value;
    }

    public JAXBElement<String> getCodigoCPBS() {
        return codigoCPBS;
    }

    public void setCodigoCPBS(JAXBElement<String> value) {
        this.codigoCPBS = value;
    }

    public JAXBElement<String> getCodigoCPBSAbrev() {
        return codigoCPBSAbrev;
    }

    public void setCodigoCPBSAbrev(JAXBElement<String> value) {
        this.codigoCPBSAbrev = value;
    }

    public JAXBElement<String> getCodigoGTIN() {
        return codigoGTIN;
    }

    public void setCodigoGTIN(JAXBElement<String> value) {
        this.codigoGTIN = value;
    }

    public JAXBElement<String> getCodigoGTINInv() {
        return codigoGTINInv;
    }

    public void setCodigoGTINInv(JAXBElement<String> value) {
        this.codigoGTINInv = value;
    }

    public JAXBElement<String> getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(JAXBElement<String> value) {
        this.descripcion = value;
    }

    public JAXBElement<String> getFechaCaducidad() {
        return fechaCaducidad;
    }

    public void setFechaCaducidad(JAXBElement<String> value) {
        this.fechaCaducidad = value;
    }

    public JAXBElement<String> getFechaFabricacion() {
        return fechaFabricacion;
    }

    public void setFechaFabricacion(JAXBElement<String> value) {
        this.fechaFabricacion = value;
    }

    public JAXBElement<String> getInfoItem() {
        return infoItem;
    }

    public void setInfoItem(JAXBElement<String> value) {
        this.infoItem = value;
    }

    public JAXBElement<String> getPrecioAcarreo() {
        return precioAcarreo;
    }

    public void setPrecioAcarreo(JAXBElement<String> value) {
        this.precioAcarreo = value;
    }

    public JAXBElement<String> getPrecioItem() {
        return precioItem;
    }

    public void setPrecioItem(JAXBElement<String> value) {
        this.precioItem = value;
    }

    public JAXBElement<String> getPrecioSeguro() {
        return precioSeguro;
    }

    public void setPrecioSeguro(JAXBElement<String> value) {
        this.precioSeguro = value;
    }

    public JAXBElement<String> getPrecioUnitario() {
        return precioUnitario;
    }

    public void setPrecioUnitario(JAXBElement<String> value) {
        this.precioUnitario = value;
    }

    public JAXBElement<String> getPrecioUnitarioDescuento() {
        return precioUnitarioDescuento;
    }

    public void setPrecioUnitarioDescuento(JAXBElement<String> value) {
        this.precioUnitarioDescuento = value;
    }

    public JAXBElement<String> getTasaISC() {
        return tasaISC;
    }

    public void setTasaISC(JAXBElement<String> value) {
        this.tasaISC = value;
    }

    public JAXBElement<String> getTasaITBMS() {
        return tasaITBMS;
    }

    public void setTasaITBMS(JAXBElement<String> value) {
        this.tasaITBMS = value;
    }

    public JAXBElement<String> getUnidadMedida() {
        return unidadMedida;
    }

    public void setUnidadMedida(JAXBElement<String> value) {
        this.unidadMedida = value;
    }

    public JAXBElement<String> getUnidadMedidaCPBS() {
        return unidadMedidaCPBS;
    }

    public void setUnidadMedidaCPBS(JAXBElement<String> value) {
        this.unidadMedidaCPBS = value;
    }

    public JAXBElement<String> getValorISC() {
        return valorISC;
    }

    public void setValorISC(JAXBElement<String> value) {
        this.valorISC = value;
    }

    public JAXBElement<String> getValorITBMS() {
        return valorITBMS;
    }

    public void setValorITBMS(JAXBElement<String> value) {
        this.valorITBMS = value;
    }

    public JAXBElement<String> getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(JAXBElement<String> value) {
        this.valorTotal = value;
    }
}
