package cn.brivovia.gamemanager.ui.SlidingMenu;

/**
 * Told each time the side menu has finished opening or closing.
 */
public interface SlidingMenuCallback {
    void onStateChanged();
}
