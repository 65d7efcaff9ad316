package studio.galtalin.ycmpro.util;

import android.util.Log;

public class Logger {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    /** The short form that ChannelManagerFragment and VideoDetailsActivity call. */
    public static void a(String tag, String msg) {
        log(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
