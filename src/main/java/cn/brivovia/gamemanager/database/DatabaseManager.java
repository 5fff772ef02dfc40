package cn.brivovia.gamemanager.database;

import cn.brivovia.gamemanager.model.DataPacket;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.FavoriteItem;
import cn.brivovia.gamemanager.model.GameNotification;
import cn.brivovia.gamemanager.model.MonitorItem;
import cn.brivovia.gamemanager.memcache.CacheEntry;

import java.util.List;

/**
 * One DAO per table is built over a single shared helper, so every DAO reads and writes the same
 * database.
 */
public class DatabaseManager extends BaseDao {
	private DownloadDatabase downloadDao;
	private BookmarkDao packetDao;
	private FavoritesDao favoriteDao;
	private CacheDao cacheDao;
	private IgnoreUpgradeDao ignoreUpgradeDao;
	private NotificationDao notificationDao;
    private NetworkMonitorDao networkMonitorDao;
    //礼包
    private PacketDao gameDao;
    private GiftDao2 bookmarkDao;

    private GiftDao bookGiftDao;

    //我关注的游戏
    private InterestedGameDao interestDao;

    //我关注的通知
    private GameNotificationDao myGiftDao;



	/**
	 * Field names do not follow the DAO types: packetDao holds a BookmarkDao, gameDao a PacketDao,
	 * bookmarkDao a GiftDao2 and myGiftDao a GameNotificationDao. Go by the declared type when
	 * changing a field.
	 */
	public DatabaseManager(BrivoViaDbHelper databaseHelper) {
		super(databaseHelper);
		downloadDao = new DownloadDatabase(databaseHelper);
		packetDao = new BookmarkDao(databaseHelper);
		favoriteDao = new FavoritesDao(databaseHelper);
		cacheDao = new CacheDao(databaseHelper);
		ignoreUpgradeDao = new IgnoreUpgradeDao(databaseHelper);
		notificationDao = new NotificationDao(databaseHelper);
        this.networkMonitorDao = new NetworkMonitorDao(databaseHelper);
        gameDao = new PacketDao(databaseHelper);
        this.bookmarkDao = new GiftDao2(databaseHelper);
        this.bookGiftDao = new GiftDao(databaseHelper);
        this.interestDao = new InterestedGameDao(databaseHelper);
        this.myGiftDao = new GameNotificationDao(databaseHelper);

	}


    public DownloadDatabase getDownloadDao() {
        return downloadDao;
    }

    public CacheDao getCacheDao() {
        return cacheDao;
    }

    public GiftDao2 getBookmarkDao() {
        return bookmarkDao;
    }

    public GiftDao getBookGiftDao() {
        return bookGiftDao;
    }

    public InterestedGameDao getInterestDao() {
        return interestDao;
    }

    public GameNotificationDao getMyGiftDao() {
        return myGiftDao;
    }

    /**
     * The deprecated methods below only forward to a DAO. Several wrapper names differ from the
     * call they make. For example, clearDownloads pauses unfinished tasks and clearAllDownloads
     * checks for missing files.
     */
    @Deprecated
	public boolean addDownload(DownloadTask item) {
		return downloadDao.saveOrUpdateTask(item);
	}

	@Deprecated
	public boolean insertPacketTask(DownloadTask item) {
		return downloadDao.insertPacketTask(item);
	}

	@Deprecated
	public void deleteDownload(int flag) {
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
	public void addDownloadRecord(int gameId, String apkPath, long downloadLength, long fileLength, int state) {
		 downloadDao.updateTaskProgress(gameId, apkPath, downloadLength,fileLength,state);
	}

	@Deprecated
	public void updateDownloadState(int state, long downloadProgress,
									long downloadSize, int gameId) {
		downloadDao.updatePacketProgress(state, downloadProgress, downloadSize, gameId);
	}

	@Deprecated
	public void updateDownloadApp(int flag, String pkgName) {
		downloadDao.deleteTask(flag, pkgName);
	}

	@Deprecated
	public void clearDownloads() {
		downloadDao.pauseUnfinishedTasks();
	}

	@Deprecated
	public void resetDownloads() {
		downloadDao.markFinishedTasksInstalled();
	}

	@Deprecated
	public void clearAllDownloads() {
		downloadDao.checkMissingFiles();
	}

	@Deprecated
	public boolean isDownloaded(int gameId, String pkgName) {
		return downloadDao.hasTask(gameId, pkgName);
	}

	@Deprecated
	public DownloadTask findDownload(int gameId, String apkPath) {
		return downloadDao.getTask(gameId, apkPath);
	}

	@Deprecated
	public DownloadTask findDownloadByName(String pkgName, int versionCode, long fileLength) {
		return downloadDao.findTaskByVersion(pkgName, versionCode, fileLength);
	}

	@Deprecated
	public int countDownloads() {
		return downloadDao.countUnfinishedTasks();
	}

	@Deprecated
	public DownloadTask findDownloadExact(int gameId, String apkPath) {
		return downloadDao.getPacketTask(gameId, apkPath);
	}

	@Deprecated
	public int[] getDownloadProgress(int gameId, String apkPath) {
		return downloadDao.getTaskStateAndVersion(gameId, apkPath);
	}

	@Deprecated
	public int getDownloadState(int gameId, String pkgName) {
		return downloadDao.getPacketState(gameId, pkgName);
	}

	@Deprecated
	public List getPackets() {
		return packetDao.getAllBookmarks();
	}

	@Deprecated
	public int countPackets(String url, String title) {
		// Forwards to addBookmark and returns that call's int result unchanged.
		return packetDao.addBookmark(url, title);
	}

	@Deprecated
	public void removePacket(int id) {
		packetDao.deleteBookmark(id);
	}

	@Deprecated
	public int packetSize(String url) {
		// Forwards to deleteByUrl and returns that call's int result.
		return packetDao.deleteByUrl(url);
	}

	@Deprecated
	public boolean hasPacket(String url) {
		return packetDao.hasBookmark(url);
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
	public void clearCache() {
		// Removes only expired entries through removeExpired.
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
		// Fields are copied one by one. A new GameNotification field is stored only once it is
		// added both to this call and to updateNotification.
		notificationDao.updateNotification(data.code, data.type, data.title, data.content, data.showTime, data.url, data.status, data.validStart, data.validEnd, data.showStart, data.showEnd);
	}

	@Deprecated
	public List getNotifications(int status, Integer type) {
		return notificationDao.queryNotifications(status, type);
	}

	@Deprecated
	public GameNotification getNotification(int id) {
		return notificationDao.queryNotification(id);
	}



    /**
     * Rows are ordered by descending end_time. The list is empty if the read fails.
     */
    public List getNetworkMonitorApps() {
        return networkMonitorDao.queryAll();
    }
    /**
     * Replaces any stored row with the same package name.
     */
    public void addNetworkMonitorApp(MonitorItem data) {
        networkMonitorDao.insert(data);
    }




    public void addGift(DataPacket packet) {
        this.gameDao.savePacket(packet);
    }

    public DataPacket getGift(String packageName) {
        return this.gameDao.queryPacket(packageName);
    }

    public void updateGift(int giftId, String packageName) {
        // Forwards to deletePacket with both the gift id and the package name.
        this.gameDao.deletePacket(giftId, packageName);
    }



    public void removeGift(DataPacket packet) {
        // Writes the packet through saveCachedPacket into the cache table.
        this.gameDao.saveCachedPacket(packet);
    }
    public List getGifts(){
        // Reads from the cached packets, not from the packets table.
        return this.gameDao.queryCachedPackets();
    }
    public void clearGifts(){
        this.gameDao.clearCachedPackets();
    }

}
