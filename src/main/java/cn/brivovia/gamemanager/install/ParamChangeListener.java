/*
 * A callback given a parameter's key and new value each time applyParams stores it.
 */
package cn.brivovia.gamemanager.install;

public interface ParamChangeListener {
    void onChanged(String key, String newValue);
}
