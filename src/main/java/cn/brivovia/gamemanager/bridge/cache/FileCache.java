/*
 * Reads a whole file as text once and keeps the decoded string in a process-wide map keyed by
 * path, so later calls for that path skip the disk. A per-path lock serializes reads of one path,
 * so two threads asking for the same uncached file do not both read it, while different paths
 * proceed in parallel.
 */
package cn.brivovia.gamemanager.bridge.cache;

import cn.brivovia.gamemanager.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileCache {
	/**
	 * Only non-empty reads are stored, and entries are never removed.
	 */
	private static final Map contents = new ConcurrentHashMap();
	private static final Map locks = new HashMap();

	/** One lock per file path, created on first use. */
	private static Lock fileLock(String file) {
		synchronized (locks) {
			Lock lock = (Lock) locks.get(file);
			if (lock == null) {
				lock = new ReentrantLock();
				locks.put(file, lock);
			}

			return lock;
		}
	}

	public static String readText(String file, String charset) {
		Lock lock = fileLock(file);
		lock.lock();
		InputStream is = null;
		try {
			if (contents.containsKey(file)) {
				return (String) contents.get(file);
			}

			is = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int count; (count = is.read(buffer)) != -1;) {
				baos.write(buffer, 0, count);
			}
			// An empty file or a failed read returns null and is not cached, so the next call
			// reads the disk again.
			if (baos.size() > 0) {
				String content = baos.toString(charset);
				contents.put(file, content);
				return content;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
			FileUtil.closeQuietly(is);
		}

		return null;
	}
}
