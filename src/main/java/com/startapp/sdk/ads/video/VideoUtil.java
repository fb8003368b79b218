/*
 * Static helpers for video caching; getFilePath builds where a cached video lives from the files
 * directory and a name.
 */
package com.startapp.sdk.ads.video;

import android.content.Context;

import java.io.File;

public final class VideoUtil {

    /**
     * Private, so no instance is ever made.
     */
    private VideoUtil() {
    }

    /**
     * The path of a cached file: the name in the app's files directory, where openFileOutput
     * writes it. The two are joined as strings, so a null name gives a path that doesn't exist.
     */
    public static String getFilePath(Context context, String fileName) {
        return context.getFilesDir().getPath() + File.separator + fileName;
    }
}
