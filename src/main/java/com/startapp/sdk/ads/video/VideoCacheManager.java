/*
 * Downloads a video into app-private storage through a temp file, reports on the main thread when
 * an early share is ready and as progress grows, and lets a caller cancel the download that is in
 * flight, matched by its URL. One shared instance holds the URL being fetched and a volatile flag
 * that cancelDownload clears and the read loop checks after each chunk. Once the configured
 * percentage arrives, the callback gets the temp file's path so it can be used before the download
 * ends. A finished download is copied to its final name, and later calls for that name return at
 * once.
 */
package com.startapp.sdk.ads.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.ads.video.player.VideoPlayerInterface;
import com.startapp.sdk.adsbase.AdsCommonMetaData;
import com.startapp.sdk.adsbase.infoevents.ExceptionInfoEvent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public final class VideoCacheManager {

    public interface VideoCacheListener {
        void onVideoCached(String filePath);
    }

    /**
     * URL of the download in progress, or null when none; cancelDownload compares against it.
     */
    private volatile String currentUrl;
    private volatile boolean keepDownloading;
    VideoPlayerInterface.ProgressListener listener;

    /**
     * The holder class creates the instance on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        static final VideoCacheManager INSTANCE = new VideoCacheManager();
    }

    public static VideoCacheManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private VideoCacheManager() {
        currentUrl = null;
        keepDownloading = true;
        listener = null;
    }

    public void setListener(VideoPlayerInterface.ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the cached file path on success, "downloadInterrupted" after a cancel that cut the
     * stream short, or null on any exception.
     */
    public String downloadVideo(Context context, URL url, String fileName,
                                VideoCacheListener cb) {
        String filePath = null;
        currentUrl = url.toString();
        // Reset per call so a cancel aimed at an earlier download does not stop this one.
        keepDownloading = true;
        boolean cbReported = false;
        InputStream is = null;
        DataInputStream dis = null;
        FileOutputStream fos = null;

        int percentageForCallback = AdsCommonMetaData.getInstance().getVideoConfig().getCallbackPercentage();
        int currentPercentage = 0;
        String tmpFileName = null;

        try {
            filePath = VideoUtil.getFilePath(context, fileName);
            File videoFile = new File(filePath);
            // An existing final file counts as already cached, so nothing is fetched.
            if (videoFile.exists()) {
                return filePath;
            }

            URLConnection ucon = url.openConnection();
            ucon.connect();

            int lengthOfFile = ucon.getContentLength();

            is = ucon.getInputStream();
            dis = new DataInputStream(is);
            byte buffer[] = new byte[4096];
            int totalBytesRead = 0;
            // we will download the file into a temp file, and copy it into the cache only when it's fully downloaded.
            tmpFileName = fileName + ".temp";
            final String tempFilePath = filePath + ".temp";

            fos = context.openFileOutput(tmpFileName, Context.MODE_PRIVATE);
            int bytesRead;

            // The read runs before the flag is checked, so after a cancel one more chunk is read
            // but never written.
            while ((bytesRead = dis.read(buffer)) > 0 && keepDownloading) {
                fos.write(buffer, 0, bytesRead);
                totalBytesRead = totalBytesRead + bytesRead;
                // With 1,000,000 bytes expected and 250,000 read, this gives 25; an unknown length
                // of -1 makes the value negative.
                int totalDownloadPercentage = (int) ((double) totalBytesRead * 100 / lengthOfFile);
                if (totalDownloadPercentage >= percentageForCallback) {
                    if (!cbReported && cb != null) {
                        cbReported = true;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onVideoCached(tempFilePath);
                            }
                        });
                    }
                    // Progress is posted only when the percentage grows by at least one, which
                    // bounds the posts to about one per percent.
                    if (totalDownloadPercentage >= currentPercentage + 1) {
                        currentPercentage = totalDownloadPercentage;

                        // Read into a local so the posted task keeps this listener even if
                        // setListener changes the field meanwhile.
                        final VideoPlayerInterface.ProgressListener progressListener = this.listener;
                        if (progressListener != null) {
                            final int progress = currentPercentage;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    progressListener.onProgress(progress);
                                }
                            });
                        }
                    }
                }
            }
            // A read of zero or less means the stream ended, so the file counts as complete even
            // if the flag was cleared at the same moment.
            if (keepDownloading || bytesRead <= 0) {
                copyFile(new File(VideoUtil.getFilePath(context, tmpFileName)), videoFile);
                return filePath;
            } else {
                File tempFile = new File(VideoUtil.getFilePath(context, tmpFileName));
                tempFile.delete();
                return "downloadInterrupted";
            }
        } catch (Exception e) {
            // On failure the partial temp file is removed and the error is sent as an info event;
            // filePath becomes null.
            File tempFile = new File(VideoUtil.getFilePath(context, tmpFileName));
            tempFile.delete();
            new ExceptionInfoEvent(e).send(context);
            filePath = null;
        } finally {
            try {
                // Clearing the URL first makes a later cancelDownload for this URL a no-op.
                currentUrl = null;
                is.close();
                dis.close();
                fos.close();
            } catch (Exception e) {
            }
        }
        return filePath;
    }

    public void cancelDownload(String currentlyDownloadingUrl) {
        if (currentlyDownloadingUrl != null
                && currentlyDownloadingUrl.equals(currentUrl)) {
            keepDownloading = false;
        }
    }

    /**
     * On a failed copy the partial destination is deleted so the existence check in downloadVideo
     * will not treat it as cached.
     */
    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            dst.delete();
            throw e;
        } finally {
            try {
                in.close();
                out.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Temp paths, such as the one given to VideoCacheListener, are recognized only by their
     * suffix.
     */
    public static boolean isTempFile(String filePath) {
        return filePath != null && filePath.endsWith(".temp");
    }

    public static void deleteTempFile(String filePath) {
        if (isTempFile(filePath)) {
            File tempFile = new File(filePath);
            tempFile.delete();
        }
    }
}
