/*
 * Shows the about screen: header back button, version label and two link buttons, all clicks going
 * to one handler. The header back button and the system back key both post SLIDING_MENU_REBOUND,
 * and each link button opens an external view intent and records a stat entry.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.util.AppInfoUtil;

public class AboutPage extends BasePage implements View.OnClickListener {

    public AboutPage(Context context) {
        super(context, R.layout.about_layout);
        // Runs after the base constructor has been given the layout, because every view lookup in
        // initViews needs those views.
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回按钮
            case R.id.btnHeaderBarBack:
                eventBus.post(MessageType.SLIDING_MENU_REBOUND, null, 3);
                break;
            // 官方网站
            case R.id.btnBrivoViaWebsite:
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Starting an activity from a Context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, and this context is only known as a Context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse("http://www.app.example"));
                context.startActivity(i);
                statsManager.addStat("btn_officialwebsite`gd_gy``");
                break;
            // 微博
            case R.id.btnBrivoViaWeibo:
                Intent i2 = new Intent(Intent.ACTION_VIEW);
                i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i2.setData(Uri.parse("http://m.weibo.cn/u/1000000000"));
                context.startActivity(i2);
                statsManager.addStat("btn_sinaweibo`gd_gy``");
                break;

            default:
                break;
        }
    }

    /**
     * The version label joins "v", the version name, " Build " and the build string resource, so
     * version name 1.2 with build string 100 reads "v1.2 Build 100".
     */
    private void initViews() {
        // 顶部条
        RelativeLayout topBarLayout = (RelativeLayout) findViewById(R.id.top_bar_linearlayout);

        // 返回按钮
        topBarLayout.findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);

        // 标题
        ((TextView) findViewById(R.id.tvHeaderBarTitle)).setText("关于");

        // 版本号和打包日期
        ((TextView) findViewById(R.id.tvVersion)).setText("v" + AppInfoUtil.getVersionName(context) + " Build " + context.getString(R.string.build));

        // 官方网站
        findViewById(R.id.btnBrivoViaWebsite).setOnClickListener(this);
        // 微博
        findViewById(R.id.btnBrivoViaWeibo).setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        eventBus.post(MessageType.SLIDING_MENU_REBOUND, null, 3);
        // Returns false in every case after posting the same message as the header back button, so
        // both back paths behave alike.
        return false;
    }
}
