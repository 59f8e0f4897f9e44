// Stand-in for the Google Maps Android API, for running under Robolectric: a line on the map,
// added by GoogleMap.addPolyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Polyline {

	private final List<LatLng> mPoints;
	private final int mColor;

	protected Polyline(PolylineOptions options) {
		mPoints = new ArrayList<LatLng>(options.mPoints);
		mColor = options.mColor;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public int getColor() {
		return mColor;
	}
}
