/*
 * A plain holder for a packet row; the one constructor sets all eight public fields.
 */
package cn.brivovia.gamemanager.model;

/**
 * A game's data packet, a row of packets / packets_cache.
 */
public class DataPacket {
	public int id;
	public int gameId;
	public String pkgName;
	public String appName;
	public String packetName;
	public String packetPath;
	public String appIconUrl;
	/**
	 * A long, so packet sizes beyond the int range fit.
	 */
	public long packetBytes;

	public DataPacket(int id, int gameId, String pkgName, String appName, String packetName, String packetPath,
			String appIconUrl, long packetBytes) {
		this.id = id;
		this.gameId = gameId;
		this.pkgName = pkgName;
		this.appName = appName;
		this.packetName = packetName;
		this.packetPath = packetPath;
		this.appIconUrl = appIconUrl;
		this.packetBytes = packetBytes;
	}
}
