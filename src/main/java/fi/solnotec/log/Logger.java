package fi.solnotec.log;

import android.util.Log;

/**
 * Static logging front end over android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Logs entry to the calling method as "Class.method()" at debug level, tagged with the
     * caller's class name. The caller is read from the stack trace.
     */
    public static void logF() {
        // Element 0 is this method, element 1 the method that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        String className = caller.getClassName();
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        Log.d(simpleName, simpleName + "." + caller.getMethodName() + "()");
    }

    public static void logV(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logW(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logE(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
