/*
 * Drives the map screen under Robolectric. Each test first calls openMap, which runs
 * TestSupport.firstStart and then builds MyMapActivity, on a route when one is given. The tests
 * act through the shadowed GoogleMap (camera moves, marker and info-window taps) and through the
 * activity's views and menu items. Stops, buses and arrivals arrive after the action that asks for
 * them, so checks either wait with TestSupport.waitUntil or sleep and then idle the main looper.
 * Stop and place markers are found by title, and bus markers by a snippet equal to the
 * bus-location message.
 */
package selvetro.group.hftransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The map screen: stops, a route with live buses, stop arrivals, address search, route search. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/**
	 * Both fields are set by openMap, and the helpers below read them, so openMap must run before
	 * anything else in a test.
	 */
	private MyMapActivity activity;
	private GoogleMap map;

	/**
	 * At the opening zoom there are no markers; zoom 16 brings stop markers in, shown by one stop
	 * appearing while another stays absent.
	 */
	@Test
	public void stopsInViewFromZoom16ShowCodeAndLinesAndMapTypes() throws Exception {
		openMap(null);
		assertTrue(map.getMarkers().isEmpty());
		map.moveCamera(CameraUpdateFactory.zoomTo(16));
		assertTrue(TestSupport.waitUntil(() -> marker("Largo da Sé") != null));
		assertNull(marker("Caminho do Pico"));

		// The tapped stop's info window shows the stop code on one line and each route number once
		// on the next.
		map.tapMarker(marker("Largo da Sé"));
		View window = map.getShownInfoWindow();
		assertEquals("Largo da Sé", text(window, R.id.txt_title_marker));
		// Route number 3 has two directions (ids 1 and 2): listed once
		assertEquals(activity.getString(R.string.label_code_a) + " 1001\n"
				+ activity.getString(R.string.label_lines_a) + "  3, 7, 12, 81", text(window, R.id.txt_description_marker));

		// Clicking the three buttons in turn proves each click sets its own map type rather than
		// leaving the one set before.
		activity.findViewById(R.id.hybrid).performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		activity.findViewById(R.id.satellite).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		activity.findViewById(R.id.normal).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	/**
	 * Opening on route id 3 puts the map in route mode; the clear button drops the route line and
	 * buses and returns to stop markers for the view.
	 */
	@Test
	public void clearButtonAndShowStopsMenuLeaveTheRoute() throws Exception {
		openMap(3);
		assertTrue(TestSupport.waitUntil(() -> !busMarkers().isEmpty()));
		// In route mode a camera change keeps the route
		map.moveCamera(CameraUpdateFactory.zoomTo(16));
		// Idle, sleep, idle again: the second idle runs whatever the camera change posted back to
		// the main thread after the first one.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, map.getPolylines().size());

		// After clearing, the stops for the current zoom-16 view load again, so a stop marker
		// reappears.
		activity.findViewById(R.id.ibt_clear_map).performClick();
		assertTrue(TestSupport.waitUntil(() -> marker("Hospital Velho") != null));
		assertTrue(map.getPolylines().isEmpty());
		assertTrue(busMarkers().isEmpty());
		// With no route selected, the realtime update shows a toast and nothing else.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_update_realtime));
		assertEquals(activity.getString(R.string.text_no_route_selected), ShadowToast.getTextOfLatestToast());

		// An address search via the button; its result marker is titled "Place: " followed by the
		// match.
		search("Sé", false);
		assertTrue(TestSupport.waitUntil(() -> marker("Place: Sé Catedral") != null));
		// The search went back to zoom 13: no stops, and the menu asks to zoom in
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_stops));
		// The toast shows the show-stops action refused at this zoom, and the empty marker list
		// shows the place marker was removed too.
		assertEquals(activity.getString(R.string.text_zoom_in), ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.waitUntil(() -> map.getMarkers().isEmpty()));
	}

	@Test
	public void routePickedInTheListIsDrawnWithLiveBuses() throws Exception {
		openMap(null);
		// Group positions follow the adapter's order, so index 1 is the second main route.
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.exp_list_routes);
		// Main route "7" is the second group; its one direction is route id 3
		assertEquals("7", text(list.getExpandableListAdapter().getGroupView(1, false, null, list), R.id.txt_number_row_route_g));
		list.expandGroup(1);
		shadowOf(Looper.getMainLooper()).idle();
		// performItemClick needs both the flat list position of child 0 of group 1 and the row on
		// screen, which sits at that flat position minus the first visible one; 3 is passed as the
		// row id.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 3);

		// Every marker that is not a bus is a stop of the route, kept in marker order.
		assertTrue(TestSupport.waitUntil(() -> !busMarkers().isEmpty()));
		List<String> stops = new ArrayList<String>();
		List<String> points = new ArrayList<String>();
		for (Marker marker : map.getMarkers())
			if (!busMarkers().contains(marker)) {
				stops.add(marker.getTitle());
				points.add(at(marker.getPosition()));
			}
		assertEquals(Arrays.asList("Largo da Sé", "Rua das Flores", "Mercado Velho", "Largo do Pelourinho", "Praça do Mar",
				"Avenida do Mar", "Teatro Municipal", "Jardim Municipal", "Rua do Carmo"), stops);
		Polyline line = map.getPolylines().get(0);
		List<String> linePoints = new ArrayList<String>();
		for (LatLng point : line.getPoints())
			linePoints.add(at(point));
		// The polyline's points equal the stop positions in the same order, so the line runs
		// through the stops one after another.
		assertEquals(points, linePoints);
		assertEquals(Color.parseColor("#2E7D32"), line.getColor());
		// Each bus is titled with the route number and name and sits exactly on one of the stop
		// positions.
		for (Marker bus : busMarkers()) {
			assertEquals("7 Circular do Centro (Sé)", bus.getTitle());
			assertTrue(points.contains(at(bus.getPosition())));
		}
	}

	@Test
	public void openedOnARouteRefreshesBusesFromMenuAndBusWindow() throws Exception {
		openMap(3);
		assertTrue(TestSupport.waitUntil(() -> !busMarkers().isEmpty()));
		// Route 3 gives nine stop markers besides the buses.
		assertEquals(9, map.getMarkers().size() - busMarkers().size());

		// The refresh is detected by the old first bus marker leaving the map, not by a change in
		// count.
		final List<Marker> first = busMarkers();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_update_realtime));
		assertTrue(TestSupport.waitUntil(() -> !busMarkers().isEmpty() && !map.getMarkers().contains(first.get(0))));

		final List<Marker> second = busMarkers();
		// A bus info window shows the bus-location message; tapping it refreshes the buses again,
		// and the route stays a single polyline.
		map.tapMarker(second.get(0));
		assertEquals(activity.getString(R.string.text_message_bus_location),
				text(map.getShownInfoWindow(), R.id.txt_description_marker));
		map.tapInfoWindow();
		assertTrue(TestSupport.waitUntil(() -> !busMarkers().isEmpty() && !map.getMarkers().contains(second.get(0))));
		assertEquals(1, map.getPolylines().size());
	}

	@Test
	public void stopWindowOpensLiveArrivalsWithUpdateCloseAndNoNetworkWarning() throws Exception {
		openMap(null);
		map.moveCamera(CameraUpdateFactory.zoomTo(16));
		assertTrue(TestSupport.waitUntil(() -> marker("Jardim Municipal") != null));
		map.tapMarker(marker("Jardim Municipal"));
		map.tapInfoWindow();

		// Tapping a stop's info window opens a popup whose arrival list becomes visible only once
		// loading ends.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View content = popup.getContentView();
		ListView list = (ListView) content.findViewById(R.id.list_real_time_schedule);
		assertTrue(TestSupport.waitUntil(() -> list.getVisibility() == View.VISIBLE));
		// Route 7 (id 3) is always due at stop 1010 within 9 minutes
		assertTrue(routes(list).contains("7"));

		// Update shows the loading bar and hides the list straight away, before new data arrives.
		content.findViewById(R.id.bt_update_rt).performClick();
		assertEquals(View.VISIBLE, content.findViewById(R.id.prog_loading).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(TestSupport.waitUntil(() -> list.getVisibility() == View.VISIBLE));
		assertTrue(routes(list).contains("7"));
		content.findViewById(R.id.bt_close_rt).performClick();
		assertFalse(popup.isShowing());

		// With no active network, the next popup shows the warning and leaves the list gone.
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		map.tapInfoWindow();
		View offline = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.VISIBLE, offline.findViewById(R.id.txt_warning_net).getVisibility());
		assertEquals(View.GONE, offline.findViewById(R.id.list_real_time_schedule).getVisibility());
	}

	@Test
	public void addressSearchMarksThePlaceElseLocalStops() throws Exception {
		openMap(null);
		search("Sé", false);
		assertTrue(TestSupport.waitUntil(() -> marker("Place: Sé Catedral") != null));
		// The place marker sits at the coordinates the search returned.
		assertEquals("32.6483,-16.9079", at(marker("Place: Sé Catedral").getPosition()));
		// The toast puts the result count before the message.
		assertEquals("1 " + activity.getString(R.string.text_message_results), ShadowToast.getTextOfLatestToast());

		// No place matches: the stops with the word in their name
		search("Pelourinho", true);
		// The keyboard search removes the earlier place marker instead of adding to it.
		assertTrue(TestSupport.waitUntil(() -> marker("Place: Largo do Pelourinho") != null && marker("Place: Sé Catedral") == null));
		assertEquals("32.6478,-16.9064", at(marker("Place: Largo do Pelourinho").getPosition()));
	}

	@Test
	public void routeSearchFiltersMainRoutes() throws Exception {
		openMap(null);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.exp_list_routes);
		// Five main-route groups before filtering; the search then leaves one.
		assertEquals(5, list.getExpandableListAdapter().getGroupCount());
		activity.findViewById(R.id.ibt_search_route_mp).performClick();
		EditText field = (EditText) activity.findViewById(R.id.ed_search_route_txt_mp);
		assertEquals(View.VISIBLE, field.getVisibility());
		// Only a direction's name has the word: route 5 "Quinta Verde (via Hospital)" of main route 12
		field.setText("Hospital");
		assertTrue(TestSupport.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals("12", text(adapter.getGroupView(0, false, null, list), R.id.txt_number_row_route_g));
	}

	/** First start, then the map screen (on the route when routeId is given) with its routes listed. */
	private void openMap(Integer routeId) throws Exception {
		// The route extra is added only when routeId is not null, so null opens the map with stops
		// and no route.
		TestSupport.firstStart();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyMapActivity.class);
		if (routeId != null)
			intent.putExtra("ID_BUS_ROUTE", routeId);
		// setup() takes the activity through create, start and resume; the map is taken from the
		// fragment with id map.
		activity = Robolectric.buildActivity(MyMapActivity.class, intent).setup().get();
		map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Waiting for the routes list to show means the activity's loading has finished.
		assertTrue(TestSupport.waitUntil(() -> activity.findViewById(R.id.exp_list_routes).getVisibility() == View.VISIBLE));
		// The stops of the first camera reports come on their own threads
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the words in the map's search box and searches with the button or the keyboard. */
	private void search(String words, boolean keyboard) {
		// The button is clicked before the text is set; without the keyboard a second click on the
		// same button submits the search.
		View button = activity.findViewById(R.id.ibt_search_map);
		EditText field = (EditText) activity.findViewById(R.id.ed_search_map);
		button.performClick();
		field.setText(words);
		if (keyboard)
			field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		else
			button.performClick();
	}

	/**
	 * Returns the first marker whose title equals the given one, else null; title must not be
	 * null.
	 */
	private Marker marker(String title) {
		for (Marker marker : map.getMarkers())
			if (title.equals(marker.getTitle()))
				return marker;
		return null;
	}

	/**
	 * A marker counts as a bus only by its snippet text, whatever its title.
	 */
	private List<Marker> busMarkers() {
		List<Marker> buses = new ArrayList<Marker>();
		for (Marker marker : map.getMarkers())
			if (activity.getString(R.string.text_message_bus_location).equals(marker.getSnippet()))
				buses.add(marker);
		return buses;
	}

	/**
	 * Asks the adapter for a new row view at each position and reads its route number.
	 */
	private static List<String> routes(ListView list) {
		List<String> routes = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			routes.add(text(list.getAdapter().getView(i, null, list), R.id.txt_rt_route));
		return routes;
	}

	/**
	 * The view must hold a TextView with that id, or the cast or the call throws.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Uses Java's default double formatting, so expected strings must match it exactly, for
	 * example 32.6483 and -16.9079 give "32.6483,-16.9079".
	 */
	private static String at(LatLng point) {
		return point.latitude + "," + point.longitude;
	}
}
