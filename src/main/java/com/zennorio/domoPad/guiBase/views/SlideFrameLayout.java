package com.zennorio.domoPad.guiBase.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlideFrameLayout extends FrameLayout
{
	@SuppressWarnings("UnusedDeclaration")
	public SlideFrameLayout(Context context)
	{
		super(context);
	}

	@SuppressWarnings("UnusedDeclaration")
	public SlideFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Returns x as a fraction of the width, so x 240 on a 480-wide view gives 0.5; with zero width
	 * the raw x is returned instead.
	 */
	public float getXTranslationPercentage()
	{
		if (getWidth() != 0)
		{
			return getX() / getWidth();
		}
		else
		{
			return getX();
		}
	}

	/**
	 * The width is zero until the view has been laid out.
	 */
	public void setXTranslationPercentage(float x)
	{
		int width = getWidth();

		if (width > 0)
		{
			// calculate the target x position from the percentage of the width
			float targetX = width * x;

			setX(targetX);
		}
		else
		{
			// we don't know how large the views are that we're trying to set, so just set a value that should move the views offscreen so nobody notices
			// TODO: is there a better way to do this?
			setX(-9999);
		}
	}
}
