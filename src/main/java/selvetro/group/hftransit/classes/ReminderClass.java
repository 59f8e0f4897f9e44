package selvetro.group.hftransit.classes;

public class ReminderClass {

	/**
	 * int here, while EventClass ids are long. An id above Integer.MAX_VALUE must be narrowed
	 * before it fits.
	 */
	private int idEvent;
	private int minutes;

	/**
	 * Empty constructor
	 */
	public ReminderClass() {

	}

	/**
	 * Constructor of the reminder class
	 * 
	 * @param id
	 * @param min
	 */
	public ReminderClass(int id, int min) {
		idEvent = id;
		minutes = min;
	}

	/**
	 * @return the idEvent
	 */
	public int getIdEvent() {
		return idEvent;
	}

	/**
	 * @param idEvent
	 *            the idEvent to set
	 */
	public void setIdEvent(int idEvent) {
		this.idEvent = idEvent;
	}

	/**
	 * @return the minutes
	 */
	public int getMinutes() {
		return minutes;
	}

	/**
	 * @param minutes
	 *            the minutes to set
	 */
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

}
