/*
 * Holds attribute-id arrays for six named groups, each with its own index constants. Each constant
 * is the position of one attribute within its group's array; for example,
 * CircularProgressBar_textSize = 4 selects the fifth entry of CircularProgressBar.
 */
package cn.brivovia.gamemanager;

public final class StyleableAttrs {

  /**
   * The entries in each array are in ascending order, and the constants after an array are
   * numbered from 0 in the same order. Adding or moving an entry means renumbering the constants
   * that follow it.
   */
  public static final int[] CircularProgressBar = {
    0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 
    0x7f01000c, 0x7f01000d
  };
  public static final int CircularProgressBar_circleStrokeWidth = 0;
  public static final int CircularProgressBar_circleBgColor = 1;
  public static final int CircularProgressBar_circleProgressColor = 2;
  public static final int CircularProgressBar_textColor = 3;
  public static final int CircularProgressBar_textSize = 4;
  public static final int CircularProgressBar_textStyle = 5;
  public static final int[] ProgressIndicator = {
    0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
  };
  public static final int ProgressIndicator_redrawDelay = 0;
  public static final int ProgressIndicator_drawableNormal = 1;
  public static final int ProgressIndicator_drawableHighlight = 2;
  public static final int ProgressIndicator_displayIconCount = 3;
  /**
   * This group has a single entry, so its only index constant is 0.
   */
  public static final int[] SlideShowPageIndicator = {
    0x7f010007
  };
  public static final int SlideShowPageIndicator_dot_drawable = 0;
  /**
   * Fourteen entries, indexed 0 through 13 by the SlidingMenu_ constants.
   */
  public static final int[] SlidingMenu = {
    0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012, 
    0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 
    0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a, 
    0x7f01001b, 0x7f01001c
  };
  public static final int SlidingMenu_mode = 0;
  public static final int SlidingMenu_viewAbove = 1;
  public static final int SlidingMenu_viewBehind = 2;
  public static final int SlidingMenu_behindOffset = 3;
  public static final int SlidingMenu_behindWidth = 4;
  public static final int SlidingMenu_behindScrollScale = 5;
  public static final int SlidingMenu_touchModeAbove = 6;
  public static final int SlidingMenu_touchModeBehind = 7;
  public static final int SlidingMenu_shadowDrawable = 8;
  public static final int SlidingMenu_shadowWidth = 9;
  public static final int SlidingMenu_fadeEnabled = 10;
  public static final int SlidingMenu_fadeDegree = 11;
  public static final int SlidingMenu_selectorEnabled = 12;
  public static final int SlidingMenu_selectorDrawable = 13;
  /**
   * Its first entry equals ProgressIndicator's first entry, and both groups name index 0
   * redrawDelay; its other three entries are its own.
   */
  public static final int[] SpinningWheel = {
    0x7f010000, 0x7f010004, 0x7f010005, 0x7f010006
  };
  public static final int SpinningWheel_redrawDelay = 0;
  public static final int SpinningWheel_iconDrawable = 1;
  public static final int SpinningWheel_rotateDegree = 2;
  public static final int SpinningWheel_rotateDirection = 3;
  public static final int[] TextProcessBar = {
    0x7f01000e
  };
  public static final int TextProcessBar_bdColor = 0;
}
