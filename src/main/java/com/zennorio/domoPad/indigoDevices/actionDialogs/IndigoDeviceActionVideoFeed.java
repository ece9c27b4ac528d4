package com.zennorio.domoPad.indigoDevices.actionDialogs;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;

/**
 * Fragment playing the video feed of a video feed device, or of a plain video (rtsp) URI, in a
 * video view. It is hosted by a plain activity, not as an action dialog, so it needs no action
 * listener.
 */
public class IndigoDeviceActionVideoFeed extends DomoPadFragment {
	/**
	 * Screen name reported for analytics.
	 */
	private static final String ANALYTICS_NAME = "ActionDialog~VideoFeed";
	/**
	 * Device property holding the address of a video feed device's feed.
	 */
	public static final String VIDEOFEED_PROPNAME_URL = "VideoFeedUrl";

	private IndigoDevice mIndigoDevice;
	private String mVideoUri;

	public IndigoDeviceActionVideoFeed() {
		mGoogleAnalyticsScreenName = ANALYTICS_NAME;
	}

	/**
	 * Create instance of the video feed fragment playing the feed of the specified device
	 * @param device
	 */
	public static IndigoDeviceActionVideoFeed createInstance(IndigoDevice device) {
		IndigoDeviceActionVideoFeed fragment = new IndigoDeviceActionVideoFeed();
		fragment.mIndigoDevice = device;
		return fragment;
	}

	/**
	 * Create instance of the video feed fragment playing the specified video URI
	 * @param videoUri
	 */
	public static IndigoDeviceActionVideoFeed createInstance(String videoUri) {
		IndigoDeviceActionVideoFeed fragment = new IndigoDeviceActionVideoFeed();
		fragment.mVideoUri = videoUri;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mIndigoDevice = (IndigoDevice)savedInstanceState.getParcelable("mIndigoDevice");
			mVideoUri = savedInstanceState.getString("mVideoUri");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View hostingView = inflater.inflate(R.layout.fragment_indigo_devices_action_videofeed, container, false);

		// A device's own feed address wins over the URI
		String feedUri = mIndigoDevice != null ? mIndigoDevice.getDevicePropertyOrDefault(VIDEOFEED_PROPNAME_URL, "") : mVideoUri;
		if (!TextUtils.isEmpty(feedUri)) {
			VideoView videoView = (VideoView) hostingView.findViewById(R.id.deviceActionVideoFeedView);
			videoView.setVideoURI(Uri.parse(feedUri));
			videoView.start();
		}
		return hostingView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mIndigoDevice", mIndigoDevice);
		outState.putString("mVideoUri", mVideoUri);
	}
}
