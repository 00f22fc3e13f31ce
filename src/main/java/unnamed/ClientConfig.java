/*
 * Holds process-wide client settings as static fields that every caller shares: server nodes and
 * ports, domain and address sets, network type, carrier, compression choices, retry and keep-alive
 * limits, and a running measured speed. The node and domain getters call ensureClientReady, which
 * re-initialises ClientInfo from the stored context and clientId when it reports not loaded, so
 * those two fields should be set before any getter runs. Test values in StatisticsUtil take
 * precedence over the stored network type and HTTP node, and the value used is reported back to
 * StatisticsUtil.
 */
package unnamed;

import android.content.Context;

import cn.com.telnotor.fwmob.client.Carrier;
import cn.com.telnotor.fwmob.client.CompressionLevel;
import cn.com.telnotor.fwmob.client.FWMobHeaderCompressionType;
import cn.com.telnotor.fwmob.client.NetType;
import cn.com.telnotor.fwmob.utils.StatisticsUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class ClientConfig {
    public static final String logTag = ClientConfig.class.getSimpleName();
    /**
     * One generator shared by every shouldSample call.
     */
    private static Random random = new Random();

    public static String appKey = null;
    public static Context context;
    private static String httpNode;
    public static int httpPort = 80;
    private static String tcpNode;
    public static int tcpPort = 80;
    public static HashSet<String> domains = new HashSet<>();
    public static HashSet<String> xnsIps = new HashSet<>();

    public static NetType netType = NetType.NA;
    public static Carrier carrier = Carrier.NA;
    public static String screenSize = "480*800";
    public static CompressionLevel compressionLevel = CompressionLevel.W;
    public static FWMobHeaderCompressionType headerCompressionType = FWMobHeaderCompressionType.M;
    public static String clientId = null;
    public static int keepAliveTimeout = 59;
    public static int maxRetryTimes = 98;

    /**
     * -1 means that fewer than 3 seconds of transfer have been accumulated, and stat keys then
     * carry -1.
     */
    private static int netSpeed = -1;
    private static long elapsedNanos = 0;
    private static long totalBytes = 0;
    public static int acRatio = 100;
    public static long lastAuthTime = 0;
    public static String httpDomain = null;
    public static String tcpDomain = null;
    public static boolean statEnabled = false;
    public static boolean decodeWebp = false;

    public static boolean accelerateEnabled = true;

    // last 8 chars of the hash, then carrier, net type, speed, screen size and compression level
    public static String buildStatKey(String uri){
        String hash = StringUtil.hash(uri+appKey);
        // A null hash makes the key begin with the text "null". The speed part is the last value
        // computed by addStreamSize.
        return (hash == null ? null : hash.substring(hash.length() - 8)) +"|"+ carrier+"|"+ getNetType()+"|"+
                (netSpeed)+"|"+screenSize+"|"+compressionLevel;
    }

    public static NetType getNetType(){
        NetType nt = StatisticsUtil.testNetType == null ? netType : StatisticsUtil.testNetType;
        if(nt != null) {
            StatisticsUtil.updateNetType(nt.toString());
        }
        return nt;
    }

    /**
     * Restores the same defaults the initialisers give. The sets are replaced rather than cleared,
     * so a caller still holding the old set keeps its contents. The speed counters, acRatio,
     * netType, carrier, appKey and clientId are left unchanged.
     */
    public static synchronized void reset(){
        keepAliveTimeout = 59;
        maxRetryTimes = 98;
        statEnabled = false;
        clearNodes();
        lastAuthTime = 0;
        domains = new HashSet<>();
        xnsIps = new HashSet<>();

        httpDomain = null;
        tcpDomain = null;
    }

    public static synchronized void clearNodes() {
        httpNode = null;
        tcpNode = null;
    }

    public static synchronized void resetNetSpeed() {
        netSpeed = -1 ;
        elapsedNanos = 0;
        totalBytes = 0;
    }

    /**
     * t is in nanoseconds, as the 1E09 divisions show. A negative argument is logged and dropped
     * without touching either total.
     */
    public static synchronized void addStreamSize(long t, long size) {
        if(t < 0 || size < 0) {
            Logger.error(logTag,"addNetWorkStreamSize错误，时间和大小都应该大于零");
            return;
        }
        elapsedNanos = elapsedNanos + t;
        totalBytes = totalBytes + size;

        // speed in K per second, once at least 3 seconds have been measured
        if(elapsedNanos >= 3E09){
            // Bytes are floored to whole K before scaling. For example, 3,145,728 bytes over 3E09
            // ns gives 3072 K, then 3072 × 1E09 / 3E09 = 1024 K per second.
            netSpeed = (int)(totalBytes/1024 * 1E09 / elapsedNanos);
        }
        Logger.debug(logTag, String
                .format(Locale.ENGLISH,"当前网速: %dK, 传输数据总量=%dK,  时间=%d秒", netSpeed,totalBytes/1024,(int)(elapsedNanos/1000000000)));
    }

    public static String getClientId() {
        return clientId;
    }

    public static String getHttpNode() {
        // StatisticsUtil.testDomain overrides the stored node. n is read again after the reload
        // check.
        String n = StatisticsUtil.testDomain == null ? httpNode : StatisticsUtil.testDomain;
        // An empty string counts as missing, the same as null.
        if(n == null || n.length() == 0) {
            ensureClientReady();
            n = StatisticsUtil.testDomain == null ? httpNode : StatisticsUtil.testDomain;
        }
        StatisticsUtil.updateDomain(n);
        return n;
    }

    public static void setHttpNode(String httpNode) {
        StatisticsUtil.updateDomain(httpNode);
        ClientConfig.httpNode = httpNode;
    }

    public static String getTcpNode() {
        if(tcpNode == null || tcpNode.length() == 0) {
            ensureClientReady();
        }
        // The field is read again after the reload check.
        return ClientConfig.tcpNode;
    }

    public static void setTcpNode(String tcpNode) {
        ClientConfig.tcpNode = tcpNode;
    }

    public static Set<String> getDomains() {
        if(tcpNode == null || tcpNode.length() == 0) {
            ensureClientReady();
        }
        return domains;
    }

    public static int getAcRatio() {
        // acRatio is returned only when testAcc is exactly 100. Any other value yields 0, and
        // shouldSample then never passes.
        if(StatisticsUtil.testAcc == 100){
            return acRatio;
        } else {
            return 0;
        }
    }

    public static boolean isEnabled() {
        return accelerateEnabled;
    }

    public static boolean shouldSample(int ratio){
        // Returns early for 100, so a full ratio never draws from random.
        if(ratio == 100) return true;
        // nextInt(100) yields 0 to 99, so a ratio of r passes r of 100 values. For example, 0 gives
        // none and 50 gives 50 %.
        return Math.abs(random.nextInt(100)) < ratio;
    }

    public static void ensureClientReady() {
        if(!ClientInfo.getInstance().isLoaded()) {
            Logger.warn(logTag,"ClientInfo is released, reloading!!!");
            // Uses the static context and clientId, so both must already hold usable values.
            ClientInfo.getInstance().initClient(context, clientId, null);
        }
    }
}
