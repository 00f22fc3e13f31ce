/*
 * Opens a listener on a loopback port chosen by the OS and points the JVM's HTTP proxy properties
 * and a system binder at it, so the app's HTTP traffic reaches that listener, whose accept thread
 * passes each connection to a dispatcher. startService creates the single static instance, opens
 * the socket, binds the proxy, reports the start and asks ClientInfo to initialize, and
 * DefaultInitCallback then sets the HTTP and TCP statuses. Most state is static: the started and
 * bound flags, the port, the app context, a WebView and a weak reference to the status callback.
 * Status changes reach the callback through a Handler message. stopService undoes these steps in
 * reverse and drops the instance, and a one-second daemon started after a successful init
 * re-creates the WebView and rebinds when that field is null.
 */
package cn.com.telnotor.fwmob;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import cn.com.telnotor.fwmob.client.Carrier;
import cn.com.telnotor.fwmob.client.FWMobHeaderCompressionType;
import cn.com.telnotor.fwmob.client.NetType;
import cn.com.telnotor.fwmob.logger.FWLogLevel;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.Set;
import java.util.Timer;

import unnamed.AccelerationManager;
import unnamed.ClientConfig;
import unnamed.ClientInfo;
import unnamed.DaemonTask;
import unnamed.DefaultInitCallback;
import unnamed.Logger;
import unnamed.MaaReporter;
import unnamed.NetworkUtil;
import unnamed.NodeStatusListener;
import unnamed.NodeStatusMonitor;
import unnamed.ProxyAcceptThread;
import unnamed.ProxyBypass;
import unnamed.ProxyHelper;
import unnamed.StatusHandler;
import unnamed.SystemProxyBinder;

public final class FWMobService {

    /**
     * implement this function to get MobService cdn status ;
     *
     * @param callback implement protocol
     */
    public static void setServiceCallback(FWMobServiceStatusCallback callback) {
        // Only a weak reference is kept, so the caller must hold the callback itself, or
        // notifications stop once it is collected; notifying at once delivers the current statuses
        // to the new callback.
        statusCallbackRef = new WeakReference<FWMobServiceStatusCallback>(callback);
        notifyStatusCallback();
    }

    /**
     * get localhost server to set http route
     *
     * @return host address (localhost)
     */
    public static String getHost() {
        // The listener in startLocalProxy is bound to this same loopback address, so the proxy
        // only accepts connections from the device itself.
        return "127.0.0.1";
    }

    /**
     * get the port in which the localhost is listened
     *
     * @return the port number
     */
    public static int getPort() {
        // Zero until startLocalProxy binds the socket, and after stopService it keeps its last
        // value.
        return port;
    }

    public static Proxy getHttpProxy(){

        // For clients that take an explicit proxy; before startService it points at port 0.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getHost(), getPort()));
    }

    /**
     * get current HTTP accelerate status
     *
     * @return {@code true if } HTTP service is running
     */
    public static boolean isHttpServiceRunning() {
        // All three must hold: the listener is open, the proxy properties are bound, and init
        // reported success; between startService and the init callback the status is Init, so this
        // returns false.
        return proxyStarted && proxyBound && instance != null
                && instance.httpStatus == FWMobServiceStatus.FWMobServiceStatusSuccessful;
    }

    /**
     * get current TCP accelerate status
     *
     * @return {@code true} if TCP service is running
     */
    public static boolean isTcpServiceRunning() {
        // Only the TCP status is checked; the local proxy state does not matter here.
        return instance != null && instance.tcpStatus == FWMobServiceStatus.FWMobServiceStatusSuccessful;
    }

    public static void setHttpHeaderCompressionType(FWMobHeaderCompressionType compressionType) {
        ClientConfig.headerCompressionType = compressionType;
    }

    public static FWMobHeaderCompressionType getHeaderCompressionType() {
        return ClientConfig.headerCompressionType;
    }

    /**
     * set true if webp images should be decoded;
     *
     * @param decode whether to decode webp images
     */
    public static void setDecodeWebp(boolean decode) {
        ClientConfig.decodeWebp = decode;
    }

    /**
     * cancel or enable accelerate
     *
     * @param accelerate whether to accelerate
     */
    public static void enableAccelerate(boolean accelerate) {
        // Only sets the flag; the listener and the bound proxy stay as they are.
        ClientConfig.accelerateEnabled = accelerate;
    }

    /**
     * is accelerate enable now
     *
     * @return the current accelerate status
     */
    public static boolean isAccelerateEnable() {
        return ClientConfig.accelerateEnabled;
    }

    public static void enableDebug(boolean debug) {
        // Off maps to DISABLE rather than restoring any earlier level.
        Logger.setLogLevel(debug ? FWLogLevel.VERBOSE : FWLogLevel.DISABLE);
    }

    public static void setLogLevel(FWLogLevel level) {
        Logger.setLogLevel(level);
    }

    public static FWLogLevel getLogLevel() {
        return Logger.getLogLevel();
    }

    public static NetType getNetType() {
        return ClientConfig.getNetType();
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }

    /**
     * mock to change the net work type
     *
     * @param mockType the network type to mock
     */
    public static void setMockNetType(NetType mockType) {
        AccelerationManager.setMockNetType(mockType);
    }

    // start run mobSDK ThreadSave

    /**
     * @param context  application context
     * @param clientId clientToken
     */
    public synchronized static void startService(Context context, String clientId) {
        // Null arguments are logged and ignored, with no instance created and no status changed.
        if (context == null) {
            Logger.error(TAG, "Context shouldn't be null!");
            return;
        }

        if (clientId == null) {
            Logger.error(TAG, "Dev key shouldn't be null!");
            return;
        }
        // On repeat calls the instance is reused, so the constructor's context capture runs once
        // per start/stop cycle.
        if (instance == null) {
            instance = new FWMobService(context);
        }

        // Any running daemon is cancelled and both statuses go back to Init, then the callback is
        // notified so it sees Init while init is pending.
        instance.cancelDaemon();
        instance.httpStatus = FWMobServiceStatus.FWMobServiceStatusInit;
        instance.tcpStatus = FWMobServiceStatus.FWMobServiceStatusInit;

        notifyStatusCallback();
        // The socket is opened only once per cycle, and binding only follows an open that worked,
        // since startLocalProxy clears proxyStarted on IOException.
        if (!proxyStarted) {
            instance.startLocalProxy();
        }
        if (!proxyBound && proxyStarted) {
            bindProxy(context);
        }

        MaaReporter.reportStart(clientId, context.getPackageName());
        if (instance.httpStatus != FWMobServiceStatus.FWMobServiceStatusSuccessful
                || instance.tcpStatus != FWMobServiceStatus.FWMobServiceStatusSuccessful) {
            // The result comes back through DefaultInitCallback, which sets both statuses, starts
            // the daemon on HTTP success and notifies.
            ClientInfo.getInstance().initClient(context, clientId, new DefaultInitCallback());
        }
    }

    /**
     * stop accelerating,close proxy;
     */
    public synchronized static void stopService() {
        // With no instance nothing happens; the daemon is cancelled first so no rebind check is
        // scheduled during teardown, and instance is cleared only after unbindProxy, which does
        // nothing without an instance.
        if (instance != null) {
            instance.cancelDaemon();
            ProxyHelper.release(appContext);
            ClientConfig.reset();
            instance.httpStatus = FWMobServiceStatus.FWMobServiceStatusStopped;
            instance.tcpStatus = FWMobServiceStatus.FWMobServiceStatusStopped;
            unbindProxy();
            instance.stopLocalProxy();
            AccelerationManager.reset();
            instance = null;
            notifyStatusCallback();
        }
    }

    /**
     * Without a live instance it only logs a warning and leaves proxyBound unchanged; exceptions
     * from the binding calls are logged, not thrown.
     */
    protected synchronized static void bindProxy(Context context) {
        try {
            if (instance != null) {
                proxyBound = true;
                setProxySystemProperties(ProxyBypass.bypassHosts);
                SystemProxyBinder.bind(context, "127.0.0.1", port);
            } else {
                Logger.warn(TAG, "当前服务未运行，绑定失败");
            }
        } catch (Exception e) {
            Logger.error(TAG, "bindProxy error", e);
        }
    }

    /**
     * Mirrors bindProxy but uses the stored appContext; like bindProxy it needs a live instance,
     * which is why stopService calls it before clearing instance.
     */
    protected synchronized static void unbindProxy() {
        try {
            if (instance != null) {
                proxyBound = false;
                clearProxySystemProperties();
                SystemProxyBinder.unbind(appContext, "127.0.0.1", port);
            } else {
                Logger.warn(TAG, "当前服务未运行，解绑失败");
            }
        } catch (Exception e) {
            Logger.error(TAG, "unbindProxy error", e);
        }
    }

    /**
     * Posts what=1, the code StatusHandler checks, so the callback runs on the handler's Looper
     * thread, not the caller's.
     */
    private synchronized static void notifyStatusCallback() {
        if (statusCallbackRef != null && statusCallbackRef.get() != null) {
            Message msg = new Message();
            msg.what = 1;
            FWMobService.statusHandler.sendMessage(msg);
        }
    }

    /**
     * re-creates the WebView and rebinds the proxy if the WebView was released
     *
     * @return {@code true} if the WebView was still present
     */
    public static boolean checkWebViewBound() {
        return rebindWebViewIfReleased();
    }

    private static boolean rebindWebViewIfReleased() {
        // A non-null WebView counts as bound; nothing else is checked.
        if (webView != null) {
            return true;
        }
        // With no app context nothing is rebuilt and false is still returned.
        if (appContext != null) {
            webView = new WebView(appContext);
            bindProxy(appContext);
            Logger.warn(TAG, "proxy is released, re-bind!!!");
        }
        return false;
    }

    protected void startLocalProxy() {
        try {
            proxyStarted = true;
            // Binding to port 0 lets the OS pick a free port, which is read back into the static
            // port used by getPort and the proxy properties; timeout 0 makes accept block with no
            // limit.
            serverSocket = new ServerSocket();
            serverSocket.setSoTimeout(0);
            InetSocketAddress endpoint = new InetSocketAddress(getHost(), 0);
            serverSocket.bind(endpoint);
            port = serverSocket.getLocalPort();
            Logger.info(TAG, "代理服务器已经开启，端口：" + port);

            acceptThread = new ProxyAcceptThread(this);
            acceptThread.setName("MaaSDKProxyAcceptThread");
            // A daemon thread, so it does not keep the process alive.
            acceptThread.setDaemon(true);
            acceptThread.start();
        } catch (IOException e) {
            // Reset so that startService skips bindProxy when the socket could not be opened.
            proxyStarted = false;
            Logger.warn(TAG, "LocalProxy初始化失败, port=" + port);
        }
    }

    protected void stopLocalProxy() {
        // running is cleared before the socket is closed: close makes the blocked accept throw,
        // and the loop then sees running false and exits.
        proxyStarted = false;
        try {
            if (acceptThread != null) {
                acceptThread.running = false;
                acceptThread = null;
            }
            if (serverSocket != null && !serverSocket.isClosed()) {
                try {
                    serverSocket.close();
                    Logger.info(TAG, "LocalProxy 关闭成功");
                } catch (IOException e) {
                    Logger.warn(TAG, "serverSocket stop error", e);
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "LocalProxy停止失败, port=" + port);
        }
    }

    private static void setProxySystemProperties(Set<String> hostsToBypass) {
        // Keep-alive is turned off and http.proxyHost/Port point at the loopback listener; these
        // properties are JVM-wide, so every URLConnection-based client in the process is affected.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("http.proxySet", "true");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port + "");

        // Hosts are joined with "|", the separator of http.nonProxyHosts: {"a.com","b.com"} gives
        // "a.com|b.com"; an empty set clears the property, so no host is excluded.
        StringBuilder exclusionHostsBuilder = new StringBuilder();
        for (String bypassHost : hostsToBypass) {
            if (exclusionHostsBuilder.length() > 0) {
                exclusionHostsBuilder.append("|");
            }
            exclusionHostsBuilder.append(bypassHost);
        }

        if (exclusionHostsBuilder.length() > 0) {
            System.setProperty("http.nonProxyHosts", exclusionHostsBuilder.toString());
        } else {
            System.clearProperty("http.nonProxyHosts");
        }
    }

    private FWMobService(Context context) {
        // startService already rejects a null context, so this guard only leaves the static fields
        // unset.
        if (context == null) {
            Logger.error(TAG, "Context shouldn't be null!");
            return;
        }
        // The application context is kept rather than the one passed in, so no activity is held by
        // the static field.
        appContext = context.getApplicationContext();
        webView = new WebView(appContext);
        ClientConfig.context = appContext;
        ClientConfig.netType = NetType.getNetWorkType(context);
        ClientConfig.carrier = Carrier.getMobileSP(context);
        ClientConfig.screenSize = getScreenSize(context);
        MaaReporter.init(appContext);
    }

    private String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (null != dm) {
            // For example a 1080 by 1920 display gives "1080*1920"; null metrics give "NA".
            return dm.widthPixels + "*" + dm.heightPixels;
        }
        return "NA";
    }

    private static void clearProxySystemProperties() {
        // Clears every property that setProxySystemProperties set, including keep-alive, so the
        // JVM's default HTTP behavior returns.
        System.clearProperty("http.keepAlive");
        System.clearProperty("http.proxySet");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    private static final String TAG = FWMobService.class.getSimpleName();     //log tags
    /**
     * Null while stopped; it is public because DefaultInitCallback and StatusHandler read it
     * directly.
     */
    public static FWMobService instance = null;                        //对外服务实例
    /**
     * volatile, so reads outside the synchronized methods, such as isHttpServiceRunning, see the
     * latest value.
     */
    protected static volatile boolean proxyStarted = false;                   //代理服务状态
    protected static volatile boolean proxyBound = false;                     //代理服务绑定状态
    private ServerSocket serverSocket = null;                                 //本地服务
    private ProxyAcceptThread acceptThread = null;                            //接收线程
    private static WebView webView;
    private static Context appContext = null;
    private static int port;                                                  //端口号
    private FWMobServiceStatus httpStatus;                                    //Http 服务状态
    private FWMobServiceStatus tcpStatus;                                     //TCP 加速状态
    private static WeakReference<FWMobServiceStatusCallback> statusCallbackRef; //外部接口回调
    /**
     * Built during class initialization, so the no-argument Handler uses the Looper of the thread
     * that first loads FWMobService, and callbacks run there.
     */
    private static Handler statusHandler = new StatusHandler();
    /**
     * Passed by the accept thread to ConnectionDispatcher with each accepted socket.
     */
    private NodeStatusListener nodeListener = new NodeStatusMonitor(this);
    private Timer daemonTimer;
    private DaemonTask daemonTask;

    private void scheduleDaemon() {
        // Any earlier timer is cancelled first, so repeated successful inits do not stack timers;
        // the first run is after 1 s, then every 1 s, on a daemon thread.
        cancelDaemon();
        daemonTimer = new Timer("FW_FMob_Service_Daemon", true);
        daemonTask = new DaemonTask(this);
        daemonTimer.schedule(daemonTask, 1000, 1000);//延时1s执行，间隔1s
    }

    private void cancelDaemon() {
        // Timer.cancel does not interrupt a task that is already running, and the fields are left
        // set and are replaced only by scheduleDaemon.
        if (daemonTimer != null) {
            daemonTimer.cancel();
        }
        if (daemonTask != null) {
            daemonTask.cancel();
        }
    }

    public static void startDaemon(FWMobService service) {
        service.scheduleDaemon();
    }

    /**
     * These setters do not notify; callers call refreshStatus afterwards, as DefaultInitCallback
     * does, so the posted message carries the final values.
     */
    public static FWMobServiceStatus setHttpStatus(FWMobService service, FWMobServiceStatus status) {
        service.httpStatus = status;
        return status;
    }

    public static FWMobServiceStatus setTcpStatus(FWMobService service, FWMobServiceStatus status) {
        service.tcpStatus = status;
        return status;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void refreshStatus() {
        notifyStatusCallback();
    }

    public static WeakReference<FWMobServiceStatusCallback> getStatusCallbackRef() {
        return statusCallbackRef;
    }

    public static FWMobServiceStatus getHttpStatus(FWMobService service) {
        return service.httpStatus;
    }

    public static FWMobServiceStatus getTcpStatus(FWMobService service) {
        return service.tcpStatus;
    }

    /**
     * The accept thread calls this on every loop pass.
     */
    public static ServerSocket getServerSocket(FWMobService service) {
        return service.serverSocket;
    }

    public static NodeStatusListener getNodeListener(FWMobService service) {
        return service.nodeListener;
    }

    public static String getTag() {
        return TAG;
    }

}
