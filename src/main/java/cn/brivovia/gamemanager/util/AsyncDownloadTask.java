package cn.brivovia.gamemanager.util;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.network.ProgressListener;
import cn.brivovia.gamemanager.ui.ProgressDialog;

import java.io.File;

/**
 * The forced upgrade: downloads the new client while the progress dialog shows the percentage,
 * then hands the APK to the system installer.
 */
public class AsyncDownloadTask extends AsyncTask<String, Integer, Boolean> implements ProgressListener {

    private final MainActivity activity;
    private final ProgressDialog dialog;
    private File apkFile;

    public AsyncDownloadTask(MainActivity activity, ProgressDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        dialog.setProgressValue(0);
        dialog.setMessageText("正在下载新版本...");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        apkFile = new File(AppEnvironmentUtil.getUpgradeDir(activity), "_upgrade.apk");
        return ApiClient.downloadToFile(params[0], apkFile, this);
    }

    public void onProgress(long done, long total) {
        if (total > 0) {
            publishProgress((int) (done * 100 / total));
        }
    }

    public void onComplete() {
    }

    public void onError(Exception ex) {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        dialog.setProgressValue(values[0]);
        dialog.setMessageText("正在下载新版本(" + values[0] + "%)");
    }

    @Override
    protected void onPostExecute(Boolean success) {
        dialog.dismissIfShowing();
        if (success != null && success) {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(installIntent);
        } else {
            BrivoViaClientApplication.getInstance().showShortToast("下载失败, 请确认网络正常后重试.");
        }
    }
}
