package selvetro.group.hftransit.classes;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * One result of the places text search, filled by the JSON parser through its @Key fields.
 */
public class GooglePlace implements Serializable {
	@Key
	public String name;

	@Key
	public String formatted_address;

	@Key
	public Geometry geometry;

	public static class Geometry implements Serializable {
		@Key
		public Location location;

		private static final long serialVersionUID = 1L;
	}

	public static class Location implements Serializable {
		@Key
		public double lat;

		@Key
		public double lng;

		private static final long serialVersionUID = 1L;
	}

	private static final long serialVersionUID = 1L;
}
