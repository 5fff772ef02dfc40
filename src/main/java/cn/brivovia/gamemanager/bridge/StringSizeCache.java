/*
 * LRU cache of string values weighed at two units per character, e.g. a 10-character value costs
 * 20; keys add nothing.
 */
package cn.brivovia.gamemanager.bridge;

final class StringSizeCache extends android.support.v4.util.LruCache {
	StringSizeCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(Object key, Object value) {
		// key 与 value 均为 String
		return sizeOfString((String) key, (String) value);
	}

	protected int sizeOfString(String key, String value) {
		return value.length() * 2;
	}
}
