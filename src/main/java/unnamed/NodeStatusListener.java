/*
 * Callback through which the connectivity receiver asks for a node check.
 */
package unnamed;

public interface NodeStatusListener {
	/**
	 * An accelerated request could not reach the CDN node: clear the nodes and fetch them again.
	 */
	void checkNodeAndRefresh();
}
