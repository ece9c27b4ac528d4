/*
 * TextView that draws its text in one of four bundled Roboto families, chosen by the
 * robotoFontStyle attribute or by setRobotoStyle. Every setTypeface call is intercepted: the
 * requested style (normal, italic, bold or bold italic) is remembered and mapped to a font file,
 * loaded through TypeFaceProvider, for the current family. The constructors that read attributes
 * replay the remembered style once the family is known.
 */
package com.zennorio.domoPad.uiViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.helpAndSettings.utilities.TypeFaceProvider;

public class RobotoTextView extends TextView
{
	/**
	 * Values of mRobotoStyle; 1 is the default when the attribute is absent.
	 */
	public static final int RobotoFontStyleRegular = 1;
	public static final int RobotoFontStyleMedium = 2;
	public static final int RobotoFontStyleCondensed = 3;
	public static final int RobotoFontStyleSlab = 4;

	private Context mContext;

	/**
	 * The style from the latest setTypeface call, replayed when the family is read from XML.
	 */
	private int mLastSetStyle;


	public int getRobotoStyle() {
		return mRobotoStyle;
	}

	public void setRobotoStyle(int robotoStyle) {
		// Only stores the value; the font changes on the next setTypeface call.
		this.mRobotoStyle = robotoStyle;
	}

	private int mRobotoStyle;

	public RobotoTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		readRobotoFontStyle(context, attrs, defStyle);
	}

	public RobotoTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		readRobotoFontStyle(context, attrs, 0);
	}

	private void readRobotoFontStyle(Context context, AttributeSet attrs, int defStyle)
	{
		// Read customizable properties from the attributes
		TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RobotoTextView, defStyle, 0);
		try{
			mRobotoStyle = arr.getInteger(R.styleable.RobotoTextView_robotoFontStyle, 1);
			// Replays the last recorded style now that mRobotoStyle is set. If setTypeface was
			// never called, the style is 0, which equals Typeface.NORMAL, so a family value of 2
			// loads Roboto-Medium.
			setTypeface(null, mLastSetStyle);
		}catch(Exception ex){
			Log.e("DP.RobotoTextView", ex.getMessage());
		}finally{
			arr.recycle();
		}
	}

	/**
	 * Reads no attributes, so mRobotoStyle stays 0 and setTypeface passes calls straight to
	 * TextView.
	 */
	public RobotoTextView(Context context)
	{
		super(context);
		mContext = context;
	}


	@Override
	public void setTypeface(Typeface tf, int style)
	{
		// In the layout editor nothing is applied, not even the plain TextView typeface.
		if(!isInEditMode()){
			mLastSetStyle = style;
			// Regular
			if(mRobotoStyle == RobotoFontStyleRegular){
				if(style == Typeface.NORMAL){
					super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/Roboto-Regular.ttf"));
				}else if(style == Typeface.ITALIC){
					super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/Roboto-Italic.ttf"));
				}else if(style == Typeface.BOLD){
					super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/Roboto-Bold.ttf"));
				}else if(style == Typeface.BOLD_ITALIC){
					super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/Roboto-BoldItalic.ttf"));
				}
			}
			else if(mRobotoStyle == RobotoFontStyleMedium){
				if(style == Typeface.NORMAL){
					super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/Roboto-Medium.ttf"));
				}else if(style == Typeface.ITALIC){
					super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/Roboto-MediumItalic.ttf"));
				}else if(style == Typeface.BOLD){
					// Medium has no bold files of its own and shares the Regular bold faces.
					super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/Roboto-Bold.ttf"));
				}else if(style == Typeface.BOLD_ITALIC){
					super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/Roboto-BoldItalic.ttf"));
				}
			}
			else if(mRobotoStyle == RobotoFontStyleCondensed){
				if(style == Typeface.NORMAL){
					super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/RobotoCondensed-Regular.ttf"));
				}else if(style == Typeface.ITALIC){
					super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/RobotoCondensed-Italic.ttf"));
				}else if(style == Typeface.BOLD){
					super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/RobotoCondensed-Bold.ttf"));
				}else if(style == Typeface.BOLD_ITALIC){
					super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/RobotoCondensed-BoldItalic.ttf"));
				}
			}
			else if(mRobotoStyle == RobotoFontStyleSlab){
				if(style == Typeface.NORMAL){
					// Slab maps only normal and bold; italic requests leave the current typeface
					// unchanged.
					super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/RobotoSlab-Regular.ttf"));
				}else if(style == Typeface.BOLD){
				super.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "fonts/RobotoSlab-Bold.ttf"));
			}
			}
			else super.setTypeface(tf, style);
		}
	}
}
