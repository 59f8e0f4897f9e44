/*
 * Checks the search map screen: a place search that marks each hit, falling back to the stops
 * whose name has the word, and the company marker shown when the screen is opened with SOURCE 6.
 * Each test fetches the GoogleMap behind the map fragment through mapOf and stores it in map,
 * which marker() searches by title.
 */
package selvetro.group.hftransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import device.Device;

/** The search map screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchMapTest {

	/**
	 * Set by each test before marker() reads it.
	 */
	private GoogleMap map;

	@Test
	public void addressSearchMarksThePlaceElseTheStop() throws Exception {
		TestSupport.firstStart();
		SearchMapActivity activity = Robolectric.buildActivity(SearchMapActivity.class).setup().get();
		map = mapOf(activity);
		View button = activity.findViewById(R.id.ibt_search_map_place);
		EditText field = (EditText) activity.findViewById(R.id.ed_search_map_place);
		button.performClick();
		field.setText("Mercado");
		// The button is clicked once before typing and once after; the second click runs the
		// search.
		button.performClick();
		Marker place = marker("Mercado Velho");
		assertEquals("Rua do Mercado 8, Porto Alto", place.getSnippet());
		assertEquals("32.6503,-16.9054", at(place.getPosition()));
		// The toast puts the number of results before the fixed message.
		assertEquals("1 " + activity.getString(R.string.text_message_results), ShadowToast.getTextOfLatestToast());

		// No place matches: the stops with the word in their name
		button.performClick();
		field.setText("Pelourinho");
		// The keyboard's search action runs the search just as the button does.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("32.6478,-16.9064", at(marker("Largo do Pelourinho").getPosition()));
		// The first search's marker is gone
		assertFalse(map.getMarkers().contains(place));
	}

	@Test
	public void fromContactsItMarksTheCompany() throws Exception {
		Device.setUp(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchMapActivity.class).putExtra("SOURCE", 6);
		SearchMapActivity activity = Robolectric.buildActivity(SearchMapActivity.class, intent).setup().get();
		map = mapOf(activity);
		Marker company = marker(activity.getString(R.string.label_company));
		// The company marker sits at Constants.HF_MAP_COORDINATES.
		assertEquals(at(Constants.HF_MAP_COORDINATES), at(company.getPosition()));
		// Tapping the marker shows the custom info window with its title and description views.
		map.tapMarker(company);
		View window = map.getShownInfoWindow();
		assertEquals(activity.getString(R.string.label_company), ((TextView) window.findViewById(R.id.txt_title_marker)).getText().toString());
		assertEquals(activity.getString(R.string.label_address), ((TextView) window.findViewById(R.id.txt_description_marker)).getText().toString());
	}

	private static GoogleMap mapOf(SearchMapActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * With no match the test fails with the missing title, because assertNotNull on null always
	 * throws, so the final return is never reached.
	 */
	private Marker marker(String title) {
		for (Marker marker : map.getMarkers())
			if (title.equals(marker.getTitle()))
				return marker;
		assertNotNull("no marker " + title, null);
		return null;
	}

	/**
	 * Positions are compared as "lat,lng" text, which keeps exact double values.
	 */
	private static String at(LatLng point) {
		return point.latitude + "," + point.longitude;
	}
}
