package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.archive.ArchiveListener;

import java.io.InputStream;

class DeviceSpecsCallback implements ArchiveListener {
	final BrivoViaClientApplication app;
	final int[] result;

	DeviceSpecsCallback(BrivoViaClientApplication app, int[] result) {
		this.app = app;
		this.result = result;
	}

	/**
	 * Reads exactly size bytes and parses them as an integer, with line breaks removed, into
	 * result[0]. A parse or read failure leaves result[0] unchanged.
	 */
	@Override
	public void onFileLocated(InputStream input, int size) {
		int offset = 0;
		byte[] buffer = new byte[size];
		while (true) {
			int remaining = size - offset;
			try {
				// read() returns a count, not an end position. This loop keeps reading until the
				// buffer is full or -1 comes back.
				int count = input.read(buffer, offset, remaining);
				if (count > 0) {
					offset += count;
					continue;
				}
				String value = new String(buffer, "utf-8");
				result[0] = Integer.parseInt(value.replaceAll("[\r\n]", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
	}

	@Override
	public void onNotFound() {
	}

	@Override
	public void onEntryFound(String name, int size, boolean isDir) {
	}
}
