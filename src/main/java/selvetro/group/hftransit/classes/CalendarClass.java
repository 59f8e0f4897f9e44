package selvetro.group.hftransit.classes;

import java.util.ArrayList;

/**
 * Plain holder for a calendar's id, name, colour and events. Every constructor leaves at least one
 * field unset.
 */
public class CalendarClass {

	private String calName;
	private int calID;
	/**
	 * Stays null under the (id, name, color) constructor until setEventsList is called.
	 */
	private ArrayList<EventClass> eventsList;
	private int calColor;

	public CalendarClass() {
	}

	public CalendarClass(int id, String name, int color) {
		this.calName = name;
		this.calID = id;
		this.calColor = color;
	}

	/**
	 * This constructor leaves calColor at 0.
	 */
	public CalendarClass(int id, String name, ArrayList<EventClass> eventsList) {
		this.calName = name;
		this.calID = id;
		this.eventsList = eventsList;
	}

	/**
	 * @return the calName
	 */
	public String getCalName() {
		return calName;
	}

	/**
	 * @param calName
	 *            the calName to set
	 */
	public void setCalName(String calName) {
		this.calName = calName;
	}

	/**
	 * @return the calID
	 */
	public int getCalID() {
		return calID;
	}

	/**
	 * @param calID
	 *            the calID to set
	 */
	public void setCalID(int calID) {
		this.calID = calID;
	}

	/**
	 * @return the eventsList
	 */
	public ArrayList<EventClass> getEventsList() {
		// Returns the stored list itself, so a caller's edits change this calendar's events.
		return eventsList;
	}

	/**
	 * @param eventsList
	 *            the eventsList to set
	 */
	public void setEventsList(ArrayList<EventClass> eventsList) {
		this.eventsList = eventsList;
	}

	public int getCalColor() {
		return calColor;
	}

	public void setCalColor(int calColor) {
		this.calColor = calColor;
	}

}
