// Stand-in for the maker's billing server (loopback only).
// java stubs/BillingServer.java PORT [METHODS] [SERVICE_INFO]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class BillingServer {

    /** The last payment reported to /billing/result. */
    public static volatile String lastResult;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
    }

    public static HttpServer start(int port, String methods, String serviceInfo) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/billing/init", exchange -> reply(exchange, "{\"code\":0"
                + (methods == null ? "" : ",\"availableMethods\":\"" + methods + "\"")
                + (serviceInfo == null ? "" : ",\"customeServiceInfo\":\"" + serviceInfo + "\"") + "}"));
        server.createContext("/billing/result", exchange -> {
            lastResult = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            System.out.println("payment: " + lastResult);
            reply(exchange, "{\"code\":0}");
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
