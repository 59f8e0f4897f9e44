package selvetro.group.hftransit.managers;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * Draws markers and route lines on the given map.
 */
public class MapManager {
	/**
	 * Width of a route line in density-independent pixels.
	 */
	private static final float LINE_WIDTH = 5;
	private GoogleMap mMap;
	private Context mContext;

	/**
	 * The map may be null; it is only used when something is drawn.
	 */
	public MapManager(GoogleMap map, Context context) {
		this.mMap = map;
		this.mContext = context;
	}

	/**
	 * Adds a marker with the drawable as its icon, anchored at (anchorU, anchorV) of the icon.
	 * 
	 * @return the marker added
	 */
	public Marker addMarkersToMap(String title, String snippet, LatLng latLng,
			int drawable, float anchorU, float anchorV) {
		return mMap.addMarker(new MarkerOptions().position(latLng).title(title)
				.snippet(snippet)
				.icon(BitmapDescriptorFactory.fromResource(drawable))
				.anchor(anchorU, anchorV));
	}

	/**
	 * Draws a line through the markers' positions, in order, in the "#RRGGBB" colour.
	 */
	public void addPolylineToMap(ArrayList<Marker> markers, String color) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		for (Marker marker : markers) {
			points.add(marker.getPosition());
		}
		mMap.addPolyline(new PolylineOptions().addAll(points)
				.color(Color.parseColor(color))
				.width(LINE_WIDTH * mContext.getResources().getDisplayMetrics().density));
	}
}
