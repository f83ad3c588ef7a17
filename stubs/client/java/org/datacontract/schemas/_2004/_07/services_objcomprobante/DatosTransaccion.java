/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services_objcomprobante.DatosTransaccion,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services_objcomprobante;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DatosTransaccion", propOrder = {
    "cliente",
    "destinoOperacion",
    "entregaCAFE",
    "envioContenedor",
    "fechaEmision",
    "fechaInicioContingencia",
    "fechaSalida",
    "formatoCAFE",
    "informacionInteres",
    "listaDocsFiscalReferenciados",
    "motivoContingencia",
    "naturalezaOperacion",
    "numeroDocumentoFiscal",
    "procesoGeneracion",
    "puntoFacturacionFiscal",
    "tipoDocumento",
    "tipoEmision",
    "tipoOperacion",
    "tipoVenta"
})
public class DatosTransaccion {

    @XmlElementRef(name = "Cliente", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<Cliente> cliente;
    @XmlElementRef(name = "DestinoOperacion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> destinoOperacion;
    @XmlElementRef(name = "EntregaCAFE", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> entregaCAFE;
    @XmlElementRef(name = "EnvioContenedor", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> envioContenedor;
    @XmlElementRef(name = "FechaEmision", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> fechaEmision;
    @XmlElementRef(name = "FechaInicioContingencia", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> fechaInicioContingencia;
    @XmlElementRef(name = "FechaSalida", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> fechaSalida;
    @XmlElementRef(name = "FormatoCAFE", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> formatoCAFE;
    @XmlElementRef(name = "InformacionInteres", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> informacionInteres;
    @XmlElementRef(name = "ListaDocsFiscalReferenciados", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<ListaDocsFiscalReferenciados> listaDocsFiscalReferenciados;
    @XmlElementRef(name = "MotivoContingencia", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> motivoContingencia;
    @XmlElementRef(name = "NaturalezaOperacion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> naturalezaOperacion;
    @XmlElementRef(name = "NumeroDocumentoFiscal", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> numeroDocumentoFiscal;
    @XmlElementRef(name = "ProcesoGeneracion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> procesoGeneracion;
    @XmlElementRef(name = "PuntoFacturacionFiscal", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> puntoFacturacionFiscal;
    @XmlElementRef(name = "TipoDocumento", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tipoDocumento;
    @XmlElementRef(name = "TipoEmision", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tipoEmision;
    @XmlElementRef(name = "TipoOperacion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tipoOperacion;
    @XmlElementRef(name = "TipoVenta", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tipoVenta;

    public JAXBElement<Cliente> getCliente() {
        return cliente;
    }

    public void setCliente(JAXBElement<Cliente> value) {
        this.cliente = value;
    }

    public JAXBElement<String> getDestinoOperacion() {
        return destinoOperacion;
    }

    public void setDestinoOperacion(JAXBElement<String> value) {
        this.destinoOperacion = value;
    }

    public JAXBElement<String> getEntregaCAFE() {
        return entregaCAFE;
    }

    public void setEntregaCAFE(JAXBElement<String> value) {
        this.entregaCAFE = value;
    }

    public JAXBElement<String> getEnvioContenedor() {
        return envioContenedor;
    }

    public void setEnvioContenedor(JAXBElement<String> value) {
        this.envioContenedor = value;
    }

    public JAXBElement<String> getFechaEmision() {
        return fechaEmision;
    }

    public void setFechaEmision(JAXBElement<String> value) {
        this.fechaEmision = value;
    }

    public JAXBElement<String> getFechaInicioContingencia() {
        return fechaInicioContingencia;
    }

    public void setFechaInicioContingencia(JAXBElement<String> value) {
        this.fechaInicioContingencia = value;
    }

    public JAXBElement<String> getFechaSalida() {
        return fechaSalida;
    }

    public void setFechaSalida(JAXBElement<String> value) {
        this.fechaSalida = value;
    }

    public JAXBElement<String> getFormatoCAFE() {
        return formatoCAFE;
    }

    public void setFormatoCAFE(JAXBElement<String> value) {
        this.formatoCAFE = value;
    }

    public JAXBElement<String> getInformacionInteres() {
        return informacionInteres;
    }

    public void setInformacionInteres(JAXBElement<String> value) {
        this.informacionInteres = value;
    }

    public JAXBElement<ListaDocsFiscalReferenciados> getListaDocsFiscalReferenciados() {
        return listaDocsFiscalReferenciados;
    }

    public void setListaDocsFiscalReferenciados(JAXBElement<ListaDocsFiscalReferenciados> value) {
        this.listaDocsFiscalReferenciados = value;
    }

    public JAXBElement<String> getMotivoContingencia() {
        return motivoContingencia;
    }

    public void setMotivoContingencia(JAXBElement<String> value) {
        this.motivoContingencia = value;
    }

    public JAXBElement<String> getNaturalezaOperacion() {
        return naturalezaOperacion;
    }

    public void setNaturalezaOperacion(JAXBElement<String> value) {
        this.naturalezaOperacion = value;
    }

    public JAXBElement<String> getNumeroDocumentoFiscal() {
        return numeroDocumentoFiscal;
    }

    public void setNumeroDocumentoFiscal(JAXBElement<String> value) {
        this.numeroDocumentoFiscal = value;
    }

    public JAXBElement<String> getProcesoGeneracion() {
        return procesoGeneracion;
    }

    public void setProcesoGeneracion(JAXBElement<String> value) {
        this.procesoGeneracion = value;
    }

    public JAXBElement<String> getPuntoFacturacionFiscal() {
        return puntoFacturacionFiscal;
    }

    public void setPuntoFacturacionFiscal(JAXBElement<String> value) {
        this.puntoFacturacionFiscal = value;
    }

    public JAXBElement<String> getTipoDocumento() {
        return tipoDocumento;
    }

    public void setTipoDocumento(JAXBElement<String> value) {
        this.tipoDocumento = value;
    }

    public JAXBElement<String> getTipoEmision() {
        return tipoEmision;
    }

    public void setTipoEmision(JAXBElement<String> value) {
        this.tipoEmision = value;
    }

    public JAXBElement<String> getTipoOperacion() {
        return tipoOperacion;
    }

    public void setTipoOperacion(JAXBElement<String> value) {
        this.tipoOperacion = value;
    }

    public JAXBElement<String> getTipoVenta() {
        return tipoVenta;
    }

    public void setTipoVenta(JAXBElement<String> value) {
        this.tipoVenta = value;
    }
}
