/*
 * Traffic monitor page that starts a NetworkMonitorLoader in the background each time data is set.
 * The loader filters database rows and hands them to NetworkMonitorUpdater, which fills apps,
 * adapter and the empty notice on the UI thread. The header back button either posts a sliding
 * menu rebound or pops the page, depending on a flag passed in as page data. The hardware back key
 * always posts the rebound.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.List;

public class NetworkMonitorPage extends BasePage implements View.OnClickListener, MessageListener {
	DatabaseManager dataManager;
	View emptyNotice;
	ListView appListView;
	/**
	 * Replaced on the UI thread by NetworkMonitorUpdater; null until the first load finishes, and
	 * the same holds for adapter.
	 */
	List apps;
	MonitorAdapter adapter;
	/**
	 * True by default; a non-null Boolean passed to onDataSet overrides it.
	 */
	private boolean reboundOnBack = true;

	public NetworkMonitorPage(Context context) {
		super(context, R.layout.more_network_monitor_game_page);
		dataManager = app.getDatabaseManager();
		initHeaderBar();
		initViews();
	}

	@Override
	public void onDataSet(Object data) {
		super.onDataSet(data);

		loadMonitorData();

		// Null data keeps the previous flag, so a first open without data leaves it true.
		if (data != null) {
			reboundOnBack = (Boolean) data;
		}

	}

	private void initHeaderBar() {
		TextView titleBar = (TextView) findViewById(R.id.tvHeaderBarTitle);
		titleBar.setOnClickListener(this);
		titleBar.setText("流量监控");

		View backBtn = findViewById(R.id.btnHeaderBarBack);
		backBtn.setOnClickListener(this);
	}

	private void initViews() {
		emptyNotice = findViewById(R.id.tvEmptyListNotice);
		appListView = (ListView) findViewById(R.id.lvAppList);
	}

	private void loadMonitorData() {
		ThreadUtil.runInBackground(new NetworkMonitorLoader(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHeaderBarBack:
			if (reboundOnBack) {
				eventBus.post(MessageType.SLIDING_MENU_REBOUND,
						null, 3);
			} else {
				eventBus.post(MessageType.POP_PAGE, null, 3);
			}
			break;
		case R.id.tvHeaderBarTitle:
			onTitleClick();
			break;
		default:
			break;
		}
	}

	@Override
	public void onMessage(PooledMessage message) {
	}

	@Override
	public boolean onBackPressed() {
		eventBus.post(MessageType.SLIDING_MENU_REBOUND, null,
				3);
		return false;
	}

	@Override
	public void onTitleClick() {
		super.onTitleClick();
		appListView.scrollTo(0, 0);
	}
}
