package cma.gestionpos.controller;
import cma.gestionpos.model.Cliente;
import cma.gestionpos.model.Factura;
import cma.gestionpos.model.ProductoFactura;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import org.datacontract.schemas._2004._07.services_objcomprobante.DatosTransaccion;
import org.datacontract.schemas._2004._07.services_objcomprobante.DescuentoBonificacion;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocFiscalReferenciado;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocumentoElectronico;
import org.datacontract.schemas._2004._07.services_objcomprobante.FormaPago;
import org.datacontract.schemas._2004._07.services_objcomprobante.Item;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaDescBonificacion;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaDocsFiscalReferenciados;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaFormaPago;
import org.datacontract.schemas._2004._07.services_objcomprobante.ListaItems;
import org.datacontract.schemas._2004._07.services_objcomprobante.ObjectFactory;
import org.datacontract.schemas._2004._07.services_objcomprobante.Retencion;
import org.datacontract.schemas._2004._07.services_objcomprobante.TotalesSubTotales;
import org.springframework.stereotype.Component;

/**
 * A Spring component that is also a JavaFX controller, with its fields injected from FXML.
 */
@Component
public class ArchivoFacturaFEController extends BaseController implements Initializable {
	 @FXML private TableView<ProductoFactura> tvProducto;
	 @FXML private Label tipoPago;
	 @FXML private JFXComboBox<String> cbxTipoPago;
	 @FXML private JFXTextField tfFaccturaNo;
	 @FXML private JFXTextField tfDecuento;
	 @FXML private JFXCheckBox cbxDescuento;
	 
	public boolean isZonaLibre;
	/**
	 * This class-level "0.00" format is shadowed by a local df inside the item loop.
	 */
	private static final DecimalFormat df = new DecimalFormat("0.00");
	
	String sucursal="";
	String estacion;
	
	String terminoVenta;
	String direccionEntrega;
	String numpedido;
	String numcajas;
	String pesofact;
	String totalexcol;		
	String dochadling;
	String fobcolon;
	String ground;
	String insura;
	String totalcif;
	
	/**
	 * When set, the next build advances the document number before using it.
	 */
	boolean errDuplicado = false;
	
	/**
	 * These objects are created once per controller and overwritten on each build, so a failed
	 * build leaves values from earlier steps in place.
	 */
	DocumentoElectronico documentoElectronico= new DocumentoElectronico();
	DatosTransaccion datosTransaccion = new DatosTransaccion();
	ObjectFactory factory = new ObjectFactory();
	
	/**
	 * Builds the electronic document from factura plus the current UI state: the product table,
	 * payment combo and discount controls. The result is kept in documentoElectronico and its
	 * parts are printed as XML.
	 */
	private void buildDocumentoElectronico(Factura factura) {
		try {
			//----Cliente---
			org.datacontract.schemas._2004._07.services_objcomprobante.Cliente clienteFE = new org.datacontract.schemas._2004._07.services_objcomprobante.Cliente();
			clienteFE.setTipoClienteFE(factory.createClienteTipoClienteFE(factura.getCliente().getType_client()));
			
			// The "04" branch fills the foreign identification and country fields. The other
			// branch fills RUC and address fields and blanks the foreign ones, so the two sets
			// never carry data together.
			if(factura.getCliente().getType_client().equals("04")){
				//Extranjero
				clienteFE.setRazonSocial(factory.createClienteRazonSocial(factura.getCliente().getRazonSocial()));
				clienteFE.setTipoIdentificacion(factory.createClienteTipoIdentificacion("01"));
				clienteFE.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(factura.getCliente().getCliente()));
				clienteFE.setPaisExtranjero(factory.createClientePaisExtranjero(factura.getCliente().getCountry()));
				clienteFE.setTelefono1(factory.createClienteTelefono1(factura.getCliente().getTelefono()));
				clienteFE.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getCliente().getEmail()));
				clienteFE.setPais(factory.createClientePais("PA"));
				clienteFE.setPaisOtro(factory.createClientePaisOtro(""));							
			} else {
				//Panama
				if(!factura.getCliente().getType_contr().equals("")) {
					clienteFE.setTipoContribuyente(factory.createClienteTipoContribuyente(factura.getCliente().getType_contr()));
				} else {
					clienteFE.setTipoContribuyente(factory.createClienteTipoContribuyente("2"));
				}
				
				clienteFE.setNumeroRUC(factory.createClienteNumeroRUC(factura.getCliente().getCliente()));
				clienteFE.setDigitoVerificadorRUC(factory.createClienteDigitoVerificadorRUC(factura.getCliente().getDv()));
				clienteFE.setRazonSocial(factory.createClienteRazonSocial(factura.getCliente().getRazonSocial()));
				//Direccion
				clienteFE.setCodigoUbicacion(factory.createClienteCodigoUbicacion(factura.getCliente().getCod_direccion()));
				clienteFE.setDireccion(factory.createClienteDireccion(factura.getCliente().getDireccion()));
				clienteFE.setCorregimiento(factory.createClienteCorregimiento(factura.getCliente().getCorr()));
				clienteFE.setDistrito(factory.createClienteDistrito(factura.getCliente().getDis()));
				clienteFE.setProvincia(factory.createClienteProvincia(factura.getCliente().getProv()));
				
				clienteFE.setTelefono1(factory.createClienteTelefono1(factura.getCliente().getTelefono()));		
				clienteFE.setCorreoElectronico1(factory.createClienteCorreoElectronico1(factura.getCliente().getEmail()));
				clienteFE.setPais(factory.createClientePais("PA"));
				clienteFE.setNroIdentificacionExtranjero(factory.createClienteNroIdentificacionExtranjero(""));
				clienteFE.setPaisExtranjero(factory.createClientePaisExtranjero(""));
			}	
			
			datosTransaccion.setCliente(factory.createCliente(clienteFE));
			
			// The invoice number is re-read from the field after sumNumberDocument. This keeps
			// factura and the fiscal number set at 115 on the same text, so the call must stay
			// before both reads.
			if(errDuplicado) {			
				sumNumberDocument();
				factura.setNumero(tfFaccturaNo.getText().trim());
			}
			
			datosTransaccion.setNumeroDocumentoFiscal(factory.createDatosTransaccionNumeroDocumentoFiscal(tfFaccturaNo.getText().trim()));
			Random rand = new Random();
			int upperbound = 9999999;
			rand.nextInt(upperbound);
			
			Date fechaHoy2 = new Date();
			// The offset is literal text, not computed. The hours come from the JVM default zone,
			// but the suffix is always -05:00, so 14:30 local time is written as
			// "...T14:30:00-05:00".
			SimpleDateFormat fechaHoyFormat2 = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-05:00'");
			String fechaE2 = fechaHoyFormat2.format(fechaHoy2);
			
			datosTransaccion.setTipoEmision(factory.createDatosTransaccionTipoEmision("01"));	
			datosTransaccion.setFechaInicioContingencia(factory.createDatosTransaccionFechaInicioContingencia(""));
			datosTransaccion.setMotivoContingencia(factory.createDatosTransaccionMotivoContingencia(""));		
					
			datosTransaccion.setTipoDocumento(factory.createDatosTransaccionTipoDocumento("01"));	
			datosTransaccion.setPuntoFacturacionFiscal(factory.createDatosTransaccionPuntoFacturacionFiscal(estacion));	
			datosTransaccion.setFechaEmision(factory.createDatosTransaccionFechaEmision(fechaE2));		
			datosTransaccion.setFechaSalida(factory.createDatosTransaccionFechaSalida(""));			
			datosTransaccion.setNaturalezaOperacion(factory.createDatosTransaccionNaturalezaOperacion("01"));
			
			datosTransaccion.setTipoOperacion(factory.createDatosTransaccionTipoOperacion("1"));
			datosTransaccion.setDestinoOperacion(factory.createDatosTransaccionDestinoOperacion("1"));
			datosTransaccion.setFormatoCAFE(factory.createDatosTransaccionFormatoCAFE("1"));
			datosTransaccion.setEntregaCAFE(factory.createDatosTransaccionEntregaCAFE("1"));
			datosTransaccion.setEnvioContenedor(factory.createDatosTransaccionEnvioContenedor("1"));
			datosTransaccion.setProcesoGeneracion(factory.createDatosTransaccionProcesoGeneracion("1"));
			datosTransaccion.setTipoVenta(factory.createDatosTransaccionTipoVenta("1"));
			
			if(isZonaLibre) {
				// Java concatenation turns any null field into the text "null" inside this string.
				// Keys run adx01 to adx11, with the comment appended after "adi:".
				String infoInteres = "adx01:" + terminoVenta +";adx02:" + direccionEntrega +";adx03:" + numpedido +";adx04:" + numcajas 
						+";adx05:" + pesofact +";adx06:" + totalexcol + ";adx07:" + dochadling + ";adx08:" + fobcolon + ";adx09:" + ground
						+ ";adx10:" + insura +";adx11:" + totalcif + ";adi:" + factura.getComment();
				
				datosTransaccion.setInformacionInteres(factory.createDatosTransaccionInformacionInteres(infoInteres));
			} else {
				datosTransaccion.setInformacionInteres(factory.createDatosTransaccionInformacionInteres(factura.getComment()));
			}
				
			ListaDocsFiscalReferenciados listaDocsFiscalReferenciados = new ListaDocsFiscalReferenciados();
			
			DocFiscalReferenciado docFiscalReferenciado = new DocFiscalReferenciado();
			docFiscalReferenciado.setCufeFEReferenciada(factory.createDocFiscalReferenciadoCufeFEReferenciada(""));
			docFiscalReferenciado.setFechaEmisionDocFiscalReferenciado(factory.createDocFiscalReferenciadoFechaEmisionDocFiscalReferenciado(""));
			
			listaDocsFiscalReferenciados.getDocFiscalReferenciado().add(null);						
			datosTransaccion.setListaDocsFiscalReferenciados(factory.createListaDocsFiscalReferenciados(null));
					
			documentoElectronico.setCodigoSucursalEmisor(factory.createDocumentoElectronicoCodigoSucursalEmisor(sucursal));
			documentoElectronico.setTipoSucursal(factory.createDocumentoElectronicoTipoSucursal(""));
			
			documentoElectronico.setDatosTransaccion(factory.createDatosTransaccion(datosTransaccion));
			
			ListaItems items = new ListaItems();
			factura.getProductos().stream().forEach((p) -> { 
				Item item = new Item();
				item.setDescripcion(factory.createItemDescripcion(p.getProducto().getDescripcion()));
				item.setCodigo(factory.createItemCodigo(p.getProducto().getCodigo()));
				item.setUnidadMedida(factory.createItemUnidadMedida("und"));
				
				// DecimalFormat "#.00" drops the leading zero below 1, so 0.5 becomes ".50";
				// "0.00" gives "0.50". This is why every amount below picks df31 or df3 when the
				// value is under 1. Negative values also fall into that branch. Both formats use
				// the default locale's decimal separator.
				DecimalFormat df =new DecimalFormat("#.00");	
				DecimalFormat df31 =new DecimalFormat("0.00");
				
				// The discount is per unit and is subtracted before multiplying by quantity. For
				// example, price 10.00, discount 1.00, quantity 3 and tax 7 give precioIt 27.00,
				// valorITBMS 1.89 and total 28.89.
				double precioIt = (p.getProducto().getPrecio() - p.getDescuento()) * p.getCantidad();
				double precioItem = p.getProducto().getPrecio() - p.getDescuento();
				double valorITBMS = precioIt * p.getProducto().getImpuesto() / 100;
				double total = precioIt + valorITBMS;
				
				// A quantity of 3 is sent as "3.00".
				item.setCantidad(factory.createItemCantidad(df.format(p.getCantidad())));
				item.setFechaFabricacion(factory.createItemFechaFabricacion(""));
				item.setFechaCaducidad(factory.createItemFechaCaducidad(""));
				
				if(isZonaLibre) {
					// Same key scheme as the document-level string, but only adx01 to adx04 are
					// used here.
					String infoItem = "adx01:" + p.getLote() +";adx02:" + p.getFormulacion() +";adx03:" + p.getVence() +";adx04:" + p.getCajas() 
							+";adi:" + p.getComentario();
					
					item.setInfoItem(factory.createItemInfoItem(infoItem));
				} else {
					item.setInfoItem(factory.createItemInfoItem(p.getComentario()));
				}
				
				// Unit price, discount, item price, total and tax below use the same below-1
				// format rule.
				if(p.getProducto().getPrecio()<1) {
					item.setPrecioUnitario(factory.createItemPrecioUnitario(df31.format(p.getProducto().getPrecio())));
				} else{
					item.setPrecioUnitario(factory.createItemPrecioUnitario(df.format(p.getProducto().getPrecio())));
				}
				
				double precioIt_discount = (precioIt - p.getDescuento()) ;
				if(p.getDescuento()<1) {
					item.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento(df31.format(p.getDescuento())));
				} else {
					item.setPrecioUnitarioDescuento(factory.createItemPrecioUnitarioDescuento(df.format(p.getDescuento())));
				}
				
				if(precioIt<1) {
					item.setPrecioItem(factory.createItemPrecioItem(df31.format(precioIt)));
				} else {
					item.setPrecioItem(factory.createItemPrecioItem(df.format(precioIt)));
				}
				
				item.setPrecioAcarreo(factory.createItemPrecioAcarreo("0.00"));
				item.setPrecioSeguro(factory.createItemPrecioSeguro(""));
				
				if(total<1) {
					item.setValorTotal(factory.createItemValorTotal(df31.format(total)));
				} else {
					item.setValorTotal(factory.createItemValorTotal(df.format(total)));
				}
				
				item.setCodigoGTIN(factory.createItemCodigoGTIN(""));
				item.setCantGTINCom(factory.createItemCantGTINCom(""));
				item.setCodigoGTINInv(factory.createItemCodigoGTINInv(""));
				item.setCantGTINComInv(factory.createItemCantGTINComInv(""));
				
				String typeImpuesto = "00";
				double itbmsT = p.getProducto().getImpuesto();
				// Tax rates are compared exactly: 7, 10 and 15 map to "01", "02" and "03". Any
				// other rate, including 0 or 7.0001, is sent as "00".
				if(itbmsT == 7.00) {
					typeImpuesto = "01";
				} else if(itbmsT == 10.00) {
					typeImpuesto = "02";
				} else if(itbmsT == 15.00) {
					typeImpuesto = "03";
				} else {
					typeImpuesto = "00";
				}
				
				item.setTasaITBMS(factory.createItemTasaITBMS(typeImpuesto));
				
				if(valorITBMS<1) {
					item.setValorITBMS(factory.createItemValorITBMS(df31.format(valorITBMS)));				
				} else {
					item.setValorITBMS(factory.createItemValorITBMS(df.format(valorITBMS)));
				}
				
				item.setTasaISC(factory.createItemTasaISC(""));
				item.setValorISC(factory.createItemValorISC(""));
				
				item.setCodigoCPBSAbrev(factory.createItemCodigoCPBSAbrev(p.getCodigo_segmento()));
				item.setCodigoCPBS(factory.createItemCodigoCPBS(p.getCodigo_familia()));
				item.setUnidadMedidaCPBS(factory.createItemUnidadMedidaCPBS("und"));	
				//Lista Items
				items.getItem().add(0, item);
			});
			
			// Items were inserted at the front; restore the original order
			List<Item> itemList = items.getItem();
			Collections.reverse(itemList);
			documentoElectronico.setListaItems(factory.createListaItems(items));
			System.out.println(toXml(documentoElectronico.getListaItems()));
			
			DecimalFormat df2 =new DecimalFormat("#.00");
			DecimalFormat df3 =new DecimalFormat("0.00");
			
			TotalesSubTotales totalesSubTotales = new TotalesSubTotales();
			
			// The item count comes from the rows shown in tvProducto, not from
			// factura.getProductos(), so the table must hold the same products.
			totalesSubTotales.setNroItems(factory.createTotalesSubTotalesNroItems(tvProducto.getItems().size()+""));
			totalesSubTotales.setTiempoPago(factory.createTotalesSubTotalesTiempoPago("1"));
			totalesSubTotales.setTotalAcarreoCobrado(factory.createTotalesSubTotalesTotalAcarreoCobrado(""));
			
			// All three totals are sent as the same invoice total; the discount branch may replace
			// TotalTodosItems.
			if(factura.getTotal() < 1) {
				totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df3.format(factura.getTotal())));
				totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df3.format(factura.getTotal())));
				totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df3.format(factura.getTotal())));
			} else {
				totalesSubTotales.setTotalFactura(factory.createTotalesSubTotalesTotalFactura(df2.format(factura.getTotal())));
				totalesSubTotales.setTotalValorRecibido(factory.createTotalesSubTotalesTotalValorRecibido(df2.format(factura.getTotal())));
				totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df2.format(factura.getTotal())));
			}	
					
			totalesSubTotales.setTotalISC(factory.createTotalesSubTotalesTotalISC(""));
			
			if(factura.getImpuesto() < 1) {			
				totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df3.format(factura.getImpuesto())));
			} else {
				totalesSubTotales.setTotalITBMS(factory.createTotalesSubTotalesTotalITBMS(df2.format(factura.getImpuesto())));
			}
			
			if(factura.getImpuesto()<1) {
				totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df3.format(factura.getImpuesto())));
			} else {
				totalesSubTotales.setTotalMontoGravado(factory.createTotalesSubTotalesTotalMontoGravado(df2.format(factura.getImpuesto())));
			}
			
			double totalPrecioNeto = 0.00;
			// With the checkbox set, the discount comes from the text field, and empty or
			// non-numeric text throws. TotalTodosItems set earlier is then replaced by total plus
			// discount; for example, 90.00 and 10.00 give "100.00".
			if(cbxDescuento.selectedProperty().getValue()) { 
				totalPrecioNeto = factura.getSubtotal();
				double desc = Double.parseDouble(tfDecuento.getText());
				totalesSubTotales.setTotalDescuento(factory.createTotalesSubTotalesTotalDescuento(df2.format(desc)));
				
				//Lista descuento
				DescuentoBonificacion dbon = new DescuentoBonificacion();
				dbon.setMontoDescuento(factory.createDescuentoBonificacionMontoDescuento(df2.format(desc)));
				dbon.setDescDescuento(factory.createDescuentoBonificacionDescDescuento("Descuento aplicado a factura"));	
				
				ListaDescBonificacion listaBoni = new ListaDescBonificacion();
				listaBoni.getDescuentoBonificacion().add(dbon);
				
				totalesSubTotales.setListaDescBonificacion(factory.createListaDescBonificacion(listaBoni));
				
				double totalItemsDesc = factura.getTotal() + factura.getDescuento(); 				
				totalesSubTotales.setTotalTodosItems(factory.createTotalesSubTotalesTotalTodosItems(df3.format(totalItemsDesc)));
			} else {
				// Without the checkbox, the discount is taken off the subtotal here and the
				// reported total discount is zero.
				totalPrecioNeto = factura.getSubtotal() - factura.getDescuento();
				totalesSubTotales.setTotalDescuento(factory.createTotalesSubTotalesTotalDescuento("0.00"));
			}
			
			if(totalPrecioNeto<1) {
				totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df3.format(totalPrecioNeto)));
			} else {
				totalesSubTotales.setTotalPrecioNeto(factory.createTotalesSubTotalesTotalPrecioNeto(df2.format(totalPrecioNeto)));
			}
			
			totalesSubTotales.setVuelto(factory.createTotalesSubTotalesVuelto("0.00"));
			totalesSubTotales.setValorSeguroCobrado(factory.createTotalesSubTotalesValorSeguroCobrado(""));
			
			//Forma pago
			FormaPago formaPago = new FormaPago();
			ListaFormaPago listaFormaPago = new ListaFormaPago();
			
			// Only the named labels map directly. The credit flag is checked only when none of
			// them matched, and anything else stays "99".
			String tipoPago = (String) cbxTipoPago.getSelectionModel().getSelectedItem();
			String pagoF="99";
			if(tipoPago.equals("Efectivo")) {
				pagoF="02";
			} else if(tipoPago.equals("Cheque")) {
				pagoF="09";
			} else if(tipoPago.equals("TC")) {
				pagoF="03";
			} else if(tipoPago.equals("Tarjeta Debito")) {
				pagoF="04";
			} else if(tipoPago.equals("ACH")) {
				pagoF="08";
			} else if(factura.getPagoCredito()){
				pagoF="01";
			}
			formaPago.setFormaPagoFact(factory.createFormaPagoFormaPagoFact(pagoF));

			if(factura.getTotal() < 1) {
				formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df3.format(factura.getTotal())));
			} else {
				formaPago.setValorCuotaPagada(factory.createFormaPagoValorCuotaPagada(df2.format(factura.getTotal())));
			}
		
			// Only "99" gets a description; every other payment type is sent with an empty one.
			if(pagoF.equals("99")) {
				formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago("Pago mediante plataforma Yappy"));
			} else {
				formaPago.setDescFormaPago(factory.createFormaPagoDescFormaPago(""));
			}
			
			
			// The list always holds exactly one payment form for the whole invoice total.
			listaFormaPago.getFormaPago().add(0, formaPago);
			totalesSubTotales.setListaFormaPago(factory.createListaFormaPago(listaFormaPago));
			
			//Retencion
			Retencion retencion = new Retencion();
			retencion.setCodigoRetencion(factory.createRetencionCodigoRetencion("1"));
			retencion.setMontoRetencion(factory.createRetencionMontoRetencion("0.00"));
			
			documentoElectronico.setTotalesSubTotales(factory.createTotalesSubTotales(totalesSubTotales));
			
			System.out.println(toXml(documentoElectronico.getTotalesSubTotales()));
		} catch (Exception e) {
			System.out.println("Exception :"+e.toString());
        }
		
	}

}
