/*
 * Runs a throwaway HTTP server on the loopback address and sends bridge lanRequest calls to it.
 * The server echoes method, URI, x-token header, Content-Type and body, so each assertion can see
 * exactly what the app sent. lanRequest answers "status\nbody", using 0 with a JSON error when no
 * request was made.
 */
package ke.co.simbicom.app;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Test;

/** A local HTTP server stands in for the DoS computer on the school network. */
public class LanTest extends AppTest {
    HttpServer dos;

    @After public void stop() { if (dos != null) dos.stop(0); }

    String startDos() throws Exception {
        // Port 0 lets the system pick a free port; startDos returns "host:port" as the page would
        // pass it.
        dos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dos.createContext("/", x -> {
            String seen = x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("x-token")
                    + " " + x.getRequestHeaders().getFirst("Content-Type") + " " + new String(x.getRequestBody().readAllBytes());
            byte[] out = seen.getBytes();
            // Only /missing answers 404; every other path answers 200.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        dos.start();
        return "127.0.0.1:" + dos.getAddress().getPort();
    }

    @Test public void postsToTheDosComputer() throws Exception {
        MainActivity.Bridge b = bridge(start());
        String ip = startDos();
        // A bare host:port is accepted, the query is appended after "?", the token becomes x-token
        // and a text body is sent as JSON.
        assertEquals("200\nPOST /api/marks?term=1 s3cret application/json {\"mark\":71}",
                b.lanRequest(ip, "/api/marks", "s3cret", "term=1", false, "{\"mark\":71}"));
        assertEquals("200\nPOST /api/photo null application/octet-stream photo",
                b.lanRequest("http://" + ip, "/api/photo", "", "", true, b64("photo")));
        // A 404 is still returned with its body rather than as an error.
        assertTrue(b.lanRequest(ip, "/missing", "t", "", false, "{}").startsWith("404\nPOST /missing"));
    }

    @Test public void refusesPublicHostsAndReportsUnreachableComputers() throws Exception {
        MainActivity.Bridge b = bridge(start());
        // A public host name gets status 0 and no request is sent.
        assertEquals("0\n{\"error\":\"Only computers on the school network\"}",
                b.lanRequest("example.com", "/api", "t", "", false, "{}"));
        int closed;
        // Binding and closing a socket yields a port with nothing listening, so the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        assertTrue(b.lanRequest("127.0.0.1:" + closed, "/api", "t", "", false, "{}").startsWith("0\n{\"error\":\"Cannot reach the DoS computer"));
    }
}
