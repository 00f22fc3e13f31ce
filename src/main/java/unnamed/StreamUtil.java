/*
 * Copies bytes between streams in 8 KiB steps, with or without a byte limit.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

	/**
	 * Copies to the end of the stream; returns the bytes copied.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		return copy(in, out, Long.MAX_VALUE);
	}

	/**
	 * Copies n bytes, or fewer if the stream ends first.
	 */
	public static long copy(InputStream in, OutputStream out, long n) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		int cnt;
		// Each read is capped at what remains, so the limit is never overshot; e.g. n = 10000
		// gives a read of 8192 and then at most 1808. The cast is safe because the minimum is at
		// most 8192.
		while (done < n && (cnt = in.read(buf, 0, (int) Math.min(buf.length, n - done))) != -1) {
			out.write(buf, 0, cnt);
			done += cnt;
		}
		return done;
	}
}
