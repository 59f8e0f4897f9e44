// Stand-in for the Google Maps Android API, for running under Robolectric: a support Fragment
// whose view is a plain View and whose getMap() gives the one GoogleMap bound to that view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMap.mView = new View(inflater.getContext());
		return mMap.mView;
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
