/*
 * Slides a small banner into view, keeps it there for a set time, then slides it back. The
 * notificationLayout attribute picks which of six layouts is inflated. Only the push-notification
 * layout has a message view, which setNotificationDisplay fills while also setting how long the
 * banner stays. showNotificationToast and hideNotificationToast animate translationY between 0 and
 * the starting offset, use mIsShowing to ignore repeated calls, and rely on the animator callbacks
 * to track mIsAnimating. A Handler posts the automatic hide and is cleared on tap, hide and
 * detach.
 */
package com.zennorio.domoPad.uiViews;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationRow;

public class NotificationToastView extends FrameLayout implements Animator.AnimatorListener, View.OnClickListener {

	/**
	 * Integer values of the notificationLayout attribute; 0, also the default, selects the
	 * push-notification layout.
	 */
	private static final int LAYOUT_PUSHNOTIFICATION = 0;
	private static final int LAYOUT_UIHINT_DEVICES = 1;
	private static final int LAYOUT_UIHINT_DEVICEDETAILS = 2;
	private static final int LAYOUT_UIHINT_VARIABLES = 3;
	private static final int LAYOUT_UIHINT_CONTROLPAGES = 4;
	private static final int LAYOUT_UIHINT_NOTIFICATIONSLIST = 5;

	/**
	 * Display times in milliseconds, chosen by message type.
	 */
	private static final int DISPLAYTIME_LOWIMPORTANCE = 5000;
	private static final int DISPLAYTIME_MEDIMPORTANCE = 7500;
	private static final int DISPLAYTIME_HIGHIMPORTANCE = 10000;

	private TextView mMessageDisplay;
	private boolean mIsShowing = false;
	private boolean mIsAnimating = false;
	/**
	 * The off-screen translationY captured on the first show and restored on every hide.
	 */
	private float mOriginalTranslationY = 0;
	private int mDisplayTime = DISPLAYTIME_LOWIMPORTANCE;
	private Handler mHideHandler;
	/**
	 * Read only by initializeControl, which runs during construction; setting it later does not
	 * change the inflated layout.
	 */
	private int mNotificationLayout;

	public NotificationToastView(Context context) {
		// No attributes here, so mNotificationLayout stays 0 and the push-notification layout is
		// used.
		super(context);
		this.initializeControl();
	}

	public NotificationToastView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read customizable properties from the attributes
		TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NotificationToastView, 0, 0);
		try{
			this.mNotificationLayout = arr.getInteger(R.styleable.NotificationToastView_notificationLayout, 0);
		}catch(Exception ex){
			Log.e("NotificationToast", ex.getMessage());
		}finally{
			// The TypedArray is recycled even if reading the attribute throws.
			arr.recycle();
		}
		// Set up the control
		this.initializeControl();
	}

	public NotificationToastView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Read customizable properties from the attributes
		TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NotificationToastView, 0, 0);
		try{
			this.mNotificationLayout = arr.getInteger(R.styleable.NotificationToastView_notificationLayout, 0);
		}catch(Exception ex){
			Log.e("NotificationToast", ex.getMessage());
		}finally{
			arr.recycle();
		}
		// Set up the control
		this.initializeControl();
	}

	public int getNotificationLayout() {
		return mNotificationLayout;
	}

	public void setNotificationLayout(int notificationLayout) {
		this.mNotificationLayout = notificationLayout;
	}

	private void initializeControl() {
		// Any value other than 1 to 5 falls back to the push-notification layout.
		int layoutToLookup = R.layout.toast_notification_controlpage;
		if(mNotificationLayout == LAYOUT_UIHINT_DEVICES) layoutToLookup = R.layout.toast_uihint_devices;
		else if(mNotificationLayout == LAYOUT_UIHINT_DEVICEDETAILS) layoutToLookup = R.layout.toast_uihint_device_details;
		else if(mNotificationLayout == LAYOUT_UIHINT_VARIABLES) layoutToLookup = R.layout.toast_uihint_variables;
		else if(mNotificationLayout == LAYOUT_UIHINT_CONTROLPAGES) layoutToLookup = R.layout.toast_uihint_controlpages;
		else if(mNotificationLayout == LAYOUT_UIHINT_NOTIFICATIONSLIST) layoutToLookup = R.layout.toast_uihint_notifications;
		inflate(this.getContext(), layoutToLookup, this);
		// Set up the text controls
		this.getRootView().setOnClickListener(this);
		// Only this layout is searched for a message view; for the others mMessageDisplay stays
		// null and setNotificationDisplay leaves the text alone.
		if(mNotificationLayout == LAYOUT_PUSHNOTIFICATION) {
			mMessageDisplay = (TextView)this.findViewById(R.id.notificationMessage);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Make sure that we don't hide the alert
		if(mHideHandler != null){
			// Pending hides are dropped, so no callback runs against a view that has left the
			// window.
			mHideHandler.removeCallbacksAndMessages(null);
			mHideHandler = null;
		}
	}

	@Override
	public void onClick(View v) {
		this.hideNotificationToast();
	}
	
	/**
	 * "low" gives 5000 ms and "normal" gives 7500 ms; any other type, including null, gives 10000
	 * ms. The time is read when showNotificationToast posts the hide, so call this first.
	 */
	public void setNotificationDisplay(PushNotificationRow notification){
		// Set the message
		if(mMessageDisplay != null){
		    mMessageDisplay.setText(notification.getMessageText());
		}

        // Set up the timings
        if("low".equals(notification.getMessageType())){
            mDisplayTime = DISPLAYTIME_LOWIMPORTANCE;
        }else if("normal".equals(notification.getMessageType())){
            mDisplayTime = DISPLAYTIME_MEDIMPORTANCE;
        }else{
            mDisplayTime = DISPLAYTIME_HIGHIMPORTANCE;
        }
	}
	
	/**
	 * Overrides the time set by setNotificationDisplay and applies from the next show.
	 */
	public void setDisplayTime(int millisecondsToDisplay){
		this.mDisplayTime = millisecondsToDisplay;
	}
	
	public void showNotificationToast()
	{
		if(!mIsShowing){
			// A running hide animation is cancelled so the show starts from the current position.
			if(mIsAnimating) this.animate().cancel();
			mIsShowing = true;
			// On the first call, we will need to save the 'old' transition position
			if(mOriginalTranslationY == 0){
				mOriginalTranslationY = this.getTranslationY();
			}
			ViewPropertyAnimator animation = this.animate();
			if(animation != null){
				animation.translationY(0f);
				animation.setListener(this);
				// Set up the delayed hide
				if(mHideHandler == null) mHideHandler = new Handler();
				// The hide is scheduled mDisplayTime milliseconds after the show; a tap, an early
				// hide or a detach cancels it.
				mHideHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						NotificationToastView.this.hideNotificationToast();
					}
				}, (long)this.mDisplayTime);
			}else{
				// Simply show the control on versions without animation
				this.setTranslationY(0f);
			}
		}
	}
	
	protected void hideNotificationToast() {
		// Does nothing if the banner is already hidden, so a tap and the timer cannot both run the
		// slide-out.
		if(mIsShowing){
			if(mIsAnimating) this.animate().cancel();
			if(mHideHandler != null){
				// Clears the pending timed hide when the banner is dismissed early.
				mHideHandler.removeCallbacksAndMessages(null);
			}
			mIsShowing = false;
			if(this.animate() != null){
				this.animate().translationY(mOriginalTranslationY);
				this.animate().setListener(this);
			}else{
				// If there is no animation support, just do the hide
				this.setTranslationY(mOriginalTranslationY);
			}
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		this.mIsAnimating = false;
		
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Cancel and end both clear the flag, so it is true only while an animation runs.
		this.mIsAnimating = false;
		
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
		this.mIsAnimating = true;
		
	}

}
