package com.zennorio.domoPad.indigoControlPages.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import com.zennorio.domoPad.R;

import java.util.ArrayList;

/**
 * A custom {@link ViewGroup} implementation that allows transparent underlying scaling of its
 * children.  The units passed to the {@link LayoutParams} constructor should be in pre-transform
 * pixel units.
 */
@RemoteViews.RemoteView
public class ZoomViewLayout extends ViewGroup
	{
	/**
	 * Scroll offsets are in unscaled units and never positive once clamped: scrollLeft stays
	 * within [mMaximumLeftScroll, 0]. Math.abs elsewhere turns them into a content offset.
	 */
	ZoomViewInteractionListener mInteractionListener;
	private float					mScaleFactor;
	private float					mChildrenMaxWidth, mChildrenMaxHeight;
	float							mMaximumLeftScroll;
	float							mMaximumTopScroll;
	float							scrollLeft;
	float							scrollTop;
	private boolean					cancelCurrentTouch;
	public boolean					ignoreFirstScroll;
	private ScaleGestureDetector	mScaleDetector;
	private GestureDetectorCompat	mGestureDetector;

	public float getScaleFactor()
		{
		return mScaleFactor;
		}

	public void setScaleFactor(float scaleFactor)
		{
		mScaleFactor = scaleFactor;
		// Example: children 1000 wide, scale 2, view 800 wide gives -(2000 - 800) / 2 = -600.
		// Content that fits gives 0, which pins scrolling. The current scroll is not re-clamped
		// here.
		mMaximumLeftScroll = -Math.max(mChildrenMaxWidth * mScaleFactor - getWidth(), 0) / mScaleFactor;
		mMaximumTopScroll = -Math.max(mChildrenMaxHeight * mScaleFactor - getHeight(), 0) / mScaleFactor;
		}

	public void setUnscaledWidth(float unscaledWidth)
		{
		mChildrenMaxWidth = unscaledWidth;
		}

	public void setUnscaledHeight(float unscaledHeight)
		{
		mChildrenMaxHeight = unscaledHeight;
		}

	public void setCancelChildTouch()
		{
		cancelCurrentTouch = true;
		}

	public ZoomViewLayout(Context context)
		{
		super(context);
		mScaleFactor = 1.0f;
		mChildrenMaxWidth = 0;
		mChildrenMaxHeight = 0;
		mMaximumLeftScroll = 0;
		mMaximumTopScroll = 0;
		scrollLeft = 0;
		scrollTop = 0;
		cancelCurrentTouch = false;
		ignoreFirstScroll = false;
		// The zoom preference is read only at construction. With zoom off mScaleDetector stays
		// null, and every null check depends on that.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefKey_guiOptionsCategory_allowControlPageZoom", true))
			mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mGestureDetector = new GestureDetectorCompat(context, new ScrollListener());
		}

	/**
	 * @param context
	 * the view's runtime context
	 * @param attrs
	 * the attributes set on the view in the XML tag
	 */
	public ZoomViewLayout(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		mScaleFactor = 1.0f;
		mChildrenMaxWidth = 0;
		mChildrenMaxHeight = 0;
		mMaximumLeftScroll = 0;
		mMaximumTopScroll = 0;
		scrollLeft = 0;
		scrollTop = 0;
		cancelCurrentTouch = false;
		ignoreFirstScroll = false;
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefKey_guiOptionsCategory_allowControlPageZoom", true))
			mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mGestureDetector = new GestureDetectorCompat(context, new ScrollListener());
		}

	/**
	 * @param context
	 * the view's runtime context
	 * @param attrs
	 * the attributes set on the view in the XML tag
	 * @param defaultStyle
	 * the default style to apply to this view. If 0, no style will be applied (beyond
	 * what is included in the theme). This may either be an attribute resource, whose
	 * value will be retrieved from the current theme, or an explicit style resource.
	 */
	public ZoomViewLayout(Context context, AttributeSet attrs, int defaultStyle)
		{
		super(context, attrs, defaultStyle);
		mScaleFactor = 1.0f;
		mChildrenMaxWidth = 0;
		mChildrenMaxHeight = 0;
		mMaximumLeftScroll = 0;
		mMaximumTopScroll = 0;
		scrollLeft = 0;
		scrollTop = 0;
		cancelCurrentTouch = false;
		ignoreFirstScroll = false;
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefKey_guiOptionsCategory_allowControlPageZoom", true))
			mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mGestureDetector = new GestureDetectorCompat(context, new ScrollListener());
		}

	public void setScaleChangedListener(ZoomViewInteractionListener listener)
		{
		mInteractionListener = listener;
		}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
		{
		if (mScaleDetector != null)
			{
			mScaleDetector.onTouchEvent(ev);
			}
		// Events reaching here were already mapped by dispatchTouchEvent. Removing the scroll
		// offset leaves x / scale, so scroll distances come out in the same units as scrollLeft.
		ev.setLocation(ev.getX() - Math.abs(scrollLeft), ev.getY() - Math.abs(scrollTop));
		mGestureDetector.onTouchEvent(ev);
		// Always consumes the event, so the gesture detector sees the whole stream from down to
		// up.
		return true;
		}

	@Override
	public void dispatchDraw(Canvas canvas)
		{
		// Scale before translate, so the translation is applied in unscaled units.
		canvas.scale(mScaleFactor, mScaleFactor);
		canvas.translate(scrollLeft, scrollTop);
		canvas.save();
		super.dispatchDraw(canvas);
		canvas.restore();
		}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
		{
		// Maps screen points to content points so children hit-test in pre-transform pixels.
		// Example: scale 2, scrollLeft -100, x 300 gives 150 + 100 = 250.
		ev.setLocation((ev.getX() / mScaleFactor) + Math.abs(scrollLeft), (ev.getY() / mScaleFactor) + Math.abs(scrollTop));
		return super.dispatchTouchEvent(ev);
		}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
		{
		if (mInteractionListener != null)
			mInteractionListener.zoomViewTouchDetected();
		// One-shot takeover. Returning true steals the gesture from the child. The first scroll
		// afterwards is dropped, so the content does not jump by a delta measured before the
		// takeover.
		if (cancelCurrentTouch)
			{
			cancelCurrentTouch = false;
			ev.setAction(MotionEvent.ACTION_DOWN);
			ignoreFirstScroll = true;
			return true;
			}
		return false;
		}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
		super.onSizeChanged(w, h, oldw, oldh);
		mMaximumLeftScroll = -Math.max(mChildrenMaxWidth * mScaleFactor - getWidth(), 0) / mScaleFactor;
		mMaximumTopScroll = -Math.max(mChildrenMaxHeight * mScaleFactor - getHeight(), 0) / mScaleFactor;
		if (mInteractionListener != null)
			mInteractionListener.zoomViewLayoutLayoutSizeChanged();
		}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
		int maxWidth = 0;
		int maxHeight = 0;

		// Find out how big everyone wants to be
		int numberOfChildren = getChildCount();
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < numberOfChildren; i++)
			{
			View child = getChildAt(i);
			if (child.getVisibility() != GONE)
				{
				LayoutParams params = (LayoutParams)child.getLayoutParams();
				maxWidth = Math.max(maxWidth, params.x + child.getMeasuredWidth());
				maxHeight = Math.max(maxHeight, params.y + child.getMeasuredHeight());
				}
			}

		// Account for padding too
		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();

		// Check against our minimum height and width
		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

		// Zero means no unscaled size was set with setUnscaledWidth/Height. The first measure then
		// fixes it, including padding, and later measures leave it alone.
		if (mChildrenMaxWidth == 0)
			{
			mChildrenMaxWidth = maxWidth;
			mMaximumLeftScroll = -Math.max(mChildrenMaxWidth * mScaleFactor - getWidth(), 0) / mScaleFactor;
			}
		if (mChildrenMaxHeight == 0)
			{
			mChildrenMaxHeight = maxHeight;
			mMaximumTopScroll = -Math.max(mChildrenMaxHeight * mScaleFactor - getHeight(), 0) / mScaleFactor;
			}
		// Report our final dimensions.
		setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, 0), resolveSizeAndState(maxHeight,
				heightMeasureSpec, 0));
		}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
		{
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
		}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
		// Update each of our children's positions
		int numberOfChildren = getChildCount();
		for (int i = 0; i < numberOfChildren; i++)
			{
			View child = getChildAt(i);
			// Don't do anything with gone children
			if (child.getVisibility() != GONE)
				{
				LayoutParams params = (LayoutParams)child.getLayoutParams();

				// Place the view at the right spot
				int childLeft = params.x + getPaddingLeft();
				int childTop = params.y + getPaddingTop();
				child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
				}
			}
		}

	@Override
	public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility)
		{
		// Children are not exposed to accessibility services.
		}

	@Override
	public boolean shouldDelayChildPressedState()
		{
		// Touches may turn into scrolls or pinches, so child pressed state is delayed.
		return true;
		}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
		{
		return new LayoutParams(getContext(), attrs);
		}

	/**
	 * Special layout information for each of this view's children.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams
		{
		/**
		 * The left position of the child
		 */
		public int	x;

		/**
		 * The top position of the child
		 */
		public int	y;

		/**
		 * Creates a new set of layout parameters with the specified width, height and location.
		 *
		 * @param width
		 * the width, either {@link #WRAP_CONTENT}, {@link #FILL_PARENT}, or a fixed size in
		 * pixels
		 * @param height
		 * the height, either {@link #WRAP_CONTENT}, {@link #FILL_PARENT}, or a fixed size in
		 * pixels
		 * @param x
		 * the left location of the child within the parent
		 * @param y
		 * the top location of the child within the parent
		 */
		public LayoutParams(int width, int height, int x, int y)
			{
			super(width, height);
			this.x = x;
			this.y = y;
			}

		/**
		 * Copy constructor. Clones the width and height of the source.
		 *
		 * @param source
		 * the layout params to copy from.
		 */
		public LayoutParams(ViewGroup.LayoutParams source)
			{
			// x and y are not copied and stay 0.
			super(source);
			}

		/**
		 * Creates a new set of layout parameters. The values are extracted from the supplied attributes
		 * set and context.
		 *
		 * @param context
		 * the application environment
		 * @param attrs
		 * the set of attributes from which to extract the layout parameters' values
		 */
		public LayoutParams(Context context, AttributeSet attrs)
			{
			super(context, attrs);

			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ZoomViewLayout_Layout);
			// Attribute indices follow the order of the ZoomViewLayout_Layout styleable. A missing
			// attribute places the child at 0.
			x = a.getDimensionPixelOffset(0, 0);
			y = a.getDimensionPixelOffset(1, 0);
			a.recycle();
			}
		}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
		{
		return p instanceof LayoutParams;
		}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
		{
		return new LayoutParams(p);
		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void scrollTo(int x, int y)
		{
		// Values are stored as given, with no clamp. The caller must pass non-positive offsets.
		// View's own scroll is never changed.
		scrollLeft = x;
		scrollTop = y;
		invalidate();
		}

	/*
	 * Long presses detected by the gesture detector are reported as a long click on this view.
	 */
	private void zoomViewOnLongPress()
		{
		performLongClick();
		}

	private class ScrollListener extends GestureDetector.SimpleOnGestureListener
		{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
			// Panning is suppressed while a pinch is in progress. With zoom disabled, panning is
			// always allowed.
			if (mScaleDetector == null || !mScaleDetector.isInProgress())
				{
				if (ignoreFirstScroll)
					{
					ignoreFirstScroll = false;
					return true;
					}
				// distanceX is the previous position minus the current one, so subtracting makes
				// the content follow the finger.
				scrollLeft -= distanceX;
				scrollTop -= distanceY;
				constrainScrollPosition();
				return true;
				}
			return false;
			}

		@Override
		public void onLongPress(MotionEvent e)
			{
			zoomViewOnLongPress();
			}

		@Override
		public boolean onDoubleTap(MotionEvent e)
			{
			if (mInteractionListener != null)
				return mInteractionListener.zoomViewDoubleTapDetected();
			return super.onDoubleTap(e);
			}
		}

	/**
	 * Clamps to [maximum, 0]. The maximum is never positive, so content that fits is held at 0.
	 */
	public void constrainScrollPosition()
		{
		if (scrollLeft > 0)
			scrollLeft = 0;
		else if (scrollLeft < mMaximumLeftScroll)
			scrollLeft = mMaximumLeftScroll;
		if (scrollTop > 0)
			scrollTop = 0;
		else if (scrollTop < mMaximumTopScroll)
			scrollTop = mMaximumTopScroll;
		ViewCompat.postInvalidateOnAnimation(this);
		}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
		{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
			{
			float previousScaleFactor = mScaleFactor;
			mScaleFactor *= detector.getScaleFactor();
			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(0.25f, Math.min(mScaleFactor, 5.0f));
			if (mInteractionListener != null)
				mInteractionListener.zoomViewScaleFactorChanged(mScaleFactor);
			mMaximumLeftScroll = -Math.max(mChildrenMaxWidth * mScaleFactor - getWidth(), 0) / mScaleFactor;
			mMaximumTopScroll = -Math.max(mChildrenMaxHeight * mScaleFactor - getHeight(), 0) / mScaleFactor;

			// Figure out the focus point at the new scale
			float unscaledFocusX = (detector.getFocusX() / previousScaleFactor) + Math.abs(scrollLeft);
			scrollLeft = -(unscaledFocusX - (detector.getFocusX() / mScaleFactor));
			float unscaledFocusY = (detector.getFocusY() / previousScaleFactor) + Math.abs(scrollTop);
			scrollTop = -(unscaledFocusY - (detector.getFocusY() / mScaleFactor));
			constrainScrollPosition();
			return true;
			}
		}

	public void invalidateScaledRegion(int left, int top, int right, int bottom)
		{
		// Converts a content rectangle to screen pixels. Example: left 300, scrollLeft -100, scale
		// 2 gives (300 - 100) * 2 = 400.
		invalidate((int)((left - Math.abs(scrollLeft)) * mScaleFactor), (int)((top - Math.abs(scrollTop)) * mScaleFactor), (int)((right - Math
				.abs(scrollLeft))
				* mScaleFactor), (int)((bottom - Math.abs(scrollTop)) * mScaleFactor));
		}
	}
