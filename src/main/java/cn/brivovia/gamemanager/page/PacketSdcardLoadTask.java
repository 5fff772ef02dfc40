/*
 * Background server load of data packets. It lists the configured storage roots, sends that
 * listing to ApiClient with the page's abortable request, and parses the returned datapkgApkpkgs
 * array. Each entry becomes a DataPacket that is cached in the database, and it also becomes a
 * list item when its data exists on storage. The items are then sorted and the result is posted to
 * the UI thread; an empty listing skips the request and posts PacketSdcardEmptyTask.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.model.DataPacket;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.page.auxiliary.PacketItem;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PacketSdcardLoadTask implements Runnable {
	/** 外部类 */
	final PacketManagerPage page;
	final List packets;

	PacketSdcardLoadTask(PacketManagerPage page, List packets) {
		this.page = page;
		this.packets = packets;
	}

	@Override
	public void run() {
		String[] sdcards = page.context.getResources().getStringArray(
				R.array.packet_sdcard_files);
		String sdcardPackets = page.listSdcardFiles(sdcards);
		// An empty listing means no root had any listable entries, so there is nothing to send.
		if (sdcardPackets != null && !"".equals(sdcardPackets)) {
			String responseJson = ApiClient.getDataPkgInfo(page.context,
					sdcardPackets, page.sdcardRequest);
			// A null response skips parsing but still sorts and posts the done task, so the page
			// shows whatever items it holds.
			if (responseJson != null) {
				try {
					JSONObject response = new JSONObject(responseJson);
					JSONArray array = response.getJSONArray("datapkgApkpkgs");
					// The old cache is cleared only when the server returned entries and the cache
					// was not already empty. A null, empty or unparsable answer therefore keeps
					// the cache for offline use.
					if (array.length() > 0 && packets.size() > 0) {
						page.dataManager.clearCachedPackets();
					}

					for (int i = 0; i < array.length(); i++) {
						JSONObject context = (JSONObject) array.get(i);
						// Missing keys keep these defaults; for example, an entry without
						// datapkgFileSize keeps a size of 0.
						int apkpkgId = 0;
						int gameId = 0;
						String apkpkgName = "";
						String gameName = "";
						String datapkgRootEntries = "";
						String datapkgInstallPath = "";
						String datapkgIcon = "";
						long datapkgFileSize = 0;

						if (context.has("apkpkgId")) {
							apkpkgId = context.getInt("apkpkgId");
						}
						if (context.has("gameId")) {
							gameId = context.getInt("gameId");
						}
						if (context.has("apkpkgName")) {
							apkpkgName = context.getString("apkpkgName");
						}
						if (context.has("gameName")) {
							gameName = context.getString("gameName");
						}
						if (context.has("datapkgRootEntries")) {
							datapkgRootEntries = context
									.getString("datapkgRootEntries");
						}
						if (context.has("datapkgInstallPath")) {
							datapkgInstallPath = context
									.getString("datapkgInstallPath");
						}
						if (context.has("logoImagePath")) {
							datapkgIcon = context.getString("logoImagePath");
						}
						if (context.has("datapkgFileSize")) {
							datapkgFileSize = context.getLong("datapkgFileSize");
						}
						DataPacket packet = new DataPacket(apkpkgId, gameId,
								apkpkgName, gameName, datapkgRootEntries,
								datapkgInstallPath, datapkgIcon, datapkgFileSize);
						// Same path rule as the cache scan: the install path, a slash, then the
						// root entry name.
						File dataPackage = new File(datapkgInstallPath + "/"
								+ datapkgRootEntries);
						if (dataPackage.exists()) {
							if (page.isPackageInstalled(apkpkgName)) {
								page.packetItems.add(new PacketItem(packet,
										null, 1, 1));
							} else {
								page.addDownloadedPacketItem(packet);
							}
						}

						// Each returned packet goes into the packet cache, read when offline,
						// whether or not it exists on storage.
						page.dataManager.saveCachedPacket(packet);
					}
				} catch (JSONException e) {
					// A JSON error ends the loop; entries parsed before it stay cached and listed,
					// and the rest are dropped.
					e.printStackTrace();
				}
			}

			PacketComparator comparator = new PacketComparator(page);
			Collections.sort(page.packetItems, comparator);

			ThreadUtil.runOnUiThread(new PacketSdcardLoadDoneTask(this));
		} else {
			ThreadUtil.runOnUiThread(new PacketSdcardEmptyTask(this));
		}
	}

}
