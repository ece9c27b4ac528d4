/*
 * An image view that can be linked to a caption view and can paint a translucent blue overlay on
 * top of its image. The link is kept both as a view reference and as the caption's tag string, so
 * the caption can be found again by tag after the reference is lost. Only the tag goes into saved
 * instance state.
 */
package com.zennorio.domoPad.indigoControlPages.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class CPImageView extends ImageView
	{
	public View getAssociatedCaption()
		{
		// The lookup runs only while no caption is cached and a tag is known. Any exception, such
		// as having no parent, is swallowed, so the result stays null and the lookup is retried on
		// the next call.
		if (mAssociatedCaption == null && !TextUtils.isEmpty(mAssociatedCaptionTag))
			{
			try
				{
				mAssociatedCaption = ((View)getParent()).findViewWithTag(mAssociatedCaptionTag);
				}
			catch (Exception ignored)
				{
				}
			}
		return mAssociatedCaption;
		}

	public void setAssociatedCaption(View associatedCaption)
		{
		mAssociatedCaption = associatedCaption;
		// A null or untagged caption sets the tag to the empty string, which turns off the lazy
		// lookup.
		mAssociatedCaptionTag = (associatedCaption != null && associatedCaption.getTag() != null) ? associatedCaption.getTag().toString() : "";
		}

	private View	mAssociatedCaption;
	private String	mAssociatedCaptionTag = "";
	private boolean	mDrawOverlay = false;

	public CPImageView(Context context)
		{
		super(context);
		}

	public CPImageView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		}

	public void setDrawOverlay(boolean drawOverlay)
		{
		mDrawOverlay = drawOverlay;
		}

	@Override
	public Parcelable onSaveInstanceState()
		{
		Bundle result = new Bundle();
		result.putParcelable("superState", super.onSaveInstanceState());
		// The key must match the one read in onRestoreInstanceState.
		result.putString("mAssociatedCaptionId", mAssociatedCaptionTag);
		return result;
		}

	@Override
	public void onRestoreInstanceState(Parcelable state)
		{
		if (state instanceof Bundle)
			{
			mAssociatedCaptionTag = ((Bundle)state).getString("mAssociatedCaptionId");
			super.onRestoreInstanceState(((Bundle)state).getParcelable("superState"));
			}
		else
			super.onRestoreInstanceState(state);
		}

	@Override
	public void draw(Canvas canvas)
		{
		super.draw(canvas);
		if (mDrawOverlay)
			{
			Paint borderMark = new Paint();
			borderMark.setARGB(0xFF, 0, 0, 0x80);
			borderMark.setStyle(Paint.Style.STROKE);
			borderMark.setStrokeWidth(2);
			Paint borderWashMark = new Paint();
			borderWashMark.setARGB(0x40, 0, 0, 0x80);
			borderWashMark.setStyle(Paint.Style.FILL);
			// The fill is drawn after the stroke, at alpha 0x40 out of 0xFF (about 25%). Both
			// cover the whole view and sit above the image because super.draw ran first.
			canvas.drawRect(0, 0, getWidth(), getHeight(), borderMark);
			canvas.drawRect(0, 0, getWidth(), getHeight(), borderWashMark);
			}
		}
	}
