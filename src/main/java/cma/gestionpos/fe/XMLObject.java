/*
 * Wraps plain strings into JAXBElement objects for five document fields. Each create method builds
 * an element whose QName comes from QName.valueOf on a bare local name, so it carries no namespace
 * URI. The element declares String as its type and holds the argument as its value.
 */
package cma.gestionpos.fe;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * XMLObject defines methods to create class objects from XML tags
 */
@XmlRegistry
public class XMLObject {
    
	private JAXBElement<String> tipoDocumento;
        private JAXBElement<String> tipoEmision;
        private JAXBElement<String> puntoFacturacionFiscal;
        private JAXBElement<String> codigoSucursalEmisor;
        private JAXBElement<String> numeroDocumentoFiscal;
    
	@XmlElement(name="tipoDocumento")
	public JAXBElement<String> createDatosDocumentoTipoDocumento(String tipoDocumento) {
		// Each call returns a new element, and the local name is the fixed literal whatever the
		// argument is; for example, "01" gives an element named tipoDocumento with value "01".
		return new JAXBElement<String>(
                        QName.valueOf("tipoDocumento"), String.class, tipoDocumento);
	}
        
        @XmlElement(name="tipoEmision")
	public JAXBElement<String> createDatosDocumentoTipoEmision(String tipoEmision) {
		return new JAXBElement<String>(
                        QName.valueOf("tipoEmision"), String.class, tipoEmision);
	}
        
        @XmlElement(name="puntoFacturacionFiscal")
	public JAXBElement<String> createDatosDocumentoPuntoFacturacionFiscal(String puntoFacturacionFiscal) {
		return new JAXBElement<String>(
                        QName.valueOf("puntoFacturacionFiscal"), String.class, puntoFacturacionFiscal);
	}
        
        @XmlElement(name="codigoSucursalEmisor")
	public JAXBElement<String> createDatosDocumentoCodigoSucursalEmisor(String codigoSucursalEmisor) {
		return new JAXBElement<String>(
                        QName.valueOf("codigoSucursalEmisor"), String.class, codigoSucursalEmisor);
	}
        
        @XmlElement(name="numeroDocumentoFiscal")
	public JAXBElement<String> createDatosDocumentoNumeroDocumentoFiscal(String numeroDocumentoFiscal) {
		return new JAXBElement<String>(
                        QName.valueOf("numeroDocumentoFiscal"), String.class, numeroDocumentoFiscal);
	}
}
