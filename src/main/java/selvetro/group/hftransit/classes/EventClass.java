package selvetro.group.hftransit.classes;

/**
 * Calendar event with start and end times, text fields, an alarm flag and an optional reminder.
 */
public class EventClass {

	private long id;
	/**
	 * Nothing here checks that edDate is at or after stDate.
	 */
	private long stDate;
	private long edDate;
	private String title;
	private String description;
	/**
	 * The "" default only holds for the empty constructor. The other constructors store loc as
	 * given, so a null loc leaves location null.
	 */
	private String location = "";
	/**
	 * True only by default. The other constructors take the value passed in.
	 */
	private boolean hasAlarm = true;
	/**
	 * Null unless the eight-argument constructor or setReminder supplies one, so callers must
	 * check before use.
	 */
	private ReminderClass mReminder;
	/**
	 * No constructor sets this, so it stays 0 until setCalID. It is long here but int in
	 * CalendarClass.
	 */
	private long calID;
	private int color;

	public EventClass() {
	}

	/**
	 * Constructor with the values to initialize the calendar event
	 * 
	 * @param id
	 * @param stDate
	 * @param edDate
	 * @param title
	 * @param desc
	 * @param loc
	 * @param hasAlarm
	 */
	public EventClass(long id, long stDate, long edDate, String title,
			String desc, String loc, boolean hasAlarm) {
		super();
		this.id = id;
		this.stDate = stDate;
		this.edDate = edDate;
		this.title = title;
		this.description = desc;
		this.location = loc;
		this.hasAlarm = hasAlarm;
	}

	/**
	 * Constructor with the values to initialize the calendar event
	 * 
	 * @param id
	 * @param stDate
	 * @param edDate
	 * @param title
	 * @param desc
	 * @param loc
	 * @param hasAlarm
	 * @param reminder
	 */
	public EventClass(long id, long stDate, long edDate, String title,
			String desc, String loc, boolean hasAlarm, ReminderClass reminder) {
		super();
		this.id = id;
		this.stDate = stDate;
		this.edDate = edDate;
		this.title = title;
		this.description = desc;
		this.location = loc;
		this.hasAlarm = hasAlarm;
		this.mReminder = reminder;
	}

	/**
	 * @return the id
	 */
	public long getID() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setID(long id) {
		this.id = id;
	}

	/**
	 * @return the stDate
	 */
	public long getStDate() {
		return stDate;
	}

	/**
	 * @param stDate
	 *            the stDate to set
	 */
	public void setStDate(long stDate) {
		this.stDate = stDate;
	}

	/**
	 * @return the edDate
	 */
	public long getEdDate() {
		return edDate;
	}

	/**
	 * @param edDate
	 *            the edDate to set
	 */
	public void setEdDate(long edDate) {
		this.edDate = edDate;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the desc
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param desc
	 *            the desc to set
	 */
	public void setDescription(String desc) {
		this.description = desc;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @param loc
	 *            the location to set
	 */
	public void setLocation(String loc) {
		this.location = loc;
	}

	/**
	 * @return the hasAlarm
	 */
	public boolean hasAlarm() {
		return hasAlarm;
	}

	/**
	 * @param isAlarmed
	 *            the hasAlarm to set
	 */
	public void setHasAlarm(boolean isAlarmed) {
		this.hasAlarm = isAlarmed;
	}

	/**
	 * @return the mReminder
	 */
	public ReminderClass getReminder() {
		return mReminder;
	}

	/**
	 * @param reminder
	 *            the mReminder to set
	 */
	public void setReminder(ReminderClass reminder) {
		this.mReminder = reminder;
	}

	public long getCalID() {
		return calID;
	}

	public void setCalID(long calID) {
		this.calID = calID;
	}
}
