/*
 * Provides stream helpers that copy or read through 4096-byte buffers; none of them close the
 * streams they are given.
 */
package inform.adt;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class IO {
	private static void transfer(InputStream from, OutputStream to, byte[] buffer) throws IOException {
		int l;
        // Loops until read returns -1, since one read may return only part of the data.
        while ((l = from.read(buffer)) >= 0) {
            to.write(buffer, 0, l);
        }		
	}
	
	public static void transfer(InputStream from, OutputStream to) throws IOException {
		transfer(from, to, new byte[4096]);
	}

	public static byte[] readFully(InputStream in, byte[] data, int offset, int length) throws IOException {
		// read may deliver fewer bytes than requested, so this loops until length bytes are in
		// place. A stream that ends first raises EOFException, and the same array is returned.
		for (int loffs = 0, count; loffs < length; loffs += count) {
			count = in.read(data, offset + loffs, length - loffs);
			if (count < 0)
				throw new EOFException();
		}
		return data;
	}

	public static void readToEnd(Reader reader, StringBuilder output) throws IOException {
		char[] buff = new char[4096];
		int l;
		while ((l = reader.read(buff)) >= 0)
			output.append(buff, 0, l);
	}	

	public static void readAvailable(InputStream input, ByteArrayOutputStream output) throws IOException {
		byte[] buff = new byte[4096];
		int l;
		// Reads only what available reports, without blocking, so it can stop before the stream
		// ends.
		while ((l = input.available()) > 0) {
			l = input.read(buff, 0, Math.min(buff.length, l));
			output.write(buff, 0, l);
		}
	}
}
