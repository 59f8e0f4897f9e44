// Stand-in for the Google Maps Android API, for running under Robolectric: a marker's icon,
// a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}
}
