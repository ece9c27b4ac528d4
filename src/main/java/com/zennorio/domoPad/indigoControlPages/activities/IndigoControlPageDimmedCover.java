package com.zennorio.domoPad.indigoControlPages.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;

/**
 * Dimmed cover shown over a native control page after inactivity. It lowers the screen brightness
 * to the dim setting and closes on a touch. A "DIMMED" control page change request arriving while
 * it shows is handed back to the page activity as result 400 with the page in extra "ControlPage".
 */
public class IndigoControlPageDimmedCover extends IndigoDroidActivity {
    /** Result code the native display activity takes as a request to show another page */
    private static final int RESULT_CONTROLPAGE_CHANGE = 400;

    public IndigoControlPageDimmedCover() {
        mBypassWelcomeMessage = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The setting is a percentage (0-100); the window brightness a fraction
        WindowManager.LayoutParams windowAttributes = getWindow().getAttributes();
        windowAttributes.screenBrightness = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("prefKey_guiOptionsCategory_dimScreenOnInactivityBrightness", 10) / 100f;
        getWindow().setAttributes(windowAttributes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch uncovers the page
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(0, R.anim.fade_out);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onControlPageChangeRequest(String action, IndigoControlPageDefinition pageDefinition) {
        if (action.equalsIgnoreCase("DIMMED")) {
            setResult(RESULT_CONTROLPAGE_CHANGE, new Intent().putExtra("ControlPage", pageDefinition));
            finish();
            return true;
        }
        return super.onControlPageChangeRequest(action, pageDefinition);
    }
}
