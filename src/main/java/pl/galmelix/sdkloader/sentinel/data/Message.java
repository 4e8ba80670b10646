/*
 * Holds a guuid and address pair and turns it into a two-field JSON object string with javax.json,
 * under the keys "guuid" and "address". The setters can change either value before getEncoded is
 * called.
 */
package pl.galmelix.sdkloader.sentinel.data;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

public class Message {

	private static final String guuidName = "guuid";
	private static final String addressName = "address";

	private String guuid;
	private String address;

	public Message(String guuid, String address) {
		this.guuid = guuid;
		this.address = address;
	}

	public String getGuuid() {
		return guuid;
	}

	public void setGuuid(String guuid) {
		this.guuid = guuid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	
	/**
	 * Builds a new JSON object on every call, so the output reflects the current field values,
	 * with keys in the order they are added.
	 */
	public String getEncoded() {
		JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
		jsonObjectBuilder.add(guuidName, guuid);
		jsonObjectBuilder.add(addressName, address);
		return jsonObjectBuilder.build().toString();
	}
}
