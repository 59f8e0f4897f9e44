package selvetro.group.hftransit.classes;

import com.google.android.gms.maps.model.LatLng;

public class PlaceClass {

	private int id;
	private String name;
	private boolean favorite;
	private LatLng latLng;

	/**
	 * Empty builder
	 */
	public PlaceClass() {

	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the favorite
	 */
	public boolean isFavorite() {
		return favorite;
	}

	/**
	 * @param favorite
	 *            the favorite to set
	 */
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	/**
	 * @return the latLng
	 */
	public LatLng getLatLng() {
		return latLng;
	}

	/**
	 * @param latLng
	 *            the latLng to set
	 */
	public void setLatLng(LatLng latLng) {
		this.latLng = latLng;
	}

}
