/*
 * Builds one DAO per table group on a shared BrivoViaDbHelper and gives callers a single entry
 * point to them. The constructor creates all twelve DAOs up front. Six have getters, while the
 * bookmark, favorite, ignore-upgrade, notification, network-monitor and packet DAOs are reached
 * only through forwarding methods here. The forwarding methods add no logic of their own;
 * updateNotification is the one that reshapes its argument, unpacking a GameNotification into
 * separate fields.
 */
package cn.brivovia.gamemanager.database;

import cn.brivovia.gamemanager.model.DataPacket;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.FavoriteItem;
import cn.brivovia.gamemanager.model.GameNotification;
import cn.brivovia.gamemanager.model.MonitorItem;
import cn.brivovia.gamemanager.memcache.CacheEntry;

import java.util.List;

/**
 * Extends BaseDao with the same helper, though no method here uses the inherited database access
 * itself.
 */
public class DatabaseManager extends BaseDao {
	private DownloadDatabase downloadDao;
	private BookmarkDao bookmarkDao;
	private FavoritesDao favoriteDao;
	private CacheDao cacheDao;
	private IgnoreUpgradeDao ignoreUpgradeDao;
	private NotificationDao notificationDao;
    private NetworkMonitorDao networkMonitorDao;
    //礼包
    private PacketDao packetDao;
    private MyGiftDao myGiftDao;

    private GiftDao bookGiftDao;

    //我关注的游戏
    private InterestedGameDao interestDao;

    //我关注的通知
    private GameNotificationDao gameNotificationDao;



	/**
	 * Every DAO gets the same helper, so all of them work on one database file and the schema
	 * BrivoViaDbHelper creates.
	 */
	public DatabaseManager(BrivoViaDbHelper databaseHelper) {
		super(databaseHelper);
		downloadDao = new DownloadDatabase(databaseHelper);
		bookmarkDao = new BookmarkDao(databaseHelper);
		favoriteDao = new FavoritesDao(databaseHelper);
		cacheDao = new CacheDao(databaseHelper);
		ignoreUpgradeDao = new IgnoreUpgradeDao(databaseHelper);
		notificationDao = new NotificationDao(databaseHelper);
        this.networkMonitorDao = new NetworkMonitorDao(databaseHelper);
        packetDao = new PacketDao(databaseHelper);
        this.myGiftDao = new MyGiftDao(databaseHelper);
        this.bookGiftDao = new GiftDao(databaseHelper);
        this.interestDao = new InterestedGameDao(databaseHelper);
        this.gameNotificationDao = new GameNotificationDao(databaseHelper);

	}


    public DownloadDatabase getDownloadDao() {
        return downloadDao;
    }

    public CacheDao getCacheDao() {
        return cacheDao;
    }

    public MyGiftDao getMyGiftDao() {
        return myGiftDao;
    }

    public GiftDao getBookGiftDao() {
        return bookGiftDao;
    }

    public InterestedGameDao getInterestDao() {
        return interestDao;
    }

    public GameNotificationDao getGameNotificationDao() {
        return gameNotificationDao;
    }

    /**
     * The deprecated methods below only forward to a DAO.
     */
    @Deprecated
	public boolean addDownload(DownloadTask item) {
		// The boolean from saveOrUpdateTask is returned unchanged.
		return downloadDao.saveOrUpdateTask(item);
	}

	@Deprecated
	public boolean insertPacketTask(DownloadTask item) {
		return downloadDao.insertPacketTask(item);
	}

	@Deprecated
	public void deletePacketDownload(int flag) {
		downloadDao.deletePacketTask(flag);
	}

	@Deprecated
	public List getDownloads() {
		return downloadDao.loadDownloadTasks();
	}

	@Deprecated
	public List getDownloadPackets() {
		return downloadDao.loadPacketTasks();
	}

	@Deprecated
	public void updateDownloadProgress(int gameId, String apkPath, long downloadLength, long fileLength, int state) {
		 // The row is located by gameId together with apkPath.
		 downloadDao.updateTaskProgress(gameId, apkPath, downloadLength,fileLength,state);
	}

	@Deprecated
	public void updateDownloadState(int state, long downloadProgress,
									long downloadSize, int gameId) {
		// The arguments keep their order, with state first and gameId last, as
		// updatePacketProgress takes them.
		downloadDao.updatePacketProgress(state, downloadProgress, downloadSize, gameId);
	}

	@Deprecated
	public void deleteDownload(int flag, String pkgName) {
		// flag comes first and pkgName second, in the order deleteTask takes them.
		downloadDao.deleteTask(flag, pkgName);
	}

	@Deprecated
	public void pauseUnfinishedDownloads() {
		downloadDao.pauseUnfinishedTasks();
	}

	@Deprecated
	public void markFinishedDownloadsInstalled() {
		downloadDao.markFinishedTasksInstalled();
	}

	@Deprecated
	public void checkMissingDownloadFiles() {
		downloadDao.checkMissingFiles();
	}

	@Deprecated
	public boolean isDownloaded(int gameId, String pkgName) {
		return downloadDao.hasTask(gameId, pkgName);
	}

	@Deprecated
	public DownloadTask findDownload(int gameId, String apkPath) {
		// The download row is looked up by gameId and apkPath.
		return downloadDao.getTask(gameId, apkPath);
	}

	@Deprecated
	public DownloadTask findDownloadByName(String pkgName, int versionCode, long fileLength) {
		// Matches on package name, version code and file length together.
		return downloadDao.findTaskByVersion(pkgName, versionCode, fileLength);
	}

	@Deprecated
	public int countUnfinishedDownloads() {
		return downloadDao.countUnfinishedTasks();
	}

	@Deprecated
	public DownloadTask findPacketDownload(int gameId, String apkPath) {
		return downloadDao.getPacketTask(gameId, apkPath);
	}

	@Deprecated
	public int[] getDownloadStateAndVersion(int gameId, String apkPath) {
		// The int array is whatever getTaskStateAndVersion builds and is not unpacked here.
		return downloadDao.getTaskStateAndVersion(gameId, apkPath);
	}

	@Deprecated
	public int getPacketDownloadState(int gameId, String pkgName) {
		return downloadDao.getPacketState(gameId, pkgName);
	}

	@Deprecated
	public List getBookmarks() {
		return bookmarkDao.getAllBookmarks();
	}

	@Deprecated
	public int addBookmark(String title, String url) {
		// Returns the int that bookmarkDao.addBookmark returns.
		return bookmarkDao.addBookmark(title, url);
	}

	@Deprecated
	public void deleteBookmark(int id) {
		bookmarkDao.deleteBookmark(id);
	}

	@Deprecated
	public int deleteBookmarkByUrl(String url) {
		return bookmarkDao.deleteByUrl(url);
	}

	@Deprecated
	public boolean hasBookmark(String url) {
		return bookmarkDao.hasBookmark(url);
	}

	@Deprecated
	public List getFavorites() {
		return favoriteDao.getFavorites();
	}

	@Deprecated
	public void addFavorite(FavoriteItem item) {
		favoriteDao.saveFavorite(item);
	}

	@Deprecated
	public void removeFavorite(int gameId) {
		favoriteDao.removeFavorite(gameId);
	}

	@Deprecated
	public boolean isFavorite(int gameId) {
		return favoriteDao.isFavorite(gameId);
	}

	@Deprecated
	public void putCache(String key, String value, long expireTimeInMilli) {
		// The expiry is passed in milliseconds as given.
		cacheDao.putCache(key, value, expireTimeInMilli);
	}

	@Deprecated
	public void removeCache(String key) {
		cacheDao.removeCache(key);
	}

	@Deprecated
	public CacheEntry getCache(String key) {
		return cacheDao.getCache(key);
	}

	@Deprecated
	public void removeExpiredCache() {
		cacheDao.removeExpired();
	}

	@Deprecated
	public void addIgnoreUpgrade(String pkgName) {
		ignoreUpgradeDao.addIgnoredPackage(pkgName);
	}

	@Deprecated
	public void removeIgnoreUpgrade(String pkgName) {
		ignoreUpgradeDao.removeIgnoredPackage(pkgName);
	}

	@Deprecated
	public List getIgnoreUpgrades() {
		return ignoreUpgradeDao.getIgnoredPackages();
	}

	@Deprecated
	public void addNotification(GameNotification item) {
		notificationDao.saveNotification(item);
	}

	@Deprecated
	public void updateNotificationStatus(int id, int status) {
		notificationDao.updateStatus(id, status);
	}

	@Deprecated
	public void updateNotification(GameNotification data) {
		// Eleven fields are passed, and no _id is among them, so row selection is left to
		// updateNotification.
		notificationDao.updateNotification(data.code, data.type, data.title, data.content, data.showTime, data.url, data.status, data.validStart, data.validEnd, data.showStart, data.showEnd);
	}

	@Deprecated
	public List getNotifications(int status, Integer type) {
		// type is a boxed Integer and is passed through as given, null included.
		return notificationDao.queryNotifications(status, type);
	}

	@Deprecated
	public GameNotification getNotification(int id) {
		return notificationDao.queryNotification(id);
	}



    /**
     * These network-monitor and packet methods are not deprecated, yet they are the only way to
     * reach those two DAOs.
     */
    public List getNetworkMonitorApps() {
        return networkMonitorDao.queryAll();
    }
    public void addNetworkMonitorApp(MonitorItem data) {
        networkMonitorDao.insert(data);
    }




    public void savePacket(DataPacket packet) {
        this.packetDao.savePacket(packet);
    }

    /**
     * Looks up by package name alone, while deletePacket needs both gift id and package name.
     */
    public DataPacket getPacket(String packageName) {
        return this.packetDao.queryPacket(packageName);
    }

    public void deletePacket(int giftId, String packageName) {
        this.packetDao.deletePacket(giftId, packageName);
    }



    /**
     * Works on the separate packets_cache data, not on the rows savePacket writes.
     */
    public void saveCachedPacket(DataPacket packet) {
        this.packetDao.saveCachedPacket(packet);
    }
    public List getCachedPackets(){
        return this.packetDao.queryCachedPackets();
    }
    public void clearCachedPackets(){
        this.packetDao.clearCachedPackets();
    }

}
