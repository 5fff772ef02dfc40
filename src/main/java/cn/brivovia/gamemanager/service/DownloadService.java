/*
 * Android service that owns the download engine, keeps per-group notifications and answers status
 * queries from bound pages. On creation it gathers application singletons, starts one worker
 * thread, listens for connectivity changes and re-queues stored tasks. Start commands and public
 * calls then hand work to that worker as start, stop, resume, clear and pending-queue runnables.
 * Group state lives in synchronized maps shared with those runnables and with the per-task
 * listeners. Notifications are keyed by the hash code of the group key, and at most one of them
 * holds the foreground slot.
 */
package cn.brivovia.gamemanager.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.view.View;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.database.DownloadDatabase;
import cn.brivovia.gamemanager.download.DownloadManager;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.event.MessagePump;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.network.NetworkUtil;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the download queue. Tasks of one game (the app and its data packet) form a group keyed by
 * game id and package name; at most networkType groups download at once, the others wait in
 * keyQueue order. Queue changes run one after another on a single worker thread.
 */
public class DownloadService extends Service {

  BrivoViaClientApplication app;
  SharedPreferences preferences;
  MessagePump eventDispatcher;
  DownloadDatabase database;
  NotificationManager notificationManager;
  PendingIntent pendingIntent;
  /**
   * Id of the notification passed to startForeground, or 0 when none; updateNotification hands
   * this slot to another active group.
   */
  int foregroundId;
  /** How many groups may download at once. */
  int networkType = 1;

  /**
   * Group keys in the order their groups wait to start.
   */
  final Queue<String> keyQueue = new LinkedList<String>();
  /**
   * Tasks per group key for groups that are queued but not started.
   */
  final Map<String, List<DownloadTask>> waitingRecords = Collections.synchronizedMap(new HashMap<String, List<DownloadTask>>());
  /**
   * Tasks per group key for started groups; addToGroup adds to it, and isDownloading and
   * getActiveCount count it.
   */
  final Map<String, List<DownloadTask>> groupedRecords = Collections.synchronizedMap(new HashMap<String, List<DownloadTask>>());
  final Set<String> waitingGroups = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Engine handles by record id, kept so that onDestroy and the stop paths can pause them.
   */
  final Map<Integer, cn.brivovia.gamemanager.download.DownloadTask> runningTasks = Collections.synchronizedMap(new HashMap<Integer, cn.brivovia.gamemanager.download.DownloadTask>());
  final Map<Integer, cn.brivovia.gamemanager.download.DownloadTask> idleTasks = Collections.synchronizedMap(new HashMap<Integer, cn.brivovia.gamemanager.download.DownloadTask>());
  /**
   * Keyed by the group key's hash code, the same value used as the notification id.
   */
  final Map<Integer, Notification> notifications = Collections.synchronizedMap(new HashMap<Integer, Notification>());
  /**
   * Rebuilt from empty whenever a group starts anew, so speeds from an earlier run are not mixed
   * in.
   */
  private final Map<String, List<Integer>> speedGroups = Collections.synchronizedMap(new HashMap<String, List<Integer>>());

  private DownloadManager downloadManager;
  private ExecutorService worker;
  private NetworkChangeReceiver networkReceiver;

  @Override
  public void onCreate() {
    super.onCreate();
    app = BrivoViaClientApplication.getInstance();
    preferences = app.getPrefs();
    eventDispatcher = app.getEventDispatcher();
    database = app.getDatabaseManager().getDownloadDao();
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    pendingIntent = app.getUserGuideIntent();
    downloadManager = new DownloadManager(app.getUserAgent(), 10);
    // A single thread means queue changes never overlap and run in submission order.
    worker = Executors.newSingleThreadExecutor();

    networkReceiver = new NetworkChangeReceiver(this);
    // Registered here and unregistered in onDestroy.
    registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    // Sets the concurrency limit before stored tasks are queued; it also posts a queue refresh.
    updateNetworkState();

    // Downloads that were running or waiting when the service last went away are queued again.
    restoreTasks(database.loadDownloadTasks());
    restoreTasks(database.loadPacketTasks());

    eventDispatcher.post(MessageType.DOWNLOADED_SERVICE_CREATED, this, 1);
  }

  /**
   * The list is raw and each element is cast to DownloadTask; only states 0 and 1 are queued
   * again.
   */
  private void restoreTasks(List tasks) {
    for (int i = 0; i < tasks.size(); i++) {
      DownloadTask task = (DownloadTask) tasks.get(i);
      if (task.state == 0 || task.state == 1) {
        enqueue(task);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // On a sticky restart the intent is null, so only explicit starts carry a record.
      DownloadTask task = (DownloadTask) intent.getSerializableExtra("downloadRecord");
      if (task != null) {
        enqueue(task);
      }
    }
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new DownloadBinder(this);
  }

  @Override
  public void onDestroy() {
    try {
      unregisterReceiver(networkReceiver);
    } catch (Exception e) {
    }
    // shutdownNow drops runnables still queued, so start or stop calls not yet run are discarded.
    worker.shutdownNow();
    // Iterating a synchronized map's values requires holding the map's lock.
    synchronized (runningTasks) {
      for (cn.brivovia.gamemanager.download.DownloadTask dt : runningTasks.values()) {
        dt.pause();
      }
    }
    downloadManager.shutdown();
    eventDispatcher.post(MessageType.DOWNLOADED_SERVICE_KILLED, null, 1);
    super.onDestroy();
  }

  void enqueue(DownloadTask task) {
    // Returns at once; the record is processed later on the worker thread.
    worker.execute(new StartDownloadTask(this, task));
  }

  void refreshQueue() {
    worker.execute(new PendingQueueTask(this));
  }

  /**
   * Starts the engine on a task and makes its group active.
   */
  void addToGroup(DownloadTask task) {
    String key = AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName);
    List<DownloadTask> list = groupedRecords.get(key);
    // A group seen for the first time gets a new list, and its old speed slots are discarded.
    if (list == null) {
      list = new ArrayList<DownloadTask>();
      groupedRecords.put(key, list);
      speedGroups.remove(key);
    } else if (containsRecord(list, task)) {
      return;
    }
    list.add(task);
    // The state is reset to 0 and the record leaves idleTasks before the engine starts.
    task.state = 0;
    idleTasks.remove(Integer.valueOf(task.id));

    // The engine resumes from the segments saved in the file's .cfg.
    DownloadTaskListener listener = new DownloadTaskListener(this, task, task.appName);
    cn.brivovia.gamemanager.download.DownloadTask dt = downloadManager.startDownload(task.downloadUrl,
        task.apkPath, listener, false, true, true);
    // When the engine returns null, the record stays in its group but has no handle that can be
    // paused.
    if (dt != null) {
      runningTasks.put(task.id, dt);
    }
  }

  boolean containsRecord(List<DownloadTask> list, DownloadTask task) {
    for (int i = 0; i < list.size(); i++) {
      DownloadTask t = list.get(i);
      // Both id and type must match, so two records that share an id but differ in type both
      // count.
      if (t.id == task.id && t.type == task.type) {
        return true;
      }
    }
    return false;
  }

  /**
   * The speed slots of one group, one per task listener.
   */
  List<Integer> getGroup(String key) {
    // The lock ensures two listeners of one group share a single list and never create two.
    synchronized (speedGroups) {
      List<Integer> list = speedGroups.get(key);
      if (list == null) {
        list = Collections.synchronizedList(new ArrayList<Integer>());
        speedGroups.put(key, list);
      }
      return list;
    }
  }

  void sendStateChange(DownloadTask task, String state) {
    if (task != null) {
      eventDispatcher.post(MessageType.DOWNLOAD_STATES_CHANGE, new Pair(task, state), 2);
    }
  }

  /**
   * A finished download is installed at once only while "install when downloaded" is on.
   */
  void sendInstallStatus(DownloadTask task, int priority) {
    // Defaults to true when the preference has never been written.
    if (preferences.getBoolean("auto_install", true)) {
      eventDispatcher.post(MessageType.INSTALL_APP, task, priority);
    }
  }

  /**
   * A finished group's notification opens the installer for it, and the next waiting group
   * starts.
   */
  void onDownloadFinished(DownloadTask task) {
    Notification notification = notifications.get(AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName).hashCode());
    if (notification != null) {
      Intent intent = new Intent(this, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("request", "request_install_apk");
      intent.putExtra("downloadRecord", task);
      // Intent equality includes the type, so "install" plus the id (task 42 gives "install42")
      // keeps FLAG_UPDATE_CURRENT from overwriting other tasks' pending intents.
      intent.setType("install" + task.id);
      notification.contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    refreshQueue();
  }

  void showPaused(int id, List<DownloadTask> list) {
    Notification notification = notifications.get(id);
    if (notification != null) {
      notification.icon = android.R.drawable.stat_sys_download_done;
      // The ticker uses the first task's name, so the list must not be empty.
      notification.tickerText = list.get(0).appName + " 已暂停";
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      notification.contentView.setTextViewText(R.id.tvNotifText1, "已暂停");
      notification.contentView.setTextViewText(R.id.tvNotifText2, "");
    }
  }

  /**
   * Takes a group's notification out of the foreground once the group has stopped or finished,
   * hands the foreground to another active group, and leaves the notification shown unless
   * cancel is set.
   */
  void updateNotification(int id, boolean cancel) {
    Notification notification = notifications.get(id);
    boolean active = false;
    synchronized (groupedRecords) {
      for (String key : groupedRecords.keySet()) {
        // Any group key whose hash equals id means that group still runs, and the method returns
        // without changes.
        if (key.hashCode() == id) {
          active = true;
        }
      }
    }
    if (active) {
      return;
    }
    notifications.remove(id);
    if (foregroundId == id) {
      stopForeground(true);
      foregroundId = 0;
      synchronized (groupedRecords) {
        for (String key : groupedRecords.keySet()) {
          Notification other = notifications.get(key.hashCode());
          if (other != null) {
            foregroundId = key.hashCode();
            startForeground(foregroundId, other);
            break;
          }
        }
      }
    }
    // With no stored notification there is nothing to re-show, so the id is cancelled.
    if (cancel || notification == null) {
      notificationManager.cancel(id);
    } else {
      // The progress bar is hidden and the final notification is posted again under the same id.
      notification.contentView.setViewVisibility(R.id.progressBarWrapper, View.GONE);
      notificationManager.notify(id, notification);
    }
  }

  void stopGroups(Map<String, List<DownloadTask>> groups, boolean notify) {
    List<List<DownloadTask>> lists;
    synchronized (groups) {
      // The values are copied under the lock, so stopping groups can change the map without
      // breaking this loop.
      lists = new ArrayList<List<DownloadTask>>(groups.values());
    }
    for (int i = 0; i < lists.size(); i++) {
      List<DownloadTask> list = lists.get(i);
      if (list.size() > 0) {
        // Runs on the calling thread, once per group, using the first task's ids; empty lists are
        // skipped.
        new StopDownloadTask(this, list.get(0).gameId, list.get(0).packageName, notify).run();
      }
    }
  }

  void playFinishSound(Context context) {
    try {
      Ringtone ringtone = RingtoneManager.getRingtone(context,
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      if (ringtone != null) {
        ringtone.play();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void updateNetworkState() {
    NetworkType type = NetworkUtil.getNetworkType(this);
    // Wi-Fi allows three groups at once and any other network one; the refresh then starts waiting
    // groups up to the new limit.
    networkType = type == NetworkType.WIFI ? 3 : 1;
    refreshQueue();
  }

  public void stopTask(int gameId, String packageName, boolean notify) {
    worker.execute(new StopDownloadTask(this, gameId, packageName, notify));
  }

  public void resumeTask(int gameId, String packageName, boolean notify) {
    worker.execute(new ResumeDownloadTask(this, gameId, packageName, notify));
  }

  public void stopAll(boolean forceClear) {
    worker.execute(new ClearDownloadsTask(this, forceClear));
  }

  /**
   * Stops a record's group before the record is deleted; once stopped, the pages are told the
   * download is cancelled (after its stop event, so they end on the download label).
   */
  public void deleteTask(final DownloadTask task) {
    stopTask(task.gameId, task.packageName, false);
    // Queued after the stop on the same single worker, so the cancel event always follows the
    // stop.
    worker.execute(new Runnable() {
      public void run() {
        eventDispatcher.post(MessageType.DOWNLOAD_EVENT_CANCEL, task, 4);
      }
    });
  }

  public boolean isDownloading(int gameId, String packageName) {
    String key = AppEnvironmentUtil.joinIntAndString(gameId, packageName);
    // True for both started and waiting groups.
    return groupedRecords.containsKey(key) || waitingRecords.containsKey(key);
  }

  /**
   * 1 while the game is downloading or waiting, 2 when it has an unfinished paused record, 0
   * otherwise.
   */
  public int getStatus(int gameId, String packageName) {
    if (isDownloading(gameId, packageName)) {
      return 1;
    }
    DownloadTask task = database.getTask(gameId, packageName);
    if (task != null && task.state != 3 && task.state != 5 && task.state != 6) {
      return 2;
    }
    return 0;
  }

  public int getActiveCount() {
    // Counts groups, not tasks: two started groups of two tasks each plus one waiting group gives
    // 3.
    return groupedRecords.size() + waitingRecords.size();
  }

  /**
   * The downloading and waiting tasks with their progress, for the page's download list.
   */
  public JSONObject getProgress() {
    JSONObject result = new JSONObject();
    JSONArray tasks = new JSONArray();
    try {
      // Each map is copied under its own lock; the tasks themselves are read afterwards without
      // locks.
      List<List<DownloadTask>> lists = new ArrayList<List<DownloadTask>>();
      synchronized (groupedRecords) {
        lists.addAll(groupedRecords.values());
      }
      synchronized (waitingRecords) {
        lists.addAll(waitingRecords.values());
      }
      for (int i = 0; i < lists.size(); i++) {
        List<DownloadTask> list = lists.get(i);
        for (int j = 0; j < list.size(); j++) {
          DownloadTask task = list.get(j);
          JSONObject item = new JSONObject();
          item.put("gameId", task.gameId);
          item.put("pkgName", task.packageName);
          item.put("name", task.appName);
          item.put("type", task.type);
          item.put("state", task.state);
          item.put("downloadedBytes", task.downloadedBytes);
          item.put("fileLength", task.fileLength);
          tasks.put(item);
        }
      }
      // The count is the number of tasks listed, not the number of groups.
      result.put("count", tasks.length());
      result.put("tasks", tasks);
    } catch (Exception e) {
      // A JSON error is printed and the partly filled result is still returned.
      e.printStackTrace();
    }
    return result;
  }
}
