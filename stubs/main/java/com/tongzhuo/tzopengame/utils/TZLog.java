/*
 * Stand-in for the game SDK's log helper, which no registry serves: it writes to android.util.Log.
 */
package com.tongzhuo.tzopengame.utils;

import android.util.Log;

public class TZLog {

    private static final String TAG = "TZLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
