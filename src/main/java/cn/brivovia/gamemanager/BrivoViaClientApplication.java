/*
 * Sets up and holds the process-wide state of the game-manager client. onCreate stores the
 * singleton, opens the "BrivoViaClient" preferences, builds the stats, event and parameter
 * helpers, caches the WebView user agent and queues an AppStartupTask in the background.
 * initialize() blocks until initReady is set and then, under initLock, prepares the HTML template
 * in files/html, loads the URL mapping, restores download state, starts the periodic worker, waits
 * for the BrowserTab built on the UI thread, and fetches recommendations. The package-private
 * final methods are separate startup steps for the package; they share the prefs object and use
 * stored flags and timestamps so that each runs once per install, version or interval. Template
 * selection compares integer versions from the built-in html.zip asset, a downloaded
 * .latest_template.zip and the installed html/version file.
 */
package cn.brivovia.gamemanager;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import cn.brivovia.game1.R;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.archive.MiniArchiver;
import cn.brivovia.gamemanager.cache.MemoryCleaner;
import cn.brivovia.gamemanager.install.ClientParamService;
import cn.brivovia.gamemanager.install.GameInfoManager;
import cn.brivovia.gamemanager.install.InstallManager;
import cn.brivovia.gamemanager.install.ReceiverRegistrar;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.mapping.UrlMapping;
import cn.brivovia.gamemanager.memcache.ExpiringCache;
import cn.brivovia.gamemanager.modules.TrafficMonitor;
import cn.brivovia.gamemanager.err.CrashReporter;
import cn.brivovia.gamemanager.err.NativeCrashLogger;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.database.BrivoViaDbHelper;
import cn.brivovia.gamemanager.database.PkgDao;
import cn.brivovia.gamemanager.database.PkgDbHelper;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessagePump;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.network.HttpClientHolder;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.network.NetworkUtil;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.stats.AppLaunchMonitor;
import cn.brivovia.gamemanager.stats.StatUploader;
import cn.brivovia.gamemanager.download.CacheInfoReader;
import cn.brivovia.gamemanager.service.AppLaunchService;
import cn.brivovia.gamemanager.service.CheckService;
import cn.brivovia.gamemanager.service.DownloadService;
import cn.brivovia.gamemanager.ui.DialogCallback;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.AppIconLoader;
import cn.brivovia.gamemanager.util.AppInfoUtil;
import cn.brivovia.gamemanager.util.AsyncInstaller;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.NativeUtil;
import cn.brivovia.gamemanager.util.RootChecker;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrivoViaClientApplication extends Application implements MessageListener {                          
	/**
	 * Buffer size in bytes used when copying the gzipped "pkgs" asset into the database file in
	 * openPkgsDb.
	 */
	private static final int BATCH_SIZE = 4096;                                                                                
    /**
     * Two hours in milliseconds (2 * 3600 * 1000 = 7,200,000); the minimum gap checkTemplateUpdate
     * keeps between server checks.
     */
    private static final long TEMPLATE_UPDATE_INTERVAL = 2 * 3600 * 1000L;                                
    /**
     * One day in milliseconds (86,400,000); the minimum gap updateSplashImage keeps between server
     * checks.
     */
    private static final long SPLASH_IMAGE_UPDATE_INTERVAL = 24 * 3600 * 1000L;
                             
    /**
     * Built in readBuildInfo by joining version name, session id, channel id, template version and
     * the build string with no separators; it stays null if the package lookup fails.
     */
    public static String deviceInfo;

    /**
     * Static monitor held while openPkgsDb copies the packaged database, so two callers never
     * write the same file at once.
     */
    private static final Object pkgsDbLock = new Object();

    /**
     * Holds the installed template version as a string; prepareTemplate writes it whenever it
     * installs a template.
     */
    private static final String PREF_TEMPLATE_VERSION = "pref_template_version";                        
    /**
     * Time in milliseconds of the last check that reported an upgrade; checks that find no upgrade
     * do not update it.
     */
    private static final String PREF_TEMPLATE_UPDATE_LAST_CHECK_TIME = "pref_template_update_last_check_time";                                                       
    /**
     * Last seen full version name, compared against the running version in reportVersionUpgrade.
     */
    private static final String PREFS_TEMPLATE_CUR_FULL_VERSION_NAME = "prefs_key_cur_version_name";
    /**
     * versionCode for which the packaged pkgs database was last copied; 0 means it was never
     * copied.
     */
    private static final String PREF_CUR_PKGS_DB = "pref_key_cur_pkgs_db";

    /**
     * Assigned once in onCreate; the null check there keeps a second onCreate from reinitialising
     * the process state.
     */
    static BrivoViaClientApplication instance;

    public static int appVersionCode;                                                                     

    MessagePump eventDispatcher;

    DatabaseManager databaseManager;

    /**
     * initialize polls until this becomes non-null, and this class never assigns it, so the
     * BrowserTabInitTask posted by waitForBrowser must set it; resetInitState clears it.
     */
    BrowserTab browserTab;                                                              
    /**
     * initialize spins in 5 ms steps until this is true; this class never sets it.
     */
    boolean initReady;
    /**
     * Set only after initialize finishes all its steps and cleared by resetInitState; isInitDone
     * reports it.
     */
    private boolean initDone;
   
    private String apiHost;                                                                                  
    private String userAgent;             

    /**
     * Single reused toast instances, so a new message replaces the visible text instead of queuing
     * another toast.
     */
    private Toast shortToast;
    private Toast longToast;
    private PkgDao pkgsDb;
    
    /**
     * Makes prepareTemplate do its work once per init cycle; resetInitState sets it back to true
     * so the next initialize runs it again.
     */
    private boolean needsTemplateUnzip = true;

    private StatUploader statsReporter;
    /**
     * Lazily parsed copy of the JSON kept under PREF_STRATEGIES_CLICKED_LIST.
     */
    private JSONObject strategiesClicked;

    GameInfoManager gameInfoManager;
    private cn.brivovia.gamemanager.install.ClientParamService clientParamService;

    InstallManager installManager;

    ReceiverRegistrar receiverRegistrar;

    private cn.brivovia.gamemanager.util.AsyncInstaller asyncInstaller;

    private NotificationManager notificationManager;

    private PendingIntent userGuideIntent;

    /**
     * Taken from NetworkUtil in onCreate and replaced through setNetworkType; promptDownload
     * decides from it.
     */
    private NetworkType networkType;

    private cn.brivovia.gamemanager.memcache.BitmapCache memoryCache;
    
    private cn.brivovia.gamemanager.install.ImageCache imageCache;
    
    /**
     * Set and cleared by onMessage when the service reports its creation or death, so it can be
     * null while the service is starting.
     */
    private DownloadService downloadService;
    
    /**
     * Replaced as a whole list by each checkSdcardSize call rather than changed in place.
     */
    private List sdcardCheckList ;
    
    private String htmlDir;   

    /**
     * The Integer object is only used as the monitor in checkSdcardSize.
     */
    final Integer sdcardLock = 30000;

    /**
     * Private "BrivoViaClient" preferences; almost every step below reads or writes its flags
     * through this object.
     */
    SharedPreferences prefs;
    
    @Override
    public void onCreate() {
        // super.onCreate and all setup run only on the first call; later calls return without
        // touching the existing state.
        if (instance == null) {
            super.onCreate();
            instance = this;
    		try {
    			// Appending the version name makes the "ever unzipped" flag per app version, so a
    			// new version extracts its built-in template again; if the lookup fails the key
    			// keeps only its prefix.
    			String versionPrepared = getPackageManager()
    					.getPackageInfo(getPackageName(), 0).versionName;
    			everUnzippedKey = everUnzippedKey + versionPrepared;
    		} catch (Exception e) {
    		}

            // Sets the default User-Agent that java.net URL connections send to an empty string.
            System.setProperty("http.agent", "");
            NativeCrashLogger
            .setErrorDir(AppEnvironmentUtil.getJniCrashDir(this).getAbsolutePath());
            
            // init crash handler
            crashHandler = new CrashReporter(this);

            // Opened before the other helpers because readBuildInfo, the scheduled tasks and the
            // template steps all read these preferences.
            prefs = getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
            networkType = NetworkUtil.getNetworkType(this);
            // instance is already this at this point, so the path resolves to the app's files/html
            // directory.
            htmlDir = instance.getFilesDir().getAbsolutePath() + "/html";
            statsReporter = new StatUploader(this);
            eventDispatcher = new MessagePump();
            gameInfoManager = new GameInfoManager();
            clientParamService = new cn.brivovia.gamemanager.install.ClientParamService(this);
            
            // obtain user agent string
            WebView wv = new WebView(this);
            // A throwaway WebView is created only to read the default user agent, then destroyed
            // at once; getUserAgent returns this cached value.
            userAgent = wv.getSettings().getUserAgentString();
            wv.destroy();
            
            readBuildInfo();
            
            // Queued last so the background task sees every field above already assigned.
            scheduleInitTask();
        }
    }


    // read build info from the package info
    private void readBuildInfo() {
        try {
            // If the package lookup fails, appVersionCode stays 0 and deviceInfo stays null.
            appVersionCode = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            deviceInfo = AppInfoUtil.getVersionName(this) + AppEnvironmentUtil.getSessionId(this)
        			+ AppEnvironmentUtil.getChannelId(this) + AppEnvironmentUtil.getTemplateVersion(this)
        			+ getString(R.string.build);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    static final Object initLock = new Object();

	boolean serviceRunning = true;

	private UrlMapping urlMapping;
    
    /**
     * Blocks the calling thread in two polling loops, one for initReady and one for browserTab, so
     * it returns only after both are ready.
     */
    public void initialize() {                                                                                      
        // wait for some tasks done before starting to initialize
        while (!initReady) {                                                                                        
            SystemClock.sleep(5);
        }
        
        // initLock is static, so overlapping initialize calls run one at a time; prepareTemplate
        // goes first because UrlMapping reads conf/urlmapping.conf from the extracted template.
        synchronized (initLock) {
        	// unzip templates or apply template update if need
			prepareTemplate();
        
			// init url mapping
			urlMapping = new UrlMapping(instance, htmlDir
					+ "/conf/urlmapping.conf");
			// Uses the databaseManager field directly, so getDatabaseManager (for example through
			// openDatabases) must have created it before initialize runs.
			ensureDownloadServices();
			startService(new Intent(this, DownloadService.class));
			initMemoryCache();

			// Sets serviceRunning before starting the PeriodicTaskThread; resetInitState clears it
			// again.
			startBackgroundWork();
			// start tasks for app initialization
			scheduleSecondaryTask();
			// Must finish before startLoaders and loadRecommendations, because it blocks until
			// browserTab exists.
			waitForBrowser();
			startLoaders();
            
			// load recommended games
			loadRecommendations();
		}
        
        initDone = true;
    }

    private void scheduleInitTask() {
        // Posted at the end of onCreate; it runs apart from the main thread.
        ThreadUtil.runInBackground(new AppStartupTask(this));
    }

    private void scheduleSecondaryTask() {
        ThreadUtil.runInBackground(new AppInitTask(this));
    }
    

	private void startLoaders() {
        clientParamService.refresh();               
    }

    public ClientParamService getClientParamService() {
        return clientParamService;
    }

    private void waitForBrowser() {
        // The tab is built on the UI thread, and this thread then polls every 10 ms until the
        // posted task has assigned browserTab.
        ThreadUtil.runOnUiThread(new BrowserTabInitTask(this));  

        while (browserTab == null) {
            SystemClock.sleep(10);
        }        
    }

    final void restoreDownloadStates() {
        // For each stored download, the sizes from its cache info overwrite the saved progress; a
        // null result leaves that row unchanged.
        List<DownloadTask> dts = databaseManager.getDownloads();
        for (int i = 0; i < dts.size(); i++) {
            DownloadTask dt = dts.get(i);
            long[] sizes = CacheInfoReader.readCacheInfo(
                                                         this, dt);
            if (sizes != null) {
                databaseManager.updateDownloadProgress(dt.gameId, dt.packageName, sizes[0], sizes[1], -1);
            }
        }
    }

    private void initMemoryCache() {
    	// The cache gets an eighth of the maximum heap; for example a 64 MB heap (67,108,864
    	// bytes) gives 8,388,608 bytes.
    	long memClass = Runtime.getRuntime().maxMemory();    	
    	int memCacheSize = (int)(memClass / 8);
    	
    	memoryCache = new cn.brivovia.gamemanager.memcache.BitmapCache(memCacheSize);
	}

	/**
	 * On first run it only stores the current version name; afterwards a name that is greater by
	 * String.compareTo is stored and logged as a backtick-separated "selfupgradesuccess" stat,
	 * while an equal or smaller name changes nothing.
	 */
	final void reportVersionUpgrade() {
        String curVersion = AppInfoUtil.getVersionName(this);
        String lastVersion = prefs.getString(PREFS_TEMPLATE_CUR_FULL_VERSION_NAME, null);
        if (lastVersion == null) {
            prefs.edit().putString(PREFS_TEMPLATE_CUR_FULL_VERSION_NAME, curVersion).commit();
        } else if (curVersion.compareTo(lastVersion) > 0) {
            // new version comes
            prefs.edit().putString(PREFS_TEMPLATE_CUR_FULL_VERSION_NAME, curVersion).commit();
           
            statsReporter.addStat("selfupgradesuccess`" + lastVersion + "`" + curVersion + "`");
        }
	}

    public cn.brivovia.gamemanager.memcache.BitmapCache getMemoryCache() {
    	return memoryCache;
    }
    
    public NotificationManager getNotificationManager() {
        // The system service is looked up on first use and cached.
        if (notificationManager == null) {
            notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        }        
        return notificationManager;
    }
    
    public PendingIntent getUserGuideIntent() {
        // The PendingIntent is built once and the same object is returned on every later call.
        if (userGuideIntent == null) {
            Intent intent = new Intent(this, UserGuideActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("request", "request_jump_to_my_games_page");
            intent.setType("helloworld");  
            userGuideIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }
        
        return userGuideIntent;
    }

    private static final String PREF_KEY_CHECKED_ROOT_STATE = "pref_key_checked_root_state";
    final void checkRootState() {
        // Runs once per install: the flag is committed after the first root result is recorded, as
        // "root`1``" or "root`0``".
        if (!prefs.getBoolean(PREF_KEY_CHECKED_ROOT_STATE, false)) {
            if (RootChecker.isRooted()) {
                statsReporter.addStat("root`1``");
            } else {
                statsReporter.addStat("root`0``");
            }
            prefs.edit().putBoolean(PREF_KEY_CHECKED_ROOT_STATE, true).commit();
        }
    }

    public GameInfoManager getGameInfoManager() {                                                                   
        return gameInfoManager;
    }
    
    private MemoryCleaner memoryCleaner;
    final void initMemoryCleaner() {
        // Each of these init methods creates and starts its worker only on the first call; later
        // calls do nothing.
        if (memoryCleaner == null) {
            memoryCleaner = new MemoryCleaner();                        
            memoryCleaner.startClearing();
        }
    }
    
    private TrafficMonitor trafficMonitor;
    final void initTrafficMonitor() {
        if (trafficMonitor == null) {
            trafficMonitor = new TrafficMonitor();
            trafficMonitor.start();
        }
    }
    
    
    private AppLaunchMonitor appLaunchMonitor;
    final void initAppLaunchMonitor() {
        if (appLaunchMonitor == null) {
            appLaunchMonitor = new AppLaunchMonitor();
            appLaunchMonitor.startListening();
        }
    }

    
    final void flushCrashLog(CrashReporter ceh) {
        ceh.flush();
    }
    
    /**
     * Prefix only; onCreate appends the version name, and prepareTemplate uses the full key.
     */
    private String everUnzippedKey = "pref_key_ever_unzipped_builtin_html_res_";
    
    final void prepareTemplate() {
		// The flag is cleared before any work, so a failure is not retried until resetInitState
		// sets it again.
		if (needsTemplateUnzip) {
			needsTemplateUnzip = false;

			// First start of this version: the whole built-in template is extracted and its
			// version recorded, then it returns. If extraction throws, the flag stays false and
			// control falls through to the version comparison below.
			if (!prefs.getBoolean(everUnzippedKey, false)) {
				try {
					// 当前版本解压过一次后，下次冷启动就不再解压新模板，模板更新只是用来升级模板
					extractTemplate(instance.getAssets().open("html.zip"),
							new File(htmlDir));
					prefs.edit().putBoolean(everUnzippedKey, true).commit();

					// 这些代码只是为了获取当前模板的version
					String curInstalledTv = String
							.valueOf(getInstalledTemplateVersion());
					prefs.edit().putString(PREF_TEMPLATE_VERSION,
							curInstalledTv).commit();
					AppEnvironmentUtil.setTemplateVersion(curInstalledTv);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Versions default to 0, so a missing or unreadable source never wins the comparison
			// below.
			InputStream is;
			int builtInTv = 0;
			int downloadedTv = 0;

			try {
				is = instance.getAssets().open("html.zip");
				// readZipVersion detects gzip or zip format from the first two bytes.
				builtInTv = readZipVersion(is);
			} catch (Exception ignore) {
			}

			File latestTemplate = new File(getFilesDir()
					+ "/.latest_template.zip");
			if (latestTemplate.exists()) {
				try {
					is = new FileInputStream(latestTemplate);
					downloadedTv = readZipVersion(is);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// 0 when files/html/version is absent or cannot be parsed.
			int oldTv = getInstalledTemplateVersion();

			try {
				// The built-in template must be strictly newer than both others. For example
				// built-in 12, downloaded 15, installed 10 picks the download (15 > 10); built-in
				// 12 with no download (0) and installed 10 picks the built-in one; if nothing is
				// newer than the installed version, nothing changes.
				if (builtInTv > downloadedTv && builtInTv > oldTv) {
					// use builtin template

					File h = new File(htmlDir);
					// With a template already installed (oldTv > 0) the new one is unpacked to a
					// temporary directory and swapped in; with none it is written straight into
					// htmlDir.
					if (oldTv > 0) {
						is = instance.getAssets().open("html.zip");
						extractTemplate(is, h);
					} else {
						is = instance.getAssets().open("html.zip");
						writeTemplateStream(is, new File(htmlDir));
					}

					String newTv = String.valueOf(builtInTv);
					prefs.edit().putString(PREF_TEMPLATE_VERSION, newTv)
							.commit();
					AppEnvironmentUtil.setTemplateVersion(newTv);
				} else if (downloadedTv > oldTv) {
					// use downloaded template

					File h = new File(htmlDir);
					if (oldTv > 0) {
						is = instance.openFileInput(".latest_template.zip");
						extractTemplate(is, h);
					} else {
						is = instance.openFileInput(".latest_template.zip");
						writeTemplateStream(is, new File(htmlDir));
					}

					// The downloaded archive is removed once it has been installed, so later runs
					// do not compare against it again.
					new File(getFilesDir(), ".latest_template.zip").delete();

					String newTv = String.valueOf(downloadedTv);
					prefs.edit().putString(PREF_TEMPLATE_VERSION, newTv)
							.commit();
					AppEnvironmentUtil.setTemplateVersion(newTv);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private int getInstalledTemplateVersion() {
		// Returns 0 when the version file is missing or cannot be read.
		int oldTv = 0;
		InputStream is;
		
		// read old
		File f = new File(getFilesDir(), "html/version");        
		if (f.exists()) {
			try {
				is = new FileInputStream(f);
				oldTv = FileUtil.readVersion(is);
			} catch (Exception e) {
				e.printStackTrace();
			}                
		}
		return oldTv;
	}

	/**
	 * Unpacks to files/tmp_template first, renames the live directory to "<dir>.to_be_deleted" and
	 * removes it with a background CacheDeleteTask, then renames the new directory into place. The
	 * live directory is only out of place between the two renames.
	 */
	private void extractTemplate(InputStream in, File h) throws IOException {
		// unpack to tmp dir
		File newDir = new File(instance.getFilesDir(), "tmp_template");
		writeTemplateStream(in, newDir);

		// delete old dir    
		File tb = new File(h.getAbsolutePath() + ".to_be_deleted");
		// rename the old dir and delete it in background
		if (h.exists()) {
			h.renameTo(tb);
			ThreadUtil.runInBackground(new CacheDeleteTask(this, tb));
		}
		// move to dir with the final name
		newDir.renameTo(h);
	}

	private void writeTemplateStream(InputStream in, File h) throws IOException {
		// mark(2) with reset() lets the two sniffed bytes be read again, so the chosen writer gets
		// the stream from its first byte.
		BufferedInputStream bis = new BufferedInputStream(in);

		// gzip magic bytes select the archive format
		bis.mark(2);
		int magic = bis.read() & 0xff;
		int magic2 = bis.read() & 0xff;
		bis.reset();
		// Gzip data starts with bytes 0x1f 0x8b and goes to MiniArchiver; any other stream goes to
		// FileUtil.copyStream.
		if (magic == 0x1f && magic2 == 0x8b) {
			MiniArchiver.unpackArchive(bis, h);
		} else {
			FileUtil.copyStream(bis, h);
		}
	}

    private int readZipVersion(InputStream in) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(in);
        
        bis.mark(2);
        // The first two bytes are combined little-endian, so gzip bytes 0x1f, 0x8b give 0x1f |
        // (0x8b << 8) = 0x8b1f, which equals GZIPInputStream.GZIP_MAGIC; anything else is read as
        // a zip archive.
        int magic = (bis.read() & 0xff) | ((bis.read() & 0xff) << 8);
        bis.reset();

        if (magic == GZIPInputStream.GZIP_MAGIC) {
            return readGzipVersion(bis);
        }
        return readZipEntryVersion(bis);
    }

    // the callback stores the version into result[0]
    private int readGzipVersion(InputStream in) {
        // A one-element array is used because the callback can write into it; the result stays 0
        // if no "version" entry is found or locating it throws.
        final int[] result = new int[1];
        
        try {
            MiniArchiver.locateFile(in, "version", new DeviceSpecsCallback(this,result));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result[0];
    }
    
    /**
     * Scans entries in order and stops at the first entry named exactly "version"; it returns 0 if
     * there is none or an IOException occurs, and closes the zip stream in every case.
     */
    private int readZipEntryVersion(InputStream in) {
        int version = 0;
        ZipInputStream zipIn = null;

        try {
            zipIn = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if ("version".equals(entry.getName())) {
                    int found = FileUtil.readVersion(zipIn);
                    zipIn.closeEntry();
                    version = found;
                    break;
                }
                zipIn.closeEntry();
            }                
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(zipIn);
        }
        
        return version;
    }

    public BrowserTab takeBrowserTab() { 
        // detach browser tab from its current parent before handing it out
        if (browserTab.getParent() != null) {
            ((ViewGroup)(browserTab.getParent())).removeView(browserTab);
        }
        return browserTab;
    }
    
    CrashReporter crashHandler;
    
	public CrashReporter getCrashHandler() {
		return crashHandler;
	}
	
	public String getUserAgent() {
		return userAgent;
	}

    final void openDatabases() {
        // Also creates databaseManager on first use, which initialize and ensureDownloadServices
        // read directly.
        DatabaseManager dh = getDatabaseManager();

        // open database connection
        dh.getHelper().getReadableDatabase();
        dh.removeExpiredCache();
    }
    
    private void ensureDownloadServices() {
    	
        // With no service, or one with no active tasks, unfinished downloads are paused and rows
        // whose files have gone are checked.
        if (downloadService == null || downloadService.getActiveCount() == 0) {
            databaseManager.pauseUnfinishedDownloads();
            databaseManager.checkMissingDownloadFiles();
        }

        // asyncInstaller is null until getAsyncInstaller is first called in this process; only in
        // that case are finished downloads marked as installed.
        if (asyncInstaller == null) {                                
            databaseManager.markFinishedDownloadsInstalled();
        }
    }
    
    public PkgDao openPkgsDb(boolean force) {
    	// Builds the DAO only when none exists and force is true; otherwise it returns the current
    	// value, which is null if it was never built.
    	boolean initRequired = pkgsDb == null && force;
    	if(initRequired) {
    		File tmpDbFile = getDatabasePath("pkgs.db.tmp");
        	String destDbFile = instance.getDatabasePath("pkgs.db").getAbsolutePath();
        	InputStream in = null;
            FileOutputStream out = null;        
    		 synchronized (pkgsDbLock) {
                 int fullVersion;
                 try {
                     // If the package lookup fails, 1 is used as the version, so the copy happens
                     // only when the database file is missing or no copy was ever recorded.
                     fullVersion = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
                 } catch (PackageManager.NameNotFoundException e) {
                     fullVersion = 1;
                     e.printStackTrace();
                 }
                 boolean destDbFileExist = NativeUtil.fileExists(destDbFile);
                 // Example: file present, stored 12, versionCode 20 gives a copy into pkgs.db.tmp
                 // that is merged afterwards; stored 0 with the file present gives an overwrite of
                 // pkgs.db, because 0 is not above 8.
                 int curVersion = prefs.getInt(PREF_CUR_PKGS_DB, 0);
                 // 1.第一次运行APP，即数据库未生成过，需要解压数据库文件  2.有升级版本,需要数据升级。
                 if (!destDbFileExist || fullVersion > curVersion) {
                     try {
						in = new GZIPInputStream(instance.getAssets().open("pkgs"));
						// existing database with a stored version above 8: write to the tmp file, its package names are merged afterwards
	                    out = new FileOutputStream(destDbFileExist && curVersion > 8? tmpDbFile.getAbsolutePath() : destDbFile);
	                    byte[] buf = new byte[BATCH_SIZE];
	                    int buffered;
	                    while ((buffered = in.read(buf)) != -1) {
	                        out.write(buf, 0, buffered);
	                    }
	                    // The stored version is updated only after the whole asset has been copied
	                    // without an exception, so a failed copy is retried on the next call.
	                    prefs.edit().putInt(PREF_CUR_PKGS_DB, fullVersion).commit();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						FileUtil.closeQuietly(in);
						FileUtil.closeQuietly(out);
					}

                 }
             }
        	
        	// The DAO is built over pkgs.db before the merge, and the merge inserts into that same
        	// helper's database.
        	PkgDbHelper tmpHelper = new PkgDbHelper(this);
            pkgsDb = new PkgDao(tmpHelper);
            if (tmpDbFile.exists()) {
                migratePkgNames("pkgs.db.tmp", tmpDbFile, tmpHelper);
            }
    	}
        return pkgsDb;
    }
    
    
    /**
     * Copies every pkg_name from the temporary database into the live pkgs table with INSERT OR
     * IGNORE, inside one transaction; names already present are skipped. An exception ends the
     * transaction without success, which rolls back the inserts. The temporary file is deleted in
     * every case.
     */
    private void migratePkgNames(String filename, File destDbFile, PkgDbHelper helper) { 
        boolean transactionOpened = false;
        SQLiteDatabase tmpDbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Opens the temporary file by name through its own helper so it is read separately from
        // the live database.
        SQLiteOpenHelper th = new TempPkgsDbHelper(this, this, filename, null, 1);
        try {
            db = helper.getWritableDatabase();
            tmpDbHelper = th.getReadableDatabase();
            db.beginTransaction();
            transactionOpened = true;
            // The statement is compiled once and rebound for each row, instead of building a new
            // SQL string per package name.
            SQLiteStatement stat = db.compileStatement("INSERT OR IGNORE INTO pkgs (pkg_name) VALUES (?)");
            cursor = tmpDbHelper.rawQuery("SELECT pkg_name FROM pkgs", null);                 
                                             
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String pn = cursor.getString(0);
                    stat.bindString(1, pn);
                    stat.executeInsert();
                    cursor.moveToNext();
                }
            }
            
            // Marked successful only after the loop has finished, so a partial copy is never
            // committed.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (transactionOpened) {
                db.endTransaction();
            }
            if (cursor != null) {
                cursor.close();
            }
            if (tmpDbHelper != null) {
                tmpDbHelper.close();
            }                
            if (destDbFile.exists()) {
            	destDbFile.delete();
            }
        }
    }

    /**
     * Only cleared here, after a completed migration; while it stays true each call tries the
     * migration again.
     */
    private static final String PREF_NEED_UPGRADE_DOWNLOAD_LIST_TABLE = "pref_need_upgrade_download_list_table";
    
    /**
     * Moves rows of the old download_list table into download_list_new2, adding game_id, type and
     * category looked up in the pkgs table by package name, then drops the old table. pkgsDb must
     * already be open. An exception leaves the flag set and the old table in place.
     */
    final void upgradeDownloadListTable() {
        if (prefs.getBoolean(PREF_NEED_UPGRADE_DOWNLOAD_LIST_TABLE, false)) {

            Cursor c = null;
            try {
                SQLiteDatabase dl = databaseManager.getHelper().getWritableDatabase();
                SQLiteDatabase pkgs = pkgsDb.getHelper().getWritableDatabase();

                c = dl.rawQuery("SELECT * FROM download_list", null);                 
                StringBuilder sb = new StringBuilder();

                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        // Columns are read by position 0 to 12, so this depends on the old table's
                        // column order.
                        String pn = c.getString(0);
                        String an = c.getString(1);
                        String vn = c.getString(2);
                        int vc = c.getInt(3);
                        String aUrl = c.getString(4);
                        String aDest = c.getString(5);
                        String aIUrl = c.getString(6);
                        String aIDest = c.getString(7);
                        String sig = c.getString(8);
                        long db = c.getLong(9);
                        long fl = c.getLong(10);
                        int state = c.getInt(11);
                        long ts = c.getLong(12);
                            
                        int id = 0;

                        // One lookup per row; a package name not found in pkgs leaves id at 0 and
                        // the row is left out of the new table.
                        Cursor g = pkgs.rawQuery("SELECT game_id, type, category FROM pkgs WHERE pkg_name=?", new String[] {pn});
                        if (g.moveToFirst()) {
                            id = g.getInt(0);
                        }

                        if (id > 0) {
                            // build the icon path from the icon url's file name
                            int type = g.getInt(1);
                            String category = g.getString(2);
                            String newIconDest = aIDest;
                            try {                                
                                // The new icon path keeps the old directory and takes the file
                                // name from the icon URL: an old path ending "/icons/abc" with a
                                // URL path ending "/p123.png" becomes ".../icons/p123.png". The
                                // old file is copied there if it exists; otherwise, or on any
                                // error, the old path is kept.
                                String path = URI.create(aIUrl).getPath();
                                newIconDest = aIDest.substring(0, aIDest.lastIndexOf('/'))
                                    + path.substring(path.lastIndexOf('/'));
                                if (NativeUtil.fileExists(aIDest)) {
                                    FileUtil.copyFile(aIDest, newIconDest);
                                } else {
                                    newIconDest = aIDest;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                newIconDest = aIDest;
                            }
                            // The builder is cleared and reused for each row. String values pass
                            // through FileUtil.escapeSql inside single quotes, numbers are written
                            // as they are, and the looked-up id fills both game_id and id.
                            sb.delete(0, sb.length());
                            sb.append("INSERT OR IGNORE INTO download_list_new2")
                                .append(" (game_id, pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, downloaded_bytes, file_length, state, timestamp, game_type, category, id)")
                                .append(" VALUES ").append("(").append(id)
                                .append(", '").append(FileUtil.escapeSql(pn))
                                .append("', '").append(FileUtil.escapeSql(an))
                                .append("', '").append(FileUtil.escapeSql(vn))
                                .append("', '").append(vc)
                                .append("', '").append(FileUtil.escapeSql(aUrl))
                                .append("', '").append(FileUtil.escapeSql(aDest))
                                .append("', '").append(FileUtil.escapeSql(aIUrl))
                                .append("', '").append(FileUtil.escapeSql(newIconDest))
                                .append("', '").append(FileUtil.escapeSql(sig))
                                .append("', ").append(db)
                                .append(", ").append(fl)
                                .append(", ").append(state)
                                .append(", ").append(ts)
                                .append(", ").append(type)
                                .append(", '").append(FileUtil.escapeSql(category))
                                .append("', ").append(id)
                                .append(')');
                            dl.execSQL(sb.toString());
                        }
                        g.close();

                        c.moveToNext();
                    }
                }

                // Dropped only after every row has been processed; an exception before this keeps
                // the table for the next attempt.
                dl.execSQL("DROP TABLE download_list");
                prefs.edit().remove(PREF_NEED_UPGRADE_DOWNLOAD_LIST_TABLE).commit();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    final void cleanExpiredFiles() {
        try {
            // Works in seconds, matching the access time compared against it; files not accessed
            // for 3 days (259,200 s) are deleted.
            long now = System.currentTimeMillis() / 1000;
            File d = AppEnvironmentUtil.getImagesDir(instance);

            String ds = d.getAbsolutePath();
            String[] fs = d.list();
            for (int i = 0; i < fs.length; i++) {                    
                String f = ds + "/" + fs[i];
                long lat = NativeUtil.lastAccessTime(f);
                if (lat + 3 * 24 * 3600 < now) {
                    new File(d, fs[i]).delete();
                }
            }
        } catch (Exception e) {
        	// Any failure, such as a missing images directory, is swallowed and the cleanup is
        	// simply skipped.
        	e.getMessage();
        }                            
    }

    final void updateSplashImage() {
        boolean succeeded = false;
        
        // put an long value into pref to avoid frequent check
        long u = prefs.getLong("pref_splahs_update_last_check_time", 0L);
        long now = System.currentTimeMillis();
        // now < u also covers a clock set back; for example u = 1000 and now = 500 runs the check
        // instead of waiting a day.
        if (now < u || now - u >= SPLASH_IMAGE_UPDATE_INTERVAL) 
        {                                            
            JSONObject re = ApiClient.getSplashUpdate(instance);
            if (re != null) {

                // The check time is saved as soon as the server answers, so a failed download is
                // not retried until the next day.
                prefs.edit().putLong("pref_splahs_update_last_check_time", System.currentTimeMillis()).commit();
            
                File f = null;
                File bkg = null;
                try {
                    String oldImgUrl = null;                                        
                    String oldImgBkgUrl = null;
                    long oldExpireTime = 0L;
                    String newImgUrl = re.getString("img_url");
                    String newImgBkgUrl = re.getString("background_url");
                    long newExpireTime = re.getLong("expire_time");

                    oldImgUrl = prefs.getString("pref_splash_img_url", null);
                    oldImgBkgUrl = prefs.getString("pref_splash_img_bg_url", null);
                    oldExpireTime = prefs.getLong("pref_splash_img_expire_time", 0L);

                    // Same image URL, background URL and expiry time means the current splash is
                    // still valid; the early return passes through finally, where f and bkg are
                    // still null.
                    if (newImgUrl.equals(oldImgUrl) && newImgBkgUrl.equals(oldImgBkgUrl) 
                        && newExpireTime == oldExpireTime) 
                    {
                        succeeded = false;
                        return;
                    }
                    f = new File(instance.getFilesDir(), "splash");
                    bkg = new File(instance.getFilesDir(), "splash_bg");
                    // The background is downloaded first and the foreground only if that
                    // succeeded; both must succeed before anything is saved.
                    boolean succeededBkgDownload = ApiClient.download(newImgBkgUrl, new FileOutputStream(bkg), 3, null);
                    if (succeededBkgDownload && ApiClient.download(newImgUrl, new FileOutputStream(f), 3, null)) 
                    {
                        succeeded = true;
                    }

                    // update to preference if succeeded
                    if (succeeded) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("pref_splash_img_start_time", re.getLong("start_time"));                
                        edit.putLong("pref_splash_img_expire_time", newExpireTime);                
                        edit.putString("pref_splash_img_url", newImgUrl);                                
                        edit.putString("pref_splash_img_path", f.getAbsolutePath());
                        edit.putString("pref_splash_img_bg_url", newImgBkgUrl);                                
                        edit.putString("pref_splash_img_bg_path", bkg.getAbsolutePath());
                        edit.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // On any failure both files are deleted, so a partial pair is never left
                    // behind.
                    if (!succeeded) {
                        // delete file if failed
                        if (f != null) {
                            f.delete();
                        }

                        if (bkg != null) {
                            bkg.delete();
                        }
                    }
                }
            }
        }
    }

    final void checkTemplateUpdate() {
        // put an long value into pref to avoid frequent check
        long u = prefs.getLong(PREF_TEMPLATE_UPDATE_LAST_CHECK_TIME, 0L);
        long now = System.currentTimeMillis();
        // Same interval rule as the splash check, using a 2-hour gap.
        if (now < u || now - u >= TEMPLATE_UPDATE_INTERVAL) 
        {                                            
            try {                        
                // read installed template version
                InputStream tvIs;
                int oldTv = 0;

                String f = instance.getFilesDir().getAbsolutePath() + "/html/version";
                if (NativeUtil.fileExists(f)) {
                    tvIs = new FileInputStream(f);
                    // A missing version file leaves oldTv at 0.
                    oldTv = readVersionNumber(tvIs); 
                }                    
                
                JSONObject re = ApiClient.getUpgradeTemplates(
                        instance, 
                        oldTv);

                // parse the result
                if (re != null && re.getBoolean("upgrade")) {
                    // downloading template
                    File d = new File(instance.getFilesDir().getAbsolutePath() + "/.latest_template.zip.tmp");
                    String url = re.getString("url");
                    // The download goes to .latest_template.zip.tmp in the files directory, the
                    // same file d refers to, and the TemplateDownloadListener receives d.
                    ApiClient.download(url, instance.openFileOutput(".latest_template.zip.tmp", Context.MODE_PRIVATE),
                        3, new TemplateDownloadListener(this, d));

                    // update last update timestamp
                    prefs.edit().putLong(PREF_TEMPLATE_UPDATE_LAST_CHECK_TIME, now).commit();
                }
            } catch (Exception e) {
				e.printStackTrace();
            }
        }
    }


    /**
     * Reads at most 8 bytes and stops at the first CR or LF, so "123\n" gives 123. An empty stream
     * (read returns -1) or non-digit text makes parseInt throw, and 0 is returned.
     */
    private int readVersionNumber(InputStream src) {
        int version = 0;
        try {
            byte[] buf = new byte[8];
            int ret = src.read(buf);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ret; i++) {
                if (buf[i] == '\n' || buf[i] == '\r') {
                    break;
                }
                sb.append((char)buf[i]);
            }
            version = Integer.parseInt(sb.toString());
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return version;
    }
    
    private static final String PREF_UUID = "pref_uuid";
    private static final String PREF_POSTED_DEVICE_SPECS = "pref_posted_device_specs";

    final void ensureDeviceRegistered() {
        // Creating the UUID also records the activation stats in getOrCreateUuid.
        if (prefs.getString(PREF_UUID, null) == null) {
            getOrCreateUuid(prefs);
        }
        
        // The device specs are posted by a background task only while the flag is false.
        if (!prefs.getBoolean(PREF_POSTED_DEVICE_SPECS, false)) {
            ThreadUtil.runInBackground(new PostDeviceSpecsTask(this));
        }
    }
    
    /**
     * ser is in milliseconds; 0 is ignored. The day is formatted in the default time zone and
     * parsed back to that day's midnight, then 2 days (172,800,000 ms) are added. For example a
     * value at 15:00 on a day gives midnight two days later.
     */
    final void recordInitTime(long ser) {
    	if (ser != 0) {
    		try {
    			String ds = "yyyy-MM-dd";
    			Date date = new Date(ser);
    			SimpleDateFormat sdf = new SimpleDateFormat(ds);
    			String todayStr = sdf.format(date);
    			long valida = sdf.parse(todayStr).getTime() + 24 * 60 * 60
    					* 1000 * 2;
    			Logger.verbose("getInitTime====todayStr=" + todayStr
    					+ ",valida=" + valida);
    			prefs.edit().putLong("pref_init_time", ser)
    					.commit();
    			prefs.edit().putLong("pref_init_time_valida",
    					valida).commit();
    		} catch (ParseException e) {
				e.printStackTrace();
    		}
    	}
    }
    final boolean uploadDeviceInfo() {
        TelephonyManager tm = (TelephonyManager)instance.getSystemService(TELEPHONY_SERVICE);

        String imei = tm.getDeviceId();
        String imsi = tm.getSubscriberId();
        String model = Build.MODEL;
        String macAddress = getMacAddress();

        // Null identifiers become empty strings before being passed to ApiClient.initDevice.
        imei = imei == null ? "" : imei;
        imsi = imsi == null ? "" : imsi;
        model = model == null ? "" : model;
        
        boolean sent = ApiClient.initDevice(instance, imei, imsi, model, macAddress);
        if (sent) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns an empty string unless Wi-Fi is connected and a connection info object is available.
     */
    public String getMacAddress() {
    	String macAddress = "";
        final ConnectivityManager connManager = (ConnectivityManager) instance
                .getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo mWifi = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            WifiManager wifiManager = (WifiManager) instance
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return macAddress;
            }
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info == null) {
            	macAddress = "";
            }else {
            	macAddress = info.getMacAddress();
            }
            
        }

        return macAddress;
    }
    
    /**
     * Synchronized so concurrent callers cannot each create a different UUID. The UUID is
     * committed before the activation and base-information stats are added, and those stats are
     * only added when a new UUID is created. It uses the prefs passed in, not the field.
     */
    public synchronized String getOrCreateUuid(SharedPreferences prefs) {
        String uuid = prefs.getString(PREF_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UUID, uuid).commit();
            
            TelephonyManager tm = (TelephonyManager)instance.getSystemService(TELEPHONY_SERVICE);
            String[] imeiImsi = new String[] {tm.getDeviceId(), tm.getSubscriberId()};
            
            String macAddress = getMacAddress();
            // record the activation information
            statsReporter.addStat("activate`" + imeiImsi[0] + "`" + imeiImsi[1] + "`" + macAddress);

            statsReporter.addStat("baseinformation`" + Build.MODEL + "`" + Build.VERSION.RELEASE + "`"
                    + FileUtil.getDeviceProfile(instance));
        }
        
        return uuid;
    }

    public UrlMapping getUrlMapping() {
        return urlMapping;
    }

    /**
     * Reusing one Toast means a new message replaces the text of the one showing. These two
     * methods touch Toast directly; the OnUi variants post the work to the UI thread.
     */
    public void showShortToast(String message) {
        if (shortToast == null) {
            shortToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        } else {
            shortToast.setText(message);
        }
        shortToast.show();
    }
    
    public void showLongToast(String message) {
        if (longToast == null) {
            longToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        } else {
            longToast.setText(message);
        }                
        longToast.show();
    }
    
    /**
     * Posts a UrlLoadTask carrying the message to the UI thread.
     */
    public void showShortToastOnUi(String message) {
        ThreadUtil.runOnUiThread(new UrlLoadTask(this, message));        
    }
    
    /**
     * Posts a DelayedLaunchTask built from id to the UI thread.
     */
    public void showLongToastOnUi(final String id) {
        ThreadUtil.runOnUiThread(new DelayedLaunchTask(this, id));        
    }

    private static final String PREF_STRATEGIES_CLICKED_LIST = "pref_strategies_clicked_list";
    
    public JSONObject getStrategiesClicked() {
        // Parsed once from the stored string with "{}" as the default; if parsing fails the field
        // stays null and later calls try again.
        if (strategiesClicked == null) {
            String s = prefs.getString(PREF_STRATEGIES_CLICKED_LIST, "{}");
            try {
                strategiesClicked = new JSONObject(s);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return strategiesClicked;
    }

    public void setStrategiesClicked(JSONObject s) {
        // Null or empty objects are ignored, so this method cannot clear the stored list.
        if (s != null && s.length() > 0) {
            strategiesClicked = s;
            prefs.edit().putString(PREF_STRATEGIES_CLICKED_LIST, s.toString()).commit();
        }
    }
    
    final void startCheckServices() {
        // The service class is registered before the alarm is scheduled.
        CheckService.registerClass(AppLaunchService.class);
        CheckService.scheduleAlarm(this);
    }
    
    public AsyncInstaller getAsyncInstaller() {
        if (asyncInstaller == null) {
            asyncInstaller = new AsyncInstaller();
        }
        return asyncInstaller;
    }

    public static BrivoViaClientApplication getInstance() {
        return instance;
    }

    public String getHtmlDir() {
		return htmlDir;
	}
    
    public StatUploader getStatsReporter() {
        return statsReporter;
    }

	public MessagePump getEventDispatcher() {
		return eventDispatcher;
	}

	/**
	 * Synchronized so concurrent first calls create only one DatabaseManager.
	 */
	public synchronized DatabaseManager getDatabaseManager() {
		if (databaseManager == null) {
			databaseManager = new DatabaseManager(new BrivoViaDbHelper(instance));
		}
		return databaseManager;
	}
    /**
     * Not assigned anywhere in this class, so getConfigStore returns null unless other code in the
     * package sets it.
     */
    ExpiringCache configStore;
	
    public ExpiringCache getConfigStore() {
        return configStore;
    }
    
	/**
	 * getApiHost and getApiHostString both read the api_host string resource once and cache it in
	 * the same field.
	 */
	public String getApiHost() {
    	if (apiHost == null) {
    		apiHost = getResources().getString(R.string.api_host);
    	}
		return apiHost;
	}
	public String getApiHostString(){
		if (apiHost == null) {
    		apiHost = getResources().getString(R.string.api_host);
    	}
		return apiHost;
	}
	public DownloadService getDownloadService() {
		// Starts the service if it is unknown or not running, but returns the current field, which
		// stays null until onMessage receives DOWNLOADED_SERVICE_CREATED.
		if (downloadService == null || !FileUtil.isServiceRunning(this, DownloadService.class.getCanonicalName())) {

			startService(new Intent(this, DownloadService.class));
		}
		return downloadService;
	}
	
	public synchronized cn.brivovia.gamemanager.install.ImageCache getStatusHolder() {
		if (imageCache == null) {
			imageCache = new cn.brivovia.gamemanager.install.ImageCache();
		}
		return imageCache;
	}
	
	/**
	 * Prepares for initialize to run again. memoryCache must already exist, so initialize must
	 * have run at least once before this is called.
	 */
	public void resetInitState() {
		needsTemplateUnzip = true;
		initDone = false;
		serviceRunning = false;
		
		browserTab = null;
		
		memoryCache.release();
		gameInfoManager.stopSync();
		
	}

	public boolean isInitDone() {
		return initDone;
	}
    
	public void setNetworkType(NetworkType networkType) {
		this.networkType = networkType;
		
		
		// Only a 2G WAP connection turns the HTTP proxy on; every other type turns it off.
		HttpClientHolder.updateProxy(networkType == NetworkType.NET_2G_WAP);
	}
    
    public NetworkType getNetworkType() {
		return networkType;
	}
    
    private void startBackgroundWork() {
        serviceRunning = true;
        PeriodicTaskThread w = new PeriodicTaskThread(this);
        w.start();
    }
    
    public void checkSdcardSize() {
        // Each call builds a new list, external check first and internal second, and posts it as
        // CHECK_SDCARD_SIZE while holding the lock.
        synchronized (sdcardLock) {
            List checkList = new ArrayList();
        	cn.brivovia.gamemanager.event.Pair innerCheck = FileUtil.createInternalStorageCheck();
            cn.brivovia.gamemanager.event.Pair extCheck = FileUtil.createExternalStorageCheck();
            
            checkList.add(extCheck);
            checkList.add(innerCheck);
            sdcardCheckList = checkList;
            
            eventDispatcher
            .post(
                    MessageType.CHECK_SDCARD_SIZE, sdcardCheckList, 1);
        }
    }

	public List getSdcardCheckList() {
		return sdcardCheckList;
	}
    /**
     * Returns true only when the download may start now. With no network it shows a toast and
     * returns false; on a non-Wi-Fi network, when the "none_wifi_alert" preference is on (the
     * default), it posts PROMPT_TO_ASK_DOWNLOAD with the size and callback and returns false.
     */
    public boolean promptDownload(long fileLength, DialogCallback cb) {
        NetworkType nt = instance.getNetworkType();
        if (nt == NetworkType.UNAVAILABLE) {
            showShortToast("请确认开启网络连接后重试.");
            return false;
        }

        // prompt before downloading when not on wifi
        if (nt != NetworkType.WIFI && FileUtil.readBooleanPref(this, "none_wifi_alert", true)) {
            getEventDispatcher().post(MessageType.PROMPT_TO_ASK_DOWNLOAD, new Pair(fileLength, cb), 3);
            return false;
        }

        return true;
    }
    
    public boolean shouldPromptUpgrade(final Context context, SharedPreferences prefs) {
        // channels starting with 'wm' are only prompted a week after the first start of the installed apk
    	boolean res = false;

        try {
        	boolean shouldLaunch = !AppEnvironmentUtil.getChannelId(context).toLowerCase().startsWith("wm");

        	// Within 7 days (604,800,000 ms) of the last rejected upgrade the answer is false.
        	long last = prefs.getLong("pref_last_reject_upgrade_timestamp", 0);
        	if (last == 0 || (last + 7 * 24 * 3600 * 1000L < System.currentTimeMillis())) {
        		if (!shouldLaunch) {
        			ApplicationInfo ai = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo;
        			File f = new File(ai.sourceDir);
        			
        			long firstStart = prefs.getLong("tmp_first_start_ts", 0);
        			// The first-start time is reset when it is unset or older than the installed
        			// APK file's modification time, so reinstalling or updating the APK restarts
        			// the 7-day wait.
        			if (firstStart == 0 || firstStart < f.lastModified()) {
        				firstStart = System.currentTimeMillis();
        				prefs.edit().putLong("tmp_first_start_ts", firstStart).commit();
        			}
        			
        			shouldLaunch = (firstStart + 7 * 24 * 3600 * 1000L < System.currentTimeMillis());
        		}
        		
        		res = shouldLaunch;
        	}
        } catch (Exception e) {
        }

        return res;
    }
	@Override
	public void onMessage(PooledMessage message) {
		// Keeps downloadService in step with the service's lifecycle and restarts the service as
		// soon as it reports being killed.
		switch (message.type) {
		case DOWNLOADED_SERVICE_CREATED:
			downloadService = (DownloadService)message.data;
			break;
		case DOWNLOADED_SERVICE_KILLED:
			downloadService = null;
			startService(new Intent(this, DownloadService.class));
			break;
		default:
			break;
		}
	}
    public SharedPreferences getPrefs() {
		return prefs;
	}

    //删除从notification栏进入的数据
    public void clearDownloadPrefs() {
    	// Each key is removed in its own commit.
    	prefs.edit().remove("pref_key_from_notifictions_upgrade").commit();
    	prefs.edit().remove("pref_key_from_notifictions_special").commit();
    	prefs.edit().remove("pref_key_from_notifictions_detail").commit();
    	prefs.edit().remove("pref_key_from_notifictions_id").commit();
    }
    
    //设置从什么地方进入游戏包下载列表
    public void setFromPage(String fromWhichPage) {
    	prefs.edit().putString("pref_key_from_which_page", fromWhichPage).commit();

    }
    
    /***
     * 加载推荐游戏列表，只在首次调用时执行，符合条件的少于4款时不缓存
     */
    public void loadRecommendations() {
    	String reList = "recommend_is_showed";
    	// The flag is committed before the fetch, so a failed or empty response is not retried on
    	// later calls.
    	if (!prefs.getBoolean(reList, false)) {
    		prefs.edit().putBoolean(reList, true).commit();
    		JSONArray ja = ApiClient.getRecommendList(instance);
    		if (ja != null) {
    			JSONObject jsob;
        		JSONArray afSelected = new JSONArray();
        		for (int i = 0; i < ja.length(); i++) {
        			// The check runs before each add, so at most 9 matching entries are kept.
        			if(afSelected.length() > 8){
        				break;
        			}
        			
    				// 获取版本 名字 符合的情况
    				try {
    					Logger.verbose("recommend>>>jsonObject>>"
    							+ ja.getJSONObject(i).toString());
    					jsob = ja.getJSONObject(i);
    					// An entry is kept only when it has gpkg.packageName and
    					// AppIconLoader.checkVersionMatch returns VERSION_MATCH; entries with
    					// malformed JSON are skipped.
    					if( jsob != null && jsob.has("gpkg")
    			    		&& jsob.getJSONObject("gpkg").has("packageName")
    			    		&& AppIconLoader.checkVersionMatch(getPackageManager(), jsob
    				    				.getJSONObject("gpkg").getString("packageName")
    				    				, jsob.getJSONObject("gpkg").getInt("versionCode")
    				    ) == AppIconLoader.VERSION_MATCH 	
    				  ) {
    				    		afSelected.put(jsob);
    				    		
    				   }
    					
    				} catch (JSONException e) {
    				}

    			} 
    			if(afSelected.length() >= 4){//太少了就不缓存了
    				prefs.edit().putString("recommend_jsonarray_data", afSelected.toString()).commit();
    			}
    			
    		}
    	}
    	
    }
}
