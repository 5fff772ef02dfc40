/*
 * Writes lines to Android's Log under a tag naming the calling class, method and line. error is
 * the one method here that forwards to print.
 */
package cn.brivovia.gamemanager.log;

import android.util.Log;

/**
 * 用于日志输出
 *
 */
public class Logger {
    
    private static void  print(int level, String msg) {
        
        // Stack frame 4 supplies the tag as simple class name, method and line number, e.g.
        // "GiftDataManager.insertRecord#507".
        StackTraceElement frame = Thread.currentThread().getStackTrace()[4];
        String className = frame.getClassName();
        String tag = className.substring(className.lastIndexOf('.') + 1) + "." + frame.getMethodName() + "#"
                + frame.getLineNumber();
        
        // A level other than the five Log constants matched below writes nothing.
        switch(level) {
        case Log.DEBUG:
            Log.d(tag, msg);
            break;
        case Log.ERROR:
            Log.e(tag, msg);
            break;
        case Log.VERBOSE:
            Log.v(tag, msg);
            break;
        case Log.WARN:
            Log.w(tag, msg);
            break;
        case Log.INFO:
            Log.i(tag, msg);
        }
    }
    

    public static void verbose(String msg) {
    }

    public static void debug(String msg) {
    }
    
    public static void info(String msg) {
    }
    
    public static void warn(String msg) {
    }
    
    public static void error(String msg) {
            print(Log.ERROR,msg);
    }
    
    
    
}
