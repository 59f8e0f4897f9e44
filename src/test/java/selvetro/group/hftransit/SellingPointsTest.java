/*
 * Checks the selling points screen: an expandable list of points grouped by category, a map that
 * marks one chosen point or all of them, contact entries that start call, mail and browser
 * intents, and a word search over places and points. open() runs the first start, builds the
 * activity and stores the activity, its map and its list in fields that clickChild, titles and the
 * asserts use, so each test calls it first.
 */
package selvetro.group.hftransit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The selling points screen. */
@RunWith(RobolectricTestRunner.class)
public class SellingPointsTest {

	/**
	 * The activity, map and list fields are all set by open().
	 */
	private MySellingPointsActivity activity;
	private GoogleMap map;
	private ExpandableListView list;

	@Test
	public void listedByCategoryAddressGivesAMarkerAndShowAllMarksAll() throws Exception {
		open();
		List<String> names = new ArrayList<String>();
		// Each group's title is read from a group view that the adapter builds anew.
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
			names.add(text(list.getExpandableListAdapter().getGroupView(i, false, null, list), R.id.txt_title_group_pvn));
		// Categories 424, 424, 425, 426, 501; names in order within a category
		assertEquals(Arrays.asList("Loja do Passageiro - Mercado", "Loja do Passageiro - Sé", "Máquina de Bilhetes - Praça do Mar",
				"Quiosque da Avenida", "Estação de Correios da Sé"), names);

		// Group 1's first child is the address entry; tapping it leaves exactly one marker, for
		// that point.
		clickChild(1, 0);
		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		assertEquals("Loja do Passageiro - Sé", marker.getTitle());
		assertEquals("32.6493,-16.9071", at(marker.getPosition()));
		// The camera is centred on the chosen point.
		assertEquals(at(marker.getPosition()), at(map.getCameraPosition().target));
		map.tapMarker(marker);
		// The info window's description and schedule come from the tapped point's data.
		assertEquals("Porto Alto, Sé Rua das Flores, 12", text(map.getShownInfoWindow(), R.id.txt_description_marker_pvn));
		assertEquals(activity.getString(R.string.label_schedule_pvn_window) + " Seg-Sex 08:00-19:00",
				text(map.getShownInfoWindow(), R.id.txt_schedule_marker_pvn));

		activity.findViewById(R.id.ibt_show_points).performClick();
		// Compared as sets: with all points shown there is one marker per listed name, in any
		// order.
		assertEquals(new HashSet<String>(names), new HashSet<String>(titles()));
	}

	@Test
	public void phoneMailAndWebEntriesStartTheirIntents() throws Exception {
		open();
		// Children 1, 2 and 3 of group 1 are the phone, mail and web entries;
		// getNextStartedActivity returns their intents in the order they were started.
		clickChild(1, 1);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The phone entry calls directly with ACTION_CALL, with the number as a tel: URI.
		assertEquals("tel:291 000 100", call.getDataString());
		clickChild(1, 2);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "loja.se@autocarros-porto-alto.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		clickChild(1, 3);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.autocarros-porto-alto.example", web.getDataString());
	}

	@Test
	public void searchByWordMarksPlacesAndSellingPoints() throws Exception {
		open();
		View button = activity.findViewById(R.id.ibt_search_map_place);
		button.performClick();
		((EditText) activity.findViewById(R.id.ed_search_map_place)).setText("Flores");
		button.performClick();
		// The search finishes off the main thread; waitUntil idles the looper until two markers
		// are present.
		assertTrue(TestSupport.waitUntil(() -> map.getMarkers().size() == 2));
		// One marker is the place hit, its title prefixed with "Place: "; the other is the selling
		// point whose address holds the word.
		assertEquals(new HashSet<String>(Arrays.asList("Place: Rua das Flores", "Loja do Passageiro - Sé")), new HashSet<String>(titles()));
		assertEquals("2 " + activity.getString(R.string.text_message_results), ShadowToast.getTextOfLatestToast());
	}

	private void open() throws Exception {
		TestSupport.firstStart();
		activity = Robolectric.buildActivity(MySellingPointsActivity.class).setup().get();
		map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		list = (ExpandableListView) activity.findViewById(R.id.exp_list_pvns);
		// The list turns visible once its data has loaded, so each test starts from a filled list.
		assertTrue(TestSupport.waitUntil(() -> list.getVisibility() == View.VISIBLE));
	}

	/** The user opens the group and taps its entry. */
	private void clickChild(int group, int child) {
		list.expandGroup(group);
		// Idling the main looper lays out the new child rows before they are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts only the rows on screen, so the flat position is offset by the first
		// visible one; with only group 1 expanded, its child 0 is at flat 2.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers())
			titles.add(marker.getTitle());
		return titles;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String at(LatLng point) {
		return point.latitude + "," + point.longitude;
	}
}
