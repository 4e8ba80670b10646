/*
 * Wraps one string and encodes it as a JSON object with a single "message" key. A string that
 * already holds JSON is embedded as an escaped string value, not as a nested object.
 */
package pl.galmelix.sdkloader.sentinel.data;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

public class SentielRequest {

	private static final String messageName = "message";

	private String message;

	public SentielRequest(String message) {
		this.message = message;
	}

	public String getEncoded() {
		JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder().add(messageName, message);
		return jsonObjectBuilder.build().toString();
	}
}
