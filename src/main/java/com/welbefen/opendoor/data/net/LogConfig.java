package com.welbefen.opendoor.data.net;

import android.util.Log;

/**
 * Logging of the open-door requests: each method logs only when the level is at least its own,
 * 6 logs everything and 0 nothing.
 */
public class LogConfig {
    /**
     * Starts at 0, so nothing is logged until setLevel raises the level.
     */
    private static int level = 0;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void d(String tag, String msg) {
        // Example: at level 5 both debug and error lines are logged; at 3 only error lines are.
        if (level >= 5) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (level >= 2) {
            Log.e(tag, msg);
        }
    }
}
