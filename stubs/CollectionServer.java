/*
 * Stand-in for the collection server, the library's licence authority, which cannot be had here.
 * It answers each configuration request (GET .../v3/appConfigRequest.xml?...) with a config in
 * the form Config.fromXml reads, and always refuses: the session and CSA numbers are negative,
 * so the library marks the app unlicensed and drops its events. It has no event endpoint, since
 * an unlicensed app posts none. Each request it gets is printed.
 *
 * Run: java stubs/CollectionServer.java PORT   (binds to 127.0.0.1:PORT)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CollectionServer {

    /** Session number; CSA number; databaseId_realTimeId_sessionKey; licence id; uvt. */
    static final String REFUSED_CONFIG = "<config>-1;-1;0_0_0;0;0</config>";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", CollectionServer::handle);
        server.start();
        System.out.println("collection server stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        System.out.flush();
        if (!"GET".equals(exchange.getRequestMethod()) || !path.endsWith("/appConfigRequest.xml")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = REFUSED_CONFIG.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
