package selvetro.group.hftransit.managers;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

import selvetro.group.hftransit.classes.GooglePlacesList;

/**
 * Requests to the places service, through google-http-client.
 */
public class HTTPClientManager {
	private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

	/**
	 * GETs the places text search at url for the query around the centre.
	 * 
	 * @param radius
	 *            in metres
	 * @return the parsed answer
	 * @throws IOException
	 *             when the request fails or does not answer 200
	 */
	public static GooglePlacesList executeHttpGetPlaces(String url,
			LatLng centre, int radius, String query) throws IOException {
		GenericUrl requestUrl = new GenericUrl(url);
		requestUrl.put("query", query);
		requestUrl.put("location", centre.latitude + "," + centre.longitude);
		requestUrl.put("radius", radius);
		return HTTP_TRANSPORT.createRequestFactory()
				.buildGetRequest(requestUrl)
				.setParser(new JsonObjectParser(GsonFactory.getDefaultInstance()))
				.execute().parseAs(GooglePlacesList.class);
	}
}
