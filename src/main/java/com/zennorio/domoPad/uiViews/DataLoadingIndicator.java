/*
 * A progress bar forced to indeterminate in both constructors, so code and layout XML alike get a
 * spinner; show and hide toggle its visibility.
 */
package com.zennorio.domoPad.uiViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * An indeterminate busy spinner shown while data loads.
 */
public class DataLoadingIndicator extends ProgressBar {

	public DataLoadingIndicator(Context context) {
		super(context);
		setIndeterminate(true);
	}

	public DataLoadingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminate(true);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden spinner takes no layout space.
	 */
	public void hide() {
		setVisibility(View.GONE);
	}
}
