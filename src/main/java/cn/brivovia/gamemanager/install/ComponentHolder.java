/*
 * Takes package install and removal broadcasts, reads the package name from the intent's data URI
 * and runs the matching task on a background thread; any other action is ignored.
 */
package cn.brivovia.gamemanager.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.brivovia.gamemanager.util.ThreadUtil;

/**
 * 应用安装与卸载广播监听: hands each added or removed package to its task in the background.
 */
class ComponentHolder extends BroadcastReceiver {
    final ReceiverRegistrar registrar;

    ComponentHolder(ReceiverRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // For a package:com.example URI the scheme-specific part is com.example; an intent without
        // data yields null and is dropped.
        String packageName = data == null ? null : data.getSchemeSpecificPart();
        if (packageName == null) {
            return;
        }
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            ThreadUtil.runInBackground(new PackageInstalledTask(this, packageName));
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            ThreadUtil.runInBackground(new PackageRemovedTask(this, packageName));
        }
    }
}
