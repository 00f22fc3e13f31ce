/*
 * Holds the host patterns that skip the local proxy.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class ProxyBypass {
	/**
	 * Hosts that never go through the local proxy, in http.nonProxyHosts form.
	 */
	public static final Set<String> bypassHosts = new LinkedHashSet<String>(Arrays.asList("localhost", "127.*", "[::1]"));
}
