/*
 * Starts the stand-in servers on 127.0.0.1, for the tests (start(), called once by the test harness) and for a
 * manual run (main):
 *   relay + licence server  (Relay)         port 18480, reached through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18480
 *   SOAP e-invoice service  (SoapService)   http://127.0.0.1:18481/ws/obj/v1.0/Service.svc
 *   REST e-invoice provider (RestProvider)  http://127.0.0.1:18482/api/
 *   mail (GreenMail SMTP)                   port 587, reached through -Djdk.net.hosts.file=stubs/server/hosts
 * A port already taken is taken to be one of these, already running, and is skipped.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.ws.Endpoint;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public final class StandIns {

    static final String HOST = "127.0.0.1";
    public static final int RELAY_PORT = 18480;
    public static final int SOAP_PORT = 18481;
    public static final int REST_PORT = 18482;
    public static final int SMTP_PORT = 587;

    public static final String SOAP_URL = "http://" + HOST + ":" + SOAP_PORT + "/ws/obj/v1.0/Service.svc";
    public static final String REST_URL = "http://" + HOST + ":" + REST_PORT + "/api/";

    /** The SOAP service's and the relay's account, and the emitter RUC its CUFEs carry. */
    public static final String HKA_TOKEN_EMPRESA = "empresa-demo";
    public static final String HKA_TOKEN_PASSWORD = "clave-demo";
    static final String HKA_RUC = "155700000-2-2020";
    /** The REST provider's account: Username "PA.<RUC>.<REST_USER>". */
    public static final String REST_USER = "usuario-demo";
    public static final String REST_PASSWORD = "clave-demo";
    /** The mailbox the support-contact dialog logs in to and sends to. */
    public static final String MAIL_USER = "contacto@empresa.example";
    public static final String MAIL_PASSWORD = "SMTP_PASSWORD";

    private static boolean started;
    private static GreenMail mail;

    private StandIns() {
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-ins on " + HOST + ": relay/licence " + RELAY_PORT + ", SOAP " + SOAP_URL + "?wsdl, REST "
                + REST_URL + ", SMTP " + SMTP_PORT + ". Ctrl-C stops them.");
        Thread.currentThread().join();
    }

    /** Starts every stand-in not already running; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        if (free(RELAY_PORT)) {
            http(RELAY_PORT, new Relay(), pool);
        }
        if (free(SOAP_PORT)) {
            Endpoint endpoint = Endpoint.create(new SoapService());
            endpoint.setExecutor(pool);
            endpoint.publish(SOAP_URL);
        }
        if (free(REST_PORT)) {
            http(REST_PORT, new RestProvider(), pool);
        }
        if (free(SMTP_PORT)) {
            mail = new GreenMail(new ServerSetup(SMTP_PORT, HOST, ServerSetup.PROTOCOL_SMTP));
            mail.setUser(MAIL_USER, MAIL_USER, MAIL_PASSWORD);
            mail.start();
        }
    }

    /** The mail stand-in, to read what was sent; null when another process runs it. */
    public static GreenMail mail() {
        return mail;
    }

    private static void http(int port, PlainHttpServer.Handler handler, ExecutorService pool) {
        try {
            PlainHttpServer.start(HOST, port, handler, pool);
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo abrir el puerto " + port, e);
        }
    }

    private static boolean free(int port) {
        try (ServerSocket s = new ServerSocket()) {
            s.bind(new InetSocketAddress(HOST, port));
            return true;
        } catch (IOException e) {
            System.out.println("Port " + port + " is taken: its stand-in is taken to be running already.");
            return false;
        }
    }
}
