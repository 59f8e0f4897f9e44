package selvetro.group.hftransit.classes;

/**
 * Date range with one flag per weekday, plus phase fields.
 */
public class DatePeriod {

	/**
	 * Every weekday flag starts false, and neither constructor sets one. A new period covers no
	 * day until each flag is set on its own.
	 */
	private boolean mMonday, mTuesday, mWednesday, mThursday, mFriday,
			mSaturday, mSunday;
	/**
	 * No constructor sets phase, phaseDay or phaseSeason, so they stay 0 until their setters are
	 * called.
	 */
	private int id, phase, phaseDay, phaseSeason;
	/**
	 * The range ends are kept as strings, and nothing here checks their format or that dateI comes
	 * before dateF.
	 */
	private String name, dateI, dateF;

	public DatePeriod() {
	}

	/**
	 * name stays null with this constructor.
	 */
	public DatePeriod(int id, String dateI, String dateF) {
		this.id = id;
		this.dateI = dateI;
		this.dateF = dateF;
	}

	/**
	 * @return the dateI
	 */
	public String getDateI() {
		return dateI;
	}

	/**
	 * @param dateI
	 *            the dateI to set
	 */
	public void setDateI(String dateI) {
		this.dateI = dateI;
	}

	/**
	 * @return the dateF
	 */
	public String getDateF() {
		return dateF;
	}

	/**
	 * @param dateF
	 *            the dateF to set
	 */
	public void setDateF(String dateF) {
		this.dateF = dateF;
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
	 * @return the phase
	 */
	public int getPhase() {
		return phase;
	}

	/**
	 * @param phase
	 *            the phase to set
	 */
	public void setPhase(int phase) {
		this.phase = phase;
	}

	/**
	 * @return the phaseSeason
	 */
	public int getPhaseSeason() {
		return phaseSeason;
	}

	/**
	 * @param phaseSeason
	 *            the phaseSeason to set
	 */
	public void setPhaseSeason(int phaseSeason) {
		this.phaseSeason = phaseSeason;
	}

	/**
	 * @return the phaseDay
	 */
	public int getPhaseDay() {
		return phaseDay;
	}

	/**
	 * @param phaseDay
	 *            the phaseDay to set
	 */
	public void setPhaseDay(int phaseDay) {
		this.phaseDay = phaseDay;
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
	 * @return the mMonday
	 */
	public boolean isMonday() {
		return mMonday;
	}

	/**
	 * @param mMonday
	 *            the mMonday to set
	 */
	public void setMonday(boolean mMonday) {
		this.mMonday = mMonday;
	}

	/**
	 * @return the mTuesday
	 */
	public boolean isTuesday() {
		return mTuesday;
	}

	/**
	 * @param mTuesday
	 *            the mTuesday to set
	 */
	public void setTuesday(boolean mTuesday) {
		this.mTuesday = mTuesday;
	}

	/**
	 * @return the mWednesday
	 */
	public boolean isWednesday() {
		return mWednesday;
	}

	/**
	 * @param mWednesday
	 *            the mWednesday to set
	 */
	public void setWednesday(boolean mWednesday) {
		this.mWednesday = mWednesday;
	}

	/**
	 * @return the mThursday
	 */
	public boolean isThursday() {
		return mThursday;
	}

	/**
	 * @param mThursday
	 *            the mThursday to set
	 */
	public void setThursday(boolean mThursday) {
		this.mThursday = mThursday;
	}

	/**
	 * @return the mFriday
	 */
	public boolean isFriday() {
		return mFriday;
	}

	/**
	 * @param mFriday
	 *            the mFriday to set
	 */
	public void setFriday(boolean mFriday) {
		this.mFriday = mFriday;
	}

	/**
	 * @return the mSaturday
	 */
	public boolean isSaturday() {
		return mSaturday;
	}

	/**
	 * @param mSaturday
	 *            the mSaturday to set
	 */
	public void setSaturday(boolean mSaturday) {
		this.mSaturday = mSaturday;
	}

	/**
	 * @return the mSunday
	 */
	public boolean isSunday() {
		return mSunday;
	}

	/**
	 * @param mSunday
	 *            the mSunday to set
	 */
	public void setSunday(boolean mSunday) {
		this.mSunday = mSunday;
	}

}
