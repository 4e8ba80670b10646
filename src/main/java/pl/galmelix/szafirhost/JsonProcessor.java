package pl.galmelix.szafirhost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParserFactory;

import org.apache.commons.codec.binary.Base64;

public class JsonProcessor {

	private static String decodeB64(String b64string) {
		return new String(Base64.decodeBase64(b64string), Charset.forName("UTF-8"));
	}

	/**
	 * A flat reader: each string or boolean value is stored under the most recent key, and a null
	 * value leaves the key out.
	 * Numbers, objects and arrays add nothing, and nested keys land in the same table.
	 */
	public static Hashtable<String, String> decode(String jsonMsg) {
		Hashtable<String, String> params = new Hashtable<String, String>();

		JsonParserFactory factory = Json.createParserFactory(null);
		JsonParser parser = null;
		String key = null;
		String value = null;
		try {
			parser = factory.createParser(new StringReader(jsonMsg));
			while (parser.hasNext()) {
				JsonParser.Event event = parser.next();
				// a value with no key left for it (a later item of an array) is skipped
				if (key == null && event != JsonParser.Event.KEY_NAME) {
					continue;
				}
				switch (event) {
				case KEY_NAME:
					key = parser.getString();
					break;
				case VALUE_STRING:
					value = parser.getString();
					// keys containing "b64" carry Base64 of URL-encoded text
					if (key.contains("b64")) {
						value = decodeB64(value);
						value = URLDecoder.decode(value, "UTF-8");
					}
					params.put(key, value);
					key = null;
					break;
				case VALUE_TRUE:
					value = Boolean.toString(true);
					params.put(key, value);
					key = null;
					break;
				case VALUE_FALSE:
					value = Boolean.toString(false);
					params.put(key, value);
					key = null;
					break;
				case VALUE_NULL:
					// Hashtable takes no null value: a null param reads as a missing one.
					params.remove(key);
					key = null;
					break;
				default:
					break;
				}
			}
		} catch (UnsupportedEncodingException e) {
			params = null;
			e.printStackTrace();
		} finally {
			parser.close();
		}

		return params;
	}

	/**
	 * Fields are written in the order command, status, optional part, result. A null result
	 * becomes "". The status value is the enum constant name.
	 */
	public static byte[] encodeResponse(SzafirCmd cmd, SzafirCmdStatus status, String result, Integer partNr) {
		try(ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			JsonGenerator generator = Json.createGenerator(bos)
				.writeStartObject()
				.write("command", cmd.toString())
				.write("status", status.name());
			if (partNr != null) {
				generator.write("part", partNr.intValue());
			}
			generator.write("result", result==null?"":result)
				.writeEnd()
				.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String pretty(byte[] jsonBytes) {
		return pretty(new String(jsonBytes, StandardCharsets.UTF_8));
	}

	/**
	 * Never throws; on failure it returns an error text instead of JSON.
	 */
	public static String pretty(String jsonString) {
        try {
			StringWriter sw = new StringWriter();
			JsonReader jsonReader = Json.createReader(new StringReader(jsonString));
			JsonObject jsonObj = jsonReader.readObject();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(JsonGenerator.PRETTY_PRINTING, true);
			JsonWriterFactory writerFactory = Json.createWriterFactory(map);
			JsonWriter jsonWriter = writerFactory.createWriter(sw);
			jsonWriter.writeObject(jsonObj);
			jsonWriter.close();
			// Escaped "\n" sequences become real line breaks, so multi-line strings read as lines;
			// the result may then no longer parse as JSON.
			return sw.toString().replace("\\n", "\n");
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.logException(e);
			return "JsonProcessor.pretty(json) failed: " + e;
		}
	}

}
