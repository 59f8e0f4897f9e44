// Stand-in for the Google Maps Android API, for running under Robolectric: the visible region
// of a camera on a map view of a size in pixels (Web Mercator, 256-pixel tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final CameraPosition mCamera;
	private final int mWidth, mHeight;

	Projection(CameraPosition camera, int width, int height) {
		mCamera = camera;
		mWidth = width;
		mHeight = height;
	}

	public VisibleRegion getVisibleRegion() {
		double world = 256 * Math.pow(2, mCamera.zoom);
		double x = (mCamera.target.longitude + 180) / 360 * world;
		double sinLat = Math.sin(Math.toRadians(mCamera.target.latitude));
		double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * world;
		return new VisibleRegion(new LatLngBounds(
				toLatLng(x - mWidth / 2.0, y + mHeight / 2.0, world),
				toLatLng(x + mWidth / 2.0, y - mHeight / 2.0, world)));
	}

	private static LatLng toLatLng(double x, double y, double world) {
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
		return new LatLng(lat, x / world * 360 - 180);
	}
}
