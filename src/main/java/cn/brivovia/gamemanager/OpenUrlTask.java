package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.page.PageId;

/**
 * Opens a web address a notification points to in the in-app browser.
 */
class OpenUrlTask
  implements Runnable
{
  final MainActivity activity;
  final String url;

  OpenUrlTask(MainActivity activity, String url)
  {
    this.activity = activity;
    this.url = url;
  }

  @Override
  public void run()
  {
    // A short delay before posting, as for the other notification targets.
    try
    {
      // Sleeps on the calling thread for 500 ms. An interrupt only cuts the wait short; the page
      // still opens.
      Thread.sleep(500L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    activity.eventBus.post(MessageType.SWITCH_PAGE, new Pair(PageId.PAGE_ID_FORUM, url), 3);
  }
}
