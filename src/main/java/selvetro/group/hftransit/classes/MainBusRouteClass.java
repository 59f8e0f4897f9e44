package selvetro.group.hftransit.classes;

import java.util.ArrayList;

public class MainBusRouteClass {

	private int ID, companyCode;
	private String number, name;
	private ArrayList<BusRouteClass> mBusRouteList = new ArrayList<BusRouteClass>();

	/**
	 * Empty builder
	 */
	public MainBusRouteClass() {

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
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * @param number
	 *            the number to set
	 */
	public void setNumber(String number) {
		this.number = number;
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
	 * @return the companyCode
	 */
	public int getCompanyCode() {
		return companyCode;
	}

	/**
	 * @param companyCode
	 *            the companyCode to set
	 */
	public void setCompanyCode(int companyCode) {
		this.companyCode = companyCode;
	}

	/**
	 * @return the mBusRouteList
	 */
	public ArrayList<BusRouteClass> getBusRouteList() {
		return mBusRouteList;
	}

	/**
	 * @param mBusRouteList
	 *            the mBusRouteList to set
	 */
	public void setBusRouteList(ArrayList<BusRouteClass> mBusRouteList) {
		this.mBusRouteList = mBusRouteList;
	}

}
