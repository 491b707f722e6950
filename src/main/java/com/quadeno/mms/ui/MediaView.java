/*
 * Contract for a view that shows slide media. It sets image, text, audio and video sources,
 * controls audio and video playback and seeking, and toggles each visual kind on or off.
 */
package com.quadeno.mms.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

public interface MediaView extends BaseView {

    void setImage(String src, Bitmap bm);

    void setText(String src, String text);

    void setAudioSource(Uri audioUri, String src, Map<String, ?> headers);

    void setVideoSource(String src, Uri videoUri);

    void stopVideo();

    void startVideo();

    void pauseVideo();

    void seekVideo(int seekTo);

    void stopAudio();

    void startAudio();

    void pauseAudio();

    void seekAudio(int i);

    /**
     * Receives the region's fit value as a string, passed unchanged by the slide presenter.
     */
    void setImageRegionFit(String fit);

    void setTextVisibility(boolean visible);

    void setImageVisibility(boolean visible);

    void setVideoVisibility(boolean visible);
}
