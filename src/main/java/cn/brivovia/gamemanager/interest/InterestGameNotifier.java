/*
 * Keeps the user's list of followed games, reports each game's local package state to a server,
 * and turns the reply into notifications, scheduled alarms and stored summaries.
 * postInterestedGames builds the request from getInterestedGameStates, which combines the interest
 * table, the notifiedApkIds set, the download database and installed-game info. On a successful
 * reply it runs the scene, game-event and apk handlers in that order, then saves the server's
 * reqTime as the next lastTime. Shared state is the single instance, the notifiedApkIds set
 * mirrored to a comma list in preferences, and per-game daily scene counters in preferences. The
 * report methods only append tagged stat strings.
 */
package cn.brivovia.gamemanager.interest;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.database.DownloadDatabase;
import cn.brivovia.gamemanager.database.InterestedGameDao;
import cn.brivovia.gamemanager.model.InterestedGame;
import cn.brivovia.gamemanager.model.NetGameNotification;
import cn.brivovia.gamemanager.stats.StatUploader;
import cn.brivovia.gamemanager.install.GameInfoManager;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.service.NotificationHelper;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.FileUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestGameNotifier{
	
    /**
     * Created on the first getInstance call and reused afterwards, so the notified set and cached
     * DAO are shared by every caller.
     */
    private static InterestGameNotifier instance;

    /**
     * Game ids, kept as strings, for which an apk notification has been shown; loaded from
     * preferences in the constructor and written back on every markApkNotified, and read by
     * getInterestedGameStates to report hasPkg as 1.
     */
    private HashSet notifiedApkIds;

    /**
     * Filled lazily by getGameDao; read it through that method rather than directly.
     */
    private InterestedGameDao gameDao;

    /**
     * Receives one-element lists: the new row id on insert, the game id on delete.
     */
    private GiftListener listener;
    
    private InterestGameNotifier() {
        super();
        notifiedApkIds = new HashSet();
        listener = new GiftChangeNotifier();
        
        // The stored list ends with a comma, and String.split drops trailing empty strings, so
        // "12,34," gives two ids; an empty stored value gives one empty entry, which no
        // String.valueOf(gameId) can match.
        String idList = BrivoViaClientApplication.getInstance().getPrefs().getString("pre_key_apk_notified_list", "");
        String[] ids = idList.split(",");
        for (int i = 0, len = ids.length; i < len; i++) {
            notifiedApkIds.add(ids[i]);
		}
    }
    
    public static InterestGameNotifier getInstance() {
        if (instance == null) {
            instance = new InterestGameNotifier();
        }
        return instance;
    }

    /**
     * Type 0 to 3 picks the tag placed between backticks; any other type records nothing. For type
     * 1 and gameId 42 the stat is "btn_pause`xqy_kc_gz_tz`42`".
     */
    public void reportPause(int type,int gameId) {
        StatUploader statUploader = BrivoViaClientApplication.getInstance().getStatsReporter();
        switch (type) {
            case 0:
                statUploader.addStat("btn_pause`lbfhxq_yd_tz`" + gameId + "`");
                break;
            case 1:
                statUploader.addStat("btn_pause`xqy_kc_gz_tz`" + gameId + "`");
                break;
            case 2:
                statUploader.addStat("btn_pause`xqy_lbfh_gz_tz`" + gameId + "`");
                break;
            case 3:
                statUploader.addStat("btn_pause`xqy_anb_gz_tz`" + gameId + "`");
                break;
        }
    }
    /**
     * Same type-to-tag mapping as reportPause, with the btn_continue prefix.
     */
    public void reportContinue(int type,int gameId) {
        StatUploader statUploader = BrivoViaClientApplication.getInstance().getStatsReporter();
        switch (type) {
            case 0:
                statUploader.addStat("btn_continue`lbfhxq_yd_tz`" + gameId + "`");
                break;
            case 1:
                statUploader.addStat("btn_continue`xqy_kc_gz_tz`" + gameId + "`");
                break;
            case 2:
                statUploader.addStat("btn_continue`xqy_lbfh_gz_tz`" + gameId + "`");
                break;
            case 3:
                statUploader.addStat("btn_continue`xqy_anb_gz_tz`" + gameId + "`");
                break;
        }
    }
    /**
     * Same type-to-tag mapping as reportPause, with the btn_down prefix.
     */
    public void reportDown(int type,int gameId) {
        StatUploader statUploader = BrivoViaClientApplication.getInstance().getStatsReporter();
        switch (type) {
            case 0:
                statUploader.addStat("btn_down`lbfhxq_yd_tz`" + gameId + "`");
                break;
            case 1:
                statUploader.addStat("btn_down`xqy_kc_gz_tz`" + gameId + "`");
                break;
            case 2:
                statUploader.addStat("btn_down`xqy_lbfh_gz_tz`" + gameId + "`");
                break;
            case 3:
                statUploader.addStat("btn_down`xqy_anb_gz_tz`" + gameId + "`");
                break;
        }
    }
    /**
     * Unlike the other report methods, the current time in milliseconds is appended after the
     * final backtick.
     */
    public void reportOpen(int type,int gameId) {
        StatUploader statUploader = BrivoViaClientApplication.getInstance().getStatsReporter();
        long beginTime = System.currentTimeMillis();
        switch (type) {
            case 0:
                statUploader.addStat("btn_open`lbfhxq_yd_tz`" + gameId + "`" + beginTime);
                break;
            case 1:
                statUploader.addStat("btn_open`xqy_kc_gz_tz`" + gameId + "`" + beginTime);
                break;
            case 2:
                statUploader.addStat("btn_open`xqy_lbfh_gz_tz`" + gameId + "`" + beginTime);
                break;
            case 3:
                statUploader.addStat("btn_open`xqy_anb_gz_tz`" + gameId + "`" + beginTime);
                break;
        }
    }
    /**
     * Same type-to-tag mapping as reportPause, with the btn_install prefix.
     */
    public void reportInstall(int type,int gameId) {
        StatUploader statUploader = BrivoViaClientApplication.getInstance().getStatsReporter();
        switch (type) {
            case 0:
                statUploader.addStat("btn_install`lbfhxq_yd_tz`" + gameId + "`");
                break;
            case 1:
                statUploader.addStat("btn_install`xqy_kc_gz_tz`" + gameId + "`");
                break;
            case 2:
                statUploader.addStat("btn_install`xqy_lbfh_gz_tz`" + gameId + "`");
                break;
            case 3:
                statUploader.addStat("btn_install`xqy_anb_gz_tz`" + gameId + "`");
                break;
        }
    }
    /**
     * Same type-to-tag mapping as reportPause, with the btn_entergame prefix.
     */
    public void reportEnterGame(int type,int gameId) {
        StatUploader statUploader = BrivoViaClientApplication.getInstance().getStatsReporter();
        switch (type) {
            case 0:
                statUploader.addStat("btn_entergame`lbfhxq_yd_tz`" + gameId + "`");
                break;
            case 1:
                statUploader.addStat("btn_entergame`xqy_kc_gz_tz`" + gameId + "`");
                break;
            case 2:
                statUploader.addStat("btn_entergame`xqy_lbfh_gz_tz`" + gameId + "`");
                break;
            case 3:
                statUploader.addStat("btn_entergame`xqy_anb_gz_tz`" + gameId + "`");
                break;
        }
    }
    /**
     * Maps every interest row to its gameId, keeping the order returned by the DAO.
     */
    public List getInterestedGameIds() {
        List<InterestedGame> interestedGames = getGameDao().getAllInterestedGames();
        ArrayList<Integer> gameIds = new ArrayList<Integer>(interestedGames.size());
        for (InterestedGame interestedGame : interestedGames) {
            gameIds.add(interestedGame.gameId);
        }
        return gameIds;
    }

    /**
     * A null result from the DAO is turned into an empty list so callers can iterate without a
     * check.
     */
    public List getInterestedGames() {
        List interestedGames = getGameDao().getAllInterestedGames();
        if (interestedGames == null) {
            interestedGames = new ArrayList(0);
        }
        return interestedGames;
    }

    /**
     * Fetches the DAO from the database manager on first use and caches it in the field.
     */
    private InterestedGameDao getGameDao() {
        if(gameDao == null){
            gameDao = BrivoViaClientApplication.getInstance().getDatabaseManager().getInterestDao();
        }
        return gameDao;
    }

    /**
     * 从SessionManager和数据库中同时获得gameIds，判断是否下载
     */
    public JSONArray getInterestedGameStates() {
        // Returns null, not an empty array, when there are no interest rows; postInterestedGames
        // uses that null to skip the server request entirely.
        List<InterestedGame> interestedGames = getGameDao().getAllInterestedGames();
        JSONArray gameList = null;
        if (interestedGames != null && interestedGames.size() > 0) {

            DownloadDatabase downloadDb = BrivoViaClientApplication.getInstance().getDatabaseManager().getDownloadDao();
            GameInfoManager gameInfoManager = BrivoViaClientApplication.getInstance().getGameInfoManager();

            gameList = new JSONArray();
            for (InterestedGame interestedGame : interestedGames) {

                JSONObject gameState = new JSONObject();

                boolean hasPkg = false;
                // A summary that is non-blank and not the literal text "null" counts as having a
                // package; summaries are written by updateGameSummary after scene and apk
                // notifications. Otherwise the three fallbacks run in order and stop at the first
                // true result.
                if(interestedGame.summary != null && !"".equals(interestedGame.summary.trim()) 
                		&& !"null".equalsIgnoreCase(interestedGame.summary.trim())){
                	hasPkg = true;
                }else{
                    hasPkg = notifiedApkIds.contains(String.valueOf(interestedGame.gameId));
                    if(!hasPkg){
                    	hasPkg = downloadDb.hasTaskForGame(interestedGame.gameId);//判断是否下载/安装过了
                        if(!hasPkg){
                        	hasPkg = gameInfoManager.hasGameId(interestedGame.gameId);//判断是否安装了
                        }
                    }
                }

                // A JSONException here logs and leaves this game out of the array, while the loop
                // continues with the rest.
                try {
                    gameState.put("gameId", interestedGame.gameId);
                    gameState.put("hasPkg", hasPkg ? 1 : 0);
                    gameList.put(gameState);
                } catch (JSONException e) {
                    Logger.error("add gameId error in getInterestedGameLocalState,gameId:" + interestedGame.gameId + " , e:" + e);
                }
            }
        }
        return gameList;
    }

    /**
     * Synchronized so two concurrent posts cannot interleave reading and rewriting the last-post
     * time.
     */
    public synchronized void postInterestedGames(Context context) {
        SharedPreferences prefs = BrivoViaClientApplication.getInstance().getPrefs();

        JSONObject params = new JSONObject();

        JSONArray interestedGameStateList = getInterestedGameStates();

        if (interestedGameStateList != null) {
            // 准备参数params
            long lastTime = prefs.getLong("pre_key_last_post_interested_game_time", System.currentTimeMillis());

            // On the first post no time is stored, so lastTime defaults to the current time.
            try {
                params.put("gameList", interestedGameStateList);
                params.put("hasIMEI", AppEnvironmentUtil.getDeviceId(context) != null ? 1 : 0);//是否有IMEI
                params.put("lastTime", lastTime);

                // 开始请求服务器	
                JSONObject result = ApiClient.postJson(params, context, "/api/game.msg.getNetGameInfoList");

                // The state object is optional; without it the code below falls back to -1.
                JSONObject state = result.has("state") ? result.getJSONObject("state") : null;

                // Success means the code's decimal text starts with "2": 200 and 2001 pass, while
                // 500 fails, and a missing state or code gives -1 and fails.
                if (String.valueOf(state != null && state.has("code") ? state.getInt("code") : -1).startsWith("2")) {

                    // getJSONObject throws if data is absent; the catch below then skips all
                    // handlers and the stored time is not advanced.
                    JSONObject data = result.getJSONObject("data");

                    // Each handler catches its own JSONException, so a missing sceneList,
                    // eventList or apkList only skips that one handler and the rest still run.
                    processSceneEvents(context, data);
                    processGameEvents(context, data);
                    processApkEvents(context, data);

                    // 更新最后一次请求发出的时间
                    long reqTime = FileUtil.getLong(data, "reqTime");

                    // The server's reqTime, not the device clock, becomes the lastTime sent with
                    // the next post; it is saved only after all three handlers have run.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("pre_key_last_post_interested_game_time", reqTime);
                    editor.commit();

                }

            } catch (Exception e) {
                // Any failure, including network or parse errors, is printed and the stored time
                // stays unchanged, so the next post resends the same lastTime.
                e.printStackTrace();
            }
        }
    }


    /**
     * 处理离礼包领取
     */
    private void processSceneEvents(Context context, JSONObject response) {
        // Shows an immediate notification for each scene item that has a sceneId and a gameId and
        // has not reached the daily cap.
        try {
            JSONArray sceneList = response.getJSONArray("sceneList");
            if (sceneList != null) {
                int sceneLen = sceneList.length();

                for (int i = 0; i < sceneLen; i++) {
                    JSONObject sceneItem = sceneList.getJSONObject(i);
                    if (sceneItem != null) {

                        long sceneId = -1;
                        if (sceneItem.has("sceneId")) {
                            sceneId = FileUtil.getLong(sceneItem, "sceneId");
                        }

                        int gameId = -1;
                        if (sceneItem.has("gameId")) {
                            gameId = sceneItem.getInt("gameId");
                        }

                        int alreadyCount = -1;
                        if (gameId != -1) {
                            // Returns the updated count for today, or -1 once this game already
                            // had two scene notifications today.
                            alreadyCount = incrementDailySceneCount(gameId);
                        }

                        if (alreadyCount != -1 && gameId != -1 && sceneId != -1) {
                            String msg1 = "";
                            String msg2 = "";

                            if (sceneItem.has("msg1")) {
                                msg1 = sceneItem.getString("msg1");
                            }
                            if (sceneItem.has("msg2")) {
                                msg2 = sceneItem.getString("msg2");
                            }

                            // Relative page address passed to NotificationHelper with the scene
                            // and game ids as query parameters.
                            String url = "giftDetail.html?sceneId=" + sceneId + "&gameId=" + gameId;
                            // The count makes the day's first and second notifications distinct:
                            // gameId 57 and count 1 give 2000000 + 5700 + 20 + 1 = 2005721, and
                            // count 2 gives 2005722, so the second does not replace the first.
                            int msgId = buildNotificationId(gameId, 2, alreadyCount);
                            Notification notification = NotificationHelper.showNotification(context, 3, url, msg1, msg2, msgId, msgId, 2, sceneId, gameId);
                            showNotification(msgId, notification);
                            // Storing msg2 as the summary makes getInterestedGameStates report
                            // hasPkg as 1 for this game afterwards, unless msg2 is blank.
                            updateGameSummary(gameId, msg2);
                            BrivoViaClientApplication.getInstance().getStatsReporter().addStat("noti_display`gz_lbfh`" + sceneId + "`");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error("process scene events failed : " + e);
        }
    }
    /**
     * The preference value has the form yyMMdd_n. If it holds today's date with _1, this returns 2
     * and stores _2; if it holds today's date with _2, it returns -1 and stores nothing; if it is
     * empty or from another day, the count restarts and 1 is stored.
     */
    private int incrementDailySceneCount(int gameId) {
        int alreadyCount = 0;

        SharedPreferences prefs = BrivoViaClientApplication.getInstance().getPrefs();
        String sceneAlarmCount = prefs.getString("pre_key_scene_limit_count_" + gameId, "");
        // Formatted with the default time zone, so the day boundary follows the device's local
        // midnight.
        String todayFormat = new SimpleDateFormat("yyMMdd").format(new Date());
        if (!(todayFormat + "_2").equals(sceneAlarmCount)) {
            if (!"".equals(sceneAlarmCount) && todayFormat.equals(sceneAlarmCount.substring(0, 6))) {
                // substring(7) skips the six date digits and the underscore, leaving only the
                // count.
                alreadyCount = Integer.parseInt(sceneAlarmCount.substring(7));// 格式yyMMdd_1
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pre_key_scene_limit_count_" + gameId, todayFormat + "_" + (++alreadyCount)).commit();
            Logger.verbose("could process this event , now alreadyCount is : " + alreadyCount);
        } else {
            Logger.verbose("it 2 times now ,gameId:" + gameId);

            alreadyCount = -1;// 说明已经2次了，不再提示
        }
        return alreadyCount;
    }


    /**
     * 处理离开测
     */
    private void processGameEvents(Context context, JSONObject response) {
        // Schedules alarms rather than showing notifications; items missing eventId, gameId or
        // beginTime are logged and skipped.
        try {
            JSONArray entityList = response.getJSONArray("eventList");
            if (entityList != null) {
                int len = entityList.length();
                for (int j = 0; j < len; j++) {
                    JSONObject item = entityList.getJSONObject(j);
                    if (item != null) {

                        long eventId = item.has("eventId") ? FileUtil.getLong(item, "eventId") : -1;
                        int gameId = item.has("gameId") ? item.getInt("gameId") : -1;
                        long beginTime = item.has("beginTime") ? FileUtil.getLong(item, "beginTime") : -1;
                        String msg1 = item.has("msg1") ? item.getString("msg1") : null;
                        String msg2 = item.has("msg2") ? item.getString("msg2") : null;

                        Logger.verbose("processGameEvents evenId:" + eventId + " , gameId:" + gameId + " , beginTime:" + beginTime);

                        if (eventId != -1 && gameId != -1 && beginTime != -1) {
                            // 通知用户
                            long now = System.currentTimeMillis();
                            // 处理开测提醒
                            NetGameNotification entity = new NetGameNotification();
                            // The start alarm (type 1) is saved only while beginTime is still in
                            // the future.
                            if(now < beginTime){
                                entity.url = "cdetaillink/sipgamedetail.html?gid=" + gameId;
                                // 处理开测提醒
                                entity.title = msg1;
                                entity.content = msg2;
                                entity.gameId = gameId;
                                entity.targetId = eventId;
                                entity.alarmType = 1;
                                entity.status = 0;
                                entity.giftTime = beginTime;
                                ContentValues addValues = new ContentValues();
                                addValues.put("title", msg1);
                                addValues.put("content", msg2);
                                addValues.put("get_gift_time", beginTime);
                                NotificationHelper.saveAlarm(context, addValues, entity);
                            }
                            // 处理开测提前1小时提醒
                            long preBeginTime = beginTime - 1000 * 3600L;
                            // preBeginTime is always earlier than beginTime, so reaching this
                            // block means the block above has already filled the entity; only
                            // alarmType and giftTime change. For beginTime 10,000,000 the one-hour
                            // alarm is at 6,400,000.
                            if (now < preBeginTime) {
                                entity.alarmType = 4;
                                entity.giftTime = preBeginTime;
                                ContentValues addValues = new ContentValues();
                                addValues.put("title", msg1);
                                addValues.put("content", msg2);
                                addValues.put("get_gift_time", preBeginTime);
                                NotificationHelper.saveAlarm(context, addValues, entity);
                            }

                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error("processGameEvents failed : " + e);
        }
    }

    /**
     * Shows a notification for every apk item that has a gameId; there is no daily cap, and type 3
     * with count 0 gives one id per game, so a repeat replaces the earlier notification.
     */
    private void processApkEvents(Context context, JSONObject response) {
        try {
            // 处理安装包
            JSONArray entityList = response.getJSONArray("apkList");

            if (entityList != null) {
                int apkLen = entityList.length();
                for (int j = 0; j < apkLen; j++) {
                    JSONObject item = entityList.getJSONObject(j);
                    if (item != null) {

                        int gameId = item.has("gameId") ? item.getInt("gameId") : -1;
                        String apkName = item.has("apkName") ? item.getString("apkName") : "";
                        String msg1 = item.has("msg1") ? item.getString("msg1") : "";
                        String msg2 = item.has("msg2") ? item.getString("msg2") : "";

                        if (gameId != -1) {
                            String url = "cdetaillink/sipgamedetail.html?gid=" + gameId;
                            int msgId = buildNotificationId(gameId, 3, 0);
                            Notification notification = NotificationHelper.showNotification(context, 3, url, msg1, msg2, msgId, msgId, 3, -1L, gameId);
                            showNotification(msgId, notification);
                            updateGameSummary(gameId, msg2);
                            // Recording the game makes later posts report hasPkg as 1 even if the
                            // summary is cleared.
                            markApkNotified(gameId);
                            BrivoViaClientApplication.getInstance().getStatsReporter().addStat("noti_display`gz_azb`" + gameId + "`");
                        }

                    }
                }
            }
        } catch (JSONException e) {
            Logger.error("processApkEvents failed : " + e);
        }
    }


    /**
     * Writes every id followed by a comma, in HashSet iteration order, which the constructor's
     * split reads back.
     */
    private void syncApkNotifyListToPref() {
        StringBuilder idBuilder = new StringBuilder();
        Iterator iterator = notifiedApkIds.iterator();
        while (iterator.hasNext()) {
            idBuilder.append((String)iterator.next() + ",");
        }
        String idsString = idBuilder.toString();
        Logger.verbose("syncApkNotifyListToPref : " + idsString);
        SharedPreferences.Editor editor = BrivoViaClientApplication.getInstance().getPrefs().edit();
        editor.putString("pre_key_apk_notified_list", idsString);
        editor.commit();
    }

    /**
     * Posting with an id that is already shown replaces that notification.
     */
    public void showNotification(int msgId, Notification notification) {
        BrivoViaClientApplication.getInstance().getNotificationManager().notify(msgId, notification);
    }


    /**
     * Only the summary column of the row matching gameId is rewritten.
     */
    public void updateGameSummary(int gameId, String summary) {
        InterestedGameDao gameDao = getGameDao();
        ContentValues values = new ContentValues();
        values.put("summary", summary);
        gameDao.updateInterestedGame(values, gameId);
    }


    /**
     * Type and count occupy the last two digits and gameId the hundreds and up; ids stay distinct
     * while type and count are single digits. gameId 57, type 3 and count 0 give 2005730.
     */
    public int buildNotificationId(int gameId, int type, int count) {
        return 2000000 + gameId * 100 + type * 10 + count;
    }

    /**
     * Returns -1 for null input or a game already in the table; otherwise returns the inserted row
     * id, and the listener is told only when that id is not negative.
     */
    public int addInterestedGame(InterestedGame interestedGame) {
        int id = -1;
        if (interestedGame != null) {
            InterestedGameDao gameDao = getGameDao();
            if (gameDao.getInterestedGame(interestedGame.gameId) == null) {
                id = (int) gameDao.insertInterestedGame(interestedGame);
                if (id >= 0) {
                    notifyAdded(id);
                }
                Logger.verbose("add to interested game table complete!");
            } else {
                Logger.error("already has this game in interested game table:" + interestedGame.gameId);
            }
        }
        return id;
    }

    /**
     * Always asks deleteGame to notify the listener.
     */
    public int deleteInterestedGame(int gameId) {
        return deleteGame(gameId, true);
    }

    /**
     * Removes the row, the start alarm (type 1) and the one-hour alarm (type 4). The return value
     * reflects the row delete alone.
     */
    public boolean cancelNotification(Context context, int gameId) {
        int deleteRows = InterestGameNotifier.getInstance().deleteInterestedGame(gameId);
        // Alarm types 1 and 4 are the start and one-hour alarms saved by processGameEvents.
        NotificationHelper.removeAlarm(context, gameId, 1);
        NotificationHelper.removeAlarm(context, gameId, 4);
        return deleteRows > 0;
    }

    /**
     * The listener hears of the removal only when at least one row was deleted and notifyRemove is
     * true.
     */
    private int deleteGame(int gameId, boolean notifyRemove) {
        InterestedGameDao gameDao = getGameDao();
        int deleteRows = gameDao.deleteInterestedGame(gameId);
        if (deleteRows > 0 && notifyRemove) {
            notifyRemoved(gameId);
        }
        return deleteRows;
    }

    /**
     * Wraps the row id in a one-element list; nothing happens when no listener is set.
     */
    private void notifyAdded(int id) {
        if (listener != null) {
            ArrayList arrayList = new ArrayList(1);
            arrayList.add(id);
            listener.onInsert(arrayList);
        }

    }

    /**
     * Wraps the game id in a one-element list for the listener's onDelete.
     */
    private void notifyRemoved(int id) {
        if (listener != null) {
            ArrayList arrayList = new ArrayList(1);
            arrayList.add(id);
            listener.onDelete(arrayList);
        }

    }

    /**
     * Adding an id already in the set changes nothing, but the whole list is still rewritten to
     * preferences on every call.
     */
    public void markApkNotified(int gameId) {
    	notifiedApkIds.add(String.valueOf(gameId));
    	syncApkNotifyListToPref();
    }

}
