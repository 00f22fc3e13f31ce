/*
 * Runs a background initialization that restores cached settings, looks up CDN edge nodes and
 * authenticates against a remote service, writing every result into ClientConfig's static fields.
 * run() chooses between two passes. A full pass runs when more than 30 minutes have passed since
 * ClientConfig.lastAuthTime: it applies cached settings, then calls sendAuthRequest, which on
 * success overwrites them, fetches nodes again and writes everything back to AuthCache. Otherwise
 * a node-only pass matches fresh edge nodes against the domains already in memory. abort() sets a
 * volatile flag that every step polls.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import cn.com.telnotor.fwmob.client.CompressionLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Thread subclass, so the network calls and retries run off the caller's thread once start() is
 * called.
 */
class AuthTask extends Thread {

	private String appKey;
	private String devKey;
	private AuthCallback callback;
	private Context context;
	/**
	 * The request time in whole seconds, set by buildRequestParams. The same value is sent as
	 * call_ts and included in the signed string, so the sign matches the timestamp sent.
	 */
	private int callTs;
	
	/**
	 * Volatile so that a write from another thread through abort() is seen by the checks in run(),
	 * fetchEdgeNodes and sendAuthRequest.
	 */
	private volatile boolean aborted = false;
	public void abort() {aborted = true;}
	
	/**
	 * The shared ClientInfo whose refreshing flag is set true at the start of run() and false only
	 * when run() reaches its end without an early return.
	 */
	final ClientInfo client;
	
	public AuthTask(ClientInfo client, Context ctx,String appKey,String devKey,AuthCallback cb) {
		this.client = client;
		this.context = ctx;
		this.appKey = appKey;
		this.devKey = devKey;
		this.callback = cb;
	}
	@Override
	public void run() {
		client.refreshing = true;
		
		// 30*60*1000 = 1,800,000 ms, so a full pass runs when the last successful authentication
		// is older than 30 minutes; while lastAuthTime is still 0 this is always true.
		boolean initialize = System.currentTimeMillis() - ClientConfig.lastAuthTime > 30*60*1000;
		// Stays false unless the cache holds a stored result. It is passed on as isRefresh, so
		// sendAuthRequest does not report init success a second time.
		boolean isGlobalAvailable = false;
		
		if(initialize) {
			AuthCache cache = new AuthCache(context, "FWMOB_AUTH_CACHE");
			
			// 读取Cache
			if(isGlobalAvailable = cache.contains("FWMOB_IS_STAT")){
				ContentValues cv = cache.read();
		    	ClientConfig.statEnabled = cv.getAsBoolean("FWMOB_IS_STAT");
		    	ClientConfig.acRatio = cv.getAsInteger("FWMOB_AC_RATIO");
		    	// The cached key goes through StringUtil.orDefault with a fixed default, because
		    	// the save path stores an empty string when the response had no as_key.
		    	ClientConfig.appKey = StringUtil.orDefault(cv.getAsString("FWMOB_AS_KEY"), "AS_KEY_PLACEHOLDER");
		    	ClientConfig.httpDomain = cv.getAsString("FWMOB_HS_DOMAIN");
		    	
		    	String tcpDomain = cv.getAsString("FWMOB_TS_DOMAIN");
		    	// An empty cached TCP domain keeps the tcpDomain already set rather than clearing
		    	// it; a cached TCP port of 0 is skipped the same way below.
		    	if(!StringUtil.isEmpty(tcpDomain)) {
		    		ClientConfig.tcpDomain = tcpDomain;
		    	}
		    	
		    	ClientConfig.keepAliveTimeout = cv.getAsInteger("FWMOB_KA_TIMEOUT");
		    	ClientConfig.maxRetryTimes = cv.getAsInteger("FWMOB_MR_TIMES");
		    	ClientConfig.httpPort = cv.getAsInteger("FWMOB_HS_PORT");
		    	
		    	int port = cv.getAsInteger("FWMOB_TS_PORT");
		    	if(port != 0) {
		    		ClientConfig.tcpPort = port;
		    	}
		    	
		    	String cl = cv.getAsString("FWMOB_COM_LEVEL");
		    	// An empty stored level means W. On devices below Android 4.0 (ICE_CREAM_SANDWICH,
		    	// API 14), W is replaced by D.
		    	CompressionLevel level = CompressionLevel.fromString(StringUtil.isEmpty(cl) ? CompressionLevel.W.toString() : cl);
		    	if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && level == CompressionLevel.W) {
		    		ClientConfig.compressionLevel = CompressionLevel.D;
		    	}else {
		    		ClientConfig.compressionLevel = level;
		    	}
		    	
		    	ClientConfig.xnsIps = StringUtil.parseSet(cv.getAsString("FWMOB_XNS_IPS"));
		    	
		    	// Checked before and after the node lookup, which can make up to eleven calls, so
		    	// an abort stops the run without touching node settings.
		    	if(aborted) return;
				
		    	// 获得CDN节点
				HashMap<String, String> map = fetchEdgeNodes();
				
		    	if(aborted) return;
				
				Logger.info(ClientInfo.TAG, "getEdgeNode local = " + map);
				
				// Matching depends on which domains are set. With both set, each domain must map
				// to a node. With only one set, the map must hold exactly one entry, for that
				// domain. Example: httpDomain set, tcpDomain empty, map {httpDomain→n1} gives http
				// node n1; an extra map entry leaves nodesFound false.
				boolean nodesFound = false;
			    if (!StringUtil.isEmpty(ClientConfig.httpDomain) && !StringUtil.isEmpty(ClientConfig.tcpDomain)) {
			    	String httpNode = map.get(ClientConfig.httpDomain);
			    	String tcpNode = map.get(ClientConfig.tcpDomain);
			     	if ((httpNode != null) && (tcpNode != null)) {
			     		nodesFound = true;
			     		ClientConfig.setHttpNode(httpNode);
			     		ClientConfig.setTcpNode(tcpNode);
			     		Logger.info(ClientInfo.TAG, "http_node = " + httpNode + ", tcp_node = " + tcpNode);
			     	}
			    }else {
			    	if(!StringUtil.isEmpty(ClientConfig.httpDomain) && StringUtil.isEmpty(ClientConfig.tcpDomain)){
				    	String httpNode = map.get(ClientConfig.httpDomain);
				     	if(map.size() == 1 && httpNode != null) {
				     		nodesFound = true;
				     		ClientConfig.setHttpNode(httpNode);
				     		Logger.info(ClientInfo.TAG, "http_node = " + httpNode );
				     	}
			    	}else{
			    		if(StringUtil.isEmpty(ClientConfig.httpDomain) 
			    			&& !StringUtil.isEmpty(ClientConfig.tcpDomain)){
			    			
			    			String tcpNode = map.get(ClientConfig.tcpDomain);
			    			if(map.size() == 1 && tcpNode != null){
			    				nodesFound = true;
			    				ClientConfig.setTcpNode(tcpNode);
			    				Logger.info(ClientInfo.TAG, "tcp_node = " + tcpNode );
			    			}
			    		}
			    	}
			    }
			    // Cached accelerated domains are restored only when a node was matched; otherwise
			    // ClientConfig.domains keeps its current set.
			    if(nodesFound){
			    	ClientConfig.domains = StringUtil.parseSet(
			    			cv.getAsString("FWMOB_DOMAINS"));
			    }

			    // Reports success from cached settings before authentication runs, so the caller
			    // can proceed without waiting for the network.
			    if(callback !=null) callback.onInitSuccess();
			}
			
			// 发送鉴权请求
			sendAuthRequest(buildRequestParams(appKey,devKey).toString(), isGlobalAvailable);
		}else {
			// 非全局初始化，仅获得cdn节点，后续启动只加载内存中配置的域名
			if(aborted) return;
			// 获得CDN节点
			HashMap<String, String> map = fetchEdgeNodes();
			
	    	if(aborted) return;
			
		    // Same matching rules as the full pass, but nothing is logged and the domain list is
		    // left unchanged.
		    if(!StringUtil.isEmpty(ClientConfig.httpDomain)  
		    	&& !StringUtil.isEmpty(ClientConfig.tcpDomain)){
		    	
		    	String httpNode = map.get(ClientConfig.httpDomain);
		    	String tcpNode = map.get(ClientConfig.tcpDomain);
		    	
		     	if ((httpNode != null) && (tcpNode != null)) {
		     		ClientConfig.setHttpNode(httpNode);
		     		ClientConfig.setTcpNode(tcpNode);
		     	}
		    }else if(!StringUtil.isEmpty(ClientConfig.httpDomain) 
		    	&& StringUtil.isEmpty(ClientConfig.tcpDomain)){
		    	
		    	String httpNode = map.get(ClientConfig.httpDomain);
		     	if(map.size() == 1 && httpNode != null) {
		     		ClientConfig.setHttpNode(httpNode);
		     	}
		     }else if(StringUtil.isEmpty(ClientConfig.httpDomain) 
		    		 && !StringUtil.isEmpty(ClientConfig.tcpDomain)){
		    	 
		    	 String tcpNode = map.get(ClientConfig.tcpDomain);
		    	 
		    	if(map.size() == 1 && tcpNode != null){
		    		ClientConfig.setTcpNode(tcpNode);
		    	}
		     }
		    // Success is reported here even when no node matched.
		    if(callback !=null) callback.onInitSuccess();
		}
		
		client.refreshing = false;
	}
	
	/**
	 * 获得CDN节点
	 */
	private HashMap<String, String> fetchEdgeNodes() {
		
		// Returns null when aborted, which is why every caller checks aborted right after the
		// call, before it uses the map.
		if(aborted) return null;
		
		// The first call passes -1. While the result stays empty, the loop retries with 0 through
		// 9, so at most 11 lookups are made.
		HashMap<String, String> map = ClientInfo.getEdgeNodes(-1);
		
		int retry = 0;
		while(map.isEmpty() && retry < 10 && !aborted) {
			
			map = ClientInfo.getEdgeNodes(retry++);
		}
		
		if(aborted) return null;
		
		return map;
	}

	/**
	 * Builds the version-3 request body: dev_key, call_ts, and a sign made by hashing appKey +
	 * devKey + callTs + a fixed suffix with StringUtil.hash. A JSONException is only logged, and
	 * the partly filled object is still returned.
	 */
	private JSONObject buildRequestParams(String appKey,String devKey) {
		JSONObject requestPar=new JSONObject();
		try {
			requestPar.put("v", "3");
			requestPar.put("dev_key", devKey);
			
			// Dividing by 1000 gives epoch seconds, narrowed to int for both the JSON field and
			// the signed string.
			callTs = (int) (System.currentTimeMillis()/1000);
			requestPar.put("call_ts", callTs);
			
			String signSource = appKey+devKey+callTs+"SIGN_SALT_PLACEHOLDER";
			
			String sign=StringUtil.hash(signSource);
			requestPar.put("sign", sign);
			
		} catch (JSONException e) {
			Logger.exception(ClientInfo.TAG, "getRequestPar error:", e);
		}
		
		Logger.info(ClientInfo.TAG, "getRequestPar"+requestPar.toString());
		
		return requestPar;
	}
	
	/***
	 * 鉴权
	 */
	private void sendAuthRequest(String requestPar,boolean isRefresh) {
		// Opened up front so that both the success path, which writes, and the non-zero-code path,
		// which clears, use the same cache.
		AuthCache cache = new AuthCache(context, "FWMOB_AUTH_CACHE");
		HttpClient httpClient = null;
		
		try {
			HttpPost httpPost = new HttpPost("https://api.service.example/api/app/checkService");
			//设置提交的数据
			StringEntity entity = new StringEntity(requestPar);
			entity.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(entity);
			
			//设置超时时间
			httpPost.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			// The connect timeout above and the socket read timeout here are each 30,000 ms.
			httpPost.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 30000);
			httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPost);
			// A non-200 status and an abort set before the response arrived both fall through to
			// the final else, which reports failure with the status line.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && !aborted) {
				String strResponse = EntityUtils.toString(response.getEntity());
				Logger.info(ClientInfo.TAG,
						"Authentication request ok = " + strResponse);
				if (!StringUtil.isEmpty(strResponse)) {
					JSONObject jsonRes = new JSONObject(strResponse);
					int code = jsonRes.getInt("code");
					// Code 0 means accepted. msg carries a second JSON document as a string, which
					// is parsed separately.
					if (0 == code) {
						// Recording the time here makes the next run within 30 minutes take the
						// node-only path.
						ClientConfig.lastAuthTime = System.currentTimeMillis();
						JSONObject jsonMsg = new JSONObject(jsonRes.getString("msg"));
						
						// is_stat can only turn statistics on; when it is absent or not 1, the
						// current flag stays, possibly as restored from the cache.
						if (jsonMsg.has("is_stat") && jsonMsg.getInt("is_stat")==1) {
						    Logger.info(ClientInfo.TAG,
						    		"is_stat = " + jsonMsg.getInt("is_stat"));
						    ClientConfig.statEnabled = true;
						}
						// Starts from the current ratio, so the cache gets the previous value when
						// the response omits ac_ratio.
						int ac_ratio = ClientConfig.acRatio;
						if (jsonMsg.has("ac_ratio")) {
							ac_ratio = jsonMsg.getInt("ac_ratio");
							ClientConfig.acRatio = ac_ratio;
						}
						
						// Stays null when absent; the cache then stores an empty string, which
						// run() later passes through orDefault.
						String as_key = null;
						if (jsonMsg.has("as_key")) {
							as_key = jsonMsg.getString("as_key");
							ClientConfig.appKey = StringUtil.orDefault(as_key, "AS_KEY_PLACEHOLDER");
						}
						
						// Each optional field overwrites its setting only when present, so absent
						// fields keep their cached or default values and are saved again
						// unchanged.
						if (jsonMsg.has("hs_domain")) {
							ClientConfig.httpDomain = jsonMsg.getString("hs_domain");
						}
						
						if (jsonMsg.has("ts_domain")) {
							ClientConfig.tcpDomain = jsonMsg.getString("ts_domain");
						}
						
						if (jsonMsg.has("ka_timeout")) {
							ClientConfig.keepAliveTimeout = jsonMsg.getInt("ka_timeout");
						}
						
						if (jsonMsg.has("mr_times")) {
							ClientConfig.maxRetryTimes = jsonMsg.getInt("mr_times");
						}
						
						if (jsonMsg.has("hs_port")) {
							ClientConfig.httpPort= jsonMsg.getInt("hs_port");
						}
						
						if (jsonMsg.has("ts_port")) {
							ClientConfig.tcpPort = jsonMsg.getInt("ts_port");
						}
						
						if (jsonMsg.has("co")) {
							String cl = jsonMsg.getString("co");
							CompressionLevel level = CompressionLevel.fromString(cl);
				    		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && level == CompressionLevel.W) {
				    			ClientConfig.compressionLevel = CompressionLevel.D;
				    		}else {
				    			ClientConfig.compressionLevel = level;
				    		}
						}
						
						// The live-stream values are never applied to ClientConfig; they are only
						// stored in the cache below.
						String lsDomain = null;
						int lsPort = 0;
						String lsKeys = null;
						
						if(jsonMsg.has("ls_domain")) {
							lsDomain = jsonMsg.getString("ls_domain");
						}
						
						if(jsonMsg.has("ls_port")) {
							lsPort = jsonMsg.getInt("ls_port");
						}
						
						if(jsonMsg.has("ls_keys")) {
							lsKeys = jsonMsg.getString("ls_keys");
						}
						// The node lookup can take up to eleven calls, so an abort before or after
						// it returns without touching nodes, domains or the cache.
						if(aborted) return;
						
						// 更新CDN节点
						HashMap<String, String> map = fetchEdgeNodes();
						
				    	if(aborted) return;
						
						Logger.info(ClientInfo.TAG, "getEdgeNode = " + map);
						
						// The matching rules are the same as in run(); the domain and xns lists
						// below are replaced only when a node matched.
						boolean nodesFound = false;
					    if (!StringUtil.isEmpty(ClientConfig.httpDomain)
							 && !StringUtil.isEmpty(ClientConfig.tcpDomain)) {
					    	
					    	String httpNode = map.get(ClientConfig.httpDomain);
					    	String tcpNode = map.get(ClientConfig.tcpDomain);
					    	
					     	if ((httpNode != null) && (tcpNode != null)) {
					     		nodesFound = true;
					     		ClientConfig.setHttpNode(httpNode);
					     		ClientConfig.setTcpNode(tcpNode);
					     		Logger.info(ClientInfo.TAG, "http_node = " + httpNode
									   + ", tcp_node = " + tcpNode);
					     	}
					    }else {
					    	if(!StringUtil.isEmpty(ClientConfig.httpDomain) && StringUtil.isEmpty(ClientConfig.tcpDomain)){
						    	String httpNode = map.get(ClientConfig.httpDomain);
						     	if(map.size() == 1 && httpNode != null) {
						     		nodesFound = true;
						     		ClientConfig.setHttpNode(httpNode);
						     		Logger.info(ClientInfo.TAG, "http_node = " + httpNode );
						     	}
					    	}else{
					    		if(StringUtil.isEmpty(ClientConfig.httpDomain) 
					    			&& !StringUtil.isEmpty(ClientConfig.tcpDomain)){
					    			
					    			String tcpNode = map.get(ClientConfig.tcpDomain);
					    			if(map.size() == 1 && tcpNode != null){
					    				nodesFound = true;
					    				ClientConfig.setTcpNode(tcpNode);
					    				Logger.info(ClientInfo.TAG, "tcp_node = " + tcpNode );
					    			}
					    		}
					    	}
					    }
					    
					    // 保存鉴权域名
					    HashSet<String> set = new HashSet<String>();
					    // Entries are lower-cased with Locale.ENGLISH and empty strings are
					    // skipped, so entries that differ only in case collapse into one.
					    if(nodesFound){
						    if(jsonMsg.has("domains")){
						    	JSONArray domains = jsonMsg.getJSONArray("domains");
								for(int i=0; i<domains.length(); i++){
									if(!StringUtil.isEmpty(domains.getString(i))){
										set.add(domains.getString(i).toLowerCase(Locale.ENGLISH));
									}
								}
								// Replaced only when the response has domains. Otherwise
								// ClientConfig.domains keeps its old set, while the cache below
								// receives the empty set.
								ClientConfig.domains=set;
						    }
					    }
					    
					    // 保存xns IP地址
					    HashSet<String> xnsIps = new HashSet<String>();
					    if(nodesFound){
						    if(jsonMsg.has("xns_ips")){
						    	JSONArray jsonArray = jsonMsg.getJSONArray("xns_ips");
						    	for(int i=0; i<jsonArray.length(); i++){
						    		if(!StringUtil.isEmpty(jsonArray.getString(i))){
						    			xnsIps.add(jsonArray.getString(i).toLowerCase(Locale.ENGLISH));
						    		}
						    	}
						    	ClientConfig.xnsIps = xnsIps;
						    }
					    }
					    
					    // 保存到cache中
					    ContentValues values = new ContentValues();
					    // The keys mirror those read in run(), so the next full pass can restore
					    // this result before it authenticates again.
					    values.put("FWMOB_IS_STAT", ClientConfig.statEnabled);
					    values.put("FWMOB_AC_RATIO", ac_ratio);
					    values.put("FWMOB_AS_KEY", as_key == null ? "" : as_key);
					    values.put("FWMOB_HS_DOMAIN", ClientConfig.httpDomain);
					    values.put("FWMOB_TS_DOMAIN", ClientConfig.tcpDomain);
					    values.put("FWMOB_KA_TIMEOUT", ClientConfig.keepAliveTimeout);
					    values.put("FWMOB_MR_TIMES", ClientConfig.maxRetryTimes);
					    values.put("FWMOB_HS_PORT", ClientConfig.httpPort);
					    values.put("FWMOB_COM_LEVEL", ClientConfig.compressionLevel.toString());
					    values.put("FWMOB_TS_PORT", ClientConfig.tcpPort);
					    values.put("FWMOB_DOMAINS", StringUtil.joinSet(set));
					    values.put("FWMOB_XNS_IPS", StringUtil.joinSet(xnsIps));
					    
					    values.put("FWMOB_LIVE_HOST", lsDomain);
					    values.put("FWMOB_LIVE_PORT", lsPort);
					    values.put("FWMOB_LIVE_KEY ", lsKeys);
					    
					    cache.write(values);
					    
						// When cached settings were found, run() already reported success, so it
						// is not repeated here.
						if (null != this.callback && !isRefresh) {
							callback.onInitSuccess();
						}
					} else {
						// A non-zero code clears the cache and resets ClientConfig, so the next
						// pass starts without stored settings. The failure callback receives the
						// full response JSON.
						Logger.warn(ClientInfo.TAG, "Authentication Error Response:" + jsonRes.toString()+"or user set abort "+aborted);
						if (null != this.callback) {
							callback.onInitFailed(jsonRes.toString());
						}
						// 鉴权失败
						cache.clear();
						ClientConfig.reset();
					}
				} else {
					// An empty body is reported as a failure, using the status line as the
					// message.
					Logger.warn(ClientInfo.TAG, "AuthenticationError Response:" + response.getStatusLine().toString()+"or user set abort "+aborted);
					if (null != this.callback) {
						callback.onInitFailed(response.getStatusLine().toString());
					}
				}
			} else {
				Logger.warn(ClientInfo.TAG, "Authentication Error Response:" + response.getStatusLine().toString()+"or user set abort "+aborted);
				if (null != this.callback) {
					callback.onInitFailed(response.getStatusLine().toString());
				}
			}
		} catch (Exception e) {
			// Any exception ends here, including a failed request, a malformed body, or a missing
			// code or msg field, and onInitFailed gets the exception's message.
			Logger.exception(ClientInfo.TAG, "httpAuthentication error", e);
			if (null != this.callback) {
				callback.onInitFailed("httpAuthentication error" + e.getLocalizedMessage());
			}
		} finally {
			// releases the connection, also when the entity was never read
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
		}
	}
}
