/*
 * Stand-in for the e-invoice provider's SOAP service (IService: Enviar, FoliosRestantes), published with
 * javax.xml.ws.Endpoint on 127.0.0.1 (see StandIns). It reads the document it is sent: bad tokens, a missing
 * field the document needs, a value out of its list, or a document number already accepted are answered with an
 * error code and message; otherwise code "200" with a CUFE and QR built from the document, a protocol number and
 * the reception date. Accepted documents are kept (Documents) for the relay's PDF/XML downloads.
 */
package standin;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jws.WebService;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.datacontract.schemas._2004._07.services.EnviarResponse;
import org.datacontract.schemas._2004._07.services.FoliosRestantesResponse;
import org.datacontract.schemas._2004._07.services.ObjectFactory;
import org.datacontract.schemas._2004._07.services_objcomprobante.Cliente;
import org.datacontract.schemas._2004._07.services_objcomprobante.DatosTransaccion;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocFiscalReferenciado;
import org.datacontract.schemas._2004._07.services_objcomprobante.DocumentoElectronico;
import org.datacontract.schemas._2004._07.services_objcomprobante.FormaPago;
import org.datacontract.schemas._2004._07.services_objcomprobante.Item;
import org.datacontract.schemas._2004._07.services_objcomprobante.TotalesSubTotales;
import org.tempuri.IService;

@WebService(endpointInterface = "org.tempuri.IService", serviceName = "Service", portName = "BasicHttpBinding_IService",
        targetNamespace = "http://tempuri.org/")
public class SoapService implements IService {

    static final String PROVIDER = "HKA";
    /** Documents an account may send in all. */
    static final int FOLIOS = 1000;

    private static final List<String> TIPOS = Arrays.asList("01", "02", "03", "04", "05", "06", "07", "08", "09");
    private static final List<String> TASAS = Arrays.asList("00", "01", "02", "03");
    private static final List<String> CLIENTES = Arrays.asList("01", "02", "03", "04");

    private final ObjectFactory factory = new ObjectFactory();

    @Override
    public synchronized EnviarResponse enviar(String tokenEmpresa, String tokenPassword, DocumentoElectronico documento) {
        // Only the single fixed demo account from StandIns gets past this check, whereas the real
        // service checks the tokens of each of its customers' accounts.
        if (!StandIns.HKA_TOKEN_EMPRESA.equals(tokenEmpresa) || !StandIns.HKA_TOKEN_PASSWORD.equals(tokenPassword)) {
            return answer("101", "Token de empresa o token password no valido");
        }
        String error = check(documento);
        if (error != null) {
            return answer(error.substring(0, 3), error.substring(4));
        }
        DatosTransaccion dt = documento.getDatosTransaccion().getValue();
        String tipo = v(dt.getTipoDocumento());
        String numero = v(dt.getNumeroDocumentoFiscal());
        String sucursal = v(documento.getCodigoSucursalEmisor());
        String punto = v(dt.getPuntoFacturacionFiscal());
        if (Documents.find(PROVIDER, tokenEmpresa, tipo, numero, sucursal, punto) != null) {
            return answer("105", "El documento está duplicado");
        }
        String cufe = Documents.cufe(tipo, StandIns.HKA_RUC, sucursal, v(dt.getFechaEmision()), numero, punto,
                v(dt.getTipoEmision()));
        String total = v(documento.getTotalesSubTotales().getValue().getTotalFactura());
        String qr = "http://127.0.0.1:" + StandIns.SOAP_PORT + "/consultas/qr?chFE=" + cufe + "&iAmb=2&iTotal=" + total;
        String protocolo = Documents.protocolo();
        String recepcion = Documents.now();
        String xml = "<DocumentoAutorizado cufe=\"" + cufe + "\" protocolo=\"" + protocolo + "\" fechaRecepcionDGI=\""
                + recepcion + "\">" + marshal(documento) + "</DocumentoAutorizado>";
        Documents.add(new Documents.Doc(PROVIDER, tokenEmpresa, tipo, numero, sucursal, punto, cufe, protocolo, recepcion,
                xml, Pdf.of(lines(documento, cufe, protocolo, recepcion))));

        EnviarResponse r = answer("200", "Documento autorizado");
        r.setCufe(factory.createEnviarResponseCufe(cufe));
        r.setQr(factory.createEnviarResponseQr(qr));
        r.setNroProtocoloAutorizacion(factory.createEnviarResponseNroProtocoloAutorizacion(protocolo));
        r.setFechaRecepcionDGI(factory.createEnviarResponseFechaRecepcionDGI(recepcion));
        return r;
    }

    @Override
    public FoliosRestantesResponse foliosRestantes(String tokenEmpresa, String tokenPassword) {
        FoliosRestantesResponse r = new FoliosRestantesResponse();
        if (!StandIns.HKA_TOKEN_EMPRESA.equals(tokenEmpresa) || !StandIns.HKA_TOKEN_PASSWORD.equals(tokenPassword)) {
            r.setCodigo(factory.createFoliosRestantesResponseCodigo("101"));
            r.setMensaje(factory.createFoliosRestantesResponseMensaje("Token de empresa o token password no valido"));
            return r;
        }
        r.setCodigo(factory.createFoliosRestantesResponseCodigo("200"));
        r.setMensaje(factory.createFoliosRestantesResponseMensaje("Consulta exitosa"));
        r.setFoliosRestantes(factory.createFoliosRestantesResponseFoliosRestantes(
                String.valueOf(FOLIOS - Documents.count(PROVIDER, tokenEmpresa))));
        return r;
    }

    /** "ccc message" for the first thing the document lacks, or null when it is complete. */
    private static String check(DocumentoElectronico de) {
        // Validation here covers only whether the listed fields are present and a few short code
        // lists. It never checks that the amounts add up or that RUC and check digits are
        // consistent, which the real service does before it authorises a document.
        if (de == null || de.getDatosTransaccion() == null || de.getDatosTransaccion().getValue() == null) {
            return "102 Falta el campo DatosTransaccion";
        }
        DatosTransaccion dt = de.getDatosTransaccion().getValue();
        String[][] required = {
            {"DatosTransaccion/TipoEmision", v(dt.getTipoEmision())},
            {"DatosTransaccion/TipoDocumento", v(dt.getTipoDocumento())},
            {"DatosTransaccion/NumeroDocumentoFiscal", v(dt.getNumeroDocumentoFiscal())},
            {"DatosTransaccion/PuntoFacturacionFiscal", v(dt.getPuntoFacturacionFiscal())},
            {"DatosTransaccion/FechaEmision", v(dt.getFechaEmision())},
            {"DatosTransaccion/NaturalezaOperacion", v(dt.getNaturalezaOperacion())},
            {"DatosTransaccion/TipoOperacion", v(dt.getTipoOperacion())},
            {"DatosTransaccion/DestinoOperacion", v(dt.getDestinoOperacion())},
            {"CodigoSucursalEmisor", v(de.getCodigoSucursalEmisor())},
        };
        String missing = firstMissing(required);
        if (missing != null) {
            return missing;
        }
        if (!TIPOS.contains(v(dt.getTipoDocumento()))) {
            return "103 Valor no valido en DatosTransaccion/TipoDocumento: " + v(dt.getTipoDocumento());
        }
        if (dt.getCliente() == null || dt.getCliente().getValue() == null) {
            return "102 Falta el campo DatosTransaccion/Cliente";
        }
        Cliente c = dt.getCliente().getValue();
        String tipoCliente = v(c.getTipoClienteFE());
        if (blank(tipoCliente)) {
            return "102 Falta el campo Cliente/TipoClienteFE";
        }
        if (!CLIENTES.contains(tipoCliente)) {
            return "103 Valor no valido en Cliente/TipoClienteFE: " + tipoCliente;
        }
        if (tipoCliente.equals("01") || tipoCliente.equals("03")) {
            missing = firstMissing(new String[][] {
                {"Cliente/NumeroRUC", v(c.getNumeroRUC())},
                {"Cliente/DigitoVerificadorRUC", v(c.getDigitoVerificadorRUC())},
                {"Cliente/RazonSocial", v(c.getRazonSocial())},
            });
        } else if (tipoCliente.equals("04")) {
            missing = firstMissing(new String[][] {
                {"Cliente/NroIdentificacionExtranjero", v(c.getNroIdentificacionExtranjero())},
                {"Cliente/RazonSocial", v(c.getRazonSocial())},
            });
        }
        if (missing != null) {
            return missing;
        }
        if (v(dt.getTipoDocumento()).equals("04")) {
            boolean referenced = false;
            if (dt.getListaDocsFiscalReferenciados() != null && dt.getListaDocsFiscalReferenciados().getValue() != null) {
                for (DocFiscalReferenciado ref : dt.getListaDocsFiscalReferenciados().getValue().getDocFiscalReferenciado()) {
                    referenced |= ref != null && !blank(v(ref.getCufeFEReferenciada()));
                }
            }
            if (!referenced) {
                return "102 Falta el campo ListaDocsFiscalReferenciados/DocFiscalReferenciado/CufeFEReferenciada";
            }
        }
        if (de.getListaItems() == null || de.getListaItems().getValue() == null
                || de.getListaItems().getValue().getItem().isEmpty()) {
            return "102 Falta el campo ListaItems/Item";
        }
        int n = 0;
        for (Item it : de.getListaItems().getValue().getItem()) {
            n++;
            if (it == null) {
                return "102 Falta el campo ListaItems/Item[" + n + "]";
            }
            missing = firstMissing(new String[][] {
                {"Item[" + n + "]/Descripcion", v(it.getDescripcion())},
                {"Item[" + n + "]/Cantidad", v(it.getCantidad())},
                {"Item[" + n + "]/PrecioUnitario", v(it.getPrecioUnitario())},
                {"Item[" + n + "]/PrecioItem", v(it.getPrecioItem())},
                {"Item[" + n + "]/ValorTotal", v(it.getValorTotal())},
                {"Item[" + n + "]/TasaITBMS", v(it.getTasaITBMS())},
                {"Item[" + n + "]/ValorITBMS", v(it.getValorITBMS())},
            });
            if (missing != null) {
                return missing;
            }
            if (!TASAS.contains(v(it.getTasaITBMS()))) {
                return "103 Valor no valido en Item[" + n + "]/TasaITBMS: " + v(it.getTasaITBMS());
            }
        }
        if (de.getTotalesSubTotales() == null || de.getTotalesSubTotales().getValue() == null) {
            return "102 Falta el campo TotalesSubTotales";
        }
        TotalesSubTotales t = de.getTotalesSubTotales().getValue();
        missing = firstMissing(new String[][] {
            {"TotalesSubTotales/TotalPrecioNeto", v(t.getTotalPrecioNeto())},
            {"TotalesSubTotales/TotalITBMS", v(t.getTotalITBMS())},
            {"TotalesSubTotales/TotalFactura", v(t.getTotalFactura())},
        });
        if (missing != null) {
            return missing;
        }
        if (t.getListaFormaPago() == null || t.getListaFormaPago().getValue() == null
                || t.getListaFormaPago().getValue().getFormaPago().isEmpty()) {
            return "102 Falta el campo TotalesSubTotales/ListaFormaPago/FormaPago";
        }
        for (FormaPago fp : t.getListaFormaPago().getValue().getFormaPago()) {
            missing = firstMissing(new String[][] {
                {"FormaPago/FormaPagoFact", fp == null ? null : v(fp.getFormaPagoFact())},
                {"FormaPago/ValorCuotaPagada", fp == null ? null : v(fp.getValorCuotaPagada())},
            });
            if (missing != null) {
                return missing;
            }
        }
        return null;
    }

    /** The lines of the document's PDF. */
    private static List<String> lines(DocumentoElectronico de, String cufe, String protocolo, String recepcion) {
        DatosTransaccion dt = de.getDatosTransaccion().getValue();
        Cliente c = dt.getCliente().getValue();
        String[] emisor = Documents.ruc(StandIns.HKA_RUC, null);
        List<String> lines = new ArrayList<>();
        lines.add(emisor == null ? "RUC " + StandIns.HKA_RUC : emisor[3] + "  RUC " + emisor[0] + " DV " + emisor[2]);
        lines.add(Documents.tipoName(v(dt.getTipoDocumento())) + " No. " + v(dt.getNumeroDocumentoFiscal()));
        lines.add("Sucursal " + v(de.getCodigoSucursalEmisor()) + "  Punto de facturacion " + v(dt.getPuntoFacturacionFiscal()));
        lines.add("Fecha de emision " + v(dt.getFechaEmision()));
        lines.add("Cliente: " + nz(v(c.getRazonSocial())) + "  RUC/ID: "
                + nz(blank(v(c.getNumeroRUC())) ? v(c.getNroIdentificacionExtranjero()) : v(c.getNumeroRUC())));
        lines.add("");
        for (Item it : de.getListaItems().getValue().getItem()) {
            lines.add(v(it.getCantidad()) + " x " + v(it.getDescripcion()) + " @ " + v(it.getPrecioUnitario()) + "  ITBMS "
                    + v(it.getValorITBMS()) + "  = " + v(it.getValorTotal()));
        }
        TotalesSubTotales t = de.getTotalesSubTotales().getValue();
        lines.add("");
        lines.add("Neto " + v(t.getTotalPrecioNeto()) + "  ITBMS " + v(t.getTotalITBMS()) + "  Total " + v(t.getTotalFactura()));
        lines.add("CUFE " + cufe);
        lines.add("Protocolo de autorizacion " + protocolo + "  recibido " + recepcion);
        return lines;
    }

    private static String marshal(DocumentoElectronico de) {
        try {
            Marshaller m = JAXBContext.newInstance(DocumentoElectronico.class).createMarshaller();
            m.setProperty(Marshaller.JAXB_FRAGMENT, true);
            StringWriter w = new StringWriter();
            m.marshal(new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/Services.ObjComprobante",
                    "DocumentoElectronico"), DocumentoElectronico.class, de), w);
            return w.toString();
        } catch (JAXBException e) {
            throw new IllegalStateException(e);
        }
    }

    private EnviarResponse answer(String codigo, String mensaje) {
        EnviarResponse r = new EnviarResponse();
        r.setCodigo(factory.createEnviarResponseCodigo(codigo));
        r.setMensaje(factory.createEnviarResponseMensaje(mensaje));
        return r;
    }

    private static String firstMissing(String[][] fields) {
        for (String[] f : fields) {
            if (blank(f[1])) {
                return "102 Falta el campo " + f[0];
            }
        }
        return null;
    }

    static String v(JAXBElement<String> e) {
        return e == null ? null : e.getValue();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
