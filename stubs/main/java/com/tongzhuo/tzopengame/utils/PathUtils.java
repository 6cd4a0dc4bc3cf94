/*
 * Stand-in for the game SDK's path helper, which no registry serves.
 */
package com.tongzhuo.tzopengame.utils;

import android.content.Context;

import java.io.File;

public class PathUtils {

    /**
     * The app's external files dir for that sub-path, or its root for null.
     */
    public static File getExternalFilesDir(Context context, String path) {
        return context.getExternalFilesDir(path);
    }
}
