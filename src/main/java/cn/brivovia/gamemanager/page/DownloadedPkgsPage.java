/*
 * Lists the APK files found on external storage, grouped under one-letter header rows, and lets
 * the user delete them. startScan runs ScanStorageTask on a background thread. That task calls
 * scanDirectory, which posts each item back to the UI thread through AddApkTask, and then
 * ScanDoneTask saves apkInfoCache to preferences. apkInfoCache maps an APK path to a JSON form of
 * the item and is loaded in initViews, so later scans reuse it, and addApkItem only adds items
 * whose path is already in it. Event-bus messages add finished downloads, update install state and
 * drop deleted records. Edit mode, select-all and a confirm dialog feed deleteApks, which posts
 * the records to delete and removes the files.
 */
package cn.brivovia.gamemanager.page;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.SpinningWheel;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.model.AppInfo;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.memcache.BitmapCache;
import cn.brivovia.gamemanager.ui.MessageBox;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.AppIconLoader;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.NameUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadedPkgsPage extends BasePage implements View.OnClickListener, MessageListener {
	/**
	 * Preference key under which apkInfoCache is stored as a JSON string. It is read in initViews
	 * and written by ScanDoneTask and by onDownloadComplete.
	 */
	public static String apkInfoCacheKey = "pre_key_apk_info_cache";
	private AppListAdapter mAdapter;
	private LinearLayout mEmptyNotice;
	private LinearLayout mErrorNotice;
	private View mEditPanel;
	private Button mDeleteButton;
	Button mSelectAllButton;
	RelativeLayout mTopBar;
	/**
	 * True from startScan until ScanDoneTask runs or a STOP_SCANNING_EXTERNAL_STORAGE message
	 * arrives.
	 */
	boolean mScanning = false;
	ListView mMainList;
	ListView mListView;
	SpinningWheel mSpinner;
	View mScanningView;
    static final Object LOCK = new Object();
	/**
	 * scanDirectory returns at once while this is true, so setting it to true in the middle of a
	 * scan stops the recursion at the next directory call.
	 */
	Boolean idle = true;

	/**
	 * Keys are APK paths and values come from toJson. scanDirectory adds entries on the scan
	 * thread, and addApkItem reads them on the UI thread.
	 */
	JSONObject apkInfoCache = new JSONObject();
	/**
	 * Only the keys matter: each group letter that already has a header row maps to null.
	 */
	private HashMap addedLetters = new HashMap();
	/**
	 * These initializers run after the super constructor call returns and before the constructor
	 * body calls initViews.
	 */
	Resources res = context.getResources();
	PackageManager packageManager = app.getPackageManager();
	BitmapCache mAppConfig = app.getMemoryCache();
	private DatabaseManager downloadRecords = app.getDatabaseManager();

	private MessageBox mMsgBox;
	
	/**
	 * Registers for seven message types and then calls initViews, which starts a scan right away,
	 * so building the page also starts scanning.
	 */
	public DownloadedPkgsPage(Context context) {
		super(context, R.layout.main_more_pkgs_page);
		eventBus.register(MessageType.DELETE_DOWNLOAD_RECORD_COMPLETE, this);
		eventBus.register(MessageType.DOWNLOAD_EVENT_COMPLETE, this);
		eventBus.register(MessageType.PACKAGE_INSTALLED, this);
		eventBus.register(MessageType.PACKAGE_UNINSTALLED, this);
		eventBus.register(MessageType.EXTERNAL_STORAGE_STATE, this);
		eventBus.register(MessageType.STOP_SCANNING_EXTERNAL_STORAGE, this);
		eventBus.register(MessageType.SPACE_MANAGER_PKGS_SELECT_ALL_LISTIONS, this);
		initViews();
	}

	@Override
	public void onMessage(PooledMessage message) {
		switch (message.type) {
		case DELETE_DOWNLOAD_RECORD_COMPLETE:
			removeRecords((List<DownloadTask>) message.data);
			updateEditEnabled();
			break;
		case DOWNLOAD_EVENT_COMPLETE:
			onDownloadComplete((DownloadTask) message.data);
			updateEditEnabled();
			break;
		case PACKAGE_INSTALLED:
			// For an install the data is a Pair whose first element is the InstalledPackage; for
			// an uninstall it is the InstalledPackage itself.
			updateInstallState(((InstalledPackage) ((Pair) message.data).first).packageInfo, true);
			break;
		case PACKAGE_UNINSTALLED:
			updateInstallState(((InstalledPackage) message.data).packageInfo, false);
			break;
		case EXTERNAL_STORAGE_STATE:
			// The state is read but no action follows.
			@SuppressWarnings("unused")
			boolean state = (Boolean) message.data;
			break;
		case STOP_SCANNING_EXTERNAL_STORAGE:
			// The message data sets idle, and true stops the running recursion. ScanStorageTask
			// then still posts ScanDoneTask, which sets idle and mScanning again.
			idle = (Boolean) message.data;
			mScanning = false;
			app.showShortToast(res.getText(R.string.more_pkgs_stop_scanning).toString());
			break;
		case SPACE_MANAGER_PKGS_SELECT_ALL_LISTIONS:
			// Same toggle as the select-all button in onClick, except that it also calls
			// refreshSelectionState.
			if (mAdapter.isAllSelected()) {
					mAdapter.selectAll(false);
		            mSelectAllButton.setText(res.getText(R.string.selectAll));
		            disableDelete();
			} else {
				 	mAdapter.selectAll(true);
		            mSelectAllButton.setText(res.getText(R.string.un_selectAll));
		            enableDelete();
			        statsManager.addStat("btn_selectall`gd_azb``");
			}
			mAdapter.refreshSelectionState();
            mMainList.invalidateViews();
			
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the first "|" segment of the matching item's infoText with a new install prefix.
	 * For "P  |  V1.2  |  3 MB", infos[0] is "P  ". Removing it leaves "|  V1.2  |  3 MB", and the
	 * new prefix plus two spaces goes in front. replace removes every occurrence of that segment,
	 * not only the first one.
	 */
	private void updateInstallState(PackageInfo packageInfo, boolean isInstall) {
		if (null == mAdapter)
			return;

		for (int i = 0; i < mAdapter.getApps().size(); i++) {
			AppInfo info = (AppInfo) mAdapter.getItem(i);
			if (info != null) {
				// Matching is by package name. Only the first match is updated.
				if (packageInfo.packageName.equals(info.packageName)) {
					String[] infos = info.infoText.split("\\|");
					if (infos != null && infos.length > 0) {
						info.infoText = isInstall ? "已安装  " + info.infoText.replace(infos[0], "") : "未安装  "
								+ info.infoText.replace(infos[0], "");
					} else {
						info.infoText = "";
					}
					break;
				}
			}
		}

		// The adapter is notified even when no item matched.
		mAdapter.notifyDataSetChanged();
		refreshEmptyState();
	}

	private void onDownloadComplete(DownloadTask e) {
		try {
			DatabaseManager downloadRecords = app.getDatabaseManager();
			// findDownload supplies the size and text data, and findPacketDownload decides whether
			// the item is shown at all. An exception here, including a null record, is caught and
			// leaves the list unchanged.
			DownloadTask record = downloadRecords.findDownload(e.gameId, e.packageName);
			DownloadTask localRecordTmp = downloadRecords.findPacketDownload(e.gameId, e.packageName);
			// Starts with the downloaded file's size. A local record adds its own size after a
			// plus sign, as in "A+B".
			String endTime = FileUtil.formatSize(record.fileLength);
			// only shown when there is no local record or the local record is in state 3
			if (null == localRecordTmp || 3 == localRecordTmp.state) {
				if (null != localRecordTmp) {
					endTime = endTime + "+" + FileUtil.formatSize(localRecordTmp.fileLength);
				}
				// True only if the package is installed with exactly the record's versionCode.
				boolean insatlled = isInstalledVersion(record.packageName, record.versionCode);
				String category = buildInfoText(record.versionName, endTime, insatlled);
				AppInfo app = AppIconLoader.loadApkInfo(context, record.apkPath);// 获取apk文件base信息
				app.enabled = insatlled;
				app.infoText = category;
				app.label = NameUtil.cleanName(app.label);
				app.sortKey = NameUtil.toSortKey(app.label);
				// sortKey must not be empty here, since substring(0, 1) would throw and the catch
				// below would drop the item.
				app.groupLetter = app.sortKey.substring(0, 1);
				// addApkItem adds the item only if apkInfoCache already has its apkPath key,
				// so the entry goes into the cache first.
				apkInfoCache.put(app.getApkPath(), toJson(app));// 更新mApkInfoCache缓存文件
				if (addApkItem(app)) {
					this.app.getPrefs().edit().putString(apkInfoCacheKey, apkInfoCache.toString()).commit();
				}
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * The count includes letter header rows, so a list holding only a header still counts as not
	 * empty.
	 */
	final void refreshEmptyState() {
		if (mAdapter.getCount() > 0) {
			mMainList.setVisibility(View.VISIBLE);
			mEmptyNotice.setVisibility(View.GONE);
		} else {
			mMainList.setVisibility(View.GONE);
			mEmptyNotice.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For each deleted record, only the first list item with a matching name is removed, and only
	 * while j is still within the selection list. Each removed item's fileLength adds to the
	 * freed-space total.
	 */
	private void removeRecords(List<DownloadTask> records) {
		if (null != mAdapter) {
	        // Sum of fileLength over the removed items. It is shown only if it is greater than
	        // zero.
	        long toatalSave = 0;
			for (int i = 0; i < records.size(); i++) {
				DownloadTask record = records.get(i);
				for (int j = 0; j < mAdapter.getApps().size(); j++) {
					AppInfo info = (AppInfo) mAdapter.getItem(j);
					if (info != null && info.packageName != null) {
						if (info.packageName.equals(record.packageName)) {
							if (mAdapter.getApps().size() >0 ) {
								if(mAdapter.getCheckedStates().size()>j){
						        	toatalSave+=info.fileLength;
									mAdapter.removeApp(j);
								}
							}
							// The inner loop stops at the first name match, whether or not that
							// item was removed.
							break;
						}
					}
				}
			}
			mAdapter.notifyDataSetChanged();
			showFreedSpaceToast(toatalSave);
			// exitEditMode clears every selection, so removing records also leaves edit mode.
			exitEditMode();
			refreshEmptyState();
		}
	}
    
    /**
     * Shows nothing when the total is zero or negative.
     */
    private void showFreedSpaceToast(long toatalSave) {
        if(toatalSave>0){
            String saveSpace = FileUtil.formatSize(toatalSave);//可以释放存储空间
            app.showShortToast("删除成功，已为您节省" + saveSpace + "空间");
        }
    }

	/**
	 * With a position, only the item at that position is taken. With null, every checked item is
	 * taken. Download records are looked up only for items whose apkPath starts with the APK
	 * directory path. If that directory is null, apkPath stays empty and every path matches. Every
	 * selected item goes on to deleteFiles, whether or not it has a record.
	 */
	private void deleteApks(Integer position) {
		List<DownloadTask> selectedRecords = new ArrayList<DownloadTask>();
		List<AppInfo> selectedApps = new ArrayList<AppInfo>();
		String apkPath = "";
		File apkf = AppEnvironmentUtil.getApksDir(context);
		if (apkf != null) {
			apkPath = apkf.getAbsolutePath();
		}
		if (position != null) {
			AppInfo app = (AppInfo) mAdapter.getItem(position);
			if (app != null) {
				selectedApps.add(app);
				if (app.apkPath != null && !"".equals(app.apkPath) && app.apkPath.startsWith(apkPath)) {
					DownloadTask selectedRecord = downloadRecords.findDownloadByName(app.packageName, app.versionCode,
							app.fileLength);
					if (selectedRecord != null) {
						selectedRecords.add(selectedRecord);
						statsManager.addStat("btn_deleteapk`gd_azb`" + selectedRecord.gameId + "`");
					}
				}
			}
		} else {
			for (int i = 0; i < mAdapter.getCheckedStates().size(); i++) {
				// Skips checked indexes that are past the item count.
				if (mAdapter.isChecked(i) && mAdapter.getCount() >= i) {
					AppInfo app = (AppInfo) mAdapter.getItem(i);
					if (app != null) {
						selectedApps.add(app);
						Logger.verbose("apkPath = " + AppEnvironmentUtil.getApksDir(context) + ",path=" + app.apkPath);
						if (app.apkPath != null && app.apkPath.startsWith(apkPath)) {
							DownloadTask selectedRecord = downloadRecords.findDownloadByName(app.packageName, app.versionCode,
									app.fileLength);
							if (selectedRecord != null) {
								selectedRecords.add(selectedRecord);
								statsManager.addStat("btn_deleteapk`gd_azb`" + selectedRecord.gameId + "`");
							}
						}
					}
				}
			}
		}
		if (selectedRecords.size() > 0) {
			// The records are handed to whoever handles DELETE_DOWNLOAD_RECORDS, and the files are
			// deleted just below.
			app.getEventDispatcher().post(MessageType.DELETE_DOWNLOAD_RECORDS, selectedRecords, 3);
		}
		if (selectedApps.size() > 0) {
			deleteFiles(selectedApps);
		}
	}

	/**
	 * Items keep the file path in apkPath and the file size in fileLength. Freed space counts
	 * only files that still existed.
	 */
	private void deleteFiles(List<AppInfo> selectedApps) {
		StringBuilder notExistApps = new StringBuilder();
		long toatalSave = 0;
		for (int i = 0; i < selectedApps.size(); i++) {
			AppInfo app = selectedApps.get(i);
			if (app != null) {
				// Items are matched by apkPath, and only the first matching row is handled.
				for (int j = 0; j < mAdapter.getApps().size(); j++) {
					AppInfo info = (AppInfo) mAdapter.getItem(j);
					if (info != null) {
						if (info.apkPath.equals(app.apkPath)) {
							if (mAdapter.getApps().size() > 0) {
								if (mAdapter.getCheckedStates().size() > j) {
									mAdapter.removeApp(j);
									// Runs after each removal, so a group header goes away once
									// its last app row has been removed.
									removeLetterHeader(app.groupLetter);
									String path = app.apkPath;
									File file = new File(path);
									if (file.exists()) {
										toatalSave += app.fileLength;
										FileUtil.deleteRecursively(file);
										// Only an existing file adds to the freed total. The break
										// skips the missing-file list for that item.
										break;
									}
									// Labels of one character, like the uppercased letter of a
									// header row, are left out of the missing-file list.
									if (app.label.length() > 1) {
										notExistApps.append(file.getName() + ",");
									}
								}
							}
							break;
						}
					}
				}
			}
		}
		// 显示提示信息
		if (toatalSave > 0) {
			showFreedSpaceToast(toatalSave);
		} else {
			if (notExistApps.length() > 0) {
				// Drops the trailing comma, so "a.apk,b.apk," becomes "a.apk,b.apk" before the
				// suffix is added.
				String tip = notExistApps.substring(0, notExistApps.length() - 1) + "不存在";
				app.showShortToast(tip);
			}
		}
		mAdapter.notifyDataSetChanged();
		exitEditMode();

		refreshEmptyState();
		updateEditEnabled();
	}

	/**
	 * Header rows have a one-character sortKey and app rows a longer one. The header is removed only
	 * when no app row with the same groupLetter is left.
	 */
	private void removeLetterHeader(String tag) {
		int count = 0;
		Integer index = null;
		for (int i = 0; i < mAdapter.getApps().size(); i++) {
			AppInfo info = (AppInfo) mAdapter.getItem(i);
			if (info.groupLetter.equals(tag)) {
				if (info.sortKey.length() > 1) {
					count++;
				} else {
					index = i;
				}
			}
		}

		// For example, with rows for header "a" and one app in group "a", removing that app leaves
		// count at 0, so the header at index is removed.
		if (count < 1) {
			if (index != null) {
				mAdapter.removeApp(index);
			}
		}
	}

	private void initViews() {
		mTopBar = (RelativeLayout) findViewById(R.id.top_bar_linearlayout);
		// The top bar with the select-all button is shown only in edit mode.
		mTopBar.setVisibility(View.GONE);
		mSelectAllButton = (Button) mTopBar.findViewById(R.id.btnSelectAll);
		mSelectAllButton.setOnClickListener(this);
		mSelectAllButton.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tvHeaderBarTitle)).setText(res.getText(R.string.edit));
		findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.lvDownloaded);
		mEmptyNotice = (LinearLayout) findViewById(R.id.tvEmptyListNotice);
		mEditPanel = findViewById(R.id.llEditPanelViewDownloaded);
		mErrorNotice = (LinearLayout) findViewById(R.id.llErrorNotice);
		((Button) findViewById(R.id.btnReload)).setOnClickListener(this);
		mDeleteButton = (Button) mEditPanel.findViewById(R.id.btnDeleteDownloaded);
		mDeleteButton.setOnClickListener(this);
		// mMainList and mListView refer to the same ListView.
		mMainList = mListView;
		mScanningView = findViewById(R.id.llScanning);
		mSpinner = (SpinningWheel) findViewById(R.id.spinningWheel);

		// The cache is loaded before the scan starts so the scan can reuse saved entries.
		// Malformed JSON is logged and leaves the cache empty.
		String apkInfoCacheJsonString = app.getPrefs().getString(apkInfoCacheKey, null);
		try {
			if (null != apkInfoCacheJsonString) {
				apkInfoCache = new JSONObject(apkInfoCacheJsonString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
	  }

	  loadCache();
	}

	/**
	 * Only an exception thrown while starting the scan shows the error panel. scanDirectory
	 * catches its own errors on the background thread. The reload button calls this again and
	 * keeps the existing adapter.
	 */
	private void loadCache() {
	  try {
		startScan();
	  } catch (Exception e) {
	  	showError();
	  }
	}

	private void showError() {
		mErrorNotice.setVisibility(View.VISIBLE);
		mEmptyNotice.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEditPanel.setVisibility(View.GONE);
	}

	final void disableDelete() {
	  if (mDeleteButton.isEnabled()) {
	  	mDeleteButton.setEnabled(false);
	  }
	}

	final void enableDelete() {
		if (!mDeleteButton.isEnabled()) {
			mDeleteButton.setEnabled(true);
	   }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHeaderBarBack:
			if (mAdapter.isEditMode()) {
				exitEditMode();
			}
			break;
		case R.id.btnSelectAll:
            if (mAdapter.isAllSelected()) {
                mAdapter.selectAll(false);
                mSelectAllButton.setText(res.getText(R.string.selectAll));
                disableDelete();
            } else {
                mAdapter.selectAll(true);
                mSelectAllButton.setText(res.getText(R.string.un_selectAll));
                enableDelete();
                statsManager.addStat("btn_selectall`gd_azb``");
            }
			mMainList.invalidateViews();
			break;
		case R.id.btnItemButton:
			// The item button's tag is stored as the dialog's title tag, and the confirm branch
			// below parses it as a list position.
			showDeleteConfirm("确定删除该安装包吗？",v.getTag());
			break;
		case R.id.btnReload:
			loadCache();
			break;
		case R.id.btnDeleteDownloaded:
			showDeleteConfirm("确定删除该安装包吗？",null);
			break;
		case R.id.messageBoxBtn1:
		 	mMsgBox.dismissIfShowing();
		    break;
		case R.id.messageBoxBtn2:
			// Only the dialog built by showDeleteConfirm is acted on. The dialog is dismissed in
			// every case.
			if("ask_delete_pkgs_msg_box_flag".equals(mMsgBox.getMessageTag())){
				// A null or empty tag means delete every checked item. Any other tag is turned
				// into a string and parsed as a position, and a non-numeric tag throws
				// NumberFormatException.
				if(mMsgBox.getTitleTag()==null||"".equals(mMsgBox.getTitleTag().toString())){
				    deleteApks((Integer)null);
				}else{
				    deleteApks(Integer.parseInt(mMsgBox.getTitleTag().toString()));
				}
			}
			mMsgBox.dismissIfShowing();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onBackPressed() {
		// The back key is consumed only to leave edit mode.
		if (null != mAdapter && mAdapter.isEditMode()) {
			exitEditMode();
			return true;
		}
		return false;
	}
	
	public boolean isScanning() {
		return mScanning;
	}

	/**
	 * mAdapter is created in startScan, which the constructor reaches through initViews, so it
	 * exists before this can be called. On entry, delete stays disabled until something is
	 * selected.
	 */
	public void toggleEditMode() {
		if (mAdapter.isEditMode()) {
			exitEditMode();
		} else {
			mSelectAllButton.setText(res.getText(R.string.selectAll));
			mTopBar.setVisibility(View.VISIBLE);
			mAdapter.setEditMode(true);
			showEditPanel();
			eventBus.post(MessageType.SPACE_MANAGER_PKGS_EDIT_MODE, true, 3);
		}
	}

	private void showEditPanel() {
		mEditPanel.setVisibility(View.VISIBLE);
		disableDelete();
	}

	public void exitEditMode() {
		// Selections are cleared first, so no item stays checked after leaving edit mode.
		mAdapter.selectAll(false);
		mAdapter.setEditMode(false);
		mTopBar.setVisibility(View.GONE);
		mEditPanel.setVisibility(View.GONE);
		eventBus.post(MessageType.SPACE_MANAGER_PKGS_EDIT_MODE, false, 3);
	}

	public boolean isInEditMode() {
		return null != mAdapter && mAdapter.isEditMode();
	}

	/**
	 * The first argument is passed to getPackageInfo as a package name. A package that is not
	 * installed throws, and that counts as false, the same as a versionCode mismatch.
	 */
	private boolean isInstalledVersion(String version, int versionCode) {
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(version, 0);
			if (packageInfo != null) {
				if (packageInfo.versionCode == versionCode) {
					return true;
				}
				return false;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The result has the form prefix, "  |  V", version, "  |  ", size. For "1.2" and "3 MB" this
	 * gives prefix plus "  |  V1.2  |  3 MB". updateInstallState depends on the prefix being the
	 * first "|" segment.
	 */
	private String buildInfoText(String version, String length, boolean installed) {
		return installed ? "已安装  |  V" + version + "  |  " + length : "未安装  |  V" + version + "  |  " + length;
	}

	/**
	 * A single MessageBox is created once and reused. Its buttons report to onClick here, and the
	 * tag travels in the title tag.
	 */
	private void showDeleteConfirm(String msg,Object tag) {
		if (null == mMsgBox) {
			mMsgBox = new MessageBox((Activity) context, this);
		}
		mMsgBox.setTitleText("提示");
		mMsgBox.setButton1Text("取消");
		mMsgBox.setButton2Text("确定");
		mMsgBox.setMessageTag("ask_delete_pkgs_msg_box_flag");
		mMsgBox.setMessageText(msg);
		mMsgBox.setTitleTag(tag);
		mMsgBox.showWithOptions(true, false);
	}

	private void startScan() {
		// idle must be false before the task starts, because scanDirectory returns at once while
		// idle is true.
		idle = false;
		mScanning = true;
		if (null == mAdapter) {
			mAdapter = new AppListAdapter(this, new ArrayList<AppInfo>());
			mListView.setOnItemLongClickListener(mAdapter);
			mListView.setOnItemClickListener(mAdapter);
			mListView.setAdapter(mAdapter);
		}

		mScanningView.setVisibility(View.VISIBLE);
		// Long clicks stay off until ScanDoneTask turns them back on.
		mListView.setLongClickable(false);
		ThreadUtil.runInBackground(new ScanStorageTask(this));
	}

	final void updateEditEnabled() {
		// Header rows count too, so editing is enabled whenever any row is shown.
		final boolean enabled = mAdapter.getCount() > 0;
		eventBus.post(MessageType.SPACE_MANAGER_PKGS_EDIT_ENABLED, enabled, 3);
	}

	 /**
	  * Runs on the scan thread and recurses into subdirectories. Hidden directories are skipped
	  * unless their name starts with ".QQ" in any case, and so are "tmp" and "LOST.DIR". Only file
	  * names ending in lowercase ".apk" are taken. Any Throwable ends the loop for the current
	  * directory only, because the parent's recursive call returns normally and its loop
	  * continues.
	  */
	 void scanDirectory(File filePath) {
	  	try {
	  		if (filePath == null || idle) {
	  			return;
	  		}
	  		File[] filesList = filePath.listFiles();
	  		// A directory that is empty or cannot be listed adds nothing.
	  		if (filesList == null || filesList.length <= 0) {
	  			return;
	  		}
	  		for (File file : filesList) {
	  			if (file.isDirectory()
	  					&& (!file.getName().startsWith(".") || file.getName().toUpperCase().startsWith(".QQ"))
	  					&& !file.getName().toLowerCase().equals("tmp") && !file.getName().toUpperCase().equals("LOST.DIR")) {
					Logger.verbose("file>>>file.isDirectory()===" + file.getPath());
	  				scanDirectory(file);
	  			} else {
	  				if (file.getName().endsWith(".apk")) {
						Logger.verbose(file.getAbsolutePath());
	  					AppInfo app = null;
	  					// Cache lookups use the absolute path, while new entries are stored under
	  					// getApkPath(). They match only if that value is the file path.
	  					if (apkInfoCache.has(file.getAbsolutePath())) {
	  						app = fromJson(apkInfoCache.getJSONObject(file.getAbsolutePath()));
							Logger.verbose("mApkInfoCache>>>yes>>>" + file.getAbsolutePath());
	  					} else {
	  						app = AppIconLoader.loadApkInfo(context, file.getAbsolutePath());
	  						if (null != app) {
                                JSONObject json = toJson(app);
                                apkInfoCache.put(app.getApkPath(), json);
                            }
							Logger.verbose("mApkInfoCache>>>no>>>" + file.getAbsolutePath());
	  					}
	  					if (app != null) {
	  						// The info text, cleaned label, sort key and group letter are rebuilt
	  						// on every scan. The cache stores none of them except the raw label.
	  						app.setInfoText(buildInfoText(app.getVersionName(), FileUtil.formatSize(app.getFileLength()),
	  								app.isEnabled()));
	  						// 更新app.appName and noteStr
	  						app.label = NameUtil.cleanName(app.label);
							Logger.verbose("file>>>app.appName>>>>>>>>" + app.label);
	  						app.sortKey = NameUtil.toSortKey(app.label);
	  						app.groupLetter = app.sortKey.substring(0, 1);
	  						// The item is added on the UI thread, where addApkItem needs its path
	  						// to be in apkInfoCache.
	  						ThreadUtil.runOnUiThread(new AddApkTask(this, app));
	  					}
	  				}
	  			}
	  		}
	  	} catch (Exception e) {
	  	} catch (Throwable e) {
	    }
	}

	/**
	 * Returns true only when the item was added, which needs its apkPath in apkInfoCache. Rows are
	 * always appended at the end of the list, and no sorting happens here.
	 */
	boolean addApkItem(AppInfo app) {
	  	boolean ret = false;
	  	if (apkInfoCache.has(app.apkPath)) {
	  		if (!addedLetters.containsKey(app.groupLetter)) {
	  			// letter header row for this group
	  			AppInfo tmp = new AppInfo();
	  			tmp.sortKey = app.groupLetter;
	  			tmp.groupLetter = app.groupLetter;
	  			tmp.label = app.groupLetter.toUpperCase();
	  			tmp.apkPath = "";
	  			addedLetters.put(app.groupLetter, null);
	  			// A header row with an empty apkPath is added the first time a tag appears.
	  			// addedLetters is never cleared, so a removed header is not added again on a later
	  			// scan.
	  			mAdapter.addApp(mAdapter.getCount(), tmp);
	  		}
	  		mAdapter.addApp(mAdapter.getCount(), app);
	  		ret = true;
	  		mAdapter.notifyDataSetChanged();
	  		refreshEmptyState();
	  	}
	  	return ret;
	}

	/**
	 * toJson and fromJson must keep the same keys in step.
	 */
	public JSONObject toJson(AppInfo app) {
		// A null app gives an empty object. If a put fails, the error is logged and the partial
		// object is returned.
		JSONObject json = new JSONObject();
		if (null != app) {
			try {
				json.put("appName", app.label);
				json.put("appPackageName", app.packageName);
				json.put("appVersion", app.versionName);
				json.put("appVersionCode", app.versionCode);
				json.put("appState", app.state);
				json.put("appLength", app.fileLength);
				json.put("appPath", app.apkPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	public AppInfo fromJson(JSONObject json) {
		// A missing or mistyped key stops reading at that field. Fields read before it are kept,
		// and later fields keep AppInfo defaults.
		AppInfo app = new AppInfo();
		if (null != json) {
			try {
				app.setLabel(json.getString("appName"));
				app.setPackageName(json.getString("appPackageName"));
				app.setVersionName(json.getString("appVersion"));
				app.setVersionCode(json.getInt("appVersionCode"));
				app.setState(json.getInt("appState"));
				app.setFileLength(json.getLong("appLength"));
				app.setApkPath(json.getString("appPath"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return app;
	}

	@Override
	public void onTitleClick() {
		super.onTitleClick();
		// After the base title-click handling, the list scrolls back to the top.
		mListView.scrollTo(0, 0);
	}
	
}
