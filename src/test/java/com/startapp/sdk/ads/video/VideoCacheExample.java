/*
 * Runs one real download through the shared VideoCacheManager, printing each progress value, the
 * cached temp path, and the final path with its size. The URL and file name come from system
 * properties. The main looper is drained afterwards so that posted progress prints before the
 * result.
 */
package com.startapp.sdk.ads.video;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;

/**
 * Downloads -Durl into the cache as -Dname under Robolectric:
 * mvn -q test -Dtest=VideoCacheExample -Durl=URL -Dname=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheExample {

    @Test
    public void download() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VideoCacheManager manager = VideoCacheManager.getInstance();
        manager.setListener(percent -> System.out.println("progress: " + percent + "%"));
        String path = manager.downloadVideo(context, new URL(System.getProperty("url")),
                System.getProperty("name"), cached -> System.out.println("cached: " + cached));
        // Without this, posted progress stays queued and never prints.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(path == null ? "failed: null" : "saved: " + path + " ("
                + new File(path).length() + " bytes)");
    }
}
