package cn.brivovia.gamemanager.archive;

import java.io.InputStream;

/**
 * 监听archive
 */
public interface ArchiveListener {
	/**
	 * locate的文件已经发现
	 */
	public void onFileLocated(InputStream stream, int fileSize);

	/**
	 * 找到目标条目时回调其名字、大小和是否为目录
	 */
	public void onEntryFound(String entryName, int entrySize, boolean isDir);

	/**
	 * 文件没有找到
	 */
	public void onNotFound();
}
