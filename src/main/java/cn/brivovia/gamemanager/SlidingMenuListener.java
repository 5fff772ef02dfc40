/*
 * Sliding menu callback that turns swiping on or off whenever the menu's state changes, based on
 * the page currently shown.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.ui.SlidingMenu.SlidingMenu;
import cn.brivovia.gamemanager.ui.SlidingMenu.SlidingMenuCallback;

class SlidingMenuListener
  implements SlidingMenuCallback
{
  final MainActivity activity;
  final SlidingMenu slidingMenu;

  SlidingMenuListener(MainActivity activity, SlidingMenu slidingMenu)
  {
    this.activity = activity;
    this.slidingMenu = slidingMenu;
  }

  @Override
  public void onStateChanged()
  {
    // The decision uses the runtime class of currentPage, so the page must be set before the
    // callback fires.
    boolean enabled = activity.isMenuEnabledFor(activity.currentPage.getClass());
    slidingMenu.setSlidingEnabled(enabled);
  }
}
