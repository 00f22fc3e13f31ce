/*
 * Stand-ins for the servers that the SDK talks to and that can't be had here:
 * - the service's authentication API (POST https://api.service.example/api/app/checkService on
 *   port 443), its accounts in stubs/accounts.properties, its certificate and key in stubs/auth.p12
 *   (password standins), which the tests trust;
 * - the CDN edge node: an ordinary HTTP forward proxy on each hs_port of those accounts;
 * - an origin serving the files of stubs/www on port 8000.
 * Names resolve through stubs/hosts: java -Djdk.net.hosts.file=stubs/hosts stubs/StandIns.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {
    public static final int ORIGIN_PORT = 8000;
    public HttpServer auth;
    public HttpServer origin;
    public final List<HttpServer> nodes = new ArrayList<>();
    // remote address of each request the node served, so a reused connection shows
    public final List<InetSocketAddress> nodeClients = Collections.synchronizedList(new ArrayList<>());
    private final Properties accounts = new Properties();

    public static void main(String[] args) throws Exception {
        start(new File("stubs"));
        System.out.println("stand-ins running; Ctrl-C stops them");
    }

    public static StandIns start(File dir) throws IOException {
        StandIns s = new StandIns();
        try (InputStream in = new FileInputStream(new File(dir, "accounts.properties"))) {
            s.accounts.load(in);
        }
        s.auth = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        ((HttpsServer) s.auth).setHttpsConfigurator(new HttpsConfigurator(tls(new File(dir, "auth.p12"))));
        s.auth.createContext("/api/app/checkService", s::checkService);
        s.auth.start();
        for (String key : s.accounts.stringPropertyNames()) {
            Matcher m = Pattern.compile("\"hs_port\"\\s*:\\s*(\\d+)").matcher(key.endsWith(".config") ? s.accounts.getProperty(key) : "");
            if (m.find()) {
                HttpServer node = server(Integer.parseInt(m.group(1)));
                node.createContext("/", s::forward);
                node.start();
                s.nodes.add(node);
            }
        }
        s.origin = server(ORIGIN_PORT);
        s.origin.createContext("/", ex -> serveFile(new File(dir, "www"), ex));
        s.origin.start();
        return s;
    }

    public void stop() {
        auth.stop(0);
        origin.stop(0);
        for (HttpServer node : nodes) {
            node.stop(0);
        }
    }

    private static HttpServer server(int port) throws IOException {
        return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    private static SSLContext tls(File keyStore) throws IOException {
        try (InputStream in = new FileInputStream(keyStore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "standins".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standins".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** Answers AuthTask: a known dev_key and the sign that the app's package gives. */
    private void checkService(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), "UTF-8");
        String devKey = field(body, "dev_key");
        String pkg = devKey == null ? null : accounts.getProperty(devKey + ".package");
        String answer;
        try {
            if (pkg == null) {
                answer = "{\"code\":1001,\"msg\":\"unknown dev_key\"}";
            } else if (!md5(pkg + devKey + field(body, "call_ts") + "SIGN_SALT_PLACEHOLDER").equals(field(body, "sign"))) {
                answer = "{\"code\":1002,\"msg\":\"wrong sign\"}";
            } else {
                String config = accounts.getProperty(devKey + ".config");
                answer = "{\"code\":0,\"msg\":\"" + config.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        System.out.println("auth: dev_key=" + devKey + " -> " + answer.substring(0, answer.indexOf(',')) + "}");
        byte[] out = answer.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The node: fetches a proxy-form request from its origin and relays it by its framing. */
    private void forward(HttpExchange ex) throws IOException {
        nodeClients.add(ex.getRemoteAddress());
        String method = ex.getRequestMethod();
        HttpURLConnection c = (HttpURLConnection) new URL(ex.getRequestURI().toString()).openConnection(Proxy.NO_PROXY);
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        // Request headers are copied except the hop-by-hop ones, Host and Content-Length, because
        // HttpURLConnection sets Host and Content-Length itself from the URL and the body. Unlike
        // an ordinary HTTP forward proxy, which must add a Via header, this node adds none to the
        // request or to the response.
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getKey().matches("(?i)connection|proxy-connection|keep-alive|host|content-length")) {
                c.setRequestProperty(h.getKey(), String.join(", ", h.getValue()));
            }
        }
        byte[] reqBody = readAll(ex.getRequestBody());
        if (reqBody.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(reqBody);
        }
        int code = c.getResponseCode();
        System.out.println("node: " + method + " " + ex.getRequestURI() + " from " + ex.getRemoteAddress() + " -> " + code);
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if (h.getKey() != null && !h.getKey().matches("(?i)transfer-encoding|connection|keep-alive|content-length|date")) {
                ex.getResponseHeaders().put(h.getKey(), h.getValue());
            }
        }
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        long length = c.getContentLengthLong();
        if (method.equals("HEAD") || code == 204 || code == 304 || in == null) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, length > 0 ? length : length == 0 ? -1 : 0);
            in.transferTo(ex.getResponseBody());
        }
        if (in != null) {
            in.close();
        }
        ex.close();
    }

    private static void serveFile(File root, HttpExchange ex) throws IOException {
        File f = new File(root, ex.getRequestURI().getPath());
        System.out.println("origin: " + ex.getRequestMethod() + " " + ex.getRequestURI());
        if (!f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            ex.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = Files.readAllBytes(f.toPath());
            ex.getResponseHeaders().set("Content-Type", f.getName().endsWith(".txt") ? "text/plain" : "application/octet-stream");
            ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
