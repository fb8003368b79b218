/*
 * Wraps a throwable and, when sent, writes it to the Android log at error level with its stack
 * trace.
 */
package com.startapp.sdk.adsbase.infoevents;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad network's info event: the event server is not part of this library, so
 * send writes the event, with its exception, to the Android log instead.
 */
public class ExceptionInfoEvent {

    /**
     * VideoCacheManagerTest finds these entries by this tag, so renaming it breaks its log checks.
     */
    private static final String TAG = "ExceptionInfoEvent";

    private final Throwable exception;

    public ExceptionInfoEvent(Throwable exception) {
        this.exception = exception;
    }

    public void send(Context context) {
        Log.e(TAG, "exception info event", exception);
    }
}
