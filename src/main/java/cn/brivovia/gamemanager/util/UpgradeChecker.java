/*
 * Runs a user-triggered upgrade check and handles its dialogs. checkUpgrade shows a spinner and
 * starts UpgradeCheckTask in the background, and that task posts either showUpgradeDialog or
 * showLatestVersionDialog back to the UI thread. A single MessageBox is reused for both dialogs
 * and routes its button clicks here. The first button saves the reject and check timestamps and
 * records a stat; the second starts UpgradeService with the URL kept in the dialog's title tag.
 */
package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.service.UpgradeService;
import cn.brivovia.gamemanager.ui.MessageBox;
import cn.brivovia.gamemanager.ui.SpinningDialog;

import org.apache.http.client.methods.HttpGet;

public class UpgradeChecker implements View.OnClickListener {
	Context context;
	/**
	 * Created lazily by showProgress and dismissed by the show-dialog tasks.
	 */
	SpinningDialog progressDialog;
	private MessageBox upgradeDialog;

	/**
	 * Set by UpgradeCheckTask and aborted by AbortRequestListener; package-visible for both.
	 */
	HttpGet request;

	public UpgradeChecker(Context context) {
		this.context = context;
	}

	public void checkUpgrade() {
		showProgress("正在检查更新,请稍候...");
		ThreadUtil.runInBackground(new UpgradeCheckTask(this));
	}

	public void showProgress(String message) {
		if (progressDialog == null) {
			// The cast requires the context to be a MainActivity.
			progressDialog = new SpinningDialog((MainActivity) context);
		}
		progressDialog.setMessageText(message);
		progressDialog.show();
	}

	final void showUpgradeDialog(String description, String appUrl) {
		if (upgradeDialog == null) {
			upgradeDialog = new MessageBox(context, this);
		}
		upgradeDialog.setTitleText("版本更新");
		upgradeDialog.setButton1Text("取消");
		upgradeDialog.setButton2Text("更新");
		upgradeDialog.setMessageText(description);
		// The URL is carried on the title tag so onClick can read it back when the second button
		// is pressed.
		upgradeDialog.setTitleTag(appUrl);
		upgradeDialog.setCancelable(true);
		// Cancelling this dialog reports a stat through CancelReportListener.
		upgradeDialog.setOnCancelListener(new CancelReportListener(this));
		upgradeDialog.showWithOptions(true, false);
	}

	final void showLatestVersionDialog() {
		if (upgradeDialog == null) {
			upgradeDialog = new MessageBox(context, this);
			// The abort listener is attached only when this method creates the box; a box first
			// created by showUpgradeDialog does not get it here.
			upgradeDialog.setOnCancelListener(new AbortRequestListener(this));
		}
		upgradeDialog.setTitleText("更新提示");
		upgradeDialog.setButton1Text("确定");
		upgradeDialog.setMessageText("已经是最新版本!");
		// A null tag stops the second-button branch in onClick from starting a download.
		upgradeDialog.setTitleTag(null);
		upgradeDialog.showWithOptions(false, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Runs for both dialogs, since they share the same first button.
		case R.id.messageBoxBtn1: {
			upgradeDialog.dismissIfShowing();
			// 记录拒绝升级与检查版本的时间
			context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE).edit()
					.putLong("pref_last_reject_upgrade_timestamp", System.currentTimeMillis()).commit();
			context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE).edit()
					.putLong("pref_last_check_version_timestamp", System.currentTimeMillis()).commit();
			// 统计
			BrivoViaClientApplication.getInstance().getStatsReporter().addStat("btn_cancel`zcgxdhk`" + AppInfoUtil.getVersionName(context) + "`");

			
			break;
		}
		case R.id.messageBoxBtn2: {
			upgradeDialog.dismissIfShowing();
			// Only the upgrade dialog carries a URL in its tag; the service receives it as the
			// appUrl extra.
			if (upgradeDialog.getTitleTag() != null) {
				Intent service = new Intent(context, UpgradeService.class);
				service.putExtra("appUrl", (String) upgradeDialog.getTitleTag());
				context.startService(service);
				// toast下载
				BrivoViaClientApplication.getInstance().showShortToast("启动后台下载...");
				// 统计
				BrivoViaClientApplication.getInstance().getStatsReporter().addStat("btn_selfupgrade`zcgxdhk`" + AppInfoUtil.getVersionName(context) + "`");
			}
			break;
		}
		}
	}
}
