/*
 * Touch listener for a ListView that follows one row from ACTION_DOWN to ACTION_UP or
 * ACTION_CANCEL, keeping the touched view, its position, the start point and a VelocityTracker in
 * fields between events. Once a drag turns mostly sideways, it takes the gesture from the list and
 * moves and fades the row. On release it either animates the row off and calls onDismiss, or
 * springs it back. The listener from makeScrollListener must also be set on the same list for
 * pausing to work.
 */
package com.zennorio.domoPad.uiViews;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets list rows be swiped off sideways. A row swiped past half its width, or flung, slides out
 * and the callbacks are told its position; any other swipe springs back. Swiping is paused while
 * the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView mListView;
	private final DismissCallbacks mCallbacks;
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final long mAnimationTime;

	private boolean mPaused;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private int mDownPosition = ListView.INVALID_POSITION;
	private View mDownView;
	private VelocityTracker mVelocityTracker;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
		mSlop = configuration.getScaledTouchSlop();
		// The fling threshold is sixteen times the platform minimum fling velocity, in pixels per
		// second.
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
		mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		mListView = listView;
		mCallbacks = callbacks;
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// While paused nothing is recorded, so the rest of this gesture is ignored as
				// well.
				if (mPaused) return false;
				mDownView = findChildAt((int) event.getRawX(), (int) event.getRawY());
				if (mDownView != null) {
					mDownPosition = mListView.getPositionForView(mDownView);
					if (mDownPosition != ListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
						mDownX = event.getRawX();
						mDownY = event.getRawY();
						mVelocityTracker = VelocityTracker.obtain();
						mVelocityTracker.addMovement(event);
					} else {
						// Rows the callbacks refuse get no tracker, so the later events of this
						// gesture skip them.
						mDownView = null;
					}
				}
				// Returns false even while tracking, so the list still handles the down for clicks
				// and scrolling.
				return false;

			case MotionEvent.ACTION_MOVE:
				if (mVelocityTracker == null || mPaused) break;
				mVelocityTracker.addMovement(event);
				float deltaX = event.getRawX() - mDownX;
				// A swipe starts once the sideways distance passes the touch slop and the vertical
				// drift stays under half of it; with a slop of 16 and a dx of 40, dy must stay
				// below 20.
				if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(event.getRawY() - mDownY) < Math.abs(deltaX) / 2) {
					mSwiping = true;
					mListView.requestDisallowInterceptTouchEvent(true);
					// A copy of the event, sent as a cancel, makes the list drop its pressed row
					// and its own scroll tracking.
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					mListView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}
				if (mSwiping) {
					mDownView.setTranslationX(deltaX);
					// Alpha falls linearly to 0 at half the list width; on a 1000-pixel list, a
					// 250-pixel drag gives 0.5.
					mDownView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / mListView.getWidth()));
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (mVelocityTracker == null) break;
				mVelocityTracker.addMovement(event);
				mVelocityTracker.computeCurrentVelocity(1000);
				float upDeltaX = event.getRawX() - mDownX;
				// A fling counts only if its velocity points the same way as the drag, so flinging
				// back toward the start does not dismiss.
				boolean dismiss = mSwiping && (Math.abs(upDeltaX) > mListView.getWidth() / 2
						|| (Math.abs(mVelocityTracker.getXVelocity()) >= mMinFlingVelocity && Math.signum(mVelocityTracker.getXVelocity()) == Math.signum(upDeltaX)));
				if (dismiss) {
					// Copied to finals because resetTouch below clears the fields before the
					// animation ends.
					final View dismissedView = mDownView;
					final int dismissedPosition = mDownPosition;
					dismissedView.animate().translationX(Math.signum(upDeltaX) * mListView.getWidth()).alpha(0f).setDuration(mAnimationTime)
							.withEndAction(new Runnable() {
								@Override
								public void run() {
									// The list reuses row views, so the slid-out view is restored
									// before the callbacks are told.
									dismissedView.setTranslationX(0f);
									dismissedView.setAlpha(1f);
									mCallbacks.onDismiss(mListView, new int[] { dismissedPosition });
								}
							});
				} else if (mSwiping) {
					mDownView.animate().translationX(0f).alpha(1f).setDuration(mAnimationTime);
				}
				resetTouch();
				break;

			case MotionEvent.ACTION_CANCEL:
				if (mVelocityTracker == null) break;
				if (mSwiping) mDownView.animate().translationX(0f).alpha(1f).setDuration(mAnimationTime);
				resetTouch();
				break;
		}
		return false;
	}

	private void resetTouch() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
		mDownView = null;
		mDownPosition = ListView.INVALID_POSITION;
		mSwiping = false;
	}

	private View findChildAt(int rawX, int rawY) {
		int[] listViewCoords = new int[2];
		mListView.getLocationOnScreen(listViewCoords);
		int x = rawX - listViewCoords[0];
		int y = rawY - listViewCoords[1];
		Rect rect = new Rect();
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View child = mListView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y)) return child;
		}
		return null;
	}
}
