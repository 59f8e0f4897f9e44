package selvetro.group.hftransit.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps the GPS receiving location updates while a map screen is shown, for the map's
 * my-location layer.
 */
public class GPSManager {
	private static final long MIN_TIME = 5000;
	private static final float MIN_DISTANCE = 10;
	private LocationManager mLocationManager;

	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public GPSManager(Context context) {
		mLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Asks the location manager for GPS updates.
	 */
	public void updateLocationGPS() {
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				MIN_TIME, MIN_DISTANCE, mLocationListener);
	}

	/**
	 * Stops the GPS updates.
	 */
	public void removeUpdates() {
		mLocationManager.removeUpdates(mLocationListener);
	}
}
