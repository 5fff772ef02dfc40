package cn.brivovia.gamemanager.ui;

/**
 * Turning direction of the spinning wheel; RIGHT (clockwise) is the attribute's default, 0.
 */
public enum RotateDirection {
    RIGHT,
    LEFT
}
