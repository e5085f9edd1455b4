/*
 * Stand-in for the QQ sign-in service (my.imtt.qq.com) and the QZone upload and mood services
 * (up.qzone.com, m.qzone.com), and for AMap's address lookup (restapi.amap.com), which holds no
 * map and names the latitude and longitude it is sent, first shifted into AMap's coordinates when
 * they are sent as GPS ones (coordsys=gps). An HTTP and HTTPS server on 127.0.0.1 that the app
 * reaches through the JVM's proxy settings (http.proxyHost, http.proxyPort and the https ones, which
 * it tunnels), so the app's URLs stay as written. Its certificate, in standin.p12 beside it, names
 * my.imtt.qq.com; the tests' JVM trusts it (javax.net.ssl.trustStore in pom.xml). It holds the
 * accounts given at its start, answers in the forms that Logic parses, gzipped when the request
 * accepts gzip, and keeps the pictures and moods it is sent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements HttpHandler {
    private static final String LOGIN = "https://my.imtt.qq.com/weblogin/mttlogin/";
    private static final String VERIFY = "https://my.imtt.qq.com/weblogin/mttlogin/verify";
    private static final String CODE_IMAGE = "http://my.imtt.qq.com/weblogin/verify.gif";
    private static final String UPLOAD = "http://up.qzone.com/cgi-bin/upload/cgi_upload_pic_v2";
    private static final String PUBLISH = "http://m.qzone.com/mood/publish_mood";
    private static final String REGEO = "http://restapi.amap.com/v3/geocode/regeo";
    private static final String WRONG_PASSWORD = "登录密码错误，请检查字母大小写是否正确，确认后请重试";

    private static final char[] KEY_PASSWORD = "standin".toCharArray();

    private final ServerSocket front;
    private final HttpServer server;
    private final HttpsServer secure;
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> needCode = new HashSet<>();
    private final Map<String, String> sessions = new HashMap<>();   // sid -> QQ number
    private final Map<String, String[]> codes = new HashMap<>();    // token -> {QQ number, code}
    private final Map<String, String[]> pictures = new HashMap<>(); // MD5 -> {width, height}
    private final List<Map<String, String>> moods = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private String lastCode;

    /** Starts on the given port (0 for a free one) with accounts given as QQ number, password pairs. */
    public StandInServer(int port, String... accounts) throws IOException {
        for (int i = 0; i + 1 < accounts.length; i += 2) {
            passwords.put(accounts[i], accounts[i + 1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        secure.createContext("/", this);
        secure.start();
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread proxy = new Thread(this::accept, "stand-in proxy");
        proxy.setDaemon(true);
        proxy.start();
    }

    /** A server context holding the certificate that names my.imtt.qq.com. */
    public static SSLContext tls() throws IOException {
        try (InputStream in = new FileInputStream("stubs/standin/standin.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_PASSWORD);
            KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
            factory.init(keys, KEY_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Points the JVM's proxy settings, for http and https, at this server. */
    public void useAsProxy() {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(front.getLocalPort()));
        }
    }

    public void stop() {
        server.stop(0);
        secure.stop(0);
        try {
            front.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The proxy: a CONNECT request is tunnelled to the HTTPS server, any other goes on to the HTTP one. */
    private void accept() {
        while (true) {
            try {
                Socket client = front.accept();
                new Thread(() -> tunnel(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            String first = line(in);
            boolean connect = first.startsWith("CONNECT ");
            // An ordinary HTTP proxy connects to the host and port a request names. Here the
            // target depends only on whether the request is a CONNECT: the named host is never
            // read, so requests for any host end up at this server.
            InetSocketAddress target = (connect ? secure : server).getAddress();
            try (Socket upstream = new Socket(target.getAddress(), target.getPort())) {
                if (connect) {
                    while (!line(in).isEmpty()) {
                        // the CONNECT request's headers
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    upstream.getOutputStream().write((first + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                new Thread(() -> copy(in, upstream)).start();
                copy(upstream.getInputStream(), client);
            }
        } catch (IOException e) {
            // the client or the server closed the connection
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    private static void copy(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    /** The code of the latest verify code page. */
    public synchronized String getLastCode() {
        return lastCode;
    }

    public synchronized List<Map<String, String>> getMoods() {
        return new ArrayList<>(moods);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String url = (exchange instanceof HttpsExchange ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), form);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), form);
        byte[] body;
        synchronized (this) {
            switch (url) {
                case LOGIN:
                    body = login(form.get("qq"), form.get("pwd"));
                    break;
                case VERIFY:
                    body = verify(form.get("token"), form.get("verify"));
                    break;
                case CODE_IMAGE:
                    body = codeImage(form.get("token"));
                    break;
                case UPLOAD:
                    body = "1".equals(form.get("preupload")) ? upload(form) : preupload(form);
                    break;
                case PUBLISH:
                    body = publish(form);
                    break;
                case REGEO:
                    body = regeo(form.get("location"), form.get("coordsys"));
                    break;
                default:
                    body = null;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] login(String qq, String pwd) {
        if (pwd == null || !pwd.equals(passwords.get(qq))) {
            needCode.add(qq);
            return page(WRONG_PASSWORD);
        }
        return needCode.contains(qq) ? codePage(qq) : success(qq);
    }

    private byte[] verify(String token, String code) {
        String[] pending = codes.remove(token);
        if (pending == null) {
            return page("验证码已失效，请重新登录");
        }
        if (!pending[1].equalsIgnoreCase(code)) {
            return codePage(pending[0]);
        }
        needCode.remove(pending[0]);
        return success(pending[0]);
    }

    private byte[] success(String qq) {
        String sid = newToken(12);
        sessions.put(sid, qq);
        String link = "http://my.imtt.qq.com/c/?sid=" + sid;
        return page("登录成功<card ontimer=\"" + link + "\"><a href=\"" + link + "\">进入</a></card>");
    }

    private byte[] codePage(String qq) {
        String token = newToken(8);
        lastCode = String.valueOf(1000 + random.nextInt(9000));
        codes.put(token, new String[]{qq, lastCode});
        return page("请输入下面的验证码<form action=\"" + VERIFY + "\" method=\"post\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + token + "\"/>"
                + "<input type=\"text\" name=\"verify\"/><input type=\"submit\" value=\"登录\"/></form>"
                + "<img src=\"" + CODE_IMAGE + "?token=" + token + "\">");
    }

    private byte[] codeImage(String token) throws IOException {
        String[] pending = codes.get(token);
        if (pending == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(64, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 24);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 18));
        g.drawString(pending[1], 8, 19);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    private boolean live(String uin, String sid) {
        return uin != null && uin.equals(sessions.get(sid));
    }

    private byte[] upload(Map<String, String> form) throws IOException {
        if (!live(form.get("uin"), form.get("sid"))) {
            return utf8("{\"ret\":-100,\"msg\":\"请先登录\"}");
        }
        byte[] data = Base64.getMimeDecoder().decode(form.getOrDefault("picture", ""));
        String md5;
        try {
            md5 = hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        pictures.put(md5, new String[]{form.get("hd_width"), form.get("hd_height")});
        return utf8("_Callback({\"filelen\" : " + data.length + ", \"filemd5\" : \"" + md5 + "\"});");
    }

    private byte[] preupload(Map<String, String> form) {
        String uin = form.get("uin");
        if (!live(uin, form.get("sid"))) {
            return utf8("{\"ret\":-100,\"msg\":\"请先登录\"}");
        }
        StringBuilder list = new StringBuilder();
        for (String md5 : form.getOrDefault("md5", "").split("\\|")) {
            String[] size = pictures.getOrDefault(md5, new String[]{"0", "0"});
            list.append(list.length() == 0 ? "" : ",").append("{\"picinfo\":{\"albumid\":\"")
                    .append(pictures.containsKey(md5) ? "mood_" + uin : "null")
                    .append("\",\"lloc\":\"").append(md5).append("\",\"sloc\":\"").append(md5)
                    .append("\",\"type\":\"1\",\"height\":\"").append(size[1])
                    .append("\",\"width\":\"").append(size[0]).append("\"}}");
        }
        return utf8("_Callback([" + list + "]);");
    }

    private byte[] publish(Map<String, String> form) {
        String uin = form.get("res_uin");
        if (!live(uin, form.get("sid"))) {
            return utf8("{\"code\":-3000,\"message\":\"请先登录\"}");
        }
        List<String> held = new ArrayList<>();
        for (String item : form.getOrDefault("richval", "").trim().split(" ")) {
            String[] parts = item.split(",");
            if (parts.length > 1 && pictures.containsKey(parts[1])) {
                held.add(parts[1]);
            }
        }
        Map<String, String> mood = new LinkedHashMap<>();
        mood.put("uin", uin);
        for (String key : new String[]{"content", "source_name", "is_winphone", "lat", "lon"}) {
            mood.put(key, form.get(key));
        }
        mood.put("pictures", String.join(",", held));
        moods.add(mood);
        System.out.println("published mood: " + mood);
        return utf8("{\"code\":0,\"message\":\"\",\"tid\":\"" + moods.size() + "\"}");
    }

    private static byte[] regeo(String location, String coordsys) {
        String[] lonLat = location == null ? new String[0] : location.split(",");
        if (lonLat.length != 2) {
            return null;
        }
        if ("gps".equals(coordsys)) {
            double[] shifted = gpsToAmap(Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1]));
            lonLat = new String[]{String.format(Locale.ROOT, "%.6f", shifted[0]), String.format(Locale.ROOT, "%.6f", shifted[1])};
        }
        return utf8("{\"status\":\"1\",\"info\":\"OK\",\"infocode\":\"10000\",\"regeocode\":{\"formatted_address\":\""
                + "纬度" + lonLat[1] + " 经度" + lonLat[0] + "\",\"addressComponent\":{}}}");
    }

    /** The published WGS-84 to GCJ-02 offset that AMap's coordinates carry, as {lon, lat}. */
    private static double[] gpsToAmap(double lon, double lat) {
        double a = 6378245.0, ee = 0.00669342162296594323, x = lon - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI, magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        dLat = dLat * 180.0 / (a * (1 - ee) / (magic * Math.sqrt(magic)) * Math.PI);
        dLon = dLon * 180.0 / (a / Math.sqrt(magic) * Math.cos(radLat) * Math.PI);
        return new double[]{lon + dLon, lat + dLat};
    }

    private static byte[] page(String body) {
        return utf8("<html><head><meta charset=\"utf-8\"/></head><body>" + body + "</body></html>");
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private String newToken(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
