/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services.EnviarResponse,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnviarResponse", propOrder = {
    "codigo",
    "cufe",
    "fechaRecepcionDGI",
    "mensaje",
    "nroProtocoloAutorizacion",
    "qr"
})
public class EnviarResponse {

    @XmlElementRef(name = "Codigo", namespace = "http://schemas.datacontract.org/2004/07/Services", type = JAXBElement.class, required = false)
    protected JAXBElement<String> codigo;
    @XmlElementRef(name = "Cufe", namespace = "http://schemas.datacontract.org/2004/07/Services", type = JAXBElement.class, required = false)
    protected JAXBElement<String> cufe;
    @XmlElementRef(name = "FechaRecepcionDGI", namespace = "http://schemas.datacontract.org/2004/07/Services", type = JAXBElement.class, required = false)
    protected JAXBElement<String> fechaRecepcionDGI;
    @XmlElementRef(name = "Mensaje", namespace = "http://schemas.datacontract.org/2004/07/Services", type = JAXBElement.class, required = false)
    protected JAXBElement<String> mensaje;
    @XmlElementRef(name = "NroProtocoloAutorizacion", namespace = "http://schemas.datacontract.org/2004/07/Services", type = JAXBElement.class, required = false)
    protected JAXBElement<String> nroProtocoloAutorizacion;
    @XmlElementRef(name = "Qr", namespace = "http://schemas.datacontract.org/2004/07/Services", type = JAXBElement.class, required = false)
    protected JAXBElement<String> qr;

    public JAXBElement<String> getCodigo() {
        return codigo;
    }

    public void setCodigo(JAXBElement<String> value) {
        this.codigo = value;
    }

    public JAXBElement<String> getCufe() {
        return cufe;
    }

    public void setCufe(JAXBElement<String> value) {
        this.cufe = value;
    }

    public JAXBElement<String> getFechaRecepcionDGI() {
        return fechaRecepcionDGI;
    }

    public void setFechaRecepcionDGI(JAXBElement<String> value) {
        this.fechaRecepcionDGI = value;
    }

    public JAXBElement<String> getMensaje() {
        return mensaje;
    }

    public void setMensaje(JAXBElement<String> value) {
        this.mensaje = value;
    }

    public JAXBElement<String> getNroProtocoloAutorizacion() {
        return nroProtocoloAutorizacion;
    }

    public void setNroProtocoloAutorizacion(JAXBElement<String> value) {
        this.nroProtocoloAutorizacion = value;
    }

    public JAXBElement<String> getQr() {
        return qr;
    }

    public void setQr(JAXBElement<String> value) {
        this.qr = value;
    }
}
