package selvetro.group.hftransit.classes;

public class SettingOptionsClass {

	private boolean onlyWiFi, background, profile, travels, autoUpdates;
	/**
	 * Filled from a parameter named updateTime in both the constructor and the setter. No unit or
	 * range is enforced here.
	 */
	private int repeatTime;

	/**
	 * These assignments equal Java's field defaults. The empty constructor means every switch is
	 * off and repeatTime is 0.
	 */
	public SettingOptionsClass() {
		this.onlyWiFi = false;
		this.background = false;
		this.profile = false;
		this.travels = false;
		this.autoUpdates = false;
		this.repeatTime = 0;
	}

	/**
	 * updateTime comes before autoUpdates, unlike the field order, so positional callers must
	 * follow this signature exactly.
	 */
	public SettingOptionsClass(boolean onlyWiFi, boolean background,
			boolean profile, boolean travels, int updateTime, boolean autoUpdates) {
		this.onlyWiFi = onlyWiFi;
		this.background = background;
		this.profile = profile;
		this.travels = travels;
		this.repeatTime = updateTime;
		this.autoUpdates = autoUpdates;
	}

	/**
	 * @return the background
	 */
	public boolean isBackground() {
		return background;
	}

	/**
	 * @param background
	 *            the background to set
	 */
	public void setBackground(boolean background) {
		this.background = background;
	}

	/**
	 * @return the profile
	 */
	public boolean isProfile() {
		return profile;
	}

	/**
	 * @param profile
	 *            the profile to set
	 */
	public void setProfile(boolean profile) {
		this.profile = profile;
	}

	/**
	 * @return the travels
	 */
	public boolean isTravels() {
		return travels;
	}

	/**
	 * @param travels
	 *            the travels to set
	 */
	public void setTravels(boolean travels) {
		this.travels = travels;
	}

	/**
	 * @return the repeatTime
	 */
	public int getRepeatTime() {
		return repeatTime;
	}

	/**
	 * @param updateTime
	 *            the repeatTime to set
	 */
	public void setRepeatTime(int updateTime) {
		this.repeatTime = updateTime;
	}

	/**
	 * @return the onlyWiFi
	 */
	public boolean isOnlyWiFi() {
		return onlyWiFi;
	}

	/**
	 * @param onlyWiFi
	 *            the onlyWiFi to set
	 */
	public void setOnlyWiFi(boolean onlyWiFi) {
		this.onlyWiFi = onlyWiFi;
	}

	/**
	 * @return the autoUpdates
	 */
	public boolean isAutoUpdates() {
		return autoUpdates;
	}

	/**
	 * @param autoUpdates
	 *            the autoUpdates to set
	 */
	public void setAutoUpdates(boolean autoUpdates) {
		this.autoUpdates = autoUpdates;
	}

}
