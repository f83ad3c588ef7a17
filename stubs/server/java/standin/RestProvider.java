/*
 * Stand-in for the REST e-invoice provider the program calls with OkHttp, on 127.0.0.1 (see StandIns); its base
 * URL (ending in "/") is the endpoint setting. It answers from what it is sent:
 *   POST login/get_token       {"Username":"PA.<RUC>.<user>","Password":...} -> {"Token":...} for the stand-in
 *                              account, 401 otherwise
 *   POST v2/transform/nuc      the document XML; Authorization = a token it gave -> code 1 with authNumber (CUFE),
 *                              url (QR), enrolledTimeStamp and the document back as XML (responseData1) and PDF
 *                              (responseData3), both base64; code 3000 with infoDetails for a missing field or a
 *                              number already accepted; code 0 for a body that is not XML; 401 without a token
 *   GET  GetDocument?CUFE&RUC  the accepted document (REQUEST_DATA[0].Codigo "1", RESPONSE[0].ResponseData1/3),
 *                              Codigo "0" with Descripcion when it has none
 *   GET  GetInfoRuc?RUC&TIPO   {"Ok":true,"DV","Nombre"} from standin/rucs.txt, {"Ok":false} when unknown
 */
package standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.PlainHttpServer.Request;
import standin.PlainHttpServer.Response;

public class RestProvider implements PlainHttpServer.Handler {

    static final String PROVIDER = "DIGIFACT";

    /** Tokens given out: token -> RUC of the account. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public Response handle(Request req) {
        if (req.path.endsWith("/login/get_token") && req.method.equals("POST")) {
            return login(req);
        } else if (req.path.endsWith("/v2/transform/nuc") && req.method.equals("POST")) {
            return transform(req);
        } else if (req.path.endsWith("/GetDocument")) {
            return getDocument(req);
        } else if (req.path.endsWith("/GetInfoRuc")) {
            return getInfoRuc(req);
        }
        return new Response(404, "text/plain", "No existe " + req.path);
    }

    private Response login(Request req) {
        JsonObject in = PlainHttpServer.json(req.body);
        String username = PlainHttpServer.str(in, "Username");
        String password = PlainHttpServer.str(in, "Password");
        String[] parts = username == null ? new String[0] : username.split("\\.", 3);
        if (parts.length != 3 || !parts[0].equals("PA") || parts[1].isEmpty()
                || !parts[2].equals(StandIns.REST_USER) || !StandIns.REST_PASSWORD.equals(password)) {
            JsonObject out = new JsonObject();
            out.addProperty("message", "Usuario o contraseña no validos");
            return json(401, out);
        }
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(token, parts[1]);
        JsonObject out = new JsonObject();
        out.addProperty("Token", token);
        out.addProperty("Username", username);
        return json(200, out);
    }

    /** The RUC whose token the request carries, or null. */
    private String account(Request req) {
        String auth = req.header("Authorization");
        String token = auth == null ? null : auth.replaceFirst("^Bearer ", "").trim();
        return token == null ? null : tokens.get(token);
    }

    private static Response unauthorized() {
        JsonObject out = new JsonObject();
        out.addProperty("message", "Token no valido");
        return json(401, out);
    }

    private static Response json(int status, JsonObject body) {
        return Response.json(status, body);
    }

    private Response transform(Request req) {
        if (account(req) == null) {
            return unauthorized();
        }
        String xml = req.body;
        JsonObject out = new JsonObject();
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            out.addProperty("code", 0);
            out.addProperty("message", "Error");
            out.addProperty("description", "El documento no es un XML valido: " + e.getMessage());
            return json(200, out);
        }
        Element root = doc.getDocumentElement();
        String tipo = text(root, "Header", "DocType");
        String numero = info(root, "NumeroDF", "Header", "AdditionalIssueDocInfo");
        String punto = info(root, "PtoFactDF", "Header", "AdditionalIssueDocInfo");
        String seller = text(root, "Seller", "TaxID");
        String sucursal = text(root, "Seller", "BranchInfo", "Code");
        String error = check(root, tipo, numero, punto, seller);
        if (error == null && Documents.find(PROVIDER, seller, tipo, numero, null, punto) != null) {
            error = "2001 Número del documento fiscal duplicado";
        }
        if (error != null) {
            JsonObject detail = new JsonObject();
            detail.addProperty("dCodRes", error.substring(0, 4));
            detail.addProperty("dMsgRes", error.substring(5));
            JsonArray details = new JsonArray();
            details.add(detail);
            out.addProperty("code", 3000);
            out.addProperty("message", "Rechazado");
            out.addProperty("description", "Documento rechazado en la validacion");
            out.add("infoDetails", details);
            return json(200, out);
        }
        String cufe = Documents.cufe(tipo, seller, sucursal, text(root, "Header", "IssuedDateTime"), numero, punto,
                info(root, "TipoEmision", "Header", "AdditionalIssueDocInfo"));
        String protocolo = Documents.protocolo();
        String recepcion = Documents.now();
        String total = text(root, "Totals", "GrandTotal", "InvoiceTotal");
        String certified = "<DocumentoCertificado authNumber=\"" + cufe + "\" protocolo=\"" + protocolo
                + "\" enrolledTimeStamp=\"" + recepcion + "\">" + xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "")
                + "</DocumentoCertificado>";
        byte[] pdf = Pdf.of(lines(root, tipo, numero, punto, sucursal, cufe, protocolo, recepcion));
        Documents.add(new Documents.Doc(PROVIDER, seller, tipo, numero, sucursal, punto, cufe, protocolo, recepcion,
                certified, pdf));
        out.addProperty("code", 1);
        out.addProperty("message", "Exitoso");
        out.addProperty("description", "Documento certificado");
        out.addProperty("authNumber", cufe);
        out.addProperty("url", "http://127.0.0.1:" + StandIns.REST_PORT + "/consultas/qr?chFE=" + cufe + "&iTotal=" + total);
        out.addProperty("enrolledTimeStamp", recepcion);
        out.addProperty("responseData1", Base64.getEncoder().encodeToString(certified.getBytes(StandardCharsets.UTF_8)));
        out.addProperty("responseData3", Base64.getEncoder().encodeToString(pdf));
        return json(200, out);
    }

    /** "nnnn message" for the first thing the document lacks, or null when it is complete. */
    private static String check(Element root, String tipo, String numero, String punto, String seller) {
        if (blank(tipo)) {
            return "1001 Falta el campo Header/DocType";
        }
        if (blank(numero)) {
            return "1001 Falta el campo AdditionalIssueDocInfo/NumeroDF";
        }
        if (blank(punto)) {
            return "1001 Falta el campo AdditionalIssueDocInfo/PtoFactDF";
        }
        if (blank(seller)) {
            return "1001 Falta el campo Seller/TaxID";
        }
        String receptor = info(root, "TipoReceptor", "Buyer", "TaxIDAdditionalInfo");
        if (blank(receptor)) {
            return "1001 Falta el campo Buyer/TipoReceptor";
        }
        if (blank(text(root, "Buyer", "Name"))) {
            return "1001 Falta el campo Buyer/Name";
        }
        if ((receptor.equals("01") || receptor.equals("03"))
                && (blank(text(root, "Buyer", "TaxID")) || blank(info(root, "DigitoVerificador", "Buyer", "TaxIDAdditionalInfo")))) {
            return "1001 Falta el campo Buyer/TaxID o DigitoVerificador";
        }
        if (tipo.equals("04") && blank(info(root, "CUFERef", "AdditionalDocumentInfo"))) {
            return "1001 Falta el campo CUFERef del documento referenciado";
        }
        List<Element> items = children(child(root, "Items"), "Item");
        if (items.isEmpty()) {
            return "1001 Falta el campo Items/Item";
        }
        for (int i = 0; i < items.size(); i++) {
            for (String field : new String[] {"Description", "Qty", "Price"}) {
                if (blank(text(items.get(i), field))) {
                    return "1001 Falta el campo Item[" + (i + 1) + "]/" + field;
                }
            }
        }
        if (blank(text(root, "Totals", "GrandTotal", "InvoiceTotal"))) {
            return "1001 Falta el campo Totals/GrandTotal/InvoiceTotal";
        }
        return null;
    }

    private static List<String> lines(Element root, String tipo, String numero, String punto, String sucursal, String cufe,
            String protocolo, String recepcion) {
        List<String> lines = new ArrayList<>();
        lines.add(text(root, "Seller", "Name") + "  RUC " + text(root, "Seller", "TaxID"));
        lines.add(Documents.tipoName(tipo) + " No. " + numero);
        lines.add("Sucursal " + sucursal + "  Punto de facturacion " + punto);
        lines.add("Fecha de emision " + text(root, "Header", "IssuedDateTime"));
        lines.add("Cliente: " + text(root, "Buyer", "Name") + "  RUC/ID: " + text(root, "Buyer", "TaxID"));
        lines.add("");
        for (Element item : children(child(root, "Items"), "Item")) {
            lines.add(text(item, "Qty") + " x " + text(item, "Description") + " @ " + text(item, "Price") + "  = "
                    + text(item, "Totals", "TotalItem"));
        }
        lines.add("");
        lines.add("Subtotal " + text(root, "Totals", "GrandTotal", "TotalBTaxes") + "  Total "
                + text(root, "Totals", "GrandTotal", "InvoiceTotal"));
        lines.add("CUFE " + cufe);
        lines.add("Protocolo de autorizacion " + protocolo + "  recibido " + recepcion);
        return lines;
    }

    private Response getDocument(Request req) {
        if (account(req) == null) {
            return unauthorized();
        }
        Map<String, String> q = req.query;
        Documents.Doc doc = q.get("CUFE") == null ? null : Documents.byCufe(q.get("CUFE"));
        JsonObject status = new JsonObject();
        JsonObject out = new JsonObject();
        if (doc == null || !doc.provider.equals(PROVIDER) || !doc.account.equals(q.get("RUC"))) {
            status.addProperty("Codigo", "0");
            status.addProperty("Descripcion", "No existe un documento con CUFE " + q.get("CUFE") + " para el RUC " + q.get("RUC"));
        } else {
            status.addProperty("Codigo", "1");
            status.addProperty("Descripcion", "Documento encontrado");
            JsonObject data = new JsonObject();
            data.addProperty("ResponseData1", Base64.getEncoder().encodeToString(doc.xml.getBytes(StandardCharsets.UTF_8)));
            data.addProperty("ResponseData3", Base64.getEncoder().encodeToString(doc.pdf));
            JsonArray response = new JsonArray();
            response.add(data);
            out.add("RESPONSE", response);
        }
        JsonArray requestData = new JsonArray();
        requestData.add(status);
        out.add("REQUEST_DATA", requestData);
        return json(200, out);
    }

    private Response getInfoRuc(Request req) {
        if (account(req) == null) {
            return unauthorized();
        }
        Map<String, String> q = req.query;
        String[] row = Documents.ruc(q.get("RUC"), q.get("TIPO"));
        JsonObject out = new JsonObject();
        out.addProperty("Ok", row != null);
        if (row != null) {
            out.addProperty("RUC", row[0]);
            out.addProperty("DV", row[2]);
            out.addProperty("Nombre", row[3]);
        } else {
            out.addProperty("Mensaje", "RUC no encontrado");
        }
        return json(200, out);
    }

    private static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i) instanceof Element && nodes.item(i).getNodeName().equals(name)) {
                    list.add((Element) nodes.item(i));
                }
            }
        }
        return list;
    }

    /** Text of the element at this path below e, trimmed; null if there is none. */
    private static String text(Element e, String... path) {
        for (String name : path) {
            e = child(e, name);
        }
        return e == null ? null : e.getTextContent().trim();
    }

    /** Value of the Info element with this Name anywhere below the path; null if there is none. */
    private static String info(Element root, String name, String... path) {
        Element e = root;
        for (String p : path) {
            e = child(e, p);
        }
        if (e == null) {
            return null;
        }
        NodeList infos = e.getElementsByTagName("Info");
        for (int i = 0; i < infos.getLength(); i++) {
            Element info = (Element) infos.item(i);
            if (name.equals(info.getAttribute("Name"))) {
                return info.getAttribute("Value").trim();
            }
        }
        return null;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
