package selvetro.group.hftransit;

import com.google.android.gms.maps.model.LatLng;

public class Constants {

	/**
	 * The city centre the maps open on.
	 */
	public static final LatLng DEFAULT_MAP_COORDINATES = new LatLng(32.6485, -16.9084);

	/**
	 * The island's centre, the point the places search looks around.
	 */
	public static final LatLng CENTER_MADEIRA_COORDINATES = new LatLng(32.75, -16.95);

	/**
	 * The operator's office, shown from the contacts screen.
	 */
	public static final LatLng HF_MAP_COORDINATES = new LatLng(32.6472, -16.9150);

	/**
	 * Base URL of the operator's server, the host and folder DownloadFile also names.
	 */
	public static final String SERVER_URL = "http://www.schedule-server.example/mobileAPP/";
}
