/*
 * Checks VideoCacheManager under Robolectric, downloading from file URLs or from fake URLs whose
 * stream runs a step between reads, so that cancellation and failure can strike mid-download.
 * Every download goes through the download helper, which records the progress and cached callbacks
 * in per-test lists and drains the main looper before returning. The tests cover the copied bytes,
 * progress from the threshold to 100, reuse of a cached file, cancellation by URL, clean-up after
 * failure, and temp-file detection.
 */
package com.startapp.sdk.ads.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.startapp.sdk.adsbase.AdsCommonMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A singleton, so a listener set in one download stays set until cleared; the download helper
     * clears it.
     */
    private final VideoCacheManager manager = VideoCacheManager.getInstance();
    private final List<Integer> progress = new ArrayList<>();
    private final List<String> cached = new ArrayList<>();

    private interface Step {
        void run() throws IOException;
    }

    /**
     * Fills the file with bytes 0 to 255 repeating, so a copy that drops or reorders bytes fails
     * the comparison. It lives in the cache directory, apart from the files directory the manager
     * writes to.
     */
    private File source(int size) throws IOException {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        File file = new File(context.getCacheDir(), "source.mp4");
        Files.write(file.toPath(), data);
        return file;
    }

    /** A URL whose stream serves size bytes and runs the step before each read after the first. */
    private static URL url(String spec, int size, Step step) throws IOException {
        // Made once, so every connection to this URL shares the stream and the URL serves a single
        // download.
        InputStream stream = new FilterInputStream(new ByteArrayInputStream(new byte[size])) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Before the first read, available() equals size, so the step is skipped. Once any
                // byte is consumed it runs before every later read: with size 20000, if the first
                // read takes 8192 bytes, 11808 remain and the second read triggers it.
                if (in.available() < size) {
                    step.run();
                }
                return super.read(b, off, len);
            }
        };
        return new URL(null, spec, new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public int getContentLength() {
                        return size;
                    }

                    @Override
                    public InputStream getInputStream() {
                        return stream;
                    }
                };
            }
        });
    }

    private String download(URL url, String name) {
        manager.setListener(progress::add);
        String path = manager.downloadVideo(context, url, name, cached::add);
        // Posted progress still reaches the listener that was set when it was posted.
        manager.setListener(null);
        // Runs the tasks queued on the main looper so the progress list is complete before the
        // caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
        return path;
    }

    @Test
    public void downloadCopiesTheVideoIntoTheCacheAndReportsProgressFromTheThreshold() throws Exception {
        // With the default threshold of 20, the first progress must be 20, reached at 81920 of
        // these 409600 bytes.
        File source = source(409600);

        String path = download(source.toURI().toURL(), "video.mp4");

        File expected = new File(context.getFilesDir(), "video.mp4");
        assertEquals(expected.getPath(), path);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(expected.toPath()));
        // Fires once, with the temp file's path rather than the final one.
        assertEquals(List.of(expected.getPath() + ".temp"), cached);
        int threshold = AdsCommonMetaData.getInstance().getVideoConfig().getCallbackPercentage();
        assertEquals(threshold, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
    }

    @Test
    public void aCachedVideoIsReturnedWithoutReadingTheUrl() throws Exception {
        File source = source(10000);
        String path = download(source.toURI().toURL(), "again.mp4");
        // With the source gone, any read of the URL would fail and return null, so getting the
        // same path back proves the cached file was used.
        assertTrue(source.delete());

        assertEquals(path, download(source.toURI().toURL(), "again.mp4"));
    }

    @Test
    public void onlyTheRunningUrlCanBeCancelled() throws Exception {
        // Cancelling another URL, or null, on every read must let this download finish.
        String kept = download(url("test://kept", 20000, () -> {
            manager.cancelDownload("test://other");
            manager.cancelDownload(null);
        }), "kept.mp4");
        assertEquals(new File(context.getFilesDir(), "kept.mp4").getPath(), kept);

        // Cancelling its own URL after the first read must stop it, return the downloadInterrupted
        // marker and leave no temp file.
        String cancelled = download(url("test://cancelled", 20000,
                () -> manager.cancelDownload("test://cancelled")), "cancelled.mp4");
        assertEquals("downloadInterrupted", cancelled);
        assertFalse(new File(context.getFilesDir(), "cancelled.mp4.temp").exists());
    }

    @Test
    public void aFailedDownloadReturnsNullRemovesTheTempFileAndLogsTheException() throws Exception {
        File missing = new File(context.getCacheDir(), "missing.mp4");
        assertNull(download(missing.toURI().toURL(), "missing.mp4"));

        IOException failure = new IOException("connection lost");
        assertNull(download(url("test://broken", 20000, () -> {
            throw failure;
        }), "broken.mp4"));
        assertFalse(new File(context.getFilesDir(), "broken.mp4.temp").exists());
        // Deleting the temp file mid-download must also give null and leave no final file.
        assertNull(download(url("test://lost", 20000,
                () -> new File(context.getFilesDir(), "lost.mp4.temp").delete()), "lost.mp4"));
        assertFalse(new File(context.getFilesDir(), "lost.mp4").exists());

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ExceptionInfoEvent");
        // One entry for each failed download, in the order missing, broken, lost, with broken
        // logging the exact exception its step threw.
        assertEquals(3, logs.size());
        assertTrue(logs.get(0).throwable instanceof IOException);
        assertEquals(failure, logs.get(1).throwable);
    }

    @Test
    public void onlyTempFilesAreRecognisedAndDeleted() throws Exception {
        File temp = new File(context.getFilesDir(), "clip.mp4.temp");
        File video = new File(context.getFilesDir(), "clip.mp4");
        // Both files exist, so the checks below turn on the suffix alone.
        assertTrue(temp.createNewFile() && video.createNewFile());

        assertTrue(VideoCacheManager.isTempFile(temp.getPath()));
        assertFalse(VideoCacheManager.isTempFile(video.getPath()));
        assertFalse(VideoCacheManager.isTempFile(null));
        VideoCacheManager.deleteTempFile(video.getPath());
        VideoCacheManager.deleteTempFile(temp.getPath());

        assertTrue(video.exists());
        assertFalse(temp.exists());
    }
}
