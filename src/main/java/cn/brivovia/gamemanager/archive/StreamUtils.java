/*
 * Helpers that read the archive's little-endian numbers from a DataInput, which itself reads
 * big-endian, and close streams without throwing.
 */
package cn.brivovia.gamemanager.archive;

import java.io.Closeable;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

public class StreamUtils {
	public static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

	public static short readOptionalShort(DataInput input)
			throws IOException {
		// Stays -1 when the stream ends before a full short, which callers treat as the end of the
		// entry list.
		short data = -1;
		try {
			data = readSwappedShort(input);
		} catch (EOFException e) {
		}
		return data;
	}

	public static byte readByteValue(DataInput input)
			throws IOException {
		return input.readByte();
	}

	public static short readSwappedShort(DataInput input)
			throws IOException {
		short code = input.readShort();
		// Swaps the two bytes, so the stored bytes 34 12 read as 0x3412 and become 0x1234.
		code = (short) (((code << 8) & 0xff00) | ((code >> 8) & 0xff));
		return code;
	}

	public static int readSwappedInt(DataInput input) throws IOException {
		int code = input.readInt();
		code = (((code << 24) & 0xff000000)
				| ((code << 8) & 0x00ff0000) | ((code >>> 8) & 0x0000ff00) | ((code >>> 24) & 0x000000ff));
		return code;
	}
}
