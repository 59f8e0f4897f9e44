package selvetro.group.hftransit.classes;

import java.util.ArrayList;

public class PVNGroupClass {

	private int id, category;
	private String name, description;
	private String schedule;
	/**
	 * Starts empty, but the three-argument constructor or setPVNList may store null, which
	 * getPVNbyType guards against.
	 */
	private ArrayList<PVNClass> mPVNList = new ArrayList<PVNClass>();

	public PVNGroupClass() {

	}

	public PVNGroupClass(int id, String name) {
		this.id = id;
		this.name = name;

	}

	public PVNGroupClass(int id, String name, ArrayList<PVNClass> listPVN) {
		this.id = id;
		this.name = name;
		this.mPVNList = listPVN;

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
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the category
	 */
	public int getCategory() {
		return category;
	}

	/**
	 * @param category
	 *            the category to set
	 */
	public void setCategory(int category) {
		this.category = category;
	}

	/**
	 * @return the schedule
	 */
	public String getSchedule() {
		return schedule;
	}

	/**
	 * Returns the first entry whose getType equals type, or null if none match or the list is null
	 * or empty.
	 */
	public PVNClass getPVNbyType(int type) {
		// The size test only skips the loop, which would find nothing in an empty list anyway.
		if (mPVNList != null && mPVNList.size() != 0) {
			for (PVNClass pvnc : mPVNList) {
				if (pvnc.getType() == type) {
					return pvnc;
				}
			}
		}
		return null;
	}

	/**
	 * @param schedule
	 *            the schedule to set
	 */
	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	/**
	 * @return the mPVNList
	 */
	public ArrayList<PVNClass> getPVNList() {
		return mPVNList;
	}

	/**
	 * @param mPVNList
	 *            the mPVNList to set
	 */
	public void setPVNList(ArrayList<PVNClass> mPVNList) {
		this.mPVNList = mPVNList;
	}

}
