/*
 * Presenter that turns a slide show model into calls on a MediaView. apply picks the item's kind
 * and posts the matching work to the handler, so the handler must be set first. handleEvent draws
 * the slide at the current position right away instead. Region coordinates are divided by the
 * scale factors before margins or padding are set. Sources are set only when reload is true, and
 * layout, visibility and playback are applied every time.
 */
package com.quadeno.mms.ui;

import android.os.Handler;

import model.AudioItem;
import model.CachedPdu;
import model.ImageItem;
import model.MediaItem;
import model.MediaItem.PlaybackState;
import model.ModelItem;
import model.Region;
import model.Slide;
import model.TextItem;
import model.VideoItem;
import model.VisualItem;

import app.util.ResultCallback;

public class SlidePresenter extends BasePresenter {

	protected Handler handler;
	protected int position;
	protected int count;
	
	protected float scaleX;
	protected float scaleY;
	
	/**
	 * Divides by the scale and truncates; y 301 with scaleY 2 gives 150. A zero scale gives an
	 * infinite or NaN float, and the int cast clamps or zeroes it.
	 */
	private int toScaledY(int y) {
		return (int)(y / scaleY);
	}
	
	private int toScaledX(int x) {
		return (int)(x / scaleX);
	}
	
	@Override
	public void apply(ModelItem item, final boolean reload) {
		
		final MediaView view = (MediaView) this.view;
		
		if (item instanceof CachedPdu) {
			// nothing to apply
		} else if (item instanceof Slide) {
			
			final Slide slide = (Slide) item;
			
			// A slide that is not loaded is not drawn; the position just moves on.
			if (slide.isLoaded()) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						applySlide(view, slide);
					}
				});
				
			} else {
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						nextPosition();
					}
				});
			}
		} else if (item instanceof MediaItem) {
			
			// Visual items are checked before audio, so an item that is both is treated as visual.
			if (item instanceof VisualItem) {
				
				final VisualItem visual = (VisualItem)item;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						applyVisual(view, visual, reload);
					}
				});
				
			} else if (((MediaItem) item).isAudio()) {
				
				final AudioItem audio = (AudioItem) item;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						applyAudio(view, audio, reload);
					}
				});
			}
		} else if (item instanceof Region) {
		}
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	@Override
	public void handleEvent(ResultCallback callback) {
		// show the slide at the current position
		CachedPdu cache = (CachedPdu) model;
		// Runs on the caller's thread, not through the handler, and needs the model to be a
		// CachedPdu.
		applySlide((MediaView)view, cache.get(position));
	}

	public void nextPosition() {
		
		// The position stops at the last slide; with count 5 and position 4 it stays at 4.
		if (position < count - 1) {
			position++;
		}
	}
	
	protected void applyAudio(MediaView view, AudioItem audio, boolean reload) {
		
		if (reload) {
			view.setAudioSource(audio.getUri(), audio.getKey(), audio.getHeaders());
		}
		
		PlaybackState state = audio.getPlaybackState();
		// A state that matches none of these four leaves playback unchanged.
		if (state == PlaybackState.START) {
			view.startAudio();
		} else if (state == PlaybackState.PAUSE) {
			view.pauseAudio();
		} else if (state == PlaybackState.STOP) {
			view.stopAudio();
		} else if (state == PlaybackState.SEEK) {
			view.seekAudio(audio.getSeekPosition());
		}
	}

	protected void applyImage(MediaView view, ImageItem image, Region region, boolean reload) {
		
		int width = toScaledX(region.getWidth());
		int height = toScaledY(region.getHeight());

		if (reload) {
			// The bitmap is asked for at the region's unscaled size, while margins use the scaled
			// values.
			view.setImage(image.getKey(), image.getBitmap(region.getWidth(), region.getHeight()));
		}
		
		// Margins are set only on views that implement RegionView; other views get fit and
		// visibility only.
		if (view instanceof RegionView) {
			((RegionView)view).setMargins(toScaledX(region.getLeft()), toScaledY(region.getTop()), width, height);
		}
		
		view.setImageRegionFit(region.getFit());
		view.setImageVisibility(image.isVisible());
	}

	protected void applyVisual(MediaView view, VisualItem visual, boolean reload) {

		Region region = visual.getRegion();
		if (visual.isText()) {
			applyText(view, (TextItem)visual, region, reload);
		} else if (visual.isImage()) {
			applyImage(view, (ImageItem)visual, region, reload);
		} else if (visual.isVideo()) {
			applyVideo(view, (VideoItem)visual, region, reload);
		}
	}
	
	protected void applySlide(MediaView view, Slide slide) {
		
		// The view is cleared first so that no item from the previous slide stays on screen.
		view.reset();
		
		for (MediaItem item : slide) {
			
			if (item instanceof VisualItem) {
				// Every item is applied with reload true, so each source is set again for a new
				// slide.
				applyVisual(view, (VisualItem) item, true);
			} else if (item.isAudio()) {
				applyAudio(view, (AudioItem) item, true);
			}
		}
	}
	
	protected void applyText(MediaView view, TextItem text, Region region, boolean reload) {
		
		if (reload) {
			view.setText(text.getKey(), text.getText());
		}
		
		// Text uses padding where images and video use margins, with the same scaled region
		// values.
		if (view instanceof RegionView) {
			((RegionView)view).setPadding(toScaledX(region.getLeft()), toScaledY(region.getTop()),
					toScaledX(region.getWidth()), toScaledY(region.getHeight()));
		}
		
		view.setTextVisibility(text.isVisible());
	}
	
	protected void applyVideo(MediaView view, VideoItem video, Region region, boolean reload) {
		
		if (reload) {
			view.setVideoSource(video.getKey(), video.getUri());
		}
		
		if (view instanceof RegionView) {
			((RegionView)view).setMargins(toScaledX(region.getLeft()), toScaledY(region.getTop()),
					toScaledX(region.getWidth()), toScaledY(region.getHeight()));
		}
		
		view.setVideoVisibility(video.isVisible());
		// Visibility is set before playback, so starting a video happens after it is made visible.
		PlaybackState state = video.getPlaybackState();
		if (state == PlaybackState.START) {
			view.startVideo();
		} else if (state == PlaybackState.PAUSE) {
			view.pauseVideo();
		} else if (state == PlaybackState.STOP) {
			view.stopVideo();
		} else if (state == PlaybackState.SEEK) {
			view.seekVideo(video.getSeekPosition());
		}
	}
}
