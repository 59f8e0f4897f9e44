// Stand-in for the Google Maps Android API, for running under Robolectric: keeps the map's
// control and gesture switches.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mZoomControls, mCompass, mMyLocationButton;
	private boolean mScrollGestures, mZoomGestures, mTiltGestures, mRotateGestures;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		mCompass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButton = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		mScrollGestures = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		mZoomGestures = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		mTiltGestures = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGestures = enabled;
	}
}
