/*
 * Unpacks an archive stream into a directory, or scans it for one named entry and hands that
 * entry's bytes to a listener. Both public entry points check the first two bytes for the gzip
 * magic and wrap the stream in GZIPInputStream if it is present. They then check the two-byte
 * archive signature and skip a little-endian short. Each entry is a little-endian length short
 * whose top bit marks a directory, then the UTF-8 name, then, for files only, a little-endian int
 * size and the content. The end of the stream ends the entry list, and one per-thread 4096-byte
 * buffer is reused for names and file copying.
 */
package cn.brivovia.gamemanager.archive;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * 解析 MiniArchiver 格式的归档文件（可为 gzip 压缩）
 */
public class MiniArchiver {
	/**
	 * One 4096-byte buffer per thread, created lazily by getBuffer, so different threads never
	 * share it while calls on the same thread reuse it.
	 */
	private static final ThreadLocal<byte[]> buffer = new ThreadLocal<byte[]>();
	
	/**
     * 将压缩包解压到指定目录
     * @param stream 压缩文件的输入流
     * @param dir 指定目录
     */
	public static void unpackArchive(InputStream stream, File dir) {
		DataInputStream input = null;
		dir.mkdirs();
		try {
			BufferedInputStream input_ = new BufferedInputStream(stream);
			// mark(2) lets reset push back the two sniffed bytes, so the gzip or plain reader
			// still starts from the stream's first byte.
			input_.mark(2);
			int b1 = input_.read();
			int b2 = input_.read();
			input_.reset();
			// read() returns 0–255 or -1, so an empty stream takes the plain branch and then fails
			// with an EOFException at the signature read.
			if (b1 == 0x1f && (b2 & 0xff) == 0x8b) {
				input = new DataInputStream(new GZIPInputStream(input_));
			} else {
				input = new DataInputStream(input_);
			}

			b1 = StreamUtils.readByteValue(input);
			b2 = StreamUtils.readByteValue(input);
			// The bytes are masked because readByte is signed: 0xfc arrives as -4.
			if ((b1 & 0xff) != 0xfc || (b2 & 0xff) != 0x83) {
				throw new RuntimeException("Not a valid archive file created by MiniArchiver");
			}
			StreamUtils.readSwappedShort(input);// 忽略短类型数据(里面的内容无用)
			extractEntries(input, dir);
		} catch (IOException e) {
			// I/O and EOF failures become unchecked exceptions here, while a bad signature throws
			// its own RuntimeException directly.
			throw new RuntimeException("Failed to unpack archive", e);
		} finally {
			StreamUtils.closeQuietly(input);
		}
	}

	/**
     * 将文件/目录一个个解压到指定目录
     * @param input 压缩文件的DataInputStream
     * @param baseDir 指定目录
     */
	public static void extractEntries(DataInputStream input, File baseDir) throws IOException {
		while (true) {
			// The top bit flags a directory. For example, 0x8005 is a directory with a 5-byte name
			// and 0x0005 is a file with a 5-byte name, while -1 means readOptionalShort hit the
			// end of the stream.
			short length = StreamUtils.readOptionalShort(input);
			// 直到所有条目都遍历完(读取完毕)
			if (length == -1) {
				break;
			}
			// 处理目录或文件
			if ((length & 0x8000) > 0) {
				// 是一个目录
				extractDirectory(input, baseDir, (short) (length & 0x7fff));
			} else {
				// 是一个文件
				extractFile(input, baseDir, length);
			}
		}
	}

	/**
     * 将文件夹解压到指定目录
     * @param input 压缩文件的DataInputStream
     * @param baseDir 指定目录 
     */
	public static void extractDirectory(DataInputStream input, File baseDir, short nameLength) throws IOException {
		// Directory names get a fresh array of exactly nameLength bytes, so the whole array is
		// decoded and the shared thread buffer is left alone.
		byte[] nameBuffer = new byte[nameLength];
		int parsed = 0;
		// read may return fewer bytes than requested, so the loop runs until the whole name is in,
		// and an early end of stream becomes an EOFException.
		while (parsed < nameLength) {
			int bytesRead = input.read(nameBuffer, parsed, nameLength - parsed);
			if (bytesRead == -1) {
				throw new EOFException();
			}
			parsed += bytesRead;
		}

		String entryName = new String(nameBuffer, "utf-8");
		// resolveEntry rejects names that would land outside baseDir before any directory is
		// created.
		File newDir = resolveEntry(baseDir, entryName);
		newDir.mkdirs();
	}

	/**
     * 将文件从后面的DataInputStream解压出来，写到指定目录下
     * @param input 压缩文件的DataInputStream
     * @param baseDir 指定目录 
     */
	public static void extractFile(DataInputStream input, File baseDir, short nameLength) throws IOException {
		// 确定nameBuffer是否可以复用
		byte[] nameBuffer = null;
		// Names up to 4096 bytes reuse the thread buffer, while longer ones (a file's length short
		// allows up to 32767) get their own array.
		if (nameLength > 4096) {
			nameBuffer = new byte[nameLength];
		} else {
			nameBuffer = getBuffer();
		}
		int parsed = 0;
		while (parsed < nameLength) {
			// read()方法返回读取的字节数
			int bytesRead = input.read(nameBuffer, parsed, nameLength - parsed);
			if (bytesRead == -1) {
				throw new EOFException();
			}
			// 解析一个bytesRead，数组为nameBuffer
			parsed += bytesRead;
		}

		// The name must be decoded here, before the copy loop below overwrites the same thread
		// buffer with file content, and only the first nameLength bytes are valid.
		String entryName = new String(nameBuffer, 0, nameLength, "utf-8");
		int entrySize = StreamUtils.readSwappedInt(input);

		FileOutputStream output = null;
		try {
			File dstFile = resolveEntry(baseDir, entryName);
			// 创建并保存当前文件夹（若不存在的话）
			File dir = dstFile.getParentFile();
			// Parent directories are created on demand, so a file does not depend on an earlier
			// directory entry.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			output = new FileOutputStream(dstFile);

			byte[] fileBuffer = getBuffer();

			parsed = 0;
			while (parsed < entrySize) {
				// Each read is capped at both the remaining size and the 4096-byte buffer. For
				// example, 10000 bytes are copied in reads of at most 4096, 4096 and 1808, and a
				// size of 0 writes an empty file.
				int bytesRead = input.read(fileBuffer, 0, Math.min(4096, entrySize - parsed));
				if (bytesRead == -1) {
					throw new EOFException();
				}
				parsed += bytesRead;
				//writes to file
				output.write(fileBuffer, 0, bytesRead);
			}
		} finally {
			// Only the output file is closed here, so the archive stream stays open for the next
			// entry.
			StreamUtils.closeQuietly(output);
		}
	}

	/**
	 * Checks the signature and then walks the entries, reading only names and sizes and skipping
	 * file content, until an entry name equals target exactly or the stream ends. It returns
	 * whether a match was found.
	 */
	private static boolean findEntry(DataInputStream input, String target, ArchiveListener listener) throws IOException {
		boolean isFileFound = false;
		// input中读取两个byte，解析
		int b1 = StreamUtils.readByteValue(input);
		int b2 = StreamUtils.readByteValue(input);
		if ((b1 & 0xff) != 0xfc || (b2 & 0xff) != 0x83) {
			throw new RuntimeException("Not a valid archive file created by MiniArchiver");
		}
		StreamUtils.readSwappedShort(input);

		boolean findDone = false;
		while (!findDone) {
			// 读条目名长度
			short length = StreamUtils.readOptionalShort(input);

			if (length == -1) {
				findDone = true;
			} else {
				// 默认不是dir
				boolean isDir = false;
				if ((length & 0x8000) > 0) {
					length &= 0x7fff;
					isDir = true;
				}
				String currentEntryName = null;
				// Directories carry no size or content, so entrySize stays 0 for them and the skip
				// below moves nothing.
				int entrySize = 0;
				// 如果是dir，只需判断名字，不需要查看内容
				if (isDir) {
					// 目录名
					currentEntryName = readEntryName(input, length);
				} else {// 文件：先读文件名，再读文件大小
					currentEntryName = readEntryName(input, length);
					// 大小
					entrySize = StreamUtils.readSwappedInt(input);
				}
				if (target.equals(currentEntryName)) {
					isFileFound = true;
					// 回调
					listener.onEntryFound(target, entrySize, isDir);
					// The listener must read the entry's entrySize bytes through this wrapper
					// during the callback, because the underlying stream is closed right after it
					// returns.
					InputStream sourceStream = new LimitedInputStream(input, entrySize);
					listener.onFileLocated(sourceStream, entrySize);
					input.close();
					findDone = true;
				} else {
					// 跳过当前条目的内容
					input.skipBytes(entrySize);
				}
			}
		}
		return isFileFound;
	}

	/**
	 * Uses the same gzip detection as unpackArchive but reports through the listener instead of
	 * throwing, and I/O errors are only printed. A completed scan ends with either the found
	 * callbacks or onNotFound.
	 */
	public static void locateFile(InputStream compressInput, String filePath, ArchiveListener listener) {
		if (listener == null) {
			throw new NullPointerException("OnArchivedFileLocatedListener is null");
		}
		DataInputStream input = null;
		try {
			BufferedInputStream bufferedInputStream = new BufferedInputStream(compressInput);
			bufferedInputStream.mark(2);
			int b1 = bufferedInputStream.read();
			int b2 = bufferedInputStream.read();
			bufferedInputStream.reset();
			if (b1 == 0x1f && (b2 & 0xff) == 0x8b) {
				input = new DataInputStream(new GZIPInputStream(bufferedInputStream));
			} else {
				input = new DataInputStream(bufferedInputStream);
			}
			boolean found = findEntry(input, filePath, listener);
			if (!found) {
				listener.onNotFound();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamUtils.closeQuietly(input);
		}
	}

	/**
	 * Short names land in the shared thread buffer, so the returned String is the only copy that
	 * survives the next use of that buffer.
	 */
	private static String readEntryName(InputStream input, short len) throws IOException {
		byte[] buf;
		if (len > 4096) {
			buf = new byte[len];
		} else {
			buf = getBuffer();
		}
		int parsed = 0;
		while (parsed < len) {
			int bytesRead = input.read(buf, parsed, len - parsed);
			if (bytesRead == -1) {
				throw new EOFException();
			}
			parsed += bytesRead;
		}

		return new String(buf, 0, len, "utf-8");
	}

	/**
     * 解析条目在指定目录下的路径，条目必须位于该目录之内
     */
	private static File resolveEntry(File baseDir, String entryName) throws IOException {
		File target = new File(baseDir, entryName);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Comparing against the base plus a separator keeps a sibling such as /data/out2 from
		// passing as inside /data/out, and the canonical paths have already resolved .. and
		// symlinks.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The base directory itself is accepted, for example for an entry named ".".
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + entryName);
		}
		return target;
	}

	/**
     * 获得解压缓冲区
     */
	public static byte[] getBuffer() {
		byte[] buf = buffer.get();
		if (buf == null) {
			buf = new byte[4096];
			buffer.set(buf);
		}
		return buf;
	}
}
