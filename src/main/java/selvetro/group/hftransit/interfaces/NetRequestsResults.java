package selvetro.group.hftransit.interfaces;

import selvetro.group.hftransit.classes.GooglePlacesList;

/**
 * Implemented by the screens that start a NetCommunicationTask, which reports back through it.
 */
public interface NetRequestsResults {

	/**
	 * @param placesList
	 *            the places found, or null when the request was cancelled
	 * @param requestCode
	 *            the code the task was started with
	 */
	public void populatePlaces(GooglePlacesList placesList, int requestCode);

	public void dismissLoading();
}
