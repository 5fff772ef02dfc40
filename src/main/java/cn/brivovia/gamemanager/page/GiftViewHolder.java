/*
 * Caches the child views of one received-gift row, along with the GotGiftPage it belongs to. The
 * constructor sets only the owner, so the view fields stay null until they are assigned elsewhere.
 */
package cn.brivovia.gamemanager.page;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brivovia.game1.ui.RecyclingImageView;

/**
 * 已领礼包Item视图Holder，减少findViewById调用次数
 */
 class GiftViewHolder {
    final GotGiftPage owner;

    CheckBox checkBox; // 编辑模式下选择框
    RecyclingImageView giftIcon; // 礼包icon
    TextView titleText; // 礼包标题
    TextView validTimeText; // 礼包有效期
    LinearLayout codePanel; // 礼包兑换码面板

    GiftViewHolder(GotGiftPage page) {
        owner = page;
    }
}
