/*
 * Holds the child views of one main-list row; index header rows fill only indexText, while app
 * rows fill the checkbox, icon, the two texts and the action button.
 */
package cn.brivovia.gamemanager.page;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.brivovia.game1.ui.RecyclingImageView;

/**
 * DownloadedPkgsPage中主列表的item的ViewHolder
 */
public class AppViewHolder {

    public CheckBox checkBox;

    /**
     * 应用的图标
     */
    public RecyclingImageView icon;

    /**
     * 应用的名称
     */
    public TextView nameText;

    /**
     * 应用的信息
     */
    public TextView infoText;

    /**
     * 操作按钮
     */
    public Button actionButton;

    /**
     * 应用首字母索引
     */
    public TextView indexText;

    final DownloadedPkgsPage page;

    public AppViewHolder(DownloadedPkgsPage pkgsPage) {
        this.page = pkgsPage;
    }
}
