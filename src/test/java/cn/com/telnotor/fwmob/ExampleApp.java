/*
 * Runs the SDK once from start to stop under Robolectric and prints what happens. It simulates
 * Wi-Fi and starts the service with the key from the key system property. It waits for the HTTP
 * status to move past Init, then fetches one accelerated URL and one direct URL through the
 * service's proxy, and finally stops the service. Nothing is asserted; all output, platform logs
 * included, goes to stdout.
 */
package cn.com.telnotor.fwmob;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The example app (Robolectric is its host). Start the stand-ins first, see README.
 * -Dkey=... picks the dev key (default demo-key).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Written by the callback and read by the waiting loop, hence volatile.
     */
    volatile FWMobServiceStatus httpStatus;
    final FWMobServiceStatusCallback callback = new FWMobServiceStatusCallback() {
        public void didGetHttpServiceStatus(FWMobServiceStatus status) {
            httpStatus = status;
            System.out.println("HTTP status: " + status);
        }

        public void didGetTcpServiceStatus(FWMobServiceStatus status) {
            System.out.println("TCP status: " + status);
        }
    };

    @Test
    public void run() throws Exception {
        // Sends Robolectric's captured Log output to stdout alongside the prints.
        ShadowLog.stream = System.out;
        FWMobServiceTest.network(android.net.ConnectivityManager.TYPE_WIFI, 0, "WIFI");
        FWMobService.enableDebug(true);
        FWMobService.setServiceCallback(callback);
        FWMobService.startService(RuntimeEnvironment.getApplication(), System.getProperty("key", "demo-key"));
        // Up to 100 rounds of about 100 ms, roughly ten seconds; each round idles the main looper
        // so queued work such as status callbacks can run.
        for (int i = 0; i < 100 && (httpStatus == null || httpStatus == FWMobServiceStatus.FWMobServiceStatusInit); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // On any other status, e.g. Failed or still Init after the wait, the fetches are skipped
        // but the service is still stopped.
        if (httpStatus == FWMobServiceStatus.FWMobServiceStatusSuccessful) {
            fetch("http://acc.origin.example:8000/hello.txt");
            fetch("http://plain.origin.example:8000/hello.txt");
        }
        FWMobService.stopService();
        System.out.println("isHttpServiceRunning: " + FWMobService.isHttpServiceRunning());
    }

    static void fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(FWMobService.getHttpProxy());
        // Codes of 400 and above only have an error stream, so reading getInputStream would throw.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        System.out.println(url + " -> " + c.getResponseCode() + " " + body);
    }
}
