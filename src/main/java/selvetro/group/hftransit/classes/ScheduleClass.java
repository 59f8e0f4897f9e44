package selvetro.group.hftransit.classes;

import java.util.ArrayList;

public class ScheduleClass {

	private int ID, phase;
	/**
	 * Starts empty, so a schedule that was never filled still gives a list to iterate.
	 */
	private ArrayList<String> mHours = new ArrayList<String>();

	/**
	 * Empty builder
	 */
	public ScheduleClass() {

	}

	/**
	 * @return the ID
	 */
	public int getID() {
		return ID;
	}

	/**
	 * @param ID
	 *            the ID to set
	 */
	public void setID(int ID) {
		this.ID = ID;
	}

	/**
	 * @param phase
	 *            the phase to set
	 */
	public void setPhase(int phase) {
		this.phase = phase;
	}

	/**
	 * @return the mHours
	 */
	public ArrayList<String> getHours() {
		return mHours;
	}

	/**
	 * @param mHours
	 *            the mHours to set
	 */
	public void setHours(ArrayList<String> mHours) {
		this.mHours = mHours;
	}

}
