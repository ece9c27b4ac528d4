package com.zennorio.domoPad.indigoControlPages.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadDialogFragment;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDisplay;
import com.zennorio.domoPad.uiViews.DataLoadingIndicator;

/**
 * Dialog that hosts a native control page fragment and resizes its window to fit the page once the
 * page size is known. Only the page size survives recreation; the window size is recomputed from
 * it.
 */
public class IndigoControlPageNativeDisplayPopup extends DomoPadDialogFragment
        implements IndigoControlPageNativeDisplayFragment.ControlPageDataListener {

    private static final String ANALYTICS_NAME = "ControlPages~NativePopupDisplay";
    private static final String CP_FRAGMENT_TAG = "PopupCPFrag";
    /**
     * Space kept clear on each side of the screen, converted to pixels with densityDpi / 160. At
     * 320dpi, 16dp is 32px.
     */
    private static final int DIALOG_EDGE_PADDING_DP = 16;

    //Parameters passed in on the fragment
    Long mIndigoControlPageId;
    String mIndigoControlPageName;
    int mWindowWidth = 0;
    int mWindowHeight = 0;
    int mControlPageWidth = 0;
    int mControlPageHeight = 0;

    //Empty constructor required for fragment manager
    public IndigoControlPageNativeDisplayPopup() {
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }

    public static IndigoControlPageNativeDisplayPopup newInstance(
            Long pageId, String pageName) {

        IndigoControlPageNativeDisplayPopup recipientFragment =
                new IndigoControlPageNativeDisplayPopup();

        recipientFragment.mIndigoControlPageId = pageId;
        recipientFragment.mIndigoControlPageName = pageName;
        recipientFragment.mGoogleAnalyticsScreenName = ANALYTICS_NAME;

        return recipientFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The page size comes back from onSaveInstanceState, so calculateWindowSize can redo
            // the window size without waiting for the page to load again.
            mControlPageWidth = savedInstanceState.getInt("mControlPageWidth");
            mControlPageHeight = savedInstanceState.getInt("mControlPageHeight");
        }
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog onCreateDialog = super.onCreateDialog(savedInstanceState);

        //Keep the dialog window from taking input focus
        Window dialogWindow = onCreateDialog.getWindow();
        // The dialog window never takes input focus, so key input stays with the window behind it.
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        //Return our updated dialog
        return onCreateDialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {

        //Inflate the view for this fragment so we can start inserting our real display
        View fragmentView = layoutInflater.inflate(
                R.layout.fragment_indigo_controlpages_nativepopup, viewGroup, false);

        //Start the dialog off as a 64dp square until the page size is known
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // At 320dpi this is 64 * 2 = 128px for both width and height.
        float scalingFactor = 64.0F * (metrics.densityDpi / 160F);

        //Calculate the width and height based off the scaling factor
        mWindowHeight = Math.round(scalingFactor);
        mWindowWidth = Math.round(scalingFactor);

        //Safety check to make sure that we aren't re-creating the child fragment, if we already have it
        if(savedInstanceState == null) {
            // The child is only created on a fresh start. After recreation the child fragment
            // manager restores it under CP_FRAGMENT_TAG, and adding it again would put a second
            // copy in the host.
            IndigoControlPageNativeDisplayFragment cpDisplayFragment =
                    IndigoControlPageNativeDisplayFragment.newInstance(
                            mIndigoControlPageId, mIndigoControlPageName, false);

            cpDisplayFragment.setRunningFullScreenMode(false);
            cpDisplayFragment.setIsInPopupWindow(true);
            // This dialog gets onFullControlPageRetrieved once the page loads, which triggers the
            // resize.
            cpDisplayFragment.setDataLoadListener(this);

            //Add the fragment to our host control
            getChildFragmentManager().beginTransaction().add(R.id.cpFragmentHost, cpDisplayFragment, CP_FRAGMENT_TAG).commit();
        }
        else
        {
            //If our values were saved, then calculate the window size with the previously saved variables
            if(mControlPageWidth > 0 && mControlPageHeight > 0) {
                calculateWindowSize();
            }
        }

        //Return our view for the fragment
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Apply the calculated size to the dialog window
        Window dialogWindow = getDialog().getWindow();
        // Whatever size was last worked out, the 64dp start size or the one from
        // calculateWindowSize, is reapplied on every resume.
        dialogWindow.setLayout(mWindowWidth, mWindowHeight);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Persist our important values for our dialogs
        outState.putInt("mControlPageWidth", this.mControlPageWidth);
        outState.putInt("mControlPageHeight", this.mControlPageHeight);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Callback delegates to our hosted fragment
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onFullControlPageRetrieved(IndigoControlPageDisplay loadedControlPage) {
        //Store the values for the loaded page
        mControlPageWidth = loadedControlPage.getPageWidth();
        // Page dimensions kept here are what onSaveInstanceState stores. The window is resized
        // right away rather than at the next resume.
        mControlPageHeight = loadedControlPage.getPageHeight();

        //Calculate the size of the window and re-layout, while the dialog is still there
        if(getDialog() != null)
            calculateWindowSize();

        //Hide the data loading indicator, since the page is being shown
        View rootView = getView();
        // The view may already be gone when the load finishes; then only the size is updated.
        if(rootView != null) {
            DataLoadingIndicator loadingIndicator = (DataLoadingIndicator) rootView.findViewById(R.id.cpLoadingIndicator);
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Utility methods to perform common calculations or stage data for the dialogs or screen
    /////////////////////////////////////////////////////////////////////////////////////////////////
    protected void calculateWindowSize()
    {
        //Get the screen metrics so that we can work with pixel counts
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();

        //Calculate the dimensions in dp that the device has to work with
        float deviceWidthDP = metrics.widthPixels - ((metrics.densityDpi / 160F) * (DIALOG_EDGE_PADDING_DP * 2));
        // Both limits are in pixels: the screen size less 2 * 16dp of padding. At 320dpi on a
        // 1080x1920 screen that is 1016x1856.
        float deviceHeightDP = metrics.heightPixels  - ((metrics.densityDpi / 160F) * (DIALOG_EDGE_PADDING_DP * 2));
        float scalingFactor = 1.0F;

        //Figure out the height and width that would be needed to display the webpage at 100%
        //if the page will small enough then let the dialog match it's size
        if(mControlPageWidth < deviceWidthDP && mControlPageHeight < deviceHeightDP)
        {
            //Calculate how much the screen will need to get scaled down so that it matches the popup size
            scalingFactor = Math.min(deviceWidthDP / (mControlPageWidth * 1.0F),
                    deviceHeightDP / (mControlPageHeight * 1.0F));
            // A page that fits both ways is scaled up by the smaller ratio, so it fills one side
            // and keeps its shape. With 1016x1856 available, a 500x400 page gives min(2.032, 4.64)
            // = 2.032 and a 1016x813 window.
            mWindowWidth = Math.round(mControlPageWidth * scalingFactor);
            mWindowHeight = Math.round(mControlPageHeight * scalingFactor);
        }
        else //CP's that are larger than the dialog receive zoom controls and scaled down fit
        {
            //If the screen fits horizontally (it always will, the browser zooms out to fit horizontally)
            //then we want to use the horizontal width as a guide
            scalingFactor = Math.min(1.0F, 1.0F / ( mControlPageWidth * 1.0F / deviceWidthDP ));

            //If the page will also fit vertically then we're done
            if((mControlPageHeight * scalingFactor) < deviceHeightDP)
            {
                // A page too wide or too tall is first fitted to the width, never scaled above 1.
                // A 2032x1000 page gets 0.5 and a 1016x500 window.
                mWindowWidth = Math.round(mControlPageWidth * scalingFactor);
                mWindowHeight = Math.round(mControlPageHeight * scalingFactor);
            }
            else
            {
                //If we get here, then the width of the screen is no good - we need to use the height as a base
                scalingFactor = 1.0F / ( mControlPageHeight * 1.0F / deviceHeightDP );
                // When fitting the width still leaves the page too tall, the height sets the
                // scale. A 2032x4000 page gets 1856 / 4000 = 0.464 and a 943x1856 window.
                mWindowWidth = Math.round(mControlPageWidth * scalingFactor);
                mWindowHeight = Math.round(mControlPageHeight * scalingFactor);
            }
        }

        //Use the dimensions we've just calculated to set up some defaults for the layout so that
        //everything scales smoothly on start up.
        Window dialogWindow = getDialog().getWindow();
        // The size is applied here as well as in onResume, so a page that loads while the dialog
        // is already showing resizes at once.
        dialogWindow.setLayout(mWindowWidth, mWindowHeight);

        //If we've already got a hosted native CP view, then we are going to call out to the view auto
        //scaler to let it do some work now that we've resized the dialog.
        IndigoControlPageNativeDisplayFragment cpHostedFragment =
                (IndigoControlPageNativeDisplayFragment) getChildFragmentManager().findFragmentByTag(CP_FRAGMENT_TAG);
        // The hosted fragment may not exist yet. When it does, the double tap call makes it refit
        // the page to the new window size.
        if(cpHostedFragment != null)
        {
            //Fire a double tap event to force the hosted fragment to auto-scale to fit
            cpHostedFragment.zoomViewDoubleTapDetected();
        }
    }

}
