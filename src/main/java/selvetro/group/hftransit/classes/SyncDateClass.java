package selvetro.group.hftransit.classes;

public class SyncDateClass {

	/**
	 * The empty constructor gives "" rather than null. The three-argument constructor and the
	 * setters can still store null.
	 */
	private String serverDate = "";
	private String localDate = "";

	/**
	 * Stays -1 until set, which keeps an object never given a value apart from any value of 0 or
	 * more.
	 */
	private int integration = -1;

	/**
	 * Empty builder
	 */
	public SyncDateClass() {

	}

	public SyncDateClass(int in, String ser, String locDate) {
		this.integration = in;
		this.serverDate = ser;
		this.localDate = locDate;
	}

	/**
	 * @return the integration
	 */
	public int getIntegration() {
		return integration;
	}

	/**
	 * @param integration
	 *            the integration to set
	 */
	public void setIntegration(int integration) {
		this.integration = integration;
	}

	/**
	 * @return the serverDate
	 */
	public String getServerDate() {
		return serverDate;
	}

	/**
	 * @param serverDate
	 *            the serverDate to set
	 */
	public void setServerDate(String serverDate) {
		this.serverDate = serverDate;
	}

	/**
	 * @return the localDate
	 */
	public String getLocalDate() {
		return localDate;
	}

	/**
	 * @param localDate
	 *            the localDate to set
	 */
	public void setLocalDate(String localDate) {
		this.localDate = localDate;
	}

}
