/*
 * Decodes HTTP chunked framing from in and writes only the payload to out. It consumes the stream
 * up to and including the blank line after the trailer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes a chunked body into its plain bytes.
 */
public class ChunkedReader {
	private final InputStream in;
	private final OutputStream out;

	public ChunkedReader(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public void read() throws IOException {
		long size;
		// The loop ends at the zero-size last chunk, and a size line that is not hex makes
		// parseLong throw NumberFormatException.
		while ((size = chunkSize(HttpHeaders.readLine(in))) > 0) {
			if (StreamUtil.copy(in, out, size) < size) {
				throw new IOException("chunk cut short");
			}
			// Discards the CRLF that follows the data of each chunk.
			HttpHeaders.readLine(in);
		}
		// trailer up to the blank line
		String line;
		while ((line = HttpHeaders.readLine(in)) != null && line.length() > 0) {
		}
	}

	/**
	 * "1a;ext" -> 26
	 */
	static long chunkSize(String line) throws IOException {
		if (line == null) {
			throw new IOException("chunked body cut short");
		}
		int semi = line.indexOf(';');
		// The extension after ';' is dropped and the rest is trimmed and parsed in base 16, so
		// "400;x" gives 1024.
		return Long.parseLong((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
	}
}
