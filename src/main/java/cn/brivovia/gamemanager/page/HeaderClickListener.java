/*
 * Forwards clicks on the header title to the owning page's onTitleClick, which scrolls its tab.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

final class HeaderClickListener implements View.OnClickListener {
    final HeaderBrowserPage owner;

    HeaderClickListener(HeaderBrowserPage owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.onTitleClick();
    }
}
