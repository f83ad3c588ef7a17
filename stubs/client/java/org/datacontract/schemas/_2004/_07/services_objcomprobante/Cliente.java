/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services_objcomprobante.Cliente,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services_objcomprobante;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Cliente", propOrder = {
    "codigoUbicacion",
    "corregimiento",
    "correoElectronico1",
    "digitoVerificadorRUC",
    "direccion",
    "distrito",
    "nroIdentificacionExtranjero",
    "numeroRUC",
    "pais",
    "paisExtranjero",
    "paisOtro",
    "provincia",
    "razonSocial",
    "telefono1",
    "tipoClienteFE",
    "tipoContribuyente",
    "tipoIdentificacion"
})
public class Cliente {

    @XmlElementRef(name = "CodigoUbicacion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> codigoUbicacion;
    @XmlElementRef(name = "Corregimiento", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> corregimiento;
    @XmlElementRef(name = "CorreoElectronico1", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> correoElectronico1;
    @XmlElementRef(name = "DigitoVerificadorRUC", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> digitoVerificadorRUC;
    @XmlElementRef(name = "Direccion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> direccion;
    @XmlElementRef(name = "Distrito", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> distrito;
    @XmlElementRef(name = "NroIdentificacionExtranjero", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> nroIdentificacionExtranjero;
    @XmlElementRef(name = "NumeroRUC", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> numeroRUC;
    @XmlElementRef(name = "Pais", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pais;
    @XmlElementRef(name = "PaisExtranjero", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> paisExtranjero;
    @XmlElementRef(name = "PaisOtro", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> paisOtro;
    @XmlElementRef(name = "Provincia", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> provincia;
    @XmlElementRef(name = "RazonSocial", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> razonSocial;
    @XmlElementRef(name = "Telefono1", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> telefono1;
    @XmlElementRef(name = "TipoClienteFE", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tipoClienteFE;
    @XmlElementRef(name = "TipoContribuyente", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tipoContribuyente;
    @XmlElementRef(name = "TipoIdentificacion", namespace = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tipoIdentificacion;

    public JAXBElement<String> getCodigoUbicacion() {
        return codigoUbicacion;
    }

    public void setCodigoUbicacion(JAXBElement<String> value) {
        this.codigoUbicacion = value;
    }

    public JAXBElement<String> getCorregimiento() {
        return corregimiento;
    }

    public void setCorregimiento(JAXBElement<String> value) {
        this.corregimiento = value;
    }

    public JAXBElement<String> getCorreoElectronico1() {
        return correoElectronico1;
    }

    public void setCorreoElectronico1(JAXBElement<String> value) {
        this.correoElectronico1 = value;
    }

    public JAXBElement<String> getDigitoVerificadorRUC() {
        return digitoVerificadorRUC;
    }

    public void setDigitoVerificadorRUC(JAXBElement<String> value) {
        this.digitoVerificadorRUC = value;
    }

    public JAXBElement<String> getDireccion() {
        return direccion;
    }

    public void setDireccion(JAXBElement<String> value) {
        this.direccion = value;
    }

    public JAXBElement<String> getDistrito() {
        return distrito;
    }

    public void setDistrito(JAXBElement<String> value) {
        this.distrito = value;
    }

    public JAXBElement<String> getNroIdentificacionExtranjero() {
        return nroIdentificacionExtranjero;
    }

    public void setNroIdentificacionExtranjero(JAXBElement<String> value) {
        this.nroIdentificacionExtranjero = value;
    }

    public JAXBElement<String> getNumeroRUC() {
        return numeroRUC;
    }

    public void setNumeroRUC(JAXBElement<String> value) {
        this.numeroRUC = value;
    }

    public JAXBElement<String> getPais() {
        return pais;
    }

    public void setPais(JAXBElement<String> value) {
        this.pais = value;
    }

    public JAXBElement<String> getPaisExtranjero() {
        return paisExtranjero;
    }

    public void setPaisExtranjero(JAXBElement<String> value) {
        this.paisExtranjero = value;
    }

    public JAXBElement<String> getPaisOtro() {
        return paisOtro;
    }

    public void setPaisOtro(JAXBElement<String> value) {
        this.paisOtro = value;
    }

    public JAXBElement<String> getProvincia() {
        return provincia;
    }

    public void setProvincia(JAXBElement<String> value) {
        this.provincia = value;
    }

    public JAXBElement<String> getRazonSocial() {
        return razonSocial;
    }

    public void setRazonSocial(JAXBElement<String> value) {
        this.razonSocial = value;
    }

    public JAXBElement<String> getTelefono1() {
        return telefono1;
    }

    public void setTelefono1(JAXBElement<String> value) {
        this.telefono1 = value;
    }

    public JAXBElement<String> getTipoClienteFE() {
        return tipoClienteFE;
    }

    public void setTipoClienteFE(JAXBElement<String> value) {
        this.tipoClienteFE = value;
    }

    public JAXBElement<String> getTipoContribuyente() {
        return tipoContribuyente;
    }

    public void setTipoContribuyente(JAXBElement<String> value) {
        this.tipoContribuyente = value;
    }

    public JAXBElement<String> getTipoIdentificacion() {
        return tipoIdentificacion;
    }

    public void setTipoIdentificacion(JAXBElement<String> value) {
        this.tipoIdentificacion = value;
    }
}
