package com.melvebex.qqspeak.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LogicTest {
    private HttpServer server;

    /** Reached through the proxy setting: /go redirects to z.qq.com with a sid, which answers with its method. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/go")) {
                exchange.getResponseHeaders().set("Location", "http://z.qq.com/index.jsp?g_f=1&sid=ZSID");
                // A length of -1 sends no body, since the redirect carries only its Location
                // header.
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] body = (exchange.getRequestMethod() + " 你好").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // As a plain HTTP proxy this server receives Logic's requests with absolute URIs, and
        // getPath still yields /go or /index.jsp from them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void httpPostFollowsOneRedirectAndKeepsTheZoneSid() {
        // The POST to /go receives the 302. The redirect is followed once, and the reply "POST 你好"
        // shows the follow-up request was still a POST.
        assertEquals("POST 你好", new Logic().httpPost("http://w.qq.com/go"));
        assertEquals("ZSID", Logic.loginSid);
        assertEquals("http://z.qq.com/index.jsp?g_f=1&sid=ZSID", Logic.loginQzoneUrl);
        // An empty URL, and then a server that has been stopped, each give null rather than
        // throwing.
        assertNull(new Logic().httpPost(""));
        server.stop(0);
        assertNull(new Logic().httpPost("http://w.qq.com/go"));
    }

    @Test
    public void httpGetAndTheTextHelpers() {
        Logic logic = new Logic();
        assertEquals("GET 你好", logic.httpGet("http://w.qq.com/page"));
        // 600 three-byte characters plus two ASCII letters make 1802 bytes, so readStream must
        // return the text intact across however many reads it takes.
        String text = "ab" + "你好".repeat(300);
        assertEquals(text, Logic.readStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        // subString returns the text between the two markers, and null when they are absent.
        assertEquals("b", logic.subString("a<b>c", "<", ">"));
        assertNull(logic.subString("abc", "<", ">"));
        assertEquals("iPhone 6 Plus", Logic.getPhoneModel(2));
    }

    /** The sign-in page answers through a CONNECT tunnel, setting a cookie with an HttpOnly flag. */
    @Test
    public void signInOverTlsSkipsACookieFlagWithNoValue() throws Exception {
        // This proxy serves a single connection on its own thread. It consumes the CONNECT
        // request, answers 200, then turns the same socket into the TLS server end.
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        new Thread(() -> {
            try (Socket plain = proxy.accept()) {
                BufferedReader connect = new BufferedReader(new InputStreamReader(plain.getInputStream()));
                // Skips the CONNECT line and its headers up to the blank line before replying.
                while (!connect.readLine().isEmpty()) {
                }
                plain.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket tls = (SSLSocket) StandInServer.tls().getSocketFactory().createSocket(plain, null, 0, false);
                tls.setUseClientMode(false);
                BufferedReader request = new BufferedReader(new InputStreamReader(tls.getInputStream()));
                int length = 0;
                for (String line; !(line = request.readLine()).isEmpty(); ) {
                    // Keeps the Content-Length value so the form body can be read before
                    // answering. For example, "Content-Length: 42" gives 42, because substring(16)
                    // skips exactly the 16-character prefix.
                    length = line.startsWith("Content-Length: ") ? Integer.parseInt(line.substring(16)) : length;
                }
                request.read(new char[length]);
                // The cookie ends in HttpOnly, an attribute with no =value, and the body "no" is
                // not a success page.
                tls.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: uin=o1; path=/; HttpOnly\r\n"
                        + "Content-Length: 2\r\nConnection: close\r\n\r\nno").getBytes(StandardCharsets.US_ASCII));
                tls.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implements LogicListener and records the name of every callback, so the
        // assertion can require that loginFailed is the only one.
        LogicListener listener = (LogicListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LogicListener.class}, (self, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // The calls list is checked straight after Login returns, so this test relies on the
        // callbacks having run by then.
        new Logic(listener).Login("1", "x");
        assertEquals(List.of("loginFailed"), calls);
        proxy.close();
    }
}
