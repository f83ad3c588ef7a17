/*
 * Stand-in for the relay at the fixed address the program names (http://203.0.113.10) and for the licence server
 * that answers there. No run calls that address: the JVM settings -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<relay port> send plain HTTP through this server (requests arrive in absolute-URI form), which
 * answers for 203.0.113.10 only (502 for any other host):
 *   POST /api[/prod]/descarga_pdf|descarga_xml  headers tokenEmpresa/tokenPassword, {"datosDocumento":{...}} ->
 *        {"DescargaPDFResult"|"DescargaXMLResult":{"codigo":"200","documento":<base64>}} for a document the SOAP
 *        stand-in accepted for those tokens with that type, number, branch and point of sale; other codes otherwise
 *   POST /api[/prod]/consultar_ruc  {"consultarRucDVRequest":{tokens, tipoRuc, ruc}} ->
 *        {"ConsultarRucDVResult":{"codigo":"200","infoRuc":{"razonSocial","dv"}}} from standin/rucs.txt
 *   GET  /wp-json/lmfwc/v2/licenses/(validate|activate)/<key>  the licence server: always refuses (404).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.google.gson.JsonObject;

import standin.PlainHttpServer.Request;
import standin.PlainHttpServer.Response;

public class Relay implements PlainHttpServer.Handler {

    static final String ADDRESS = "203.0.113.10";

    @Override
    public Response handle(Request req) {
        if (req.host != null && !req.host.equals(ADDRESS)) {
            return new Response(502, "text/plain", "Este servidor solo atiende " + ADDRESS);
        } else if (req.path.startsWith("/wp-json/lmfwc/v2/licenses/")) {
            JsonObject out = new JsonObject();
            out.addProperty("success", false);
            out.addProperty("message", "La licencia no existe o no es valida");
            return Response.json(404, out);
        } else if (req.path.matches("/api(/prod)?/descarga_(pdf|xml)") && req.method.equals("POST")) {
            return descarga(req, req.path.endsWith("pdf"));
        } else if (req.path.matches("/api(/prod)?/consultar_ruc") && req.method.equals("POST")) {
            return consultarRuc(req);
        }
        return new Response(404, "text/plain", "No existe " + req.path);
    }

    private Response descarga(Request req, boolean pdf) {
        String tokenEmpresa = req.header("tokenEmpresa");
        String tokenPassword = req.header("tokenPassword");
        JsonObject datos = PlainHttpServer.obj(PlainHttpServer.json(req.body), "datosDocumento");
        JsonObject result = new JsonObject();
        if (!StandIns.HKA_TOKEN_EMPRESA.equals(tokenEmpresa) || !StandIns.HKA_TOKEN_PASSWORD.equals(tokenPassword)) {
            result.addProperty("codigo", "101");
            result.addProperty("mensaje", "Token de empresa o token password no valido");
        } else if (PlainHttpServer.str(datos, "numeroDocumentoFiscal") == null
                || PlainHttpServer.str(datos, "tipoDocumento") == null
                || PlainHttpServer.str(datos, "puntoFacturacionFiscal") == null
                || PlainHttpServer.str(datos, "codigoSucursalEmisor") == null) {
            result.addProperty("codigo", "102");
            result.addProperty("mensaje", "Faltan datos del documento");
        } else {
            Documents.Doc doc = Documents.find(SoapService.PROVIDER, tokenEmpresa, PlainHttpServer.str(datos, "tipoDocumento"),
                    PlainHttpServer.str(datos, "numeroDocumentoFiscal"), PlainHttpServer.str(datos, "codigoSucursalEmisor"),
                    PlainHttpServer.str(datos, "puntoFacturacionFiscal"));
            if (doc == null) {
                result.addProperty("codigo", "104");
                result.addProperty("mensaje", "Documento no encontrado");
            } else {
                result.addProperty("codigo", "200");
                result.addProperty("mensaje", "Descarga exitosa");
                result.addProperty("cufe", doc.cufe);
                result.addProperty("documento", Base64.getEncoder()
                        .encodeToString(pdf ? doc.pdf : doc.xml.getBytes(StandardCharsets.UTF_8)));
            }
        }
        JsonObject out = new JsonObject();
        out.add(pdf ? "DescargaPDFResult" : "DescargaXMLResult", result);
        return Response.json(200, out);
    }

    private Response consultarRuc(Request req) {
        JsonObject in = PlainHttpServer.obj(PlainHttpServer.json(req.body), "consultarRucDVRequest");
        JsonObject result = new JsonObject();
        if (!StandIns.HKA_TOKEN_EMPRESA.equals(PlainHttpServer.str(in, "tokenEmpresa"))
                || !StandIns.HKA_TOKEN_PASSWORD.equals(PlainHttpServer.str(in, "tokenPassword"))) {
            result.addProperty("codigo", "101");
            result.addProperty("mensaje", "Token de empresa o token password no valido");
        } else {
            String[] row = Documents.ruc(PlainHttpServer.str(in, "ruc"), PlainHttpServer.str(in, "tipoRuc"));
            if (row == null) {
                result.addProperty("codigo", "104");
                result.addProperty("mensaje", "RUC no encontrado");
            } else {
                JsonObject info = new JsonObject();
                info.addProperty("tipoRuc", row[1]);
                info.addProperty("ruc", row[0]);
                info.addProperty("dv", row[2]);
                info.addProperty("razonSocial", row[3]);
                result.addProperty("codigo", "200");
                result.addProperty("mensaje", "Consulta exitosa");
                result.add("infoRuc", info);
            }
        }
        JsonObject out = new JsonObject();
        out.add("ConsultarRucDVResult", result);
        return Response.json(200, out);
    }
}
