/*
 * Finishes one slideshow image download: on success the temp file is moved to its final path and,
 * if the page still lists the URL as pending, loaded into the waiting ImageView; on error the temp
 * file is deleted and the URL released so a later createView can start it again.
 */
package cn.brivovia.gamemanager.page;

import android.widget.ImageView;

import cn.brivovia.gamemanager.network.ProgressListener;
import cn.brivovia.gamemanager.util.FileUtil;

import java.io.File;

class ImageDownloadCallback implements ProgressListener {
    final SlideShowPage owner;
    final String tmpPath;
    final String targetPath;
    final String url;
    final ImageView target;

    ImageDownloadCallback(SlideShowPage slideShowPage, String tmpPath, String targetPath, String url, ImageView
            imageView) {
        this.owner = slideShowPage;
        this.tmpPath = tmpPath;
        this.targetPath = targetPath;
        this.url = url;
        this.target = imageView;
    }

    @Override
    public void onProgress(long transferredBytes, long totalBytes) {
    }

    @Override
    public void onComplete() {
        FileUtil.moveFile(tmpPath, targetPath);
        // After SlideShowPage.onDestroy clears the pending set, a finished download still moves
        // its file but no longer loads it into a view.
        if(owner.pendingUrls.containsKey(url)) {
            owner.pendingUrls.remove(url);
            owner.loadFromFile(target, targetPath);
        }
    }

    @Override
    public void onError(Exception e) {
        new File(tmpPath).delete();
        owner.pendingUrls.remove(url);
    }
}
