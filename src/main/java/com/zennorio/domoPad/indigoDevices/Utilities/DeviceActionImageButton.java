/*
 * An ImageButton that draws a translucent blue box over itself while a finger is down, and can
 * give a haptic tap when the finger lifts. onTouchEvent sets the overlay flag and calls
 * invalidate, and draw paints the box on top of the normal button content.
 */
package com.zennorio.domoPad.indigoDevices.Utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class DeviceActionImageButton extends ImageButton 
{
  private boolean mDrawOverlay=false;
  /**
   * Defaults to false, so there is no haptic tap until setEnableHapticFeedback(true) is called.
   */
  private boolean mEnableHapticFeedback;
  
  public DeviceActionImageButton(Context context)
  {
    super(context);
  }
  
  public DeviceActionImageButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public void setEnableHapticFeedback(boolean EnableFeedback)
  {
    mEnableHapticFeedback=EnableFeedback;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Other actions such as ACTION_MOVE leave the flag as it is, so the box stays until an UP or
    // CANCEL event arrives.
    switch(event.getAction())
    {
      case MotionEvent.ACTION_DOWN:
        mDrawOverlay=true;
        invalidate();
        break;
        
      case MotionEvent.ACTION_CANCEL:
        mDrawOverlay=false;
        invalidate();
        break;
        
      case MotionEvent.ACTION_UP:
        mDrawOverlay=false;
        invalidate();
        if (mEnableHapticFeedback)
        {
          // These flags make the tap happen even when haptics are turned off in system or view
          // settings.
          performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        break;
    }

    // The event always goes on to the parent, so normal press and click handling still run, and
    // the parent's result is returned.
    return super.onTouchEvent(event);
  }
  
  @Override
  public void draw(Canvas canvas)
  {
    //call through to parent
    super.draw(canvas);
    
    //draw our custom overlay if necessary
    if (mDrawOverlay)
    {
      Paint rectPens=new Paint();
      rectPens.setARGB(255,0,0, 128);
      rectPens.setStyle(Paint.Style.STROKE);
      rectPens.setStrokeWidth(2.0f);
      Paint rectBrushes=new Paint();
      rectBrushes.setARGB(64,0,0,128);
      rectBrushes.setStyle(Paint.Style.FILL);
      // The outline is drawn first, then a fill with alpha 64 of 255, which is about a quarter
      // opaque, over the full view bounds.
      canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), rectPens);
      canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), rectBrushes);
    }
  }
}
