/*
 * Deletes a packet: removes its directory, its extracted-data preference key and, if present, its
 * database record. It then posts the success or failure callback to the UI thread.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;

import java.io.File;

import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

class PacketDeleteTask implements Runnable {

    final DeleteConfirmCallback owner;

    PacketDeleteTask(DeleteConfirmCallback deleteconfirmcallback) {
        super();
        this.owner = deleteconfirmcallback;
    }

    public void run() {
        try {
            FileUtil.deleteRecursively(new File((new StringBuilder(String
                    .valueOf(this.owner.item.info.packetPath))).append("/").append(
                    this.owner.item.info.packetName).toString()));
            // For the pkgName "com.example.game" the key removed is
            // "pref_extracted_data_package_com.example.game"; commit writes the change before the
            // next step runs.
            this.owner.page.app.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE)
                    .edit().remove(
                            (new StringBuilder("pref_extracted_data_package_"))
                                    .append(this.owner.item.info.pkgName)
                                    .toString()).commit();
            if (owner.packet != null) {
                owner.page.dataManager.deletePacket(owner.packet.id,
                        owner.packet.pkgName);
            }

            ThreadUtil.runOnUiThread(new PacketDeleteSuccessCallback(this));
        } catch (Exception exception) {
            ThreadUtil.runOnUiThread(new PacketDeleteFailureCallback(this));
        }
    }
}
