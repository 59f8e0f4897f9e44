// Stand-in for the Google Maps Android API, for running under Robolectric: a marker on the
// map. The map that adds it (GoogleMap) implements remove and showInfoWindow.
package com.google.android.gms.maps.model;

public abstract class Marker {

	private final LatLng mPosition;
	private final String mTitle;
	private String mSnippet;
	private boolean mDraggable;

	protected Marker(MarkerOptions options) {
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public void setDraggable(boolean draggable) {
		mDraggable = draggable;
	}

	public abstract void remove();

	public abstract void showInfoWindow();
}
