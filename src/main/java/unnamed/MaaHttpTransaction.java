/*
 * Extends the base flow so that requests for configured hosts go through a CDN node. resolveUrl
 * decides for each request whether to accelerate, using a host or prefix match, sampling and the
 * global switch. It sets the AccProxy flag and swaps the connect address for the node.
 * getRequestLine then picks the upstream target form, openConnection takes a pooled node
 * connection, and handleResponseData buffers or re-encodes bodies before relaying them.
 * onLoadFinish records statistics, returns the pooled connection and fires the callback.
 * startRequest is the entry point and retries the send once after a failure.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.com.telnotor.fwmob.FWMobException;
import cn.com.telnotor.fwmob.client.Carrier;
import cn.com.telnotor.fwmob.client.FWMobHeaderCompressionType;
import cn.com.telnotor.fwmob.client.NetType;
import cn.com.telnotor.fwmob.client.http.HttpMethod;
import cn.com.telnotor.fwmob.utils.StatisticsUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Set;

/**
 * MAA-enabled proxy to forward HTTP traffic.
 */
public class MaaHttpTransaction extends HttpTransaction {

    private static final String logTag = MaaHttpTransaction.class.getSimpleName();

    /**
     * There is one statistics object per transaction, and reportStatistics overwrites its fields
     * on each finish.
     */
    protected MaaStatistics statistics = new MaaStatistics();

    /**
     * Set only when the socket came from AccelerationManager. onLoadFinish uses it to return the
     * connection to the pool instead of closing it.
     */
    private AccConnection accConnection;
    private FWMobHeaderCompressionType compressionType;
    /**
     * True when the host or the URL prefix is configured for acceleration, whether or not it was
     * sampled. It drives the UI numbers and the statistics reporting.
     */
    private boolean isAccUrl;
    /**
     * True only when the URL matches, was sampled and acceleration is enabled. It decides the
     * routing, the target form and the connection pooling.
     */
    private boolean isAcceleration;
    private RequestCallback listener;

    public MaaHttpTransaction(InputStream in, OutputStream out) {
        super(in, out);
    }

    public void setCompressionType(FWMobHeaderCompressionType type) {
        this.compressionType = type;

        // m compresses the header and body, M compresses only the body, and any other type,
        // including null, compresses neither.
        if (type == FWMobHeaderCompressionType.m) {
            this.compressBody = true;
            this.compressHeader = true;
        } else if (type == FWMobHeaderCompressionType.M) {
            this.compressBody = true;
            this.compressHeader = false;
        } else {
            this.compressBody = false;
            this.compressHeader = false;
        }
    }

    /**
     * 发起请求前是否使用加速逻辑是在{@link #resolveUrl(HttpRequest)}中重置，
     * 之后将根据{@link #isAcceleration} 变量判断是否使用加速逻辑，提供给方法{@link #getRequestLine()}使用。
     */
    public void startRequest(final RequestCallback listener) throws FWMobException  {
        // Stored before the first attempt, so onLoadFinish can fire it whichever attempt succeeds.
        this.listener = listener;
        // Both flags are reset so that only resolveUrl during this call decides them. For https,
        // resolveUrl leaves both false.
        this.isAcceleration = false;
        this.isAccUrl = false;

        try {
            // doRequest parses the request and then calls the overridden resolveUrl, sendRequest
            // and hooks, so the first attempt already takes the acceleration path.
            super.doRequest();
        } catch (Exception e) {
        	Logger.e(logTag, originalUrl + "::the 1st time start request error", e);
        	Logger.d(logTag,"retry ... ...");
        	// Only one retry is made. With no parsed request the whole transaction restarts, and a
        	// second failure there propagates unwrapped.
        	if (request==null){
        		super.doRequest();
        	}else{
            	// The failed connection is closed before the retry. A pooled connection is closed
            	// here rather than returned, and the next openConnection overwrites accConnection.
            	if (socket != null) {
                    socket.close();
                }
                // Resolving again re-runs the sampling and rebuilds the proxy flag, so the retry
                // may take a different path (accelerated or direct) from the failed first attempt.
                URL url = resolveUrl(request);
                if (url == null) {
                    throw new FWMobException("Can't parsing the request: " + request);
                }
                try {
                    sendRequest(url);
                } catch (Exception e1) {
                	Logger.e(logTag, originalUrl + "::the 2nd time start request error", e1);
                    // Even an FWMobException is wrapped, so it becomes the cause of a new one.
                    throw new FWMobException(e1);
                }
        	}
        }
    }

    @Override
    protected URL resolveUrl(HttpRequest request) throws FWMobException {
        URL url = request.getUrl();

        // not process the https
        if (url.getProtocol() == null || !url.getProtocol().equalsIgnoreCase("https")) {
            // remove the port
			URL urlWithoutPort = null;
			try {
				urlWithoutPort = new URL(url.getProtocol(), url.getHost(), -1, url.getFile());
			} catch(MalformedURLException e) {
				urlWithoutPort = url;
			}
            // isAccHost lower-cases the host before the lookup, while the prefix match compares
            // the URL text as it was written.
            boolean isAccUrl = isAccHost(urlWithoutPort.getHost()) || matchesAccPrefix(urlWithoutPort.toString());

            // determine acc url randomly
            boolean isSampledUrl = ClientConfig.shouldSample(ClientConfig.getAcRatio());
            boolean isAccEnabled = ClientConfig.isEnabled();

            // determine if is acceleration url
            this.isAcceleration = isAccUrl && isSampledUrl && isAccEnabled;

            Logger.i(logTag, "isAccUrl = " + isAccUrl + ", randomAccess = " + isSampledUrl + " , isAccEanable = " + isAccEnabled + ", isAcceleration = " + isAcceleration + " ,url = " + urlWithoutPort);
            this.isAccUrl = isAccUrl;
            
            // This must run before sendRequest, because writeTo, toString, getProxyAddress and
            // openConnection all read the flag. The log message names originalUrl, the app's URL.
            request.getProxy().setAcceleration(isAcceleration, originalUrl.toString());

            // replace acceleration url by cdn url
            if (this.isAcceleration) {
                // Only the connect address changes. The app's host stays in the Host header and in
                // the request line, so the node still knows the origin.
                try {
                    // This cannot be null here: isAccUrl is only true when the HTTP node is
                    // non-empty, and buildCdnUrl returns null only when it is empty.
                    url = buildCdnUrl();
                } catch (MalformedURLException e) {
                    throw new FWMobException("Can't get CDN node url: " + ClientConfig.getHttpNode(), e);
                }
            }
        }

        // https URLs, including CONNECT targets, come back unchanged and always go direct.
        return url;
    }

    /**
     * 加速模式下，若代理端口不是80，则返回{@code request.getHostAndPort()}，否则返回原始url串。
     */
    @Override
    protected String getRequestLine() {
        if (isAcceleration) {
            try {
                String proxyAddress = request.getProxy().getProxyAddress();
                if (proxyAddress != null) {
                    String[] hostAndPort = proxyAddress.split(":");
                    if (hostAndPort.length > 1) {
                        int port = Integer.parseInt(hostAndPort[1].trim());
                        if (port > 0 && port != 80) {
                            return request.getHostAndPort();
                        }
                    }
                }

            } catch (Exception e) {
                // 异常时统一返回原始url串
            }
        }

        // Outside acceleration the proxy flag is off, so this is the origin-form path, such as
        // /x?y=1.
        return request.toString();
    }

    @Override
    protected void openConnection(URL url) throws  FWMobException {
        try {
            // acceleration mode with proxy supported
            if (isAcceleration && request.getProxy().isProxyEnabled()) {
                // url is the node URL from buildCdnUrl, so the pool key is the node's host and
                // port.
                accConnection = AccelerationManager.open(url);
                socket = accConnection.getSocket();
            } else {    // otherwise connect directly
                // Cleared so that a direct attempt after an accelerated one isn't treated as
                // pooled in onLoadFinish.
                accConnection = null;
                socket = new DirectConnection(url);
            }

        } catch (Exception e) {
            throw new FWMobException("Can't generate socket::", e);
        }
    }

    @Override
    protected void handleResponseData() throws FWMobException {
        try {
            // There are four routes. A non-image with known framing is either relayed as chunks,
            // sent as a head only for HEAD, or buffered with a corrected length. Images are
            // buffered and re-encoded when decodeWebp is on. Other images, and bodies of unknown
            // framing, go to the base relay.
            boolean hasContentLength = response.getHeader().hasContentLength();
            boolean chunked = response.getHeader().isChunked();
            if(hasContentLength){
            	if(chunked){
        			outputStream.write(response.toString().getBytes());
        			// Chunked bodies pass through with their framing and are not buffered, so
        			// their Content-Length is never rewritten.
        			new ChunkedWriter(response.getBody(), outputStream).write();
            	}else{
            		if(request.getRequestLine().getMethod()==HttpMethod.HEAD){
            			outputStream.write(response.toString().getBytes());
            			// For HEAD, only the header is sent, followed by an extra CRLF.
            			outputStream.write("\r\n".getBytes());
            		}else{
            			ByteArrayOutputStream baos = null;
                		// A declared length of 5000 copies exactly 5000 bytes, which leaves any
                		// following bytes on a pooled connection for the next response.
                		long size = response.getHeader().getContentLength();
                		// With a positive length, exactly that many bytes are copied. Otherwise
                		// the body is read to the end of the stream.
                		if(size>0L){
                			baos = new ByteArrayOutputStream();
                			StreamUtil.copy(response.getBody(), baos,size);
                		}else{
                			baos = new ByteArrayOutputStream();
                			StreamUtil.copy(response.getBody(), baos);
                		}
                		// Wrapping the buffer again gives a ContentBody whose length equals the
                		// number of buffered bytes.
                		ContentBody body = new ContentBody(new ByteArrayInputStream(baos.toByteArray()));
            			if(body.getLength()>0L){
	            			// Replaces the header length with the number of bytes actually
	            			// buffered, so the header always matches the body that is sent.
	            			response.getHeader().setHeader(HttpHeader.CONTENT_LENGTH.getName(), String.valueOf(body.getLength()));
            			}
	            		// An empty body (204, a redirect) still gets its head.
	            		outputStream.write(response.toString().getBytes());
	            		body.writeTo(outputStream);
            		}
            	}
            }else{
                // When ClientConfig.decodeWebp is on, any image/ body is buffered and passed to
                // compressAndWrite.
                if(response.getHeader().isImage() && ClientConfig.decodeWebp){
                    if(!response.getHeader().isChunked()) {
                    	// A missing length is -1, which turns off both size checks below, so the
                    	// loop reads until the stream ends.
                    	long size = response.getHeader().getContentLength();
                        long rcvlen = 0L;
                        int readLen = 1024;
                        ByteArrayOutputStream baout = new ByteArrayOutputStream();
                        byte[] buff = new byte[1024];
                        int cnt;
                        // Reads at most readLen bytes at a time, and a result of -1 ends the loop.
                        while((cnt=response.getBody().read(buff, 0, readLen))>0){
                        	rcvlen+=cnt;
                        	baout.write(buff, 0, cnt);
                        	// This stops once the declared length is reached, so bytes beyond it
                        	// are not consumed from the shared stream. With no length, it reads to the end.
                        	if(size>0L && rcvlen>=size){
                        		break;
                        	}
                        	long len = size - rcvlen;
                        	// Shrinks the last read to the remaining byte count. With a size of
                        	// 2500, the reads are 1024, 1024 and then 452.
                        	if(size>0L && len<1024L){
                        		readLen = (int) len;
                        	}
                        }
                        // compressAndWrite sets the new length and writes both the head and the
                        // body itself.
                        compressAndWrite(baout);
                        return;
                     }else{
                    	// A chunked image is logged, de-chunked into one buffer and written with a
                    	// Content-Length. Setting that length removes Transfer-Encoding, so the
                    	// app receives a plain body.
                    	Logger.w(logTag, "====== Chunck block ====== : " + originalUrl);
                    	ByteArrayOutputStream baout = new ByteArrayOutputStream();
                    	new ChunkedReader(response.getBody(),baout).read();
             			compressAndWrite(baout);
                     }
                }else{
                	// Other images, and non-images without a known length, are relayed by the base
                	// rules.
                	super.handleResponseData();
                }
            }
        } catch (Exception e) {
        	Logger.w(logTag, "handlerResponseData ERROR. url:("+originalUrl+")", e);
            // Every failure is wrapped, so callers only ever see FWMobException.
            throw new FWMobException(e);
        }
    }

    private void compressAndWrite(ByteArrayOutputStream baout)	throws Exception {
		byte[] bytes = baout.toByteArray();
		// decodeByteArray returns null for bytes it can't decode, and that skips every re-encode
		// and recycle step below.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only PNG and JPEG are re-encoded. Bytes that don't decode, and any other image type, go
		// on as they came.
		if(bitmap != null && response.getHeader().isPng()){
			// PNG is lossless, so the quality value has no effect on PNG output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		if(bitmap != null && response.getHeader().isJpeg()){
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// Frees the pixel memory right after encoding, because decoded images can be much larger
		// than their compressed bytes.
		if(bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		// The method falls back to the received buffer whenever nothing was re-encoded into out.
		if(out.size() == 0) {
			out = baout;
		}
		
		long length = out.size();
		
		// Content-Length must be set to the re-encoded size before the header is written, because
		// the size of the re-encoded image differs from the received one.
		response.getHeader().setHeader(HttpHeader.CONTENT_LENGTH.getName(), length+"");
		// The head is written only after the length is set, so its Content-Length matches the
		// bytes that follow.
		outputStream.write(response.toString().getBytes());
		// A positive length copies exactly that many bytes from the in-memory buffer, and an empty
		// body leaves only the head.
		if(length>0L){
			StreamUtil.copy(new ByteArrayInputStream(out.toByteArray()), outputStream,length);
		}else{
			StreamUtil.copy(new ByteArrayInputStream(out.toByteArray()), outputStream);
		}
    }

    @Override
    protected void onLoadFinish() {
    	// The UI numbers are updated for every configured host, sampled or not, with the
    	// wall-clock end time and the bytes this connection counted for the request.
    	if( this.isAccUrl){
	        // 更新界面统计：结束时间、流量大小
	        StatisticsUtil.updateUI(StatisticsUtil.MSG_TYPE.TIME, System.currentTimeMillis());
	        // getSize counts every byte read from the connection since begin, the head and body
	        // together.
	        StatisticsUtil.updateUI(StatisticsUtil.MSG_TYPE.SIZE, socket.getSize());
    	}

        // Statistics are collected before the connection is released, because they read from the
        // socket.
        reportStatistics();

        Logger.e(logTag, "load finish::" + originalUrl);
        // An accelerated connection goes back to AccelerationManager instead of the base cleanup,
        // and the field is cleared so it is not released twice.
        if (accConnection != null) {
            AccelerationManager.release(accConnection);
            accConnection = null;
        } else {
            super.onLoadFinish();
        }

        // send callback
        if (listener != null) {
            // This runs after the connection is released, so a slow callback doesn't hold a pooled
            // connection.
            listener.onComplete(isAcceleration, response.getRequestInfo().getRequestLine());
            // Cleared so the callback fires at most once per request.
            listener = null;
        }
    }

    /**
     * report access statistics to server.
     * 仅对加速域名的url，且开启统计开关的条件下才上报。
     */
    protected void reportStatistics() {
    	
        try {
            // The ip and port come from the connection that was actually used, so an accelerated
            // request records the node and not the origin.
            statistics.ip = socket.getIp();
            statistics.setPort(socket.getPort());
            statistics.setStatusCode(response.getStatusCode());
            statistics.setTimestamp(System.currentTimeMillis());
            // A value of -1 here means no response byte was counted since begin.
            statistics.responseTime = socket.getResponseTime();
            statistics.size = socket.getSize();

            // A missing carrier or net type is recorded as NA rather than null.
            statistics.carrier = ClientConfig.carrier != null ? ClientConfig.carrier.toString() : Carrier.NA.toString();
            // requestUrl is the app's URL taken from the request, not the node URL.
            statistics.requestUrl = request.getUrl().toString();
            statistics.node = ClientConfig.getHttpNode();
            statistics.netType = ClientConfig.getNetType() != null ? ClientConfig.getNetType().name() : NetType.NA.toString();
            // 'Y' marks a request that was routed through the node.
            statistics.accFlag = isAcceleration ? 'Y' : 'N';
            statistics.cacheStatus = response.getHeader().getCacheStatus();
            statistics.screenSize = ClientConfig.screenSize;
            statistics.sessionId = MaaReporter.getSessionId();

            Logger.e(logTag, "usingMaaService(" + isAcceleration + "), isMaaUrl(" + isAccUrl + "), needStat(" + ClientConfig.statEnabled + ") status(" + statistics + ")");

            // Fields are always collected, but they are only sent for accelerated hosts while
            // statistics are enabled.
            if (isAccUrl && ClientConfig.statEnabled) {
                MaaReporter.report(statistics);
            }

        } catch (Exception e) {
            // Failures are only logged, so reporting never breaks load completion.
            Logger.e(logTag, "MAAHttpTransaction::statistics", e);
        }
    }

    private boolean isAccHost(String host) {
        // An empty node, or a null or empty domain set, always gives false.
        if (!StringUtil.isNotEmpty(ClientConfig.getHttpNode()))
            return false;

        Set<String> domains = ClientConfig.getDomains();
        if(domains==null || domains.size()==0)
        	return false;
        
        // isAccHost or not
        return domains.contains(host.toLowerCase(Locale.ENGLISH));
    }

    private boolean matchesAccPrefix(String url) {
        if (!StringUtil.isNotEmpty(ClientConfig.getHttpNode()))
            return false;
        
        Set<String> domains = ClientConfig.getDomains();
        if(domains==null || domains.size()==0)
        	return false;
        
        boolean isAcc = false;
        // Locks the shared domain set while iterating over it.
        synchronized (domains) {
			for (String dm : domains) {
				// Matches any http URL that begins with a configured domain, including paths under
				// it. A domain without a path must end where the host ends.
				if (url.startsWith("http://" + dm) && (dm.contains("/") || url.startsWith("http://" + dm + "/"))) {
					isAcc = true;
					break;
				}
			}
		}
        
    	return isAcc;
    }

    private URL buildCdnUrl() throws MalformedURLException {
        if (StringUtil.isEmpty(ClientConfig.getHttpNode()))
            return null;

        String cdnUrl = new StringBuilder().append("http://").append(ClientConfig.getHttpNode()).append(":").append(ClientConfig.httpPort).toString();
        Logger.e(logTag, "cdnurl = " + cdnUrl);

        return new URL(cdnUrl);
    }

}
