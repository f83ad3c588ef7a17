/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services,
 * written as a WSDL tool would make it from the service's data contract.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://schemas.datacontract.org/2004/07/Services", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.datacontract.schemas._2004._07.services;
