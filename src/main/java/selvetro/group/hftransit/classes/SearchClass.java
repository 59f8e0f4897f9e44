package selvetro.group.hftransit.classes;

public class SearchClass {

	private int id, numOptions;
	/**
	 * Both places stay null under the empty constructor until set.
	 */
	private PlaceClass fromPlace, toPlace;
	/**
	 * Neither constructor sets date, so it stays null until setDate.
	 */
	private String date;

	public SearchClass() {
	}

	public SearchClass(int id, PlaceClass fromPlace, PlaceClass toPlace,
			int numOptions) {
		this.id = id;
		this.fromPlace = fromPlace;
		this.toPlace = toPlace;
		// Stored as given, with no range check, so zero or negative counts pass through.
		this.numOptions = numOptions;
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
	 * @return the fromPlace
	 */
	public PlaceClass getFromPlace() {
		return fromPlace;
	}

	/**
	 * @param fromPlace
	 *            the fromPlace to set
	 */
	public void setFromPlace(PlaceClass fromPlace) {
		this.fromPlace = fromPlace;
	}

	/**
	 * @return the toPlace
	 */
	public PlaceClass getToPlace() {
		return toPlace;
	}

	/**
	 * @param toPlace
	 *            the toPlace to set
	 */
	public void setToPlace(PlaceClass toPlace) {
		this.toPlace = toPlace;
	}

	/**
	 * @return the numOptions
	 */
	public int getNumOptions() {
		return numOptions;
	}

	public void setNumOptions(int numOptions) {
		this.numOptions = numOptions;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

}
