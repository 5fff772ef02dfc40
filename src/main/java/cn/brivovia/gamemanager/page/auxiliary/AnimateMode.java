/*
 * Which containers slid open, so closing reverses the same ones.
 */
package cn.brivovia.gamemanager.page.auxiliary;

enum AnimateMode {
    ANIMATE_BOTTOM_VIEW, ANIMATE_TOP_VIEW, ANIMATE_TOP_BOTTOM_VIEW
}
