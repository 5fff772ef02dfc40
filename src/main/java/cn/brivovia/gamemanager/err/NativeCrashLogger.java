/*
 * Loads the crashlog native library at class init and exposes setErrorDir.
 */
package cn.brivovia.gamemanager.err;

public class NativeCrashLogger {
    public static native void setErrorDir(String errLogPath);
    
    static {
        System.loadLibrary("crashlog");
    }
}
