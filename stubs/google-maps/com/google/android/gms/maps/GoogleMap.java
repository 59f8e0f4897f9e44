// Stand-in for the Google Maps Android API, for running under Robolectric: keeps the markers,
// polylines, camera, map type and listeners; camera changes reach the OnCameraChangeListener
// later, posted to the main thread. tapMarker, tapInfoWindow, getMarkers, getPolylines,
// getShownInfoWindow and getMapType are for tests (the user's touch and what is drawn).
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 3;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	// The map view, set by SupportMapFragment when it creates its view.
	View mView;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private Marker mInfoWindowMarker;
	private View mInfoWindow;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new MapMarker(options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options) {
		};
		mPolylines.add(polyline);
		return polyline;
	}

	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
		mInfoWindowMarker = null;
		mInfoWindow = null;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = new CameraPosition(update.mTarget != null ? update.mTarget : mCamera.target,
				Float.isNaN(update.mZoom) ? mCamera.zoom : update.mZoom);
		final CameraPosition position = mCamera;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnCameraChangeListener != null) {
					mOnCameraChangeListener.onCameraChange(position);
				}
			}
		});
	}

	// The camera is at the new position at once; only the report waits for the main thread.
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	// Without a laid-out view, the display's size stands for the view's.
	public Projection getProjection() {
		int width = mView != null ? mView.getWidth() : 0;
		int height = mView != null ? mView.getHeight() : 0;
		if (width == 0 || height == 0) {
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			width = dm.widthPixels;
			height = dm.heightPixels;
		}
		return new Projection(mCamera, width, height);
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	// The user taps a marker: unless the listener consumes the tap, its info window opens.
	public void tapMarker(Marker marker) {
		if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	// The user taps the shown info window.
	public void tapInfoWindow() {
		if (mInfoWindowMarker != null && mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
		}
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(mPolylines);
	}

	// The view the InfoWindowAdapter built for the shown info window, or null.
	public View getShownInfoWindow() {
		return mInfoWindow;
	}

	private class MapMarker extends Marker {

		MapMarker(MarkerOptions options) {
			super(options);
		}

		@Override
		public void remove() {
			mMarkers.remove(this);
			if (mInfoWindowMarker == this) {
				mInfoWindowMarker = null;
				mInfoWindow = null;
			}
		}

		@Override
		public void showInfoWindow() {
			View window = null;
			if (mInfoWindowAdapter != null) {
				window = mInfoWindowAdapter.getInfoWindow(this);
				if (window == null) {
					window = mInfoWindowAdapter.getInfoContents(this);
				}
			}
			mInfoWindowMarker = this;
			mInfoWindow = window;
		}
	}
}
