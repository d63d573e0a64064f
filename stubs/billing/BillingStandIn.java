package billing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Billing stand-in: an HTTP server on 127.0.0.1 in the place of the operator's order service
 * (http://10.0.0.172:80/bizcontrol/OrderSingleGame) to which app.display.OrderClient posts an order.
 * It answers every order unpaid, "hRet=1" with status 1316 (the user has not subscribed); it answers
 * paid, status 1300, only after a test's own call to setPaid(true). It takes no money and calls nothing.
 * Start: java -cp target/classes billing.BillingStandIn [port]   (default port 8090)
 */
public final class BillingStandIn implements HttpHandler {
    public static final String PATH = "/bizcontrol/OrderSingleGame";
    private final HttpServer server;
    private volatile boolean paid;
    /** The body of the last order posted. */
    public volatile String lastOrder;

    /** Listens on 127.0.0.1:port (0: any free port). */
    public BillingStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this);
        server.start();
    }

    /** The address to give the game as -Dbilling.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** For tests only. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        for (int b; (b = in.read()) >= 0; ) {
            body.write(b);
        }
        lastOrder = body.toString("UTF-8");
        byte[] answer = (paid ? "hRet=0\r\nstatus=1300\r\n" : "hRet=1\r\nstatus=1316\r\n").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        BillingStandIn standIn = new BillingStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("billing stand-in (always unpaid): -Dbilling.url=" + standIn.url());
    }
}
