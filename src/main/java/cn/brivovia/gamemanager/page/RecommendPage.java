/*
 * Shows a grid of recommended games read from JSON cached in preferences, and lets the user
 * download the checked ones or skip. initViews turns each cached entry into a flat object stored
 * under jsonObjKey with its total size and data packages. It pads the grid with empty objects to a
 * multiple of three and shows the selection summary. The download button hands every checked
 * non-empty entry to DownloadHelper. Skip, a download with a selection, and back all call
 * closeRecommend, which deletes the cached JSON and posts a close event.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.download.DownloadHelper;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.memcache.BitmapCache;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.network.NetworkUtil;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐游戏页面
 *
 */
public class RecommendPage extends BasePage implements View.OnClickListener {

    /**
     * 推荐游戏列表的适配器
     */
    private RecommendGamesAdapter adapter;

    /**
     * Key under which each grid item stores its game object.
     */
    static String jsonObjKey = "jsonObj";

    /**
     * Key of a game's combined size: the APK plus all its data packages.
     */
    static String allSizeKey = "allSize";

    long totalSize;

    /**
     * Number of empty padding cells added to the grid: 0, 1 or 2.
     */
    int extraRows = 0;

    /**
     * Field initializers run after the BasePage constructor returns and before initViews.
     */
    Resources resources = context.getResources();

    /**
     * 推荐位图标之间的间距
     */
    int lineMargin = resources.getDimensionPixelOffset(R.dimen.recommend_line_margin);

    BitmapCache mC = app.getMemoryCache();

    /**
     * 推荐位图标尺寸
     */
    int iconSize = resources.getDimensionPixelSize(R.dimen.game_icon_width_height);

    Button downloadButton;

    /**
     * 显示推荐游戏个数和大小的提示
     */
    private TextView markView;

    public RecommendPage(Context context) {
        super(context, R.layout.recommend);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.btn_skip).setOnClickListener(this);
        downloadButton = (Button) findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(this);

        adapter = new RecommendGamesAdapter(this, new ArrayList<Object>());

        GridView view = (GridView) findViewById(R.id.gvMyGames);
        view.setOnItemClickListener(adapter);
        view.setAdapter(adapter);
        SharedPreferences prefs = app.getPrefs();
        // Without cached data the grid stays empty, and no summary or stat is shown.
        String jsonArray = prefs.getString("recommend_jsonarray_data", null);
        try {
            if (jsonArray != null) {
                JSONArray data = new JSONArray(jsonArray);
                int length = data.length();
                JSONObject obj = null;
                long fileSize = 0;
                //解析json数据到dataList
                for (int index = 0; index < data.length(); index++) {
                    // A missing field in any entry throws JSONException. Items added so far stay,
                    // but padding, the refresh, the summary and the load-time stat are skipped,
                    // and a loading-error stat is sent instead.
                    JSONObject jsonObj = data.getJSONObject(index);
                    obj = new JSONObject();
                    JSONObject gameObj = jsonObj.getJSONObject("game");
                    JSONObject gpkgObj = jsonObj.getJSONObject("gpkg");
                    long dataPkgFileSize = 0;
                    JSONObject rcmdObj = new JSONObject();
                    rcmdObj.put("appName", gameObj.getString("name"));
                    rcmdObj.put("gameName", gameObj.getString("name"));
                    rcmdObj.put("gameId", gameObj.getInt("id"));
                    String logoImagePath = gameObj.getString("logourl");
                    rcmdObj.put("logoImagePath", logoImagePath);
                    // issimple true maps to gameType 0, false to 1.
                    int gameType = gameObj.getBoolean("issimple") ? 0 : 1;
                    rcmdObj.put("gameType", gameType);
                    String category = gameObj.getString("category");
                    rcmdObj.put("category", category);
                    rcmdObj.put("packageName", gpkgObj.getString("packageName"));
                    rcmdObj.put("versionName", gpkgObj.getString("versionName"));
                    rcmdObj.put("versionCode", gpkgObj.getInt("versionCode"));
                    rcmdObj.put("downUrl", gpkgObj.getString("downUrl"));
                    rcmdObj.put("sig", gpkgObj.getString("signMD5"));
                    rcmdObj.put("fileSize", gpkgObj.getLong("fileSize"));
                    rcmdObj.put("type", gpkgObj.getInt("type"));
                    rcmdObj.put("id", gpkgObj.getInt("id"));

                    //判断并处理数据包信息
                    if (gpkgObj.has("dataPkgsField")) {
                        JSONArray dataPkgJA = gpkgObj.getJSONArray("dataPkgsField");
                        for (int i = 0; i < dataPkgJA.length(); i++) {
                            JSONObject dataPkgObj = dataPkgJA.getJSONObject(i);
                            dataPkgObj.put("logoImagePath", logoImagePath);
                            dataPkgObj.put("gameType", gameType);
                            dataPkgObj.put("category", category);
                            dataPkgFileSize += dataPkgObj.getLong("fileSize");
                        }
                        rcmdObj.put("dataPkgsField", dataPkgJA);
                    }
                    fileSize += rcmdObj.getLong("fileSize") + dataPkgFileSize;
                    rcmdObj.put(allSizeKey, dataPkgFileSize + rcmdObj.getLong("fileSize"));
                    obj.put(jsonObjKey, rcmdObj);
                    adapter.addItem(obj);
                }
                //如果游戏个数为3n+1,则添加的空数据的个数为2个
                if (length % 3 == 1) {
                    obj = new JSONObject();
                    adapter.addItem(obj);
                    adapter.addItem(obj);
                    extraRows = 2;
                }
                //如果游戏个数为3n+2,则添加的空数据的个数为1个
                else if (length % 3 == 2) {
                    obj = new JSONObject();
                    adapter.addItem(obj);
                    extraRows = 1;
                }

                adapter.notifyDataSetChanged();
                // Shows the adapter's initial checked count and total size.
                showMark(adapter.getCheckedCount(), adapter.getCheckedTotalSize());
                //统计
                SharedPreferences preferences = app.getPrefs();
                // Load time is now minus the stored response time; with no stored time the default
                // 0 makes it the raw clock value.
                long indexTime = preferences.getLong("recommend_response_received_time", 0L);
                long showTime = System.currentTimeMillis();
                long duration = showTime - indexTime;
                NetworkType networkType = NetworkUtil.getNetworkType(BrivoViaClientApplication.getInstance());
                app.getStatsReporter().addStat("loadingtime`yjanck`"
                        + duration + "`" + networkType.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            NetworkType networkType = NetworkUtil.getNetworkType(BrivoViaClientApplication.getInstance());
            app.getStatsReporter().addStat("loadingerror`yjanck`" + networkType.getValue() + "'");
        }
    }

    /**
     * 设置游戏个数和文件大小的提示
     *
     * @param num 选中的游戏个数
     */
    final void showMark(int num, long fileSize) {

        if (markView == null) {
            markView = (TextView) findViewById(R.id.mark);
        }

        String welcomeStr = context.getString(R.string.welcome_to_brivovia_mark);
        // The count is formatted into the welcome string, the formatted size is appended, and only
        // the size part is coloured. If the count text is 12 characters long, the span covers 12
        // to the end.
        String numStr = String.format(welcomeStr, num);
        String fileLength = FileUtil.formatSize(fileSize);
        StringBuilder mark = new StringBuilder(numStr);
        SpannableStringBuilder builder = new SpannableStringBuilder(mark.append(fileLength)
                .toString());
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(app.getResources()
                .getColor(R.color.recommend_file_length));
        //个数部分的长度
        int manyLength = numStr.length();
        //将文件大小高亮显示
        builder.setSpan(foregroundColorSpan, manyLength, builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        markView.setText(builder);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //点击跳过
            case R.id.btn_skip:
                eventBus.post(MessageType.POP_PAGE, null, 3);
                //统计
                app.getStatsReporter().addStat("btn_gotoindex`yjanck``");
                closeRecommend();
                break;
            case R.id.btn_download:
                // Only cells with a non-empty object and a true flag are sent; checkedStates is
                // indexed by grid position, padding cells included.
                if (adapter.getCheckedCount() > 0) {
                    try {
                        List<JSONObject> requestDatas = new ArrayList<JSONObject>();
                        for (int i = 0; i < adapter.getCount(); i++) {

                            JSONObject data = (JSONObject) adapter.getItem(i);
                            if (data != null && data.length() > 0) {
                                if ((Boolean) adapter.getCheckedStates().get(i))
                                    requestDatas.add(data);
                            }

                        }
                        if (requestDatas.size() > 0) {
                            DownloadStatListener statListener = new DownloadStatListener(
                                    this);
                            DownloadHelper.startDownloads(requestDatas,
                                    statListener);
                        }

                    } catch (Exception e) {
                        // Failures while collecting or starting downloads are only printed; the
                        // page still pops and closes.
                        e.printStackTrace();
                    }
                    eventBus.post(MessageType.POP_PAGE, null, 3);
                    closeRecommend();
                } else {
                    // With nothing checked the page stays open.
                    app.showShortToast("没有选择游戏");
                }
                //统计
                NetworkType networkType = NetworkUtil.getNetworkType(app);
                // The download stat is recorded whether or not anything was checked.
                app.getStatsReporter().addStat("btn_alldown`yjanck`" + adapter.getCheckedCount() + "_" + FileUtil.formatSize(totalSize) + "`" + networkType.getValue()
                );
                break;
        }
    }

    /**
     * 关闭推荐游戏<br>
     *
     */
    private void closeRecommend() {
        // Removing the cached JSON means the next initViews finds nothing to show.
        app.getPrefs().edit().remove("recommend_jsonarray_data").commit();
        eventBus.post(MessageType.RECOMMEND_PAGE_IS_CLOSE, null, 3);
    }


    @Override
    public boolean onBackPressed() {
        closeRecommend();
        //统计
        app.getStatsReporter().addStat("btn_gotoindex`yjanck``");
        return false;
    }
}
