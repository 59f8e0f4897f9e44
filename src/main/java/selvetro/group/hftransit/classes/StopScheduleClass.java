package selvetro.group.hftransit.classes;

public class StopScheduleClass {

	/**
	 * These defaults hold only for the empty constructor. The two-argument constructor and the
	 * setters overwrite them and accept a null route number.
	 */
	private int minutes = 0;
	/**
	 * Kept as a String so route numbers keep leading zeros, as in "00".
	 */
	private String routeNumber = "00";

	/**
	 * Empty builder
	 */
	public StopScheduleClass() {

	}

	/**
	 * Constructor that creates the bus schedule time for a stop
	 * 
	 * @param min
	 *            Minutes before the bus arrives
	 * @param number
	 *            Number of the route
	 */
	public StopScheduleClass(int min, String number) {
		minutes = min;
		routeNumber = number;
	}

	/**
	 * @return the minutes
	 */
	public int getMinutes() {
		return minutes;
	}

	/**
	 * Set minutes before the bus arrives to the stop
	 * 
	 * @param minutes
	 *            the minutes to set
	 */
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	/**
	 * @return the routeNumber
	 */
	public String getRouteNumber() {
		return routeNumber;
	}

	/**
	 * Set the number of the route
	 * 
	 * @param routeNumber
	 *            the routeNumber to set
	 */
	public void setRouteNumber(String routeNumber) {
		this.routeNumber = routeNumber;
	}

}
