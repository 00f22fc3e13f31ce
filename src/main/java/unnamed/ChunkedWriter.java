/*
 * Copies chunked framing unchanged from in to out, so the receiver still sees chunks. It reads
 * each size line only to learn how many data bytes follow.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Relays a chunked body as it is, chunk by chunk, up to and with its last chunk and trailer.
 */
public class ChunkedWriter {
	private final InputStream in;
	private final OutputStream out;

	public ChunkedWriter(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public void write() throws IOException {
		long size;
		do {
			String line = HttpHeaders.readLine(in);
			size = ChunkedReader.chunkSize(line);
			// The size line is written again as it was read, extension included, with the CRLF
			// that readLine stripped put back.
			out.write((line + "\r\n").getBytes("ISO-8859-1"));
			StreamUtil.copy(in, out, size);
			// The zero-size last chunk has no data and no CRLF of its own, so the loop goes
			// straight on to the trailer.
			if (size > 0) {
				out.write((HttpHeaders.readLine(in) + "\r\n").getBytes("ISO-8859-1"));
			}
		} while (size > 0);
		String trailer;
		do {
			trailer = HttpHeaders.readLine(in);
			// Each trailer line is echoed, including the blank line that ends the message, and an
			// end of stream writes one blank line.
			out.write(((trailer == null ? "" : trailer) + "\r\n").getBytes("ISO-8859-1"));
		} while (trailer != null && trailer.length() > 0);
		out.flush();
	}
}
