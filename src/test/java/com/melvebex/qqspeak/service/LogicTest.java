package com.melvebex.qqspeak.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void httpPostFollowsOneRedirectAndKeepsTheZoneSid() {
        assertEquals("POST 你好", new Logic().httpPost("http://w.qq.com/go"));
        assertEquals("ZSID", Logic.loginSid);
        assertEquals("http://z.qq.com/index.jsp?g_f=1&sid=ZSID", Logic.loginQzoneUrl);
        assertNull(new Logic().httpPost(""));
        server.stop(0);
        assertNull(new Logic().httpPost("http://w.qq.com/go"));
    }

    @Test
    public void httpGetAndTheTextHelpers() {
        Logic logic = new Logic();
        assertEquals("GET 你好", logic.httpGet("http://w.qq.com/page"));
        String text = "ab" + "你好".repeat(300);
        assertEquals(text, Logic.readStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        assertEquals("b", logic.subString("a<b>c", "<", ">"));
        assertNull(logic.subString("abc", "<", ">"));
        assertEquals("iPhone 6 Plus", Logic.getPhoneModel(2));
    }
}
