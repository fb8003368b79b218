/*
 * Declares ProgressListener, a callback that receives progress as a whole percentage.
 */
package com.startapp.sdk.ads.video.player;

public interface VideoPlayerInterface {

    interface ProgressListener {
        void onProgress(int percentage);
    }
}
