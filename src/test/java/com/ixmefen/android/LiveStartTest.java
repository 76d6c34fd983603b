/*
 * Starts the library in LIVE mode against a collection server run as a separate process from
 * stubs/CollectionServer.java. It then checks the query of the config request the library sends,
 * and that after the server refuses, later events are dropped rather than sent. startStub launches
 * the process and returns its base URL. A daemon thread turns each output line from the process
 * into an entry of the requests queue, which the test polls. stopStub destroys the process after
 * every test.
 */
package com.ixmefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixmefen.util.ControlType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** A LIVE start against the collection server stand-in in stubs/, which always refuses. */
public class LiveStartTest extends HostTestCase {

    private Process server;
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

    private String startStub() throws Exception {
        int port;
        // Binding to port 0 lets the OS choose a free port; the socket is closed once the port
        // number is read, so the child process can listen on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // This runs the single-file source with the current JVM's own launcher. Merging stderr
        // into stdout means the reader thread sees both streams.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CollectionServer.java", "" + port)
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        // This blocks until the process prints its first line. If that line is not the listening
        // notice, the assertion fails with the line as its message.
        String first = out.readLine();
        assertTrue(first, first.contains("listening"));
        // Every output line after the first is queued as one request for the test to poll.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        requests.add(line);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        // A daemon thread cannot keep the test JVM alive if the process never closes its output.
        reader.setDaemon(true);
        reader.start();
        return "http://127.0.0.1:" + port;
    }

    @After
    public void stopStub() {
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void liveStartIsRefusedAndLaterEventsAreDropped() throws Exception {
        String url = startStub();
        // The URL is passed with a trailing "//", yet the request line is still expected to start
        // with "GET /" followed by four digits.
        AndroidCSA.start(Communications.REAL_TIME, OperationalMode.LIVE, "csaLive", url + "//", activity, false, true, null);
        setConnected(true);

        String request = requests.poll(10, TimeUnit.SECONDS);
        assertTrue(request, request.matches("GET /\\d{4}/v3/appConfigRequest\\.xml\\?.*"));
        Map<String, String> query = new LinkedHashMap<String, String>();
        // The part after '?' is split into pairs, each on its first '=' only, and every value is
        // URL-decoded before the parameters are checked.
        for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals("csaLive", query.get("sj"));
        assertEquals("android", query.get("ut"));
        assertEquals("L", query.get("aE"));
        assertEquals("app://Activity.app", query.get("au"));
        assertEquals("HostApp", query.get("cf"));

        // The refusal is handled off the test thread, so the logger is polled every 20 ms for up
        // to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!logger.calls.contains("unlicensed:app://Activity.app") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(logger.calls.toString(), logger.calls.contains("unlicensed:app://Activity.app"));

        // Once the start is refused, a click is expected to be dropped at once, logged as
        // unlicensedEventDropped, with nothing sent.
        AndroidCSA.sendClickEvent("okButton", "ok", "OK", null, null, ControlType.BUTTON);
        assertTrue(logger.calls.contains("unlicensedEventDropped"));
        assertTrue(logger.dataSent.isEmpty());
    }
}
