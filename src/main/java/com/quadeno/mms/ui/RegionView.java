/*
 * Extends the media-view contract with layout calls that place a region: margins, padding, and
 * bounds with rotation and z order, plus a nested callback for size changes.
 */
package com.quadeno.mms.ui;

public interface RegionView extends MediaView {
	void setMargins(int left, int top, int right, int bottom);
	void setPadding(int left, int top, int right, int bottom);
	void setBounds(int width, int height, int rotation, int zOrder);

	public interface SizeListener {
		void onSizeChanged(int width, int height);
	}
}
