/*
 * Declares no fields or methods; it is an empty final class.
 */
package cn.brivovia.gamemanager;

public final class Reserved {
}
