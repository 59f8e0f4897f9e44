package selvetro.group.hftransit.classes;

public class BusClass {

	private BusStopClass busStopClass;
	/**
	 * Zero-based index of the bus in its route's stops ordered by order.
	 */
	private int position;

	/**
	 * Empty builder
	 */
	public BusClass() {

	}

	/**
	 * @return the busStopClass
	 */
	public BusStopClass getBusStopClass() {
		return busStopClass;
	}

	/**
	 * @param busStopClass
	 *            the busStopClass to set
	 */
	public void setBusStopClass(BusStopClass busStopClass) {
		this.busStopClass = busStopClass;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @param position
	 *            the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}

}
