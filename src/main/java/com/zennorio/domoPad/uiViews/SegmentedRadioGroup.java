/*
 * Draws a radio group as a segmented control: each child button gets a background and text colours
 * built from drawable resources tinted with one colour. The first, middle and last children use
 * left, middle and right shapes, and a lone child uses a default shape. Styling runs after XML
 * inflation and again whenever setTintColor changes the colours.
 */
package com.zennorio.domoPad.uiViews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.zennorio.domoPad.R;

public class SegmentedRadioGroup extends RadioGroup {

	private int mTintColor;
	private int mCheckedTextColor = Color.WHITE;
	private Resources resources;
	/**
	 * One density-independent pixel in whole pixels, truncated; at a density of 2.0 it is 2. Used
	 * as the stroke width and the overlap margin.
	 */
	private int oneDP;

	public SegmentedRadioGroup(Context context) {
		super(context);
		resources = this.getResources();
		mTintColor = resources.getColor(R.color.view_segmentedControl_selected_color);
		oneDP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = this.getResources();
		mTintColor = resources.getColor(R.color.view_segmentedControl_selected_color);
		oneDP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs once the XML children exist, so inflated buttons are styled; buttons added later
		// are styled only by a later setTintColor.
		this.updateBackground();
	}

	public void setTintColor(int tintColor){
		mTintColor = tintColor;
		this.updateBackground();
	}

	public void setTintColor(int tintColor, int checkedTextColor){
		mTintColor = tintColor;
		mCheckedTextColor = checkedTextColor;
		this.updateBackground();
	}

	private void updateBackground() {
		int layoutCount = super.getChildCount();
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The negative right margin pulls the next button one dp to the left, so neighbouring
		// borders overlap instead of doubling.
		params.setMargins(0, 0, -oneDP, 0);
		if(layoutCount > 1){
			// Set up the start view
			super.getChildAt(0).setLayoutParams(params);
			this.updateBackground(getChildAt(0), R.drawable.view_segmentedcontrol_radio_checked_left, R.drawable.view_segmentedcontrol_radio_unchecked_left);
			for(int i = 1; i < layoutCount - 1; i++){
				this.updateBackground(getChildAt(i), R.drawable.view_segmentedcontrol_radio_checked_middle, R.drawable.view_segmentedcontrol_radio_unchecked_middle);
				super.getChildAt(i).setLayoutParams(params);
			}
			this.updateBackground(getChildAt(layoutCount - 1), R.drawable.view_segmentedcontrol_radio_checked_right, R.drawable.view_segmentedcontrol_radio_unchecked_right);
		}
		else if(layoutCount == 1){
			// With zero children there is nothing to style.
			this.updateBackground(getChildAt(0), R.drawable.view_segmentedcontrol_radio_checked_default, R.drawable.view_segmentedcontrol_radio_unchecked_default);
		}
	}
	private void updateBackground(View radioButton, int checkedResource, int uncheckedResource){
		// Pressed text is gray whether checked or not; unpressed text uses the tint when unchecked
		// and mCheckedTextColor when checked.
		ColorStateList colors = new ColorStateList(
				new int[][]{
						new int[]{android.R.attr.state_pressed},
						new int[]{-android.R.attr.state_pressed, -android.R.attr.state_checked},
						new int[]{-android.R.attr.state_pressed, android.R.attr.state_checked}
						}, 
						new int[]{
								Color.GRAY, 
								mTintColor, 
								mCheckedTextColor
								});
		((Button)radioButton).setTextColor(colors);
		// mutate gives these copies their own state, so tinting them does not change other
		// drawables loaded from the same resource. The resources must be gradient shapes for the
		// casts below.
		Drawable checked = resources.getDrawable(checkedResource).mutate();
		Drawable unchecked = resources.getDrawable(uncheckedResource).mutate();
		((GradientDrawable)checked).setColor(mTintColor);
		((GradientDrawable)unchecked).setStroke(oneDP, mTintColor);
		// Checked buttons show a solid tint fill, and unchecked buttons show a tint outline oneDP
		// wide.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{-android.R.attr.state_checked}, unchecked);
		states.addState(new int[]{android.R.attr.state_checked}, checked);
		radioButton.setBackground(states);
	}
}
