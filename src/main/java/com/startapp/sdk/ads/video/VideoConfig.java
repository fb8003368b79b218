/*
 * Holds the video cache threshold, a percentage of the file that defaults to 20.
 */
package com.startapp.sdk.ads.video;

public class VideoConfig {

    private int callbackPercentage = 20;

    /**
     * The percentage of the file after which the cached callback fires and progress is posted.
     */
    public int getCallbackPercentage() {
        return callbackPercentage;
    }
}
