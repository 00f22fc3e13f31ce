/*
 * Exercises the service through its public statics and the internal classes it uses, against the
 * test servers started from the stubs directory. Each test starts from Wi-Fi and fresh servers.
 * tearDown stops the service and restores the static settings the tests change, because the
 * service and ClientConfig keep state in statics shared between tests. Requests go through
 * HttpURLConnection with the service's proxy, or as raw bytes on a socket to the proxy port.
 * RawOrigin serves fixed responses to check how framing, encoding and images are relayed.
 */
package cn.com.telnotor.fwmob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.telnotor.fwmob.client.Carrier;
import cn.com.telnotor.fwmob.client.FWMobHeaderCompressionType;
import cn.com.telnotor.fwmob.client.NetType;
import cn.com.telnotor.fwmob.logger.FWLogLevel;
import cn.com.telnotor.fwmob.utils.StatisticsUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIns;
import unnamed.AccConnection;
import unnamed.AccelerationManager;
import unnamed.AuthCache;
import unnamed.ClientConfig;
import unnamed.Logger;
import unnamed.StringUtil;

/**
 * Each feature of the SDK as an app uses it, against the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class FWMobServiceTest {
    /**
     * ACC's host is in the configured domains, so it goes through a node; PLAIN's host is not and
     * goes direct, as the tests below show.
     */
    static final String ACC = "http://acc.origin.example:8000/hello.txt";
    static final String PLAIN = "http://plain.origin.example:8000/hello.txt";
    /**
     * The exact body served for hello.txt; assertOk expects it byte for byte.
     */
    static final String HELLO = "hello from the origin\n";
    StandIns stubs;
    /**
     * Appended from callbacks while waitFor lambdas iterate them; copy-on-write lists let both
     * happen without ConcurrentModificationException.
     */
    final List<FWMobServiceStatus> http = new CopyOnWriteArrayList<>();
    final List<FWMobServiceStatus> tcp = new CopyOnWriteArrayList<>();
    final FWMobServiceStatusCallback callback = new FWMobServiceStatusCallback() {
        public void didGetHttpServiceStatus(FWMobServiceStatus s) { http.add(s); }
        public void didGetTcpServiceStatus(FWMobServiceStatus s) { tcp.add(s); }
    };

    @Before
    public void setUp() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, 0, "WIFI");
        // Fresh servers per test, so per-test records such as nodeClients start empty.
        stubs = StandIns.start(new File("stubs"));
    }

    @After
    public void tearDown() {
        // Stop first, then reset, so the next test starts with no running service and with the
        // default acceleration, WebP, compression and log settings.
        FWMobService.stopService();
        FWMobService.enableAccelerate(true);
        FWMobService.setDecodeWebp(false);
        FWMobService.setHttpHeaderCompressionType(FWMobHeaderCompressionType.M);
        FWMobService.setLogLevel(FWLogLevel.INFO);
        stubs.stop();
    }

    static void network(int type, int subtype, String name) {
        // A null name means no active network at all, which NetType reports as NONET.
        NetworkInfo info = name == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        if (info != null) {
            // Robolectric's NetworkInfo takes its type name from this private field, so
            // getTypeName returns the given name.
            ReflectionHelpers.setField(info, "mTypeName", name);
        }
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds; the main looper is idled each round so
     * broadcasts and posted callbacks run before the condition is checked.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts with a dev key and waits for the first status after Init (a status is read when it is delivered). */
    FWMobServiceStatus start(String key) throws Exception {
        // Cleared so statuses from an earlier start in the same test cannot satisfy the wait.
        http.clear();
        FWMobService.setServiceCallback(callback);
        FWMobService.startService(app(), key);
        waitFor(() -> http.stream().anyMatch(s -> s != FWMobServiceStatus.FWMobServiceStatusInit));
        // Returns the first status after Init, even if later ones follow.
        return http.stream().filter(s -> s != FWMobServiceStatus.FWMobServiceStatusInit).findFirst().get();
    }

    static HttpURLConnection open(String url, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(FWMobService.getHttpProxy());
        // Redirects are not followed, so a 302 reaches the test as sent.
        c.setInstanceFollowRedirects(false);
        // headers come as name, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        return c;
    }

    static byte[] body(HttpURLConnection c) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // HttpURLConnection throws from getInputStream for codes of 400 and above, so the error
        // stream is read instead; it may be null when there is no body.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) in.transferTo(out);
        return out.toByteArray();
    }

    /** Sends a GET through the proxy and reads its answer up to the close. */
    static String fetch(String url) throws IOException {
        try (Socket s = new Socket(FWMobService.getHost(), FWMobService.getPort())) {
            // Absolute-form target, as a proxy expects, with no Connection header; readAllBytes
            // returns only when the proxy closes the socket, and returns an empty string if it
            // closes without answering.
            s.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nHost: " + new URL(url).getAuthority() + "\r\n\r\n").getBytes());
            return new String(s.getInputStream().readAllBytes());
        }
    }

    static void assertOk(String response) {
        // A 200 status, with the blank line directly before HELLO, means the body is exactly
        // HELLO.
        assertTrue(response, response.startsWith("HTTP/1.1 200") && response.endsWith("\r\n\r\n" + HELLO));
    }

    /** An origin that answers every connection with the same raw response and keeps the last request head. */
    static class RawOrigin extends Thread {
        /**
         * Port 0 picks a free port on loopback.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final byte[] response;
        /**
         * volatile so the test thread sees the head stored by the server thread.
         */
        volatile String request;

        RawOrigin(String head, byte[] body) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(head.getBytes());
            out.write(body);
            response = out.toByteArray();
            // A daemon thread, so an unclosed origin does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        public void run() {
            while (true) {
                try (Socket s = server.accept()) {
                    StringBuilder head = new StringBuilder();
                    while (!head.toString().endsWith("\r\n\r\n")) head.append((char) s.getInputStream().read());
                    // Only the head is stored; any request body is not read.
                    request = head.toString();
                    // The same bytes go out whatever was asked, then the socket closes, which ends
                    // a body that has no length.
                    s.getOutputStream().write(response);
                } catch (IOException e) {
                    // A failed accept or write ends the server thread.
                    return;
                }
            }
        }

        String url() {
            // Uses a host outside the domains, so the proxy goes direct; the port selects this
            // server.
            return "http://plain.origin.example:" + server.getLocalPort() + "/x";
        }
    }

    static byte[] gzip(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are complete before
        // toByteArray.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(s.getBytes());
        }
        return out.toByteArray();
    }

    List<Intent> proxyBroadcasts() {
        // All broadcasts the app sent, in order, keeping only the proxy-change ones.
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> Proxy.PROXY_CHANGE_ACTION.equals(i.getAction())).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void startGivesListeningProxyAndSuccessfulStatuses() throws Exception {
        // A null context or a null key must not start anything, so instance stays null.
        FWMobService.startService(null, "demo-key");
        FWMobService.startService(app(), null);
        assertNull(FWMobService.instance);

        assertEquals(FWMobServiceStatus.FWMobServiceStatusSuccessful, start("demo-key"));
        // Init is reported before the outcome.
        assertEquals(FWMobServiceStatus.FWMobServiceStatusInit, http.get(0));
        assertEquals(FWMobServiceStatus.FWMobServiceStatusSuccessful, tcp.get(tcp.size() - 1));
        // Connecting proves the proxy listens on the reported host and port.
        new Socket(FWMobService.getHost(), FWMobService.getPort()).close();
        // Starting also sets the JVM-wide proxy properties to the local proxy.
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals(String.valueOf(FWMobService.getPort()), System.getProperty("http.proxyPort"));
        // The first proxy broadcast carries a ProxyInfo, so bind was sent.
        assertNotNull(proxyBroadcasts().get(0).getParcelableExtra(Proxy.EXTRA_PROXY_INFO));
        assertTrue(FWMobService.isHttpServiceRunning());
        assertTrue(FWMobService.isTcpServiceRunning());

        // a second start within the authentication's lifetime only fetches the nodes again
        assertEquals(FWMobServiceStatus.FWMobServiceStatusSuccessful, start("demo-key"));
        assertTrue(FWMobService.isHttpServiceRunning());
    }

    @Test
    public void unknownDevKeyFailsAndClearsCachedConfiguration() throws Exception {
        start("demo-key");
        FWMobService.stopService();
        // After a successful start the authentication result persists in this SharedPreferences
        // file.
        SharedPreferences cache = app().getSharedPreferences("FWMOB_AUTH_CACHE", Context.MODE_PRIVATE);
        assertTrue(cache.contains("FWMOB_HS_DOMAIN"));

        start("unknown-key");
        // Both the HTTP and the TCP side end in Failed for a key the auth server rejects.
        waitFor(() -> http.contains(FWMobServiceStatus.FWMobServiceStatusFailed)
                && tcp.get(tcp.size() - 1) == FWMobServiceStatus.FWMobServiceStatusFailed);
        // A failed authentication empties the cached configuration.
        assertTrue(cache.getAll().isEmpty());
        assertFalse(FWMobService.isHttpServiceRunning());
    }

    @Test
    public void cachedConfigurationServesWhenAuthApiIsDown() throws Exception {
        start("demo-key");
        FWMobService.stopService();
        // Stops the auth server so a fresh authentication cannot succeed.
        stubs.auth.stop(0);
        // nothing answers on the auth API's port until it is closed
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
            // The socket is bound but never accepts, so nothing answers and the start has to rely
            // on the cache.
            assertEquals(FWMobServiceStatus.FWMobServiceStatusSuccessful, start("demo-key"));
            // The domains come from the cached configuration.
            assertTrue(ClientConfig.getDomains().contains("acc.origin.example"));
        }
        // After the socket closes, the authentication attempt still ends in Failed, although the
        // cached start already reported Successful.
        waitFor(() -> http.contains(FWMobServiceStatus.FWMobServiceStatusFailed));
    }

    @Test
    public void hostOutsideDomainsGoesStraightToOrigin() throws Exception {
        start("demo-key");
        assertOk(fetch(PLAIN));
        // Origin error codes are relayed, not replaced.
        assertTrue(fetch("http://plain.origin.example:8000/missing").startsWith("HTTP/1.1 404"));
        // An empty nodeClients shows that no request reached a node.
        assertTrue(stubs.nodeClients.isEmpty());
    }

    @Test
    public void hostInDomainsGoesThroughNodeOnOneConnectionAndIsReported() throws Exception {
        start("demo-key");
        assertOk(fetch(ACC));
        assertOk(fetch(ACC));
        assertEquals(2, stubs.nodeClients.size());
        // Two requests recorded by the node, both from the same client, show the node connection
        // was reused.
        assertEquals(stubs.nodeClients.get(0), stubs.nodeClients.get(1));
        // With statistics on, MaaReporter.report logged the accelerated request.
        assertTrue(ShadowLog.getLogsForTag("MaaReporter").stream()
                .anyMatch(l -> l.msg.startsWith("report ") && l.msg.contains("requestUrl=" + ACC)));
    }

    @Test
    public void disabledAccelerationGoesStraightToOrigin() throws Exception {
        start("demo-key");
        // Turned off at run time, after a successful start; tearDown turns it back on.
        FWMobService.enableAccelerate(false);
        assertOk(fetch(ACC));
        assertTrue(stubs.nodeClients.isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void decodeWebpReencodesImageAsItsLabel() throws Exception {
        // Native graphics mode gives Bitmap real WebP and PNG codecs.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00ff00);
        ByteArrayOutputStream webp = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, webp);
        // A WebP body labelled image/png, with its real length.
        RawOrigin origin = new RawOrigin("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: "
                + webp.size() + "\r\n\r\n", webp.toByteArray());
        start("demo-key");
        FWMobService.setDecodeWebp(true);

        HttpURLConnection c = open(origin.url());
        byte[] png = body(c);
        // The proxy rewrote Content-Length to the length of the new body.
        assertEquals(png.length, c.getContentLength());
        // The first four bytes are the PNG signature, so the body was re-encoded as PNG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, decoded.getWidth());
        // The fill colour survives the conversion.
        assertEquals(0xff00ff00, decoded.getPixel(1, 1));

        // with no length the image is read to the connection's end
        Bitmap noise = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the noise image the same on every run; its lossless WebP is asserted
        // to be above 1 KiB.
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < 1600; i++) noise.setPixel(i % 40, i / 40, 0xff000000 | random.nextInt());
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        noise.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, big);
        assertTrue(big.size() > 1024);
        // With no Content-Length, the body ends when RawOrigin closes the connection.
        png = body(open(new RawOrigin("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\n\r\n", big.toByteArray()).url()));
        assertEquals(noise.getPixel(39, 39), BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(39, 39));

        // bytes that don't decode go on as they came
        RawOrigin broken = new RawOrigin("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: 9\r\n\r\n", "not a png".getBytes());
        // Nine bytes that are no image are passed on unchanged.
        assertEquals("not a png", new String(body(open(broken.url()))));
    }

    @Test
    public void headerCompressionAsksForGzipAndInflates() throws Exception {
        byte[] gz = gzip("plain text");
        RawOrigin origin = new RawOrigin("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nContent-Length: "
                + gz.length + "\r\n\r\n", gz);
        start("demo-key");

        // The m compression type makes the proxy ask upstream for gzip and inflate the answer.
        FWMobService.setHttpHeaderCompressionType(FWMobHeaderCompressionType.m);
        HttpURLConnection c = open(origin.url());
        assertEquals("plain text", new String(body(c)));
        // Inflating removes Content-Encoding, so the client does not decode the body again.
        assertNull(c.getHeaderField("Content-Encoding"));
        assertTrue(origin.request.contains("Accept-Encoding: gzip"));

        // With no compression type, the app's own gzip request is honoured and the body is relayed
        // compressed.
        FWMobService.setHttpHeaderCompressionType(null);
        c = open(origin.url(), "Accept-Encoding", "gzip");
        assertArrayEquals(gz, body(c));
        assertEquals("gzip", c.getHeaderField("Content-Encoding"));
    }

    @Test
    public void logLevelDecidesWhatIsLogged() {
        // At WARN, info is dropped and warn is kept.
        FWMobService.setLogLevel(FWLogLevel.WARN);
        Logger.info("T1", "info");
        Logger.warn("T1", "warn");
        assertEquals(1, ShadowLog.getLogsForTag("T1").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("T1").get(0).type);

        // With debug off, even errors are silent.
        FWMobService.enableDebug(false);
        Logger.error("T2", "error");
        assertTrue(ShadowLog.getLogsForTag("T2").isEmpty());
        FWMobService.enableDebug(true);
        // With debug on, a debug message gets through although the level is still WARN.
        Logger.debug("T2", "debug");
        assertEquals(1, ShadowLog.getLogsForTag("T2").size());
    }

    @Test
    public void networkTypeAvailabilityAndConnectivityChanges() throws Exception {
        assertTrue(FWMobService.isNetworkAvailable(app()));
        // A mock net type overrides what the platform reports.
        FWMobService.setMockNetType(NetType.EDGE);
        assertEquals(NetType.EDGE, FWMobService.getNetType());

        start("demo-key");
        network(ConnectivityManager.TYPE_MOBILE, NetType.NETWORK_TYPE_LTE, "MOBILE");
        // The broadcast reaches ProxyHelper's receiver, which reads the network type again.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetType.LTE, FWMobService.getNetType());

        network(0, 0, null);
        assertFalse(FWMobService.isNetworkAvailable(app()));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetType.NONET, FWMobService.getNetType());

        // back online while running: the nodes are checked again
        ClientConfig.setHttpNode("127.0.0.9");
        network(ConnectivityManager.TYPE_WIFI, 0, "WIFI");
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> "127.0.0.1".equals(ClientConfig.getHttpNode()));
    }

    @Test
    public void stopClosesPortAndUnbinds() throws Exception {
        start("demo-key");
        // Read before stopping so the socket's state can be checked afterwards.
        ServerSocket proxy = FWMobService.getServerSocket(FWMobService.instance);
        assertEquals(FWMobService.getPort(), proxy.getLocalPort());
        FWMobService.stopService();
        assertFalse(FWMobService.isHttpServiceRunning());
        // Stopping clears the JVM proxy properties.
        assertNull(System.getProperty("http.proxyHost"));
        List<Intent> broadcasts = proxyBroadcasts();
        // The last proxy broadcast has no ProxyInfo, so unbind was sent.
        assertNull(broadcasts.get(broadcasts.size() - 1).getParcelableExtra(Proxy.EXTRA_PROXY_INFO));
        assertTrue(proxy.isClosed());
    }

    @Test
    public void connectTunnelsBytesBothWays() throws Exception {
        try (ServerSocket echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = echo.accept()) {
                    // Echoes whatever arrives until the client closes.
                    s.getInputStream().transferTo(s.getOutputStream());
                } catch (IOException e) {
                    // the test is over
                }
            }).start();
            start("demo-key");
            try (Socket s = new Socket(FWMobService.getHost(), FWMobService.getPort())) {
                // A read timeout makes a stuck tunnel fail the test instead of hanging it.
                s.setSoTimeout(10000);
                String target = "127.0.0.1:" + echo.getLocalPort();
                s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes());
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // The proxy answers CONNECT with this line and a blank line, then relays raw
                // bytes.
                assertEquals("HTTP/1.1 200 Connection established", in.readLine());
                assertEquals("", in.readLine());
                s.getOutputStream().write("ping\n".getBytes());
                assertEquals("ping", in.readLine());
            }
        }
    }

    @Test
    public void unreachableNodeIsFetchedAgain() throws Exception {
        start("demo-key");
        ClientConfig.setHttpNode("127.0.0.9");
        // When the node cannot be reached, the proxy closes without any answer, so fetch returns
        // "".
        assertEquals("", fetch(ACC));
        // The failure triggers the node listener, which fetches the node again.
        waitFor(() -> "127.0.0.1".equals(ClientConfig.getHttpNode()));
        assertOk(fetch(ACC));
        // Only the request made after the refresh reached a node.
        assertEquals(1, stubs.nodeClients.size());
    }

    // ---- the rules under those features ----

    @Test
    public void responsesAreRelayedByTheirFraming() throws Exception {
        start("demo-key");
        RawOrigin chunked = new RawOrigin("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n",
                "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n".getBytes());
        // HttpURLConnection decodes the relayed chunks and gives the joined body.
        assertEquals("hello world", new String(body(open(chunked.url()))));

        // Bytes after the declared length must not reach the client.
        RawOrigin length = new RawOrigin("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n", "helloEXTRA".getBytes());
        HttpURLConnection c = open(length.url());
        assertEquals("hello", new String(body(c)));
        assertEquals(5, c.getContentLength());
        c = open(length.url());
        // A HEAD answer keeps Content-Length 5 but carries no body, and the method reaches the
        // origin unchanged.
        c.setRequestMethod("HEAD");
        assertEquals(200, c.getResponseCode());
        assertEquals(5, c.getContentLength());
        assertTrue(length.request.startsWith("HEAD "));

        // A 204 has no body, so nothing is read after the head.
        RawOrigin empty = new RawOrigin("HTTP/1.1 204 No Content\r\nContent-Length: 0\r\n\r\n", new byte[0]);
        assertEquals(204, open(empty.url()).getResponseCode());
        RawOrigin redirect = new RawOrigin("HTTP/1.1 302 Found\r\nLocation: /y\r\nContent-Length: 0\r\n\r\n", new byte[0]);
        c = open(redirect.url());
        // The 302 and its Location come through because open does not follow redirects.
        assertEquals(302, c.getResponseCode());
        assertEquals("/y", c.getHeaderField("Location"));
    }

    @Test
    public void domainsMatchByHostOrPrefixAndRatioSamples() throws Exception {
        start("demo-key");
        // A domain entry with a path matches by host-and-path prefix: /hello.txt goes through a
        // node, /missing does not.
        ClientConfig.domains.add("plain.origin.example/hello");
        assertOk(fetch(PLAIN));
        assertEquals(1, stubs.nodeClients.size());
        assertTrue(fetch("http://plain.origin.example:8000/missing").startsWith("HTTP/1.1 404"));
        assertEquals(1, stubs.nodeClients.size());

        // A negative ratio keeps even ACC from being accelerated.
        ClientConfig.acRatio = -1;
        assertOk(fetch(ACC));
        assertEquals(1, stubs.nodeClients.size());
        assertTrue(ClientConfig.shouldSample(100));
        ClientConfig.acRatio = 100;
        // With acRatio 100, testAcc at 50 makes getAcRatio return 0; testAcc is set back to 100
        // afterwards.
        StatisticsUtil.testAcc = 50;
        assertEquals(0, ClientConfig.getAcRatio());
        StatisticsUtil.testAcc = 100;
    }

    @Test
    public void nodeConnectionIsReusedUntilTimeoutOrMaxRequests() throws Exception {
        // A listener that never accepts; connections still complete through its backlog, which is
        // all AccConnection needs here.
        try (ServerSocket node = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            URL url = new URL("http://127.0.0.1:" + node.getLocalPort());
            // With maxRetryTimes at 2, a connection is reused once and its socket is closed on the
            // second release.
            ClientConfig.maxRetryTimes = 2;
            AccConnection first = AccelerationManager.open(url);
            AccelerationManager.release(first);
            assertSame(first, AccelerationManager.open(url));
            AccelerationManager.release(first);
            assertTrue(first.getSocket().isClosed());
            AccConnection second = AccelerationManager.open(url);
            assertNotSame(first, second);

            // A zero keep-alive timeout leaves a released connection unusable, so the next open
            // creates a new one.
            ClientConfig.keepAliveTimeout = 0;
            AccelerationManager.release(second);
            assertNotSame(second, AccelerationManager.open(url));
        } finally {
            // Restores the static configuration and connection pool changed here.
            ClientConfig.reset();
            AccelerationManager.reset();
        }
    }

    @Test
    public void netTypeFromSubtypeAndItsGeneration() {
        // Parallel arrays: each subtype must map to the type at the same index, and that type to
        // the generation at the same index.
        int[] subtypes = {NetType.NETWORK_TYPE_LTE, NetType.NETWORK_TYPE_TD_SCDMA, 16, 1, 3};
        NetType[] types = {NetType.LTE, NetType.TDSCDMA, NetType.NA, NetType.GPRS, NetType.UMTS};
        int[] generations = {4, 3, 3, 2, 3};
        for (int i = 0; i < subtypes.length; i++) {
            network(ConnectivityManager.TYPE_MOBILE, subtypes[i], "MOBILE");
            assertEquals(types[i], NetType.getNetWorkType(app()));
            assertEquals(generations[i], NetType.getGeneration(types[i]));
        }
        network(0, 0, null);
        assertEquals(NetType.NONET, NetType.getNetWorkType(app()));
        // Wi-Fi's generation is reported as 9999.
        assertEquals(9999, NetType.getGeneration(NetType.WIFI));
    }

    @Test
    public void carrierFromSimOperator() {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Each SIM operator code must map to the carrier at the same index.
        String[] codes = {"46000", "46001", "46003", "310260"};
        Carrier[] carriers = {Carrier.CMCC, Carrier.CUCC, Carrier.CTCC, Carrier.NA};
        for (int i = 0; i < codes.length; i++) {
            shadowOf(tm).setSimOperator(codes[i]);
            assertEquals(carriers[i], Carrier.getMobileSP(app()));
        }
    }

    @Test
    public void authCacheReadsBackWhatAuthTaskWrites() {
        ContentValues values = new ContentValues();
        values.put("FWMOB_IS_STAT", true);
        values.put("FWMOB_AC_RATIO", 50);
        // A null string is stored and must read back as null.
        values.put("FWMOB_TS_DOMAIN", (String) null);
        values.put("FWMOB_DOMAINS", StringUtil.joinSet(new HashSet<>(Arrays.asList("a.com", "b.com"))));
        AuthCache cache = new AuthCache(app(), "FWMOB_AUTH_CACHE");
        cache.write(values);

        // A new AuthCache with the same name reads what the first one wrote, so the values do not
        // live only in the first object.
        ContentValues read = new AuthCache(app(), "FWMOB_AUTH_CACHE").read();
        assertTrue(read.getAsBoolean("FWMOB_IS_STAT"));
        assertEquals(Integer.valueOf(50), read.getAsInteger("FWMOB_AC_RATIO"));
        assertNull(read.getAsString("FWMOB_TS_DOMAIN"));
        // Domains go through joinSet and parseSet; their order may differ, so sets are compared.
        assertEquals(new HashSet<>(Arrays.asList("a.com", "b.com")), StringUtil.parseSet(read.getAsString("FWMOB_DOMAINS")));
        // clear removes the written keys.
        cache.clear();
        assertFalse(cache.contains("FWMOB_IS_STAT"));
    }
}
