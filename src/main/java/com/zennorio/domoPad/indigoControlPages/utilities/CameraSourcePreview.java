/*
 * Shows a camera preview in a SurfaceView child and starts the camera only once start has been
 * called and the surface exists, whichever happens last. Two flags record these conditions, and
 * startIfReady is tried from start, from surface creation and from every layout pass. onLayout
 * sizes the child to keep the preview's aspect ratio within the given bounds.
 */
package com.zennorio.domoPad.indigoControlPages.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "DP.CameraPreview";

    private Context mContext;
    private SurfaceView mSurfaceView;
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mStartRequested = false;
        mSurfaceAvailable = false;

        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    /**
     * Passing null stops the current source and clears the field; otherwise the start waits until
     * the surface is ready.
     */
    public void start(CameraSource cameraSource) throws IOException {
        if (cameraSource == null) {
            stop();
        }

        mCameraSource = cameraSource;

        if (mCameraSource != null) {
            mStartRequested = true;
            startIfReady();
        }
    }

    /**
     * Stops the preview but keeps the source for a later start; release frees it.
     */
    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            // Cleared so that later layout passes do not start the camera again.
            mStartRequested = false;
        }
    }

    /* Keeps track of the surface availability */
    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // A later start request then waits for the next surfaceCreated.
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A 320x240 aspect ratio is used until the source reports a preview size.
        int layoutWidth = 320;
        int layoutHeight = 240;
        if (mCameraSource != null) {
            Size size = mCameraSource.getPreviewSize();
            if (size != null) {
                layoutWidth = size.getWidth();
                layoutHeight = size.getHeight();
            }
        }

        // Swapped in every orientation other than portrait, including undefined ones, which
        // isPortraitMode reports as not portrait.
        if (!isPortraitMode()) {
            int tmp = layoutWidth;
            layoutWidth = layoutHeight;
            layoutHeight = tmp;
        }

        // Computes height for potentially doing fit width.
        int childWidth = right - left;
        int childHeight = bottom - top;
        // E.g. a 320x240 preview in portrait with 1080x1920 bounds gives 1080/240*320 = 1440,
        // which is not above 1920, so the child is 1080x1440.
        int fitWidthHeight = (int)(((float) childWidth / (float) layoutHeight) * layoutWidth);

        // If height is too tall using fit width, does fit height instead.
        if (fitWidthHeight > childHeight) {
            childWidth = (int)(((float) childHeight / (float) layoutWidth) * layoutHeight);
        } else {
            childHeight = fitWidthHeight;
        }

        // Every child is placed at the top-left corner rather than centered.
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, childWidth, childHeight);
        }

        try {
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }

    private boolean isPortraitMode() {
        int orientation = mContext.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }

        Log.d(TAG, "isPortraitMode returning false by default");
        return false;
    }
}
