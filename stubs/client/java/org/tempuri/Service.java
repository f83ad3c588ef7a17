/*
 * Stand-in for the e-invoice service's SOAP client: the service class org.tempuri.Service, as a WSDL tool would
 * make it with a local WSDL location (Service.wsdl beside it in stubs/client/resources), so that building it,
 * which happens while Spring creates the controllers, fetches nothing. Callers set the address of the service
 * through BindingProvider.ENDPOINT_ADDRESS_PROPERTY.
 */
package org.tempuri;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

@WebServiceClient(name = "Service", targetNamespace = "http://tempuri.org/", wsdlLocation = "Service.wsdl")
public class Service extends javax.xml.ws.Service {

    private static final URL WSDL_LOCATION = Service.class.getResource("Service.wsdl");
    private static final QName SERVICE_QNAME = new QName("http://tempuri.org/", "Service");

    /**
     * Only this constructor exists here, whereas a wsimport-made client also has constructors
     * taking a WSDL URL, a service name or features.
     */
    public Service() {
        super(WSDL_LOCATION, SERVICE_QNAME);
    }

    @WebEndpoint(name = "BasicHttpBinding_IService")
    public IService getBasicHttpBindingIService() {
        return super.getPort(new QName("http://tempuri.org/", "BasicHttpBinding_IService"), IService.class);
    }
}
