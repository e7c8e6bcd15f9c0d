/*
 * Tests HttpRequest against a local HttpServer that is started before each test and stopped after
 * it. Its handlers store the last request body, content type and Authorization header in volatile
 * fields, so the test thread sees what the server thread wrote. Tests change status and reply
 * between calls and check the codes that execute, executeXml and Multipartexecute return: the HTTP
 * status when there is a response, -2 when the connection is refused, and other negative codes for
 * a URL with no host. UTF-8 form encoding, Basic credentials, XML parsing of the reply and the
 * content types of multipart file parts are also covered.
 */
package com.lorlalor.ti.module.androidskincheck.webapi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * The server thread reads status and reply on every request, so a test can change them between
     * calls.
     */
    private volatile int status = 200;
    private volatile String reply = "<result><status>ok</status></result>";
    private volatile String received;
    private volatile String receivedType;
    private volatile String authorization;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context takes every path that no more specific context claims, including /api.
        server.createContext("/", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            receivedType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] out = reply.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        // Always answers 401 with a Basic challenge and stores the Authorization header it
        // received, or the text null if there was none.
        server.createContext("/auth", exchange -> {
            authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"api\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + "/auth");
            exchange.sendResponseHeaders(303, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpRequest request(String url) {
        HttpRequest request = new HttpRequest();
        request.setURL(url);
        return request;
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /**
     * Binds a free port and closes the socket on return, which leaves a URL where connections are
     * refused.
     */
    private static String closedUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/api";
        }
    }

    /**
     * The value mixes non-ASCII text with a space, so the UTF-8 percent encoding shows up in the
     * body.
     */
    private static final List<NameValuePair> FORM = List.of(new BasicNameValuePair("comment", "肌 チェック"));

    @Test
    public void executePostsTheFormInUtf8AndGivesTheBodyOrTheStatus() throws Exception {
        reply = "結果 ok";
        HttpRequest request = request(url());
        // The reply is read as UTF-8, and the form goes out URL-encoded with the form content
        // type.
        assertEquals(200, request.execute(FORM));
        assertEquals("結果 ok", request.getResponse());
        assertEquals("comment=" + URLEncoder.encode("肌 チェック", "UTF-8"), received);
        assertTrue(receivedType.startsWith("application/x-www-form-urlencoded"));

        // A non-200 status is returned as it is, and the next call on the same request still
        // succeeds; a refused connection returns -2.
        status = 503;
        assertEquals(503, request.execute(FORM));
        status = 200;
        assertEquals(200, request.execute(FORM));
        assertEquals(-2, request(closedUrl()).execute(FORM));
    }

    @Test
    public void executeOffersItsCredentialsOnlyToTheApiHost() {
        String api = "http://127.0.0.1:" + server.getAddress().getPort();
        // This 401 comes after Basic credentials were sent to the API host.
        assertEquals(401, request(api + "/auth").execute(FORM));
        assertTrue(authorization.startsWith("Basic "));
        // Sent on to another host name, which asks for a password too.
        assertEquals(401, request(api + "/moved").execute(FORM));
        // After the redirect to localhost, the challenge gets no Authorization header, so the
        // handler stored the text null.
        assertEquals("null", authorization);
    }

    @Test
    public void executeXmlGivesAParserOrAnErrorCode() throws Exception {
        HttpRequest request = request(url());
        assertEquals(200, request.executeXml(FORM));
        XmlPullParser parser = request.getXmlPullParser();
        // The first nextTag moves from the start of the document to result, and the second moves
        // to status.
        parser.nextTag();
        parser.nextTag();
        assertEquals("status", parser.getName());
        assertEquals("ok", parser.nextText());
        assertEquals("comment=" + URLEncoder.encode("肌 チェック", "UTF-8"), received);

        status = 404;
        assertEquals(404, request.executeXml(FORM));
        status = 200;
        assertEquals(200, request.executeXml(FORM));
        assertEquals(-2, request(closedUrl()).executeXml(FORM));
        // A URL with no host returns -4 here, while Multipartexecute returns -1 for the same URL.
        assertEquals(-4, request("http:///api").executeXml(FORM));
    }

    /**
     * Finds the part whose filename is fileName and returns the value of the first Content-Type
     * header after it, up to the CRLF.
     */
    private static String partType(String body, String fileName) {
        int part = body.indexOf("filename=\"" + fileName + "\"");
        int type = body.indexOf("Content-Type: ", part) + "Content-Type: ".length();
        return body.substring(type, body.indexOf("\r\n", type));
    }

    @Test
    public void multipartSendsTextAndFilePartsWithTheirTypes() throws Exception {
        List<NameValuePair> files = new java.util.ArrayList<NameValuePair>();
        // The names test type detection: a real extension, a known extension followed by an
        // unknown one, and an unknown extension alone. Each file holds its own name as its
        // content.
        for (String name : new String[] {"face.jpg", "shot.jpg.zz9", "chart.gif.zz9", "notes.weird"}) {
            File file = folder.newFile(name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(name.getBytes(UTF_8));
            }
            files.add(new BasicNameValuePair(name, file.getPath()));
        }
        HttpRequest request = request(url());
        assertEquals(200, request.Multipartexecute(FORM, files));
        assertTrue(receivedType.startsWith("multipart/form-data"));
        assertTrue(received.contains("name=\"comment\""));
        assertTrue(received.contains("肌 チェック"));
        assertTrue(received.contains("notes.weird"));
        // A jpg or gif extension before the unknown trailing one decides the type; a part with
        // neither is sent as image/png.
        assertEquals("image/jpeg", partType(received, "face.jpg"));
        assertEquals("image/jpeg", partType(received, "shot.jpg.zz9"));
        assertEquals("image/gif", partType(received, "chart.gif.zz9"));
        assertEquals("image/png", partType(received, "notes.weird"));
        // The reply to a multipart request is parsed as XML as well.
        request.getXmlPullParser().nextTag();
        assertEquals("result", request.getXmlPullParser().getName());

        status = 500;
        assertEquals(500, request.Multipartexecute(FORM, files));
        status = 200;
        assertEquals(200, request.Multipartexecute(FORM, files));
        assertEquals(-2, request(closedUrl()).Multipartexecute(FORM, files));
        // A URL with no host returns -1 from this method.
        assertEquals(-1, request("http:///api").Multipartexecute(FORM, files));
    }
}
