/*
 * Pools AccConnection objects in one static list that its own monitor guards. open scans the list
 * for a match, release puts a connection back only while it is still reusable, and reset closes
 * and empties the list. A connection is out of the list while a request uses it.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

import cn.com.telnotor.fwmob.client.NetType;

/**
 * Keeps idle keep-alive connections to the CDN node and hands them out again.
 */
public class AccelerationManager {
	private static final LinkedList<AccConnection> idle = new LinkedList<AccConnection>();

	/**
	 * An idle connection to this node that may still serve, else a new one.
	 */
	public static AccConnection open(URL node) throws IOException {
		// The key has the form "host:port". A URL without a port gives "host:-1", which matches
		// only other opens that also had no port.
		String key = node.getHost() + ":" + node.getPort();
		synchronized (idle) {
			// The scan closes and drops every expired or closed entry it passes, but it stops at
			// the first match, so stale entries after that point wait for a later call.
			for (Iterator<AccConnection> it = idle.iterator(); it.hasNext();) {
				AccConnection c = it.next();
				if (!c.isReusable()) {
					it.remove();
					c.socket.close();
				} else if (c.node.equals(key)) {
					it.remove();
					c.served++;
					return c;
				}
			}
		}
		// The connect happens outside the lock, so a slow connect doesn't block open or release on
		// other threads.
		AccConnection c = new AccConnection(new DirectConnection(node), key);
		c.served++;
		return c;
	}

	public static void release(AccConnection c) {
		if (c.isReusable()) {
			synchronized (idle) {
				idle.add(c);
			}
		} else {
			c.socket.close();
		}
	}

	/**
	 * Closes every idle connection.
	 */
	public static void reset() {
		synchronized (idle) {
			for (AccConnection c : idle) {
				c.socket.close();
			}
			idle.clear();
		}
	}

	/**
	 * FWMobService.getNetType() gives this type from now on.
	 */
	public static void setMockNetType(NetType type) {
		ClientConfig.netType = type;
	}
}
