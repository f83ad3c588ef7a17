/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services.ObjectFactory,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This factory has only the element factories for the fields of EnviarResponse and
 * FoliosRestantesResponse. An ObjectFactory generated by xjc also has no-argument
 * createEnviarResponse and createFoliosRestantesResponse methods, but this stub lacks them.
 */
@XmlRegistry
public class ObjectFactory {

    private static final String NS = "http://schemas.datacontract.org/2004/07/Services";

    public ObjectFactory() {
    }

    @XmlElementDecl(namespace = NS, name = "Codigo", scope = EnviarResponse.class)
    public JAXBElement<String> createEnviarResponseCodigo(String value) {
        return new JAXBElement<String>(new QName(NS, "Codigo"), String.class, EnviarResponse.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Cufe", scope = EnviarResponse.class)
    public JAXBElement<String> createEnviarResponseCufe(String value) {
        return new JAXBElement<String>(new QName(NS, "Cufe"), String.class, EnviarResponse.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "FechaRecepcionDGI", scope = EnviarResponse.class)
    public JAXBElement<String> createEnviarResponseFechaRecepcionDGI(String value) {
        return new JAXBElement<String>(new QName(NS, "FechaRecepcionDGI"), String.class, EnviarResponse.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Mensaje", scope = EnviarResponse.class)
    public JAXBElement<String> createEnviarResponseMensaje(String value) {
        return new JAXBElement<String>(new QName(NS, "Mensaje"), String.class, EnviarResponse.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "NroProtocoloAutorizacion", scope = EnviarResponse.class)
    public JAXBElement<String> createEnviarResponseNroProtocoloAutorizacion(String value) {
        return new JAXBElement<String>(new QName(NS, "NroProtocoloAutorizacion"), String.class, EnviarResponse.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Qr", scope = EnviarResponse.class)
    public JAXBElement<String> createEnviarResponseQr(String value) {
        return new JAXBElement<String>(new QName(NS, "Qr"), String.class, EnviarResponse.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Codigo", scope = FoliosRestantesResponse.class)
    public JAXBElement<String> createFoliosRestantesResponseCodigo(String value) {
        return new JAXBElement<String>(new QName(NS, "Codigo"), String.class, FoliosRestantesResponse.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "FoliosRestantes", scope = FoliosRestantesResponse.class)
    public JAXBElement<String> createFoliosRestantesResponseFoliosRestantes(String value) {
        return new JAXBElement<String>(new QName(NS, "FoliosRestantes"), String.class, FoliosRestantesResponse.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Mensaje", scope = FoliosRestantesResponse.class)
    public JAXBElement<String> createFoliosRestantesResponseMensaje(String value) {
        return new JAXBElement<String>(new QName(NS, "Mensaje"), String.class, FoliosRestantesResponse.class, value);
    }
}
