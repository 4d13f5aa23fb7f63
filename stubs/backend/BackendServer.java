// Replacement for the app's backend, which can't be had: a local HTTP/HTTPS server on the loopback address, reached
// through the JVM's proxy settings for every host the app names (api.app.example, the media hosts, the OSS endpoint).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Lifecycle, proxy front, TLS, routing and the envelope {"retCode","msg","data"}. The proxy front answers
 * {@code CONNECT host:port} and pipes the tunnel to the HttpsServer; any other request (absolute URL in the request
 * line) is piped to the HttpServer. Both servers share one handler: *.aliyuncs.com is the OSS bucket, paths ending in
 * .htm and android.json are the API, everything else is a media GET of a stored object by key.
 */
public final class BackendServer {

    /** Every host the app names (the certificate covers them all). */
    static final String[] HOSTS = {"api.app.example", "api.app-host.example", "api.backend.example",
            "api.sample-host.example", "api.voice-app.example", "media.backend.example", "media-bucket.example",
            "media.example", "share.example", "sharing.app.example", "oss-cn-hangzhou.aliyuncs.com",
            "*.oss-cn-hangzhou.aliyuncs.com", "localhost"};
    static final String MEDIA = "http://media.backend.example/";
    static final Object NONE = new Object();
    private static final List<String> PUBLIC = Arrays.asList("checkcode.htm", "account/login.htm",
            "union_account/login.htm", "union_account/bing_mobile.htm", "android.json", "banner/list.htm",
            "common/alioss/distribute_token.htm", "share/share.htm");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson ENVELOPE = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private static HttpServer http;
    private static HttpsServer https;
    private static ServerSocket front;
    private static SSLContext ssl;
    /** The JVM's trust store settings for this server's certificate. */
    private static final Map<String, String> TRUST = new LinkedHashMap<String, String>();
    /** The access log, as a server keeps one: "METHOD scheme://host/path?query" a request (no bodies). */
    private static final List<String> LOG = new ArrayList<String>();

    private BackendServer() {
    }

    /**
     * Starts the servers and the proxy front once; every call points the JVM's proxy and trust settings at them, as
     * each Robolectric sandbox (one per graphics mode) holds its own server and store.
     */
    public static synchronized void start() {
        if (front != null) {
            point();
            return;
        }
        try {
            InetAddress lo = InetAddress.getLoopbackAddress();
            ssl = tls();
            ThreadFactory daemons = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backend");
                    t.setDaemon(true);
                    return t;
                }
            };
            http = HttpServer.create(new InetSocketAddress(lo, 0), 50);
            https = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer s : new HttpServer[]{http, https}) {
                s.createContext("/", HANDLER);
                s.setExecutor(Executors.newCachedThreadPool(daemons));
                s.start();
            }
            front = new ServerSocket(0, 50, lo);
            final ServerSocket listening = front;
            daemons.newThread(new Runnable() {
                @Override
                public void run() {
                    while (!listening.isClosed()) {
                        try {
                            final Socket client = listening.accept();
                            daemons.newThread(new Runnable() {
                                @Override
                                public void run() {
                                    tunnel(client);
                                }
                            }).start();
                        } catch (IOException e) {
                            // closed by stop()
                        }
                    }
                }
            }).start();
            point();
            synchronized (Store.class) {
                for (Store.Goods g : Store.goods) {
                    Store.objects.put("goods/" + g.id + ".png", picture(new Color(40 * Integer.parseInt(g.id), 90, 160)));
                }
            }
            setLatestVersion(Store.latestVersion, MEDIA + "apk/cengceng-" + Store.latestVersion + ".apk");
            System.out.println("[backend] proxy front on " + front.getLocalSocketAddress());
        } catch (Exception e) {
            throw new IllegalStateException("backend did not start", e);
        }
    }

    private static void point() {
        String host = front.getInetAddress().getHostAddress();
        String port = String.valueOf(front.getLocalPort());
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
        for (Map.Entry<String, String> e : TRUST.entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Android's default verifier checks the certificate's names; the JDK's refuses every host (the OSS SDK asks it).
        HttpsURLConnection.setDefaultHostnameVerifier(okhttp3.internal.tls.OkHostnameVerifier.INSTANCE);
    }

    public static synchronized void stop() {
        if (front == null) {
            return;
        }
        http.stop(0);
        https.stop(0);
        try {
            front.close();
        } catch (IOException ignored) {
        }
        front = null;
        for (String k : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(k);
        }
    }

    /** The last access log line of a request to the API path key (e.g. "account/login.htm"), or null. */
    public static String lastRequest(String key) {
        synchronized (LOG) {
            for (int i = LOG.size() - 1; i >= 0; i--) {
                if (LOG.get(i).contains(".example/" + key)) {
                    return LOG.get(i);
                }
            }
            return null;
        }
    }

    /** The last SMS code sent to this mobile. */
    public static String lastCode(String mobile) {
        synchronized (Store.class) {
            for (int i = Store.sms.size() - 1; i >= 0; i--) {
                String[] sms = Store.sms.get(i);
                if (sms[0].equals(mobile)) {
                    return sms[2];
                }
            }
            return null;
        }
    }

    /** Acts as Alipay / WeChat reporting the payment out_trade_no as paid. False if unknown or already paid. */
    public static boolean confirmPayment(String outTradeNo) {
        synchronized (Store.class) {
            return Store.confirm(outTradeNo);
        }
    }

    /** The operator's switch: while on, android.json says is_show "0" and a client gives gifts from the balance without the pay password. */
    public static void setGiftsDirect(boolean direct) {
        synchronized (Store.class) {
            Store.giftsDirect = direct;
        }
    }

    /** Publishes a release: android.json names it and the APK is served at apkUrl. */
    public static void setLatestVersion(String version, String apkUrl) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\r\nImplementation-Version: " + version + "\r\n").getBytes("UTF-8"));
            zip.close();
            synchronized (Store.class) {
                Store.latestVersion = version;
                Store.apkUrl = apkUrl;
                Store.objects.put(URI.create(apkUrl).getPath().substring(1), bytes.toByteArray());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- request model ----

    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static final class Req {
        final Map<String, String> params;
        String msg = "操作成功";
        private Store.Account me;

        Req(Map<String, String> params) {
            this.params = params;
        }

        /** A parameter, or null when missing, empty or "null" (= leave unchanged). */
        String p(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() || "null".equals(v) ? null : v;
        }

        String need(String name) throws Fail {
            String v = p(name);
            if (v == null) {
                throw new Fail("10001", "缺少参数" + name);
            }
            return v;
        }

        Store.Account me() throws Fail {
            if (me == null) {
                String token = p("accessToken");
                me = token == null ? null : Store.tokens.get(token);
                if (me == null) {
                    throw new Fail("40001", "登录已失效，请重新登录");
                }
            }
            return me;
        }

        /** The requested page (0-based, 10 a page), or the whole list when pageNum is absent. */
        <T> List<T> page(List<T> all) {
            String v = p("pageNum");
            if (v == null) {
                return all;
            }
            int from = Math.min(all.size(), Integer.parseInt(v) * 10);
            return all.subList(from, Math.min(all.size(), from + 10));
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    // ---- HTTP ----

    private static final HttpHandler HANDLER = new HttpHandler() {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                URI uri = ex.getRequestURI();
                String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host")).split(":")[0];
                String key = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
                synchronized (LOG) {
                    LOG.add(ex.getRequestMethod() + (ex instanceof HttpsExchange ? " https://" : " http://") + host + "/" + key
                            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                }
                if (host.endsWith("aliyuncs.com")) {
                    oss(ex, host, key);
                } else if (key.endsWith(".htm") || key.equals("android.json")) {
                    api(ex, key);
                } else {
                    object(ex, key);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", "server error".getBytes("UTF-8"));
            } finally {
                ex.close();
            }
        }
    };

    private static void api(HttpExchange ex, String key) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        form(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = read(ex.getRequestBody());
        if (body.length > 0 && (type == null || type.contains("urlencoded"))) {
            form(new String(body, "UTF-8"), params);
        }
        Req r = new Req(params);
        JsonObject env = new JsonObject();
        synchronized (Store.class) {
            try {
                if (!PUBLIC.contains(key)) {
                    r.me();
                }
                Object data = route(key, r);
                env.addProperty("retCode", "0");
                env.addProperty("msg", r.msg);
                env.add("data", data == null ? JsonNull.INSTANCE : GSON.toJsonTree(data));
            } catch (Fail f) {
                env.addProperty("retCode", f.code);
                env.addProperty("msg", f.getMessage());
                env.add("data", JsonNull.INSTANCE);
            } catch (NumberFormatException e) {
                env.addProperty("retCode", "10001");
                env.addProperty("msg", "参数格式错误");
                env.add("data", JsonNull.INSTANCE);
            }
        }
        send(ex, 200, "application/json;charset=utf-8", ENVELOPE.toJson(env).getBytes("UTF-8"));
    }

    private static Object route(String key, Req r) throws Fail {
        if (key.equals("android.json")) {
            return map("version", Store.latestVersion, "updateTitle", "发现新版本 " + Store.latestVersion,
                    "updateContent", "蹭蹭 " + Store.latestVersion + " 已发布，请下载更新。",
                    "downloadUrl", Store.apkUrl, "is_show", Store.giftsDirect ? "0" : "1");
        }
        if (key.equals("common/alioss/distribute_token.htm")) {
            String ak = "STS." + Store.token();
            Store.ossKeys.add(ak);
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return map("accessKeyId", ak, "accessKeySecret", Store.token(), "securityToken", Store.token(),
                    "expiration", iso.format(new Date(System.currentTimeMillis() + 3600 * 1000L)));
        }
        Object data = UserApi.handle(key, r);
        if (data == NONE) {
            data = OrderApi.handle(key, r);
        }
        if (data == NONE) {
            data = MoneyApi.handle(key, r);
        }
        if (data == NONE) {
            throw new Fail("10001", "接口不存在：" + key);
        }
        return data;
    }

    /** The OSS bucket: PUT /key stores an upload signed with an issued STS key, GET serves it. */
    private static void oss(HttpExchange ex, String host, String key) throws IOException {
        if (host.equals("oss-cn-hangzhou.aliyuncs.com")) {
            key = key.substring(key.indexOf('/') + 1);
        }
        String requestId = Store.token().toUpperCase();
        ex.getResponseHeaders().set("x-oss-request-id", requestId);
        if (!"PUT".equals(ex.getRequestMethod())) {
            object(ex, key);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the access key id in the Authorization header is checked against the issued STS
        // keys, and the signature after the last colon is ignored, unlike OSS, which rejects a PUT
        // whose signature does not match.
        String ak = auth != null && auth.startsWith("OSS ") && auth.lastIndexOf(':') > 4 ? auth.substring(4, auth.lastIndexOf(':')) : null;
        byte[] body = read(ex.getRequestBody());
        boolean known;
        synchronized (Store.class) {
            known = Store.ossKeys.contains(ak);
            if (known) {
                Store.objects.put(key, body);
            }
        }
        if (!known) {
            send(ex, 403, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>InvalidAccessKeyId</Code>"
                    + "<Message>The OSS Access Key Id you provided does not exist in our records.</Message><RequestId>"
                    + requestId + "</RequestId><HostId>" + host + "</HostId></Error>").getBytes("UTF-8"));
            return;
        }
        ex.getResponseHeaders().set("ETag", "\"" + Store.md5(new String(body, "ISO-8859-1")) + "\"");
        ex.sendResponseHeaders(200, -1);
    }

    /** GET of a stored object by key (media hosts, OSS bucket, APK, gift pictures). */
    private static void object(HttpExchange ex, String key) throws IOException {
        byte[] data;
        synchronized (Store.class) {
            data = Store.objects.get(key);
        }
        if (data == null) {
            send(ex, 404, "text/plain", ("no object " + key).getBytes("UTF-8"));
        } else {
            String type = URLConnection.guessContentTypeFromName(key);
            send(ex, 200, type != null ? type : key.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream", data);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void form(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] picture(Color color) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- proxy front ----

    /** Reads the first request line; CONNECT gets a tunnel to the HttpsServer, anything else goes to the HttpServer. */
    private static void tunnel(final Socket client) {
        try {
            InputStream in = client.getInputStream();
            String line = readLine(in);
            final Socket server;
            if (line.startsWith("CONNECT ")) {
                while (!readLine(in).isEmpty()) {
                    // skip the CONNECT headers
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                server = new Socket(https.getAddress().getAddress(), https.getAddress().getPort());
            } else if (!line.isEmpty()) {
                server = new Socket(http.getAddress().getAddress(), http.getAddress().getPort());
                server.getOutputStream().write((line + "\r\n").getBytes("ISO-8859-1"));
            } else {
                client.close();
                return;
            }
            Thread back = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        copy(server.getInputStream(), client.getOutputStream());
                    } catch (IOException ignored) {
                    }
                    close(server);
                    close(client);
                }
            }, "backend-pipe");
            back.setDaemon(true);
            back.start();
            try {
                copy(in, server.getOutputStream());
                server.shutdownOutput();
            } catch (IOException ignored) {
                close(server);
            }
        } catch (IOException e) {
            close(client);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // ---- TLS ----

    /** A fresh keystore from keytool (SAN = every host), and a trust store holding its certificate. */
    private static SSLContext tls() throws Exception {
        File dir = Files.createTempDirectory("backend-tls").toFile();
        File keys = new File(dir, "server.p12");
        File trust = new File(dir, "trust.p12");
        String pass = Store.token();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) {
            san.append(san.length() > 4 ? ",dns:" : "dns:").append(h);
        }
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        Process p = new ProcessBuilder(keytool.exists() ? keytool.getPath() : "keytool", "-genkeypair", "-alias", "backend",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=api.app.example", "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", pass, "-keypass", pass)
                .redirectErrorStream(true).start();
        String out = new String(read(p.getInputStream()), "UTF-8");
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(keys);
        ks.load(in, pass.toCharArray());
        in.close();
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("backend", ks.getCertificate("backend"));
        FileOutputStream fos = new FileOutputStream(trust);
        ts.store(fos, pass.toCharArray());
        fos.close();
        TRUST.put("javax.net.ssl.trustStore", trust.getPath());
        TRUST.put("javax.net.ssl.trustStorePassword", pass);
        TRUST.put("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }
}
