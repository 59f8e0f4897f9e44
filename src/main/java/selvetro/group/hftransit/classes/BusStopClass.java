package selvetro.group.hftransit.classes;

import com.google.android.gms.maps.model.LatLng;

public class BusStopClass {

	private String code, name;
	private LatLng latLng;
	private int order;

	/**
	 * Empty builder
	 */
	public BusStopClass() {

	}

	public BusStopClass(String code, String name, LatLng latLng) {
		this.code = code;
		this.name = name;
		this.latLng = latLng;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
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

	/**
	 * @param order
	 *            the order to set
	 */
	public void setOrder(int order) {
		this.order = order;
	}

}
