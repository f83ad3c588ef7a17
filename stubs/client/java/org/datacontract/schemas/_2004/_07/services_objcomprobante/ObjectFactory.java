/*
 * Stand-in for the e-invoice service's SOAP client: org.datacontract.schemas._2004._07.services_objcomprobante.ObjectFactory,
 * written as a WSDL tool would make it from the service's data contract.
 */
package org.datacontract.schemas._2004._07.services_objcomprobante;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Unlike a JAXB-generated ObjectFactory, this stub has no no-argument factory methods such as
 * createItem(), createFormaPago() or createDocumentoElectronico() that return new empty instances;
 * it offers only the methods that wrap a value in a JAXBElement, so code built against it must
 * create the data objects themselves with new.
 */
@XmlRegistry
public class ObjectFactory {

    private static final String NS = "http://schemas.datacontract.org/2004/07/Services.ObjComprobante";

    public ObjectFactory() {
    }

    @XmlElementDecl(namespace = NS, name = "Cliente")
    public JAXBElement<Cliente> createCliente(Cliente value) {
        return new JAXBElement<Cliente>(new QName(NS, "Cliente"), Cliente.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "DatosTransaccion")
    public JAXBElement<DatosTransaccion> createDatosTransaccion(DatosTransaccion value) {
        return new JAXBElement<DatosTransaccion>(new QName(NS, "DatosTransaccion"), DatosTransaccion.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "ListaItems")
    public JAXBElement<ListaItems> createListaItems(ListaItems value) {
        return new JAXBElement<ListaItems>(new QName(NS, "ListaItems"), ListaItems.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "ListaDocsFiscalReferenciados")
    public JAXBElement<ListaDocsFiscalReferenciados> createListaDocsFiscalReferenciados(ListaDocsFiscalReferenciados value) {
        return new JAXBElement<ListaDocsFiscalReferenciados>(new QName(NS, "ListaDocsFiscalReferenciados"), ListaDocsFiscalReferenciados.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "ListaFormaPago")
    public JAXBElement<ListaFormaPago> createListaFormaPago(ListaFormaPago value) {
        return new JAXBElement<ListaFormaPago>(new QName(NS, "ListaFormaPago"), ListaFormaPago.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "ListaDescBonificacion")
    public JAXBElement<ListaDescBonificacion> createListaDescBonificacion(ListaDescBonificacion value) {
        return new JAXBElement<ListaDescBonificacion>(new QName(NS, "ListaDescBonificacion"), ListaDescBonificacion.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "Retencion")
    public JAXBElement<Retencion> createRetencion(Retencion value) {
        return new JAXBElement<Retencion>(new QName(NS, "Retencion"), Retencion.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "TotalesSubTotales")
    public JAXBElement<TotalesSubTotales> createTotalesSubTotales(TotalesSubTotales value) {
        return new JAXBElement<TotalesSubTotales>(new QName(NS, "TotalesSubTotales"), TotalesSubTotales.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "CodigoSucursalEmisor", scope = DocumentoElectronico.class)
    public JAXBElement<String> createDocumentoElectronicoCodigoSucursalEmisor(String value) {
        return new JAXBElement<String>(new QName(NS, "CodigoSucursalEmisor"), String.class, DocumentoElectronico.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TipoSucursal", scope = DocumentoElectronico.class)
    public JAXBElement<String> createDocumentoElectronicoTipoSucursal(String value) {
        return new JAXBElement<String>(new QName(NS, "TipoSucursal"), String.class, DocumentoElectronico.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "DestinoOperacion", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionDestinoOperacion(String value) {
        return new JAXBElement<String>(new QName(NS, "DestinoOperacion"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "EntregaCAFE", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionEntregaCAFE(String value) {
        return new JAXBElement<String>(new QName(NS, "EntregaCAFE"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "EnvioContenedor", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionEnvioContenedor(String value) {
        return new JAXBElement<String>(new QName(NS, "EnvioContenedor"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "FechaEmision", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionFechaEmision(String value) {
        return new JAXBElement<String>(new QName(NS, "FechaEmision"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "FechaInicioContingencia", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionFechaInicioContingencia(String value) {
        return new JAXBElement<String>(new QName(NS, "FechaInicioContingencia"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "FechaSalida", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionFechaSalida(String value) {
        return new JAXBElement<String>(new QName(NS, "FechaSalida"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "FormatoCAFE", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionFormatoCAFE(String value) {
        return new JAXBElement<String>(new QName(NS, "FormatoCAFE"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "InformacionInteres", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionInformacionInteres(String value) {
        return new JAXBElement<String>(new QName(NS, "InformacionInteres"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "MotivoContingencia", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionMotivoContingencia(String value) {
        return new JAXBElement<String>(new QName(NS, "MotivoContingencia"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "NaturalezaOperacion", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionNaturalezaOperacion(String value) {
        return new JAXBElement<String>(new QName(NS, "NaturalezaOperacion"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "NumeroDocumentoFiscal", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionNumeroDocumentoFiscal(String value) {
        return new JAXBElement<String>(new QName(NS, "NumeroDocumentoFiscal"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "ProcesoGeneracion", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionProcesoGeneracion(String value) {
        return new JAXBElement<String>(new QName(NS, "ProcesoGeneracion"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "PuntoFacturacionFiscal", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionPuntoFacturacionFiscal(String value) {
        return new JAXBElement<String>(new QName(NS, "PuntoFacturacionFiscal"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TipoDocumento", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionTipoDocumento(String value) {
        return new JAXBElement<String>(new QName(NS, "TipoDocumento"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TipoEmision", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionTipoEmision(String value) {
        return new JAXBElement<String>(new QName(NS, "TipoEmision"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TipoOperacion", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionTipoOperacion(String value) {
        return new JAXBElement<String>(new QName(NS, "TipoOperacion"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TipoVenta", scope = DatosTransaccion.class)
    public JAXBElement<String> createDatosTransaccionTipoVenta(String value) {
        return new JAXBElement<String>(new QName(NS, "TipoVenta"), String.class, DatosTransaccion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "CodigoUbicacion", scope = Cliente.class)
    public JAXBElement<String> createClienteCodigoUbicacion(String value) {
        return new JAXBElement<String>(new QName(NS, "CodigoUbicacion"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Corregimiento", scope = Cliente.class)
    public JAXBElement<String> createClienteCorregimiento(String value) {
        return new JAXBElement<String>(new QName(NS, "Corregimiento"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "CorreoElectronico1", scope = Cliente.class)
    public JAXBElement<String> createClienteCorreoElectronico1(String value) {
        return new JAXBElement<String>(new QName(NS, "CorreoElectronico1"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "DigitoVerificadorRUC", scope = Cliente.class)
    public JAXBElement<String> createClienteDigitoVerificadorRUC(String value) {
        return new JAXBElement<String>(new QName(NS, "DigitoVerificadorRUC"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Direccion", scope = Cliente.class)
    public JAXBElement<String> createClienteDireccion(String value) {
        return new JAXBElement<String>(new QName(NS, "Direccion"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Distrito", scope = Cliente.class)
    public JAXBElement<String> createClienteDistrito(String value) {
        return new JAXBElement<String>(new QName(NS, "Distrito"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "NroIdentificacionExtranjero", scope = Cliente.class)
    public JAXBElement<String> createClienteNroIdentificacionExtranjero(String value) {
        return new JAXBElement<String>(new QName(NS, "NroIdentificacionExtranjero"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "NumeroRUC", scope = Cliente.class)
    public JAXBElement<String> createClienteNumeroRUC(String value) {
        return new JAXBElement<String>(new QName(NS, "NumeroRUC"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Pais", scope = Cliente.class)
    public JAXBElement<String> createClientePais(String value) {
        return new JAXBElement<String>(new QName(NS, "Pais"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "PaisExtranjero", scope = Cliente.class)
    public JAXBElement<String> createClientePaisExtranjero(String value) {
        return new JAXBElement<String>(new QName(NS, "PaisExtranjero"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "PaisOtro", scope = Cliente.class)
    public JAXBElement<String> createClientePaisOtro(String value) {
        return new JAXBElement<String>(new QName(NS, "PaisOtro"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Provincia", scope = Cliente.class)
    public JAXBElement<String> createClienteProvincia(String value) {
        return new JAXBElement<String>(new QName(NS, "Provincia"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "RazonSocial", scope = Cliente.class)
    public JAXBElement<String> createClienteRazonSocial(String value) {
        return new JAXBElement<String>(new QName(NS, "RazonSocial"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Telefono1", scope = Cliente.class)
    public JAXBElement<String> createClienteTelefono1(String value) {
        return new JAXBElement<String>(new QName(NS, "Telefono1"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TipoClienteFE", scope = Cliente.class)
    public JAXBElement<String> createClienteTipoClienteFE(String value) {
        return new JAXBElement<String>(new QName(NS, "TipoClienteFE"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TipoContribuyente", scope = Cliente.class)
    public JAXBElement<String> createClienteTipoContribuyente(String value) {
        return new JAXBElement<String>(new QName(NS, "TipoContribuyente"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TipoIdentificacion", scope = Cliente.class)
    public JAXBElement<String> createClienteTipoIdentificacion(String value) {
        return new JAXBElement<String>(new QName(NS, "TipoIdentificacion"), String.class, Cliente.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "CantGTINCom", scope = Item.class)
    public JAXBElement<String> createItemCantGTINCom(String value) {
        return new JAXBElement<String>(new QName(NS, "CantGTINCom"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "CantGTINComInv", scope = Item.class)
    public JAXBElement<String> createItemCantGTINComInv(String value) {
        return new JAXBElement<String>(new QName(NS, "CantGTINComInv"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Cantidad", scope = Item.class)
    public JAXBElement<String> createItemCantidad(String value) {
        return new JAXBElement<String>(new QName(NS, "Cantidad"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Codigo", scope = Item.class)
    public JAXBElement<String> createItemCodigo(String value) {
        return new JAXBElement<String>(new QName(NS, "Codigo"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "CodigoCPBS", scope = Item.class)
    public JAXBElement<String> createItemCodigoCPBS(String value) {
        return new JAXBElement<String>(new QName(NS, "CodigoCPBS"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "CodigoCPBSAbrev", scope = Item.class)
    public JAXBElement<String> createItemCodigoCPBSAbrev(String value) {
        return new JAXBElement<String>(new QName(NS, "CodigoCPBSAbrev"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "CodigoGTIN", scope = Item.class)
    public JAXBElement<String> createItemCodigoGTIN(String value) {
        return new JAXBElement<String>(new QName(NS, "CodigoGTIN"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "CodigoGTINInv", scope = Item.class)
    public JAXBElement<String> createItemCodigoGTINInv(String value) {
        return new JAXBElement<String>(new QName(NS, "CodigoGTINInv"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Descripcion", scope = Item.class)
    public JAXBElement<String> createItemDescripcion(String value) {
        return new JAXBElement<String>(new QName(NS, "Descripcion"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "FechaCaducidad", scope = Item.class)
    public JAXBElement<String> createItemFechaCaducidad(String value) {
        return new JAXBElement<String>(new QName(NS, "FechaCaducidad"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "FechaFabricacion", scope = Item.class)
    public JAXBElement<String> createItemFechaFabricacion(String value) {
        return new JAXBElement<String>(new QName(NS, "FechaFabricacion"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "InfoItem", scope = Item.class)
    public JAXBElement<String> createItemInfoItem(String value) {
        return new JAXBElement<String>(new QName(NS, "InfoItem"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "PrecioAcarreo", scope = Item.class)
    public JAXBElement<String> createItemPrecioAcarreo(String value) {
        return new JAXBElement<String>(new QName(NS, "PrecioAcarreo"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "PrecioItem", scope = Item.class)
    public JAXBElement<String> createItemPrecioItem(String value) {
        return new JAXBElement<String>(new QName(NS, "PrecioItem"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "PrecioSeguro", scope = Item.class)
    public JAXBElement<String> createItemPrecioSeguro(String value) {
        return new JAXBElement<String>(new QName(NS, "PrecioSeguro"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "PrecioUnitario", scope = Item.class)
    public JAXBElement<String> createItemPrecioUnitario(String value) {
        return new JAXBElement<String>(new QName(NS, "PrecioUnitario"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "PrecioUnitarioDescuento", scope = Item.class)
    public JAXBElement<String> createItemPrecioUnitarioDescuento(String value) {
        return new JAXBElement<String>(new QName(NS, "PrecioUnitarioDescuento"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TasaISC", scope = Item.class)
    public JAXBElement<String> createItemTasaISC(String value) {
        return new JAXBElement<String>(new QName(NS, "TasaISC"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TasaITBMS", scope = Item.class)
    public JAXBElement<String> createItemTasaITBMS(String value) {
        return new JAXBElement<String>(new QName(NS, "TasaITBMS"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "UnidadMedida", scope = Item.class)
    public JAXBElement<String> createItemUnidadMedida(String value) {
        return new JAXBElement<String>(new QName(NS, "UnidadMedida"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "UnidadMedidaCPBS", scope = Item.class)
    public JAXBElement<String> createItemUnidadMedidaCPBS(String value) {
        return new JAXBElement<String>(new QName(NS, "UnidadMedidaCPBS"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "ValorISC", scope = Item.class)
    public JAXBElement<String> createItemValorISC(String value) {
        return new JAXBElement<String>(new QName(NS, "ValorISC"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "ValorITBMS", scope = Item.class)
    public JAXBElement<String> createItemValorITBMS(String value) {
        return new JAXBElement<String>(new QName(NS, "ValorITBMS"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "ValorTotal", scope = Item.class)
    public JAXBElement<String> createItemValorTotal(String value) {
        return new JAXBElement<String>(new QName(NS, "ValorTotal"), String.class, Item.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "NroItems", scope = TotalesSubTotales.class)
    public JAXBElement<String> createTotalesSubTotalesNroItems(String value) {
        return new JAXBElement<String>(new QName(NS, "NroItems"), String.class, TotalesSubTotales.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TiempoPago", scope = TotalesSubTotales.class)
    public JAXBElement<String> createTotalesSubTotalesTiempoPago(String value) {
        return new JAXBElement<String>(new QName(NS, "TiempoPago"), String.class, TotalesSubTotales.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TotalAcarreoCobrado", scope = TotalesSubTotales.class)
    public JAXBElement<String> createTotalesSubTotalesTotalAcarreoCobrado(String value) {
        return new JAXBElement<String>(new QName(NS, "TotalAcarreoCobrado"), String.class, TotalesSubTotales.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TotalDescuento", scope = TotalesSubTotales.class)
    public JAXBElement<String> createTotalesSubTotalesTotalDescuento(String value) {
        return new JAXBElement<String>(new QName(NS, "TotalDescuento"), String.class, TotalesSubTotales.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TotalFactura", scope = TotalesSubTotales.class)
    public JAXBElement<String> createTotalesSubTotalesTotalFactura(String value) {
        return new JAXBElement<String>(new QName(NS, "TotalFactura"), String.class, TotalesSubTotales.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TotalISC", scope = TotalesSubTotales.class)
    public JAXBElement<String> createTotalesSubTotalesTotalISC(String value) {
        return new JAXBElement<String>(new QName(NS, "TotalISC"), String.class, TotalesSubTotales.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TotalITBMS", scope = TotalesSubTotales.class)
    public JAXBElement<String> createTotalesSubTotalesTotalITBMS(String value) {
        return new JAXBElement<String>(new QName(NS, "TotalITBMS"), String.class, TotalesSubTotales.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TotalMontoGravado", scope = TotalesSubTotales.class)
    public JAXBElement<String> createTotalesSubTotalesTotalMontoGravado(String value) {
        return new JAXBElement<String>(new QName(NS, "TotalMontoGravado"), String.class, TotalesSubTotales.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TotalPrecioNeto", scope = TotalesSubTotales.class)
    public JAXBElement<String> createTotalesSubTotalesTotalPrecioNeto(String value) {
        return new JAXBElement<String>(new QName(NS, "TotalPrecioNeto"), String.class, TotalesSubTotales.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TotalTodosItems", scope = TotalesSubTotales.class)
    public JAXBElement<String> createTotalesSubTotalesTotalTodosItems(String value) {
        return new JAXBElement<String>(new QName(NS, "TotalTodosItems"), String.class, TotalesSubTotales.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "TotalValorRecibido", scope = TotalesSubTotales.class)
    public JAXBElement<String> createTotalesSubTotalesTotalValorRecibido(String value) {
        return new JAXBElement<String>(new QName(NS, "TotalValorRecibido"), String.class, TotalesSubTotales.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "ValorSeguroCobrado", scope = TotalesSubTotales.class)
    public JAXBElement<String> createTotalesSubTotalesValorSeguroCobrado(String value) {
        return new JAXBElement<String>(new QName(NS, "ValorSeguroCobrado"), String.class, TotalesSubTotales.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "Vuelto", scope = TotalesSubTotales.class)
    public JAXBElement<String> createTotalesSubTotalesVuelto(String value) {
        return new JAXBElement<String>(new QName(NS, "Vuelto"), String.class, TotalesSubTotales.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "DescFormaPago", scope = FormaPago.class)
    public JAXBElement<String> createFormaPagoDescFormaPago(String value) {
        return new JAXBElement<String>(new QName(NS, "DescFormaPago"), String.class, FormaPago.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "FormaPagoFact", scope = FormaPago.class)
    public JAXBElement<String> createFormaPagoFormaPagoFact(String value) {
        return new JAXBElement<String>(new QName(NS, "FormaPagoFact"), String.class, FormaPago.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "ValorCuotaPagada", scope = FormaPago.class)
    public JAXBElement<String> createFormaPagoValorCuotaPagada(String value) {
        return new JAXBElement<String>(new QName(NS, "ValorCuotaPagada"), String.class, FormaPago.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "CodigoRetencion", scope = Retencion.class)
    public JAXBElement<String> createRetencionCodigoRetencion(String value) {
        return new JAXBElement<String>(new QName(NS, "CodigoRetencion"), String.class, Retencion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "MontoRetencion", scope = Retencion.class)
    public JAXBElement<String> createRetencionMontoRetencion(String value) {
        return new JAXBElement<String>(new QName(NS, "MontoRetencion"), String.class, Retencion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "CufeFEReferenciada", scope = DocFiscalReferenciado.class)
    public JAXBElement<String> createDocFiscalReferenciadoCufeFEReferenciada(String value) {
        return new JAXBElement<String>(new QName(NS, "CufeFEReferenciada"), String.class, DocFiscalReferenciado.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "FechaEmisionDocFiscalReferenciado", scope = DocFiscalReferenciado.class)
    public JAXBElement<String> createDocFiscalReferenciadoFechaEmisionDocFiscalReferenciado(String value) {
        return new JAXBElement<String>(new QName(NS, "FechaEmisionDocFiscalReferenciado"), String.class, DocFiscalReferenciado.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "DescDescuento", scope = DescuentoBonificacion.class)
    public JAXBElement<String> createDescuentoBonificacionDescDescuento(String value) {
        return new JAXBElement<String>(new QName(NS, "DescDescuento"), String.class, DescuentoBonificacion.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "MontoDescuento", scope = DescuentoBonificacion.class)
    public JAXBElement<String> createDescuentoBonificacionMontoDescuento(String value) {
        return new JAXBElement<String>(new QName(NS, "MontoDescuento"), String.class, DescuentoBonificacion.class, value);
    }
}
