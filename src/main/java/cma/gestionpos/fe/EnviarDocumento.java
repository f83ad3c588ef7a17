/*
 * Builds one electronic invoice document from a Factura and submits it to the SOAP service's
 * enviar operation as soon as the object is constructed. Field initializers run first: they create
 * the service port, the empty document objects and the issue timestamp. The constructor then
 * points the port at the configured endpoint and calls buildDocumentoElectronico. That method
 * fills the shared documentoElectronico with customer data, transaction data, one item per
 * product, totals, a single payment form and a retention. The constructor then sends the document
 * and prints either the returned authorization fields or the error code and message, while dataFE
 * sends that same shared document again and returns the raw response.
 */
package cma.gestionpos.fe;

import cma.gestionpos.model.Factura;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.xml.ws.BindingProvider;

import org.datacontract.schemas._2004._07.services.EnviarResponse;
import org.datacontract.schemas._2004._07.services_objcomprobante.Cliente;
import org.datacontract.schemas._2004._07.services_objcomprobante.DatosTransaccion;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocFiscalReferenciado;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocumentoElectronico;
import org.datacontract.schemas._2004._07.services_objcomprobante.FormaPago;
import org.datacontract.schemas._2004._07.services_objcomprobante.Item;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaDocsFiscalReferenciados;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaFormaPago;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaItems;
import org.datacontract.schemas._2004._07.services_objcomprobante.ObjectFactory;
import org.datacontract.schemas._2004._07.services_objcomprobante.Retencion;
import org.datacontract.schemas._2004._07.services_objcomprobante.TotalesSubTotales;
import org.tempuri.IService;
import org.tempuri.Service;

public class EnviarDocumento {

    /**
     * Only the constructor reads this, putting it into the port's request context as the endpoint
     * address, so it decides where every enviar call from this instance goes.
     */
    String wsdl = "https://demoemision.thefactoryhka.com.pa/ws/obj/v1.0/Service.svc?wsdl";

    /**
     * Passed with tokenPassword as the first two arguments of every enviar call, both in the
     * constructor and in dataFE.
     */
    String tokenEmpresa = "TOKEN_EMPRESA_PLACEHOLDER";
    String tokenPassword = "TOKEN_PASSWORD_PLACEHOLDER";

    Service service = new Service();
    IService port = service.getBasicHttpBindingIService();
    /**
     * The same object as port, seen through its JAX-WS binding interface, so an endpoint address
     * set on its request context applies to calls made through port.
     */
    BindingProvider bindingProvider = (BindingProvider) port;

    /**
     * Both objects are shared state: buildDocumentoElectronico fills them in place, and dataFE
     * later sends documentoElectronico as it was left.
     */
    DocumentoElectronico documentoElectronico = new DocumentoElectronico();
    DatosTransaccion datosTransaccion = new DatosTransaccion();
    
    /**
     * Every value set on the generated types below is first wrapped into a JAXBElement by one of
     * this factory's create methods.
     */
    ObjectFactory factory = new ObjectFactory();
    
    Date fechaHoy = new Date();
    SimpleDateFormat fechaHoyFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");    
    /**
     * Formatted once, when the field initializers run before the constructor body, so the issue
     * date stays fixed for every send from this instance. The '-05:00' suffix is quoted literal
     * text and is appended as is, while the hours come from the JVM's default time zone.
     */
    String fechaE = fechaHoyFormat.format(fechaHoy);
    
    /**
     * Fills datosTransaccion and documentoElectronico in place. Any exception, including one from
     * a null Factura getter, is printed and rethrown, so the constructor never sends a partly
     * filled document.
     */
    private void buildDocumentoElectronico(Factura factura) {
        
        try {
            // Builder para Cliente
            Cliente cliente = new Cliente(); 
            // A null Cliente or a null type_client throws here, and the catch at the end turns it
            // into a RuntimeException.
            cliente.setTipoClienteFE(factory.createClienteTipoClienteFE(factura.getCliente().getType_client()));
            // Only the exact string "04" takes this branch, which sends the client number through
            // NroIdentificacionExtranjero and the client's country through PaisExtranjero; any
            // other value goes to the RUC and address branch.
            if (factura.getCliente().getType_client().equals("04")){
                cliente.setRazonSocial(factory.createClienteRazonSocial(factura.getCliente().getRazonSocial()));
                cliente.setTipoIdentificacion(factory.createClienteTipoIdentificacion("01"));
                cliente.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(factura.getCliente().getCliente()));
                cliente.setPaisExtranjero(factory.createClientePaisExtranjero(factura.getCliente().getCountry()));
                cliente.setTelefono1(factory.createClienteTelefono1(factura.getCliente().getTelefono()));
                cliente.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getCliente().getEmail()));
                cliente.setPais(factory.createClientePais("PA"));
                cliente.setPaisOtro(factory.createClientePaisOtro(""));
            } else {
                // Sin tipo de contribuyente se envia "2" por defecto
                if (!factura.getCliente().getType_contr().equals("")){
                    // A non-empty type_contr is sent as given; a null one throws on equals before
                    // either assignment is reached.
                    cliente.setTipoContribuyente(factory.createClienteTipoContribuyente(factura.getCliente().getType_contr()));
                }else 
                cliente.setTipoContribuyente(factory.createClienteTipoContribuyente("2"));
                
                cliente.setNumeroRUC(factory.createClienteNumeroRUC(factura.getCliente().getCliente()));
                cliente.setDigitoVerificadorRUC(factory.createClienteDigitoVerificadorRUC(factura.getCliente().getDv()));
                cliente.setRazonSocial(factory.createClienteRazonSocial(factura.getCliente().getRazonSocial()));
                cliente.setCodigoUbicacion(factory.createClienteCodigoUbicacion(factura.getCliente().getCod_direccion()));
                cliente.setDireccion(factory.createClienteDireccion(factura.getCliente().getDireccion()));
                cliente.setCorregimiento(factory.createClienteCorregimiento(factura.getCliente().getCorr()));
                cliente.setDistrito(factory.createClienteDistrito(factura.getCliente().getDis()));
                cliente.setProvincia(factory.createClienteProvincia(factura.getCliente().getProv()));
                cliente.setTelefono1(factory.createClienteTelefono1(factura.getCliente().getTelefono()));
                cliente.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getCliente().getEmail()));
                cliente.setPais(factory.createClientePais("PA")); 
                // Unlike the "04" branch, this one sets the two foreign-identification fields
                // explicitly to empty strings instead of leaving them unset.
                cliente.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(""));
                cliente.setPaisExtranjero(factory.createClientePaisExtranjero("")); 
            }
            
            datosTransaccion.setCliente(factory.createCliente(cliente));
            
            // CONSECUTIVO DE FACTURA (numero aleatorio)
            Random rand = new Random();
            int upperbound = 700;
            // nextInt(700) returns 0 to 699 inclusive, so the fiscal number is one to three
            // digits; for example 42 is sent as "42". A new Random is created on each build.
            int int_random = rand.nextInt(upperbound); 
            datosTransaccion.setNumeroDocumentoFiscal(factory.createDatosTransaccionNumeroDocumentoFiscal(int_random+""));

            datosTransaccion.setTipoEmision(factory.createDatosTransaccionTipoEmision("01")); 
            
            datosTransaccion.setFechaInicioContingencia(factory.createDatosTransaccionFechaInicioContingencia(""));
            
            datosTransaccion.setMotivoContingencia(factory.createDatosTransaccionMotivoContingencia(""));

            //TIPO DE DOCUMENTO
            datosTransaccion.setTipoDocumento(factory.createDatosTransaccionTipoDocumento("01"));

            //PUNTO DE FACTURACION
            datosTransaccion.setPuntoFacturacionFiscal(factory.createDatosTransaccionPuntoFacturacionFiscal("002"));

            //FECHA DE EMISON DEL DOCUMENTO
            datosTransaccion.setFechaEmision(factory.createDatosTransaccionFechaEmision(fechaE));

            datosTransaccion.setFechaSalida(factory.createDatosTransaccionFechaSalida(""));

            datosTransaccion.setNaturalezaOperacion(factory.createDatosTransaccionNaturalezaOperacion("01"));

            datosTransaccion.setTipoOperacion(factory.createDatosTransaccionTipoOperacion("1"));

            datosTransaccion.setDestinoOperacion(factory.createDatosTransaccionDestinoOperacion("1"));

            datosTransaccion.setFormatoCAFE(factory.createDatosTransaccionFormatoCAFE("1"));

            datosTransaccion.setEntregaCAFE(factory.createDatosTransaccionEntregaCAFE("1"));

            datosTransaccion.setEnvioContenedor(factory.createDatosTransaccionEnvioContenedor("1"));

            datosTransaccion.setProcesoGeneracion(factory.createDatosTransaccionProcesoGeneracion("1"));

            datosTransaccion.setTipoVenta(factory.createDatosTransaccionTipoVenta("1"));

            datosTransaccion.setInformacionInteres(factory.createDatosTransaccionInformacionInteres(factura.getComment()));

            //LISTA DOCUMENTOS FISCALES REFERENCIADOS  
            ListaDocsFiscalReferenciados listaDocsFiscalReferenciados = new ListaDocsFiscalReferenciados();
            DocFiscalReferenciado docFiscalReferenciado = new DocFiscalReferenciado();
            docFiscalReferenciado.setCufeFEReferenciada(factory.createDocFiscalReferenciadoCufeFEReferenciada(""));
            docFiscalReferenciado.setFechaEmisionDocFiscalReferenciado(factory.createDocFiscalReferenciadoFechaEmisionDocFiscalReferenciado(""));
            listaDocsFiscalReferenciados.getDocFiscalReferenciado().add(null);  
            datosTransaccion.setListaDocsFiscalReferenciados(factory.createListaDocsFiscalReferenciados(null));

            documentoElectronico.setCodigoSucursalEmisor(factory.createDocumentoElectronicoCodigoSucursalEmisor("2020"));  

            documentoElectronico.setTipoSucursal(factory.createDocumentoElectronicoTipoSucursal(""));

            //AGREGAR DATOS DE LA TRANSACCION
            documentoElectronico.setDatosTransaccion(factory.createDatosTransaccion(datosTransaccion));

            //AGREGAR ITEMS DE LA FACTURA
            ListaItems items = new ListaItems();
            
            // One Item is built per product line. An empty product list leaves ListaItems empty,
            // and NroItems below is then "0". A null product makes the first p.getProducto() call
            // throw, which aborts the whole build.
            factura.getProductos().stream().forEach(p -> {
                
                Item item1 = new Item(); 
                item1.setDescripcion(factory.createItemDescripcion(p.getProducto().getDescripcion()));  // Descripción del producto  

                item1.setCodigo(factory.createItemCodigo(p.getProducto().getCodigo()));  // Código del producto

                item1.setUnidadMedida(factory.createItemUnidadMedida("und"));    

                // Pattern "#.00" always prints exactly two decimals but no forced integer digit: 3
                // becomes "3.00" and 0.5 becomes ".50". It rounds half-even by default and uses
                // the default locale's decimal separator.
                DecimalFormat df = new DecimalFormat("#.00");

                // Calculo del precio X cantidad de productos
                double precioIt = p.getProducto().getPrecio() * p.getCantidad();

                // Impuesto X precio total del producto
                double valorITBMS = (precioIt * p.getProducto().getImpuesto()) / 100; 

                // Total de la cantidad de productos
                double total = precioIt + valorITBMS;

                item1.setCantidad(factory.createItemCantidad(df.format(p.getCantidad())));  // Cantidad de Producto

                item1.setFechaFabricacion(factory.createItemFechaFabricacion(""));

                item1.setFechaCaducidad(factory.createItemFechaCaducidad(""));

                item1.setInfoItem(factory.createItemInfoItem(p.getProducto().getDescripcion()));  // Descripción del producto

                item1.setPrecioUnitario(factory.createItemPrecioUnitario(df.format(p.getProducto().getPrecio())));  // Precio unitario del producto

                item1.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento("0.00"));
            
                // PrecioItem, ValorITBMS and ValorTotal come from the doubles computed above, with
                // impuesto read as a percentage. For example, precio 10, cantidad 3 and impuesto 7
                // give precioIt 30.0 as "30.00", valorITBMS 2.1 as "2.10" and total 32.1 as
                // "32.10".
                item1.setPrecioItem(factory.createItemPrecioItem(df.format(precioIt)));  // Precio X cantidad totales de productos
                
                item1.setPrecioAcarreo(factory.createItemPrecioAcarreo("0.00"));

                item1.setPrecioSeguro(factory.createItemPrecioSeguro(""));

                item1.setValorTotal(factory.createItemValorTotal(df.format(total)));  // Precio total de los productos multiplicado con el ITBMS

                item1.setCodigoGTIN(factory.createItemCodigoGTIN(""));

                item1.setCantGTINCom(factory.createItemCantGTINCom(""));

                item1.setCodigoGTINInv(factory.createItemCodigoGTINInv(""));

                item1.setCantGTINComInv(factory.createItemCantGTINComInv(""));

                String typeImpuesto = "00";
                double itbmsT = p.getProducto().getImpuesto();
                // Rates are matched by exact double equality against 7, 10 and 15, which map to
                // "01", "02" and "03"; any other value, such as 0 or 7.5, sends "00".
                if(itbmsT == 7){
                    typeImpuesto = "01";
                } else if(itbmsT == 10){
                    typeImpuesto = "02";
                } else if (itbmsT == 15){
                    typeImpuesto = "03";
                } else {
                    typeImpuesto = "00";
                } 
                
                // Tipo de impuesto ITBMS
                item1.setTasaITBMS(factory.createItemTasaITBMS(typeImpuesto));

                item1.setValorITBMS(factory.createItemValorITBMS(df.format(valorITBMS)));  // Total valor del Impuesto

                item1.setTasaISC(factory.createItemTasaISC(""));

                item1.setValorISC(factory.createItemValorISC(""));

                item1.setCodigoCPBS(factory.createItemCodigoCPBS(""));

                item1.setUnidadMedidaCPBS(factory.createItemUnidadMedidaCPBS(""));

                // Inserting at index 0 puts each new item in front, so products A, B, C end up in
                // the list as C, B, A.
                items.getItem().add(0, item1);
            
            }); 
            
            documentoElectronico.setListaItems(factory.createListaItems(items));
            
            //AGREGAR EL TOTAL DE LA FACTURA
            DecimalFormat df2 = new DecimalFormat("#.00");
            TotalesSubTotales totalesSubTotales = new TotalesSubTotales();
            // Counted after the loop has finished, so it equals the number of products.
            totalesSubTotales.setNroItems(factory.createTotalesSubTotalesNroItems(String.valueOf(items.getItem().size())));
            totalesSubTotales.setTiempoPago(factory.createTotalesSubTotalesTiempoPago("1"));
            totalesSubTotales.setTotalAcarreoCobrado(factory.createTotalesSubTotalesTotalAcarreoCobrado(""));
            totalesSubTotales.setTotalDescuento(factory.createTotalesSubTotalesTotalDescuento("0.00"));
            // The header totals come straight from the Factura's own total, subtotal and impuesto
            // rather than being summed from the items above, so they match the lines only if the
            // Factura's figures do.
            totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df2.format(factura.getTotal())));

            //Totales para el item si aplica Impuesto ISC
            totalesSubTotales.setTotalISC(factory.createTotalesSubTotalesTotalISC(""));

            // Valor Total Impuesto de la Factura
            totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df2.format(factura.getImpuesto())));

            //Valor del monto gravado por todos los ITEMS
            totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df2.format(factura.getImpuesto())));

            // TOTAL NETO DE LA FACTURA - Subtotal
            totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df2.format(factura.getSubtotal())));

            // TOTAL DE LA FACTURA
            totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df2.format(factura.getTotal())));

            // Vuelto
            totalesSubTotales.setVuelto(factory.createTotalesSubTotalesVuelto("0.00")); 

            totalesSubTotales.setValorSeguroCobrado(factory.createTotalesSubTotalesValorSeguroCobrado(""));

            totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df2.format(factura.getTotal())));

            ////AGREGAR FORMA(S) DE PAGO DE LA FACTURA  
            FormaPago formaPago = new FormaPago();
            ListaFormaPago listaFormaPago = new ListaFormaPago();
            // A single payment entry carries the whole factura total as its paid amount, so
            // ListaFormaPago always holds exactly one element.
            formaPago.setFormaPagoFact(factory.createFormaPagoFormaPagoFact("02"));
            formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df2.format(factura.getTotal())));  // Valor total de la factura
            formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago(""));

            listaFormaPago.getFormaPago().add(0, formaPago);
            totalesSubTotales.setListaFormaPago(factory.createListaFormaPago(listaFormaPago));

            ////AGREGAR RETENCION DE LA FACTURA  
            Retencion retencion = new Retencion();
            // Every document gets the same fixed retention code with a zero amount.
            retencion.setCodigoRetencion(factory.createRetencionCodigoRetencion("8"));
            retencion.setMontoRetencion(factory.createRetencionMontoRetencion("0.00"));
            totalesSubTotales.setRetencion(factory.createRetencion(retencion));

            documentoElectronico.setTotalesSubTotales(factory.createTotalesSubTotales(totalesSubTotales));

            } catch (Exception e) {
                System.out.println("Exception :" + e.toString());
                throw new RuntimeException(e);
            }
        }
        
    /**
     * Sends documentoElectronico as the constructor left it, with the same fiscal number and issue
     * date. Each call makes a new enviar request, and the response is returned without being
     * inspected.
     */
    public EnviarResponse dataFE(Factura factura) {
        
        EnviarResponse enviarResponse = port.enviar(tokenEmpresa, tokenPassword, documentoElectronico);
        return enviarResponse;
        
    }

    public EnviarDocumento(Factura factura) {
        
        // Must run before any enviar call; without it, the port would use the default address
        // supplied by the generated Service.
        bindingProvider.getRequestContext().put("javax.xml.ws.service.endpoint.address", wsdl);
        
        // Has to come before the print below, which reads the NumeroDocumentoFiscal set by the
        // build. If the build fails, its RuntimeException ends the constructor before anything is
        // sent.
        buildDocumentoElectronico(factura);
        
        // Enviando información de Factura Electrónica al Servidor 
        System.out.println("### Enviando Documento Fiscal: "+ datosTransaccion.getNumeroDocumentoFiscal().getValue() + " ###");
        // This is the first submission of the document; the response is only printed here and is
        // not kept on the instance.
        EnviarResponse enviarResponse = port.enviar(tokenEmpresa, tokenPassword, documentoElectronico);
        System.out.println("DATA DEL FACTURA SERVICE");
        // Success is recognised only by the code string "200", in which case the getCufe,
        // getFechaRecepcionDGI, getNroProtocoloAutorizacion and getQr values are printed. Any
        // other code prints the code and its message instead.
        if(enviarResponse.getCodigo().getValue().equals("200")){
            System.out.println("Cufe: " + enviarResponse.getCufe().getValue()); 
            System.out.println("recepcion: " + enviarResponse.getFechaRecepcionDGI().getValue()); 
            System.out.println("protcoloc: " + enviarResponse.getNroProtocoloAutorizacion().getValue());
            System.out.println("QR: " + enviarResponse.getQr().getValue());  
        }else {
            System.out.println("Respuesta: " + enviarResponse.getCodigo().getValue()+" - "+enviarResponse.getMensaje().getValue());
        }
    }

}
