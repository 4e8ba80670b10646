package pl.galmelix.szafirhost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import pl.galmelix.szafirhost.natives.NativeResponseOutput;

class JsonProcessorTest {
	@Test
	void decodeReadsB64KeysBooleansAndSkipsNumbers() {
		String b64 = Base64.getEncoder().encodeToString("a%20b%C5%82".getBytes(StandardCharsets.US_ASCII));
		Hashtable<String, String> params = JsonProcessor.decode(
				"{\"command\":\"load\",\"xml_b64\":\"" + b64 + "\",\"debug\":true,\"remember\":false,\"count\":5}");
		assertEquals("load", params.get("command"));
		assertEquals("a bł", params.get("xml_b64"));
		assertEquals("true", params.get("debug"));
		assertEquals("false", params.get("remember"));
		assertFalse(params.containsKey("count"));
	}

	@Test
	void decodeLeavesNullValueAndLaterArrayItemsOut() {
		assertFalse(JsonProcessor.decode("{\"command\":\"test\",\"data\":null}").containsKey("data"));
		Hashtable<String, String> params = JsonProcessor.decode("{\"files\":[\"a.pdf\",\"b.pdf\",true,null],\"command\":\"sign\"}");
		assertEquals("a.pdf", params.get("files"));
		assertEquals("sign", params.get("command"));
	}

	@Test
	void responseHasPartOnlyWhenGiven() {
		assertEquals("{\"command\":\"test\",\"status\":\"ERROR\",\"result\":\"\"}",
				new String(JsonProcessor.encodeResponse(SzafirCmd.TEST, SzafirCmdStatus.ERROR, null, null), StandardCharsets.UTF_8));
		assertEquals("{\"command\":\"doTaskList\",\"status\":\"OK\",\"part\":2,\"result\":\"x\"}",
				new String(JsonProcessor.encodeResponse(SzafirCmd.DO_TASK_LIST, SzafirCmdStatus.OK, "x", 2), StandardCharsets.UTF_8));
	}

	@Test
	void longResultIsSplitIntoPartsCountingDown() {
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < 2 * NativeResponseOutput.MAX_PART_SIZE + 3; i++) {
			data.append((char) ('a' + i % 26));
		}
		NativeResponseOutput response = NativeResponseOutput.ok(SzafirCmd.DO_TASK_LIST, data.toString());
		assertEquals(3, response.getPartsCount());
		StringBuilder joined = new StringBuilder();
		for (int part = 0; part < 3; part++) {
			javax.json.JsonObject json = javax.json.Json.createReader(new java.io.StringReader(
					new String(response.toJsonPart(part), StandardCharsets.UTF_8))).readObject();
			assertEquals(2 - part, json.getInt("part"));
			joined.append(json.getString("result"));
		}
		assertEquals(data.toString(), joined.toString());
		assertFalse(NativeResponseOutput.ok(SzafirCmd.TEST, data.substring(0, NativeResponseOutput.MAX_PART_SIZE)).isMultipart());
	}
}
