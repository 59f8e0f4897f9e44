/*
 * Holds a places search response, whose status and results fields @Key lets the Google HTTP
 * client's JSON parser fill by field name.
 */
package selvetro.group.hftransit.classes;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class GooglePlacesList implements Serializable {
	@Key
	public String status;

	@Key
	public List<GooglePlace> results;

	private static final long serialVersionUID = 7484039860298376022L;
}
