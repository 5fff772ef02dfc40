/*
 * Kinds of page; BasePage starts every page as TYPE_NORMAL.
 */
package cn.brivovia.gamemanager.page;

public enum PageType {
    TYPE_NORMAL, 
    TYPE_DIALOG,
}
