/*
 * Checks what Comms.postData delivers to an HttpServer on a loopback port, in two forms. The
 * default form sends a v3 path segment, the added headers and the raw body. The legacy form,
 * switched on through IS_USE_LEGACY_HTTP_URL_CONNECTION_REF, sends another segment, no added
 * header and a body framed by writeUTF. The server's handler stores the path, the X-Test header
 * and the body in atomic references, which the test thread reads after each call.
 */
package com.ixmefen.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

/** Comms' event POST, in its current and legacy forms, against a loopback server. */
public class CommsTest {

    private HttpServer server;
    private final AtomicReference<String> path = new AtomicReference<String>();
    private final AtomicReference<String> header = new AtomicReference<String>();
    private final AtomicReference<byte[]> body = new AtomicReference<byte[]>();

    private String startServer(final byte[] reply) throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 selects the default. The
        // URL returned is built from the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                path.set(exchange.getRequestURI().getPath());
                header.set(exchange.getRequestHeaders().getFirst("X-Test"));
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Reads the request body one byte at a time until end of stream, so the whole
                // posted payload is captured.
                for (int b; (b = in.read()) != -1; ) {
                    bytes.write(b);
                }
                body.set(bytes.toByteArray());
                // Declares the exact length of the reply before writing it, so the client receives
                // a fixed-length response.
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The legacy switch and the added headers are set through static calls. They are reset
        // after every test, even a failing one, so that they cannot carry into the next test.
        Comms.IS_USE_LEGACY_HTTP_URL_CONNECTION_REF.set(false);
        Comms.clearAllAdditionalHeaders();
    }

    @Test
    public void postsTheCurrentAndTheLegacyForm() throws Exception {
        Comms comms = new Comms(OperationalMode.LIVE, Comms.Protocol.VERSION3_COMMS);
        String url = startServer("{\"ok\":1}".getBytes("UTF-8"));
        Comms.addAdditionalHeader("X-Test", "yes");

        assertEquals("{\"ok\":1}", comms.postData(url, "0042", 7, "z=1_2_k&y=data"));
        // The path joins the second and third postData arguments, then the protocol's segment (v3
        // here), then postEvent.
        assertEquals("/0042/7/v3/postEvent/", path.get());
        assertEquals("yes", header.get());
        assertArrayEquals("z=1_2_k&y=data".getBytes("UTF-8"), body.get());
        server.stop(0);

        // The reply is framed by writeUTF as a two-byte length followed by modified UTF-8. In
        // legacy mode postData is expected to return the unframed string.
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        new DataOutputStream(framed).writeUTF("reply");
        url = startServer(framed.toByteArray());
        Comms.IS_USE_LEGACY_HTTP_URL_CONNECTION_REF.set(true);

        assertEquals("reply", comms.postData(url, "0042", 7, "z=1_2_k&y=data"));
        assertEquals("/0042/7/AHWFUEOQ/postEvent/", path.get());
        assertEquals(null, header.get());
        // In legacy form the request body itself is expected to be writeUTF-framed, so it is read
        // back with readUTF.
        assertEquals("z=1_2_k&y=data", new DataInputStream(new java.io.ByteArrayInputStream(body.get())).readUTF());
    }
}
