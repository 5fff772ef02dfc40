/*
 * Shows a web comment area for one game above a text box and commit button, and posts the typed
 * comment to the server. The game id and version arrive in an event-bus message, and the page URL
 * arrives through onDataSet. A click checks the network, the length and a per-game 20-minute
 * interval, then shows a spinner and runs CommentSubmitTask in the background. That task calls
 * submitComment and passes the outcome to CommentSubmitCallback on the UI thread, which stores the
 * time in the shared static map and dismisses the spinner.
 */
package cn.brivovia.gamemanager.page;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.ui.SpinningDialog;
import cn.brivovia.gamemanager.util.PathUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentPage extends BrowserPage implements TextWatcher, View.OnClickListener {

	EditText commentEdit;
	private Button commitButton;
	String gameId;
	String versionName;
	String comment;
	SpinningDialog loadingDialog;

	private String baseUrl;

	// 记录每款游戏上次发表评论的时间，用于限制两次评论的最低时间间隔
	static HashMap lastCommentTimes = new HashMap();
	/**
	 * Set only by CommentSubmitCallback after a successful post; the time is in milliseconds since
	 * the epoch, the same unit onClick compares against.
	 */
	String commentedGameId;
	long commentTime;
	boolean commentSuccess = false;
	/**
	 * One task instance serves every submission; it reads gameId, comment and versionName from
	 * this page at the moment it runs.
	 */
	Runnable submitTask = new CommentSubmitTask(this);

	public CommentPage(Context context) {
		super(context, R.layout.main_game_comment_page);

		baseUrl = PathUtil.getBaseUrl(this.context);
		initViews();

		eventBus.register(MessageType.WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT, this);
	}

	private void initViews() {
		commentEdit = (EditText) findViewById(R.id.etComment);
		commentEdit.addTextChangedListener(this);
		commitButton = (Button) findViewById(R.id.btnCommit);
		commitButton.setOnClickListener(this);
		browserTab.setWebViewClient(new CommentWebViewClient(this));
	}

	@Override
	public void onDataSet(Object data) {
		if (data == null)
			return;
		String str = (String) data;
		commentEdit.setText("");
		// The data string must contain '?', and everything from it onward is reused: "x?id=5"
		// loads baseUrl + "/commentarea.html?id=5".
		String query = str.substring(str.indexOf('?'));
		String url = baseUrl + "/commentarea.html" + query;
		browserTab.safeLoadUrl(url);
	}

	@Override
	public void onDestroy() {
		((ViewGroup) browserTab.getParent()).removeView(browserTab);
		browserTab.destroy();
	}
	@Override
	public void onMessage(PooledMessage message) {
		switch (message.type) {
		case WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT: {
			parseGameInfo(message);
		}
			break;
		default:
			super.onMessage(message);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCommit: {
			if (app.getNetworkType() == NetworkType.UNAVAILABLE) {
				app.showShortToast("网络已断开,评论提交失败");
				return;
			}
			comment = commentEdit.getText().toString();
			// Length counts UTF-16 units, so 3 to 200 inclusive is accepted.
			if (comment.length() < 3) {
				app.showShortToast("字数不给力,多加几个吧");
				return;
			}
			if (comment.length() > 200) {
				app.showShortToast("文字太多啦,精简一些吧");
				return;
			}
			if (lastCommentTimes.containsKey(gameId)) {
				// 检查该款游戏是否存在最低时间间隔
				long lastTime = (Long) lastCommentTimes.get(gameId);

				// 1200000 ms is 20 minutes: a comment posted 10 minutes ago gives 600000, which is
				// below the limit, so the new one is rejected.
				if (System.currentTimeMillis() - lastTime < 1200000L) {
					app.showShortToast("发表评论太频繁,不要太贪心哦");
					return;
				}
				showLoading("正在提交评论...");
				ThreadUtil.runInBackground(submitTask);
			} else {
				showLoading("正在提交评论...");
				ThreadUtil.runInBackground(submitTask);
			}
		}
			break;
		}
	}

	private void parseGameInfo(PooledMessage message) {
		try {
			JSONObject data = new JSONObject((String) message.data);
			gameId = data.getString("gameId");
			if (data.has("versionName")) {
				versionName = data.getString("versionName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提交评论，这是同步调用，因此需要在工作线程中调用
	 */
	boolean submitComment(String gameId, String comment, String versionName) {
		try {
			String result = ApiClient.postComment(context, gameId, comment,
					versionName);
			System.out.println("result-->" + result);
			// Only the exact reply "1" counts as success; the comment and device model are then
			// passed as JSON to the page script addCommentToPage.
			if ("1".equals(result)) {
				JSONObject data = new JSONObject();
				data.put("comment", this.comment);
				data.put("modelType", Build.MODEL);

				String callback = "BrivoViaClient.addCommentToPage(" + data.toString() + ")";
				JsBridgeCalls.executeScript(browserTab, callback, false);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void showLoading(String message){
		// The dialog is created once and reused; onClick always calls this before starting the
		// task, so the callback's dismissIfShowing finds it non-null.
		if(loadingDialog==null){
			loadingDialog = new SpinningDialog((Activity)context);
		}
		loadingDialog.setMessageText(message);
		loadingDialog.show();
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
			
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		comment = commentEdit.getText().toString();
		// This only enables the button for non-empty text; the 3-to-200 bound is checked again on
		// click.
		if (comment!=null && !"".equals(comment)) {
			commitButton.setEnabled(true);
		} else {
			commitButton.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
}
