/*
 * Shows a still frame from a video as a thumbnail. setVideoSource is the only MediaView method
 * that does any work; every other override is empty. The frame comes from MediaMetadataRetriever.
 * If that fails, a missing-thumbnail drawable is shown instead, and an out-of-memory error leaves
 * the old image in place.
 */
package com.quadeno.mms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quadeno.mms.R;

import java.io.IOException;
import java.util.Map;

public class VideoAttachmentView extends LinearLayout implements MediaView {
	/** The thumbnail image view */
	private ImageView thumbnail;

	public VideoAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public static Bitmap extractFrame(final Context context, final Uri videoUri) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
            // A negative time asks the retriever for any frame it finds representative, not one at
            // a set position.
            return retriever.getFrameAtTime(-1);
        } catch (final RuntimeException e) {
            // a video that cannot be read yields no frame
        } finally {
            try {
                // Runs on success and on failure, so the retriever is always released after
                // setDataSource is tried.
                retriever.release();
            } catch (final RuntimeException | IOException e) {
                // ignore failures here too
            }
        }
        return null;
    }
	@Override
	public void setVideoSource(String contentType, Uri src) {
		try {

			// thumbnail is assigned only in onFinishInflate, so this must be called after the view
			// has been inflated.
			Bitmap videoData = extractFrame(getContext(), src);

			final Bitmap bitmap;
			if(videoData != null) {
				bitmap = videoData;
			} else {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_video);
			}
			thumbnail.setImageBitmap(bitmap);
		} catch (OutOfMemoryError e) {
			Log.e("VideoAttachmentView", "setVideo: out of memory: ", e);
		}
	}

	/**
	 * Finish inflating the view from XML
	 */
	@Override
    protected void onFinishInflate() {
		thumbnail = (ImageView) findViewById(R.id.video_thumbnail);
    }

	@Override
	public void setImage(String contentType, Bitmap bitmap) {
	}

	@Override
	public void setImageRegionFit(String fit) {
	}

	@Override
	public void setImageVisibility(boolean visible) {
	}

	@Override
	public void setText(String contentType, String text) {
	}

	@Override
	public void setTextVisibility(boolean visible) {
	}

	@Override
	public void reset() {
	}

	@Override
	public void pauseAudio() {
	}

	@Override
	public void pauseVideo() {
	}

	@Override
	public void seekAudio(int seekTo) {
	}

	@Override
	public void seekVideo(int seekTo) {
	}

	@Override
    public void setAudioSource(Uri uri, String contentType, Map<String, ?> extras) {
	}

	@Override
	public void setVideoVisibility(boolean visible) {
	}

	/**
	 * Takes a boolean, so it overloads View.setVisibility(int) rather than overriding it, and it
	 * does nothing.
	 */
	public void setVisibility(boolean visible) {
	}

	@Override
	public void startAudio() {
	}

	@Override
	public void startVideo() {
	}

	@Override
	public void stopAudio() {
	}

	@Override
	public void stopVideo() {
	}
}
