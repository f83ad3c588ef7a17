/*
 * Part of the stand-in servers (see StandIns): a minimal HTTP/1.1 server, one request per connection, with JSON
 * helpers. It takes the request line as it comes: the program's REST URLs carry a raw "|" in the query
 * (FORMAT=XML|PDF), which com.sun.net.httpserver refuses, and requests sent through the relay as a proxy carry an
 * absolute URI (http://host/path).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class PlainHttpServer {

    /** A request: method, host (absolute-URI requests only), path, decoded query, headers (lower-case) and body. */
    static final class Request {
        String method;
        String host;
        String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        String body;

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** An answer: status, content type and body. */
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        static Response json(int status, JsonObject body) {
            return new Response(status, "application/json; charset=utf-8", body.toString());
        }
    }

    interface Handler {
        Response handle(Request request);
    }

    private static final Pattern ABSOLUTE = Pattern.compile("^https?://([^/:?]+)(?::\\d+)?(.*)$");

    private PlainHttpServer() {
    }

    /** The text as a JSON object, or null when it is not one. */
    static JsonObject json(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The member of o named name, when it is a string (or number); else null. */
    static String str(JsonObject o, String name) {
        if (o == null || !o.has(name) || !o.get(name).isJsonPrimitive()) {
            return null;
        }
        return o.get(name).getAsString();
    }

    /** The member of o named name, when it is an object; else null. */
    static JsonObject obj(JsonObject o, String name) {
        return o == null || !o.has(name) || !o.get(name).isJsonObject() ? null : o.getAsJsonObject(name);
    }

    static void start(String host, int port, Handler handler, ExecutorService pool) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(host, port));
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    pool.execute(() -> serve(socket, handler));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void serve(Socket socket, Handler handler) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            Request req = new Request();
            String[] line = readLine(in).split(" ");
            if (line.length < 3) {
                write(out, new Response(400, "text/plain", "Solicitud no valida"));
                return;
            }
            req.method = line[0];
            String target = line[1];
            Matcher absolute = ABSOLUTE.matcher(target);
            if (absolute.matches()) {
                req.host = absolute.group(1);
                target = absolute.group(2).isEmpty() ? "/" : absolute.group(2);
            }
            int q = target.indexOf('?');
            req.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    req.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
                }
            }
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    req.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            // Only Content-Length sets how much body is read, and a request without that header
            // gets an empty body. This differs from HTTP/1.1, where a client may send the body
            // with Transfer-Encoding: chunked and no length; such a body is left unread here and
            // the handler sees an empty string.
            int length = req.header("Content-Length") == null ? 0 : Integer.parseInt(req.header("Content-Length"));
            req.body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            Response res;
            try {
                res = handler.handle(req);
            } catch (RuntimeException e) {
                res = new Response(500, "text/plain", String.valueOf(e));
            }
            write(out, res);
        } catch (IOException | RuntimeException e) {
            // the client went away or sent something unreadable: nothing to answer
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("Conexion cerrada");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, Response res) throws IOException {
        String reason;
        switch (res.status) {
            case 200:
                reason = "OK";
                break;
            case 400:
                reason = "Bad Request";
                break;
            case 401:
                reason = "Unauthorized";
                break;
            case 404:
                reason = "Not Found";
                break;
            case 502:
                reason = "Bad Gateway";
                break;
            default:
                reason = "Internal Server Error";
        }
        String head = "HTTP/1.1 " + res.status + " " + reason + "\r\nContent-Type: " + res.contentType
                + "\r\nContent-Length: " + res.body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(res.body);
        out.flush();
    }
}
