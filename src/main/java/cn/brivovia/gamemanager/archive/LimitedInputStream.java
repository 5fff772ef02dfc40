/*
 * Wraps a stream so that at most a set count of bytes can be read through it; once the count is
 * used up, every read reports end of stream with -1.
 */
package cn.brivovia.gamemanager.archive;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {
	private int remaining;// 当前还需读取的字节数
	private InputStream source;// 输入流

	public LimitedInputStream(InputStream stream, int size) {
		this.source = stream;
		this.remaining = size;
	}

	public int read() throws IOException {
		int i = -1;
		if (this.remaining > 0) {
			i = this.source.read();
			this.remaining -= 1;
		}
		return i;
	}

	public int read(byte[] data) throws IOException {
		return read(data, 0, data.length);
	}

	public long skip(long count) {
		return 0L;
	}

	/**
	 * The request is capped at the remaining count, e.g. 10 left and 4096 asked gives a read of at
	 * most 10, and only a positive result lowers the count.
	 */
	public int read(byte[] data, int offset, int length) throws IOException {
		if (this.remaining == 0)
			return -1;
		int readed = this.source.read(data, offset, Math.min(this.remaining,
				length));
		if (readed > 0)
			this.remaining -= readed;
		return readed;
	}

	public int available() {
		return this.remaining;
	}
}
