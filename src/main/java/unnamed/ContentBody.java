/*
 * Buffers a whole stream into a byte array up front, so its length can go into Content-Length
 * before the bytes are written.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A body read whole, so its length is known before it is written.
 */
public class ContentBody {
	private final byte[] bytes;

	public ContentBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The copy reads until the input ends, so the constructor blocks until then.
		StreamUtil.copy(in, out);
		bytes = out.toByteArray();
	}

	public long getLength() {
		return bytes.length;
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(bytes);
	}
}
