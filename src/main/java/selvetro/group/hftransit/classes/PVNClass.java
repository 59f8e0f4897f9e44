package selvetro.group.hftransit.classes;

public class PVNClass {

	private int id, type;
	private String value;

	public PVNClass(int id, int type, String value) {
		this.id = id;
		this.type = type;
		this.value = value;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

}
