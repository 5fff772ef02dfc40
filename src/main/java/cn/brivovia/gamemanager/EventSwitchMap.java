/*
 * Holds two lookup tables that turn an enum constant's ordinal into a small fixed case number, one
 * for MessageType and one for PageId. A switch can read table[value.ordinal()] and branch on that
 * number. The branch then keeps working even if the enum's constants are reordered or new ones are
 * inserted. Both tables are filled once in the static initializer, when the class is first used.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.page.PageId;

class EventSwitchMap
{
  /**
   * Sized from MessageType.values().length, so every ordinal is a valid index. Any constant not
   * assigned below keeps the default 0, which matches no case number.
   */
  static final int[] $SwitchMap$cn$brivovia$gamemanager$event$MessageType = new int[MessageType.values().length];
  /**
   * Assigned at the end of the static block rather than at the declaration, after the whole
   * MessageType table is filled.
   */
  static final int[] $SwitchMap$cn$brivovia$gamemanager$page$PageId;

  /**
   * Each assignment sits in its own try block. If a named constant no longer exists on the enum at
   * run time, the NoSuchFieldError is swallowed and only that entry stays 0. Class initialisation
   * goes on with the rest.
   */
  static
  {
    try
    {
      // Example: if SWITCH_PAGE has ordinal 0, slot 0 gets 1, so a switch over the table sends
      // SWITCH_PAGE to case 1 whatever its position in the enum.
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.SWITCH_PAGE.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      // Case numbers are unique and rise by one per entry, 1 through 22 for MessageType, so no two
      // constants share a branch.
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.POP_PAGE.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.POP_DIALOG.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.PROMPT_TO_ASK_DOWNLOAD.ordinal()] = 4;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.LAUNCH_APP.ordinal()] = 5;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.UNINSTALL_APP.ordinal()] = 6;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.MORE_PKGS.ordinal()] = 7;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.PROMPT_TO_ASK_DELETE_DOWNLOAD_RECORD.ordinal()] = 8;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.SHOW_REPORT_DIALOG.ordinal()] = 9;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.PACKAGE_UNINSTALLED.ordinal()] = 10;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      // Entries do not need to follow enum order; each one writes only the slot for its own
      // constant's ordinal.
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY.ordinal()] = 11;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.CHANGED_SLIDING_MENU_CAN_PAUSE.ordinal()] = 12;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.TOGGLE_SLIDING_MENU.ordinal()] = 13;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.SLIDING_MENU_CHECK_UPGRADE_TIME.ordinal()] = 14;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.SLIDING_MENU_REBOUND.ordinal()] = 15;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.NATIVE_DEFAULT_ACTION_STATE.ordinal()] = 16;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.EXIT.ordinal()] = 17;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.MAIN_PAGE_SWITCH.ordinal()] = 18;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.EXTERNAL_SWITCH_PAGE.ordinal()] = 19;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.CHECK_SDCARD_SIZE.ordinal()] = 20;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.SHOW_UPGRADE_MESSAGE_BOX.ordinal()] = 21;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      // Last MessageType entry. Constants added to MessageType later read 0 until an entry is
      // written for them here.
      $SwitchMap$cn$brivovia$gamemanager$event$MessageType[MessageType.RECOMMEND_PAGE_IS_CLOSE.ordinal()] = 22;
    }
    catch (NoSuchFieldError e)
    {
    }
    // Created only after all MessageType entries, with one slot per PageId constant; unlisted
    // PageIds read 0 in the same way.
    $SwitchMap$cn$brivovia$gamemanager$page$PageId = new int[PageId.values().length];
    try
    {
      // PAGE_ID_GAME_DETAIL maps to case 1 in this table. The numbering restarts at 1, so case
      // numbers are only meaningful within one table.
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_GAME_DETAIL.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_SPECIAL.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_FORUM.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_SLIDE_SHOW.ordinal()] = 4;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_FAVORITE.ordinal()] = 5;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_NETWORK_MONITOR.ordinal()] = 6;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_FEEDBACK.ordinal()] = 7;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_ABOUT.ordinal()] = 8;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_CATEGORY_DETAIL.ordinal()] = 9;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_SEARCH_VIEW.ordinal()] = 10;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      // Case numbers here have no link to the MessageType table: PAGE_ID_MORE_PKGS gets 11 while
      // MessageType.MORE_PKGS gets 7.
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_MORE_PKGS.ordinal()] = 11;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_GAME_CHANNEL.ordinal()] = 12;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_SETTINGS_PAGE.ordinal()] = 13;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_MYGAME_STYLE_PAGE.ordinal()] = 14;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_SEARCH_RESULT.ordinal()] = 15;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_KEYWORDS_DETAIL.ordinal()] = 16;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_SPECIAL_INNER.ordinal()] = 17;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_DATAPACKET.ordinal()] = 18;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_SPECIAL_DOWNLOAD.ordinal()] = 19;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_SPACE_MANAGER.ordinal()] = 20;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_WEB_DIALOG_PAGE.ordinal()] = 21;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_MY_GIFT.ordinal()] = 22;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_GAME_CALENDAR_PAGE.ordinal()] = 23;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_MY_INSTERESTED_GAME.ordinal()] = 24;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      // Last PageId entry, giving 25 case numbers in all for this table.
      $SwitchMap$cn$brivovia$gamemanager$page$PageId[PageId.PAGE_ID_RECOMMEND.ordinal()] = 25;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}
