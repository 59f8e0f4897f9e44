package selvetro.group.hftransit.classes;

public class Travel {

	/**
	 * timeInMinutes is 0 under the empty constructor, and no range is enforced by the setter.
	 */
	private int id, timeInMinutes;
	private BusStopClass mBusStop;
	private BusRouteClass mBusRoute;
	/**
	 * Hour and date are free-form strings, with no format check here.
	 */
	private String mHour, mDate;

	public Travel() {

	}

	/**
	 * Route comes before stop, the reverse of the field order. hour and date are both String, so
	 * swapping those two still compiles.
	 */
	public Travel(int id, BusRouteClass busRoute, BusStopClass busStop,
			String hour, String date, int timeInMinutes) {
		this.id = id;
		this.mBusStop = busStop;
		this.mBusRoute = busRoute;
		this.mHour = hour;
		this.mDate = date;
		this.timeInMinutes = timeInMinutes;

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
	 * @return the timeInMinutes
	 */
	public int getTimeInMinutes() {
		return timeInMinutes;
	}

	/**
	 * @param timeInMinutes
	 *            the timeInMinutes to set
	 */
	public void setTimeInMinutes(int timeInMinutes) {
		this.timeInMinutes = timeInMinutes;
	}

	/**
	 * @return the mBusStop
	 */
	public BusStopClass getBusStop() {
		return mBusStop;
	}

	/**
	 * @param mBusStop
	 *            the mBusStop to set
	 */
	public void setBusStop(BusStopClass mBusStop) {
		this.mBusStop = mBusStop;
	}

	/**
	 * @return the mBusRoute
	 */
	public BusRouteClass getBusRoute() {
		return mBusRoute;
	}

	/**
	 * @param mBusRoute
	 *            the mBusRoute to set
	 */
	public void setBusRoute(BusRouteClass mBusRoute) {
		this.mBusRoute = mBusRoute;
	}

	/**
	 * @return the mHour
	 */
	public String getHour() {
		return mHour;
	}

	/**
	 * @param mHour
	 *            the mHour to set
	 */
	public void setHour(String mHour) {
		this.mHour = mHour;
	}

	/**
	 * @return the mDate
	 */
	public String getDate() {
		return mDate;
	}

	/**
	 * @param mDate
	 *            the mDate to set
	 */
	public void setDate(String mDate) {
		this.mDate = mDate;
	}

}
