package cn.com.telnotor.fwmob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class FWMobServiceTest {
    static StandIns stubs;
    final List<FWMobServiceStatus> http = new CopyOnWriteArrayList<>();
    final List<FWMobServiceStatus> tcp = new CopyOnWriteArrayList<>();
    final FWMobServiceStatusCallback callback = new FWMobServiceStatusCallback() {
        public void didGetHttpServiceStatus(FWMobServiceStatus s) { http.add(s); }
        public void didGetTcpServiceStatus(FWMobServiceStatus s) { tcp.add(s); }
    };

    @BeforeClass
    public static void startStubs() throws Exception {
        stubs = StandIns.start(new File("stubs"));
    }

    @AfterClass
    public static void stopStubs() {
        stubs.stop();
    }

    @Before
    public void wifi() {
        network(ConnectivityManager.TYPE_WIFI, 0, "WIFI");
    }

    static void network(int type, int subtype, String name) {
        NetworkInfo info = name == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        if (info != null) {
            ReflectionHelpers.setField(info, "mTypeName", name);
        }
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @After
    public void stop() {
        FWMobService.stopService();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    void start(String key) throws Exception {
        FWMobService.setServiceCallback(callback);
        FWMobService.startService(app(), key);
    }

    @Test
    public void startGivesListeningProxyAndSuccessfulStatuses() throws Exception {
        System.out.println("package " + app().getPackageName());
        start("demo-key");
        waitFor(() -> http.contains(FWMobServiceStatus.FWMobServiceStatusSuccessful));
        assertEquals(FWMobServiceStatus.FWMobServiceStatusInit, http.get(0));
        new Socket(FWMobService.getHost(), FWMobService.getPort()).close();
        assertTrue(FWMobService.isHttpServiceRunning());
    }
}
