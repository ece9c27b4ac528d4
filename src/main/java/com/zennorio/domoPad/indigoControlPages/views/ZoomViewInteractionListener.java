/*
 * Callbacks through which a zoomable layout reports scale, touch, double-tap and size changes.
 */
package com.zennorio.domoPad.indigoControlPages.views;

public interface ZoomViewInteractionListener
	{
	void zoomViewScaleFactorChanged(float scaleFactor);

	void zoomViewTouchDetected();

	boolean zoomViewDoubleTapDetected();

	void zoomViewLayoutLayoutSizeChanged();
	}
