/*
 * Process-wide holder of shared ad settings, reached through getInstance, with one VideoConfig
 * that every caller shares.
 */
package com.startapp.sdk.adsbase;

import com.startapp.sdk.ads.video.VideoConfig;

/**
 * The ad network's common settings; only their defaults, as its server is not part of this
 * library.
 */
public final class AdsCommonMetaData {

    private final VideoConfig videoConfig = new VideoConfig();

    /**
     * Loaded on the first getInstance call, so the JVM creates the instance once, lazily and
     * without locking.
     */
    private static class InstanceHolder {
        static final AdsCommonMetaData INSTANCE = new AdsCommonMetaData();
    }

    public static AdsCommonMetaData getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private AdsCommonMetaData() {
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }
}
