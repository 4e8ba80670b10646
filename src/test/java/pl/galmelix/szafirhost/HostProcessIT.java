package pl.galmelix.szafirhost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pl.galmelix.szafirhost.natives.NativeRequestInput;
import pl.galmelix.szafirhost.natives.NativeUtils;

/**
 * The built jar run as a child process, as a browser starts it.
 */
@Timeout(60)
class HostProcessIT {
	@TempDir
	Path tmp;
	private Process host;

	private void start(String... properties) throws IOException {
		List<String> command = new ArrayList<>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.util.prefs.userRoot=" + tmp.resolve("prefs"),
				"-Djava.io.tmpdir=" + tmp));
		command.addAll(List.of(properties));
		command.addAll(List.of("-jar", System.getProperty("host.jar")));
		host = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	@AfterEach
	void stop() {
		host.destroyForcibly();
	}

	private void send(String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		OutputStream in = host.getOutputStream();
		in.write(NativeUtils.intToBytes(body.length));
		in.write(body);
		in.flush();
	}

	private JsonObject receive() throws IOException {
		InputStream out = host.getInputStream();
		String frame = NativeRequestInput.readNativeRequestBody(out, NativeRequestInput.readNativeRequestLength(out));
		return Json.createReader(new StringReader(frame)).readObject();
	}

	private void assertResponse(String command, String status, String result, JsonObject response) {
		assertEquals(command, response.getString("command"));
		assertEquals(status, response.getString("status"));
		assertEquals(result, response.getString("result"));
	}

	@Test
	void startAnnouncesVersionAndWritesLogFileWithPrefix() throws Exception {
		start("-Dszafirhost.logfile.prefix=my.host");
		assertResponse("open", "OK", "VERSION:" + System.getProperty("project.version"), receive());
		try (var files = Files.list(tmp)) {
			assertTrue(files.anyMatch(f -> f.getFileName().toString().matches("my_host-\\d{14}-.*\\.log")));
		}
	}

	@Test
	void testCommandEchoesDataOrReportsItMissing() throws Exception {
		start();
		receive();
		send("{\"command\":\"test\",\"data\":\"abc\"}");
		assertResponse("test", "OK", "TEST OK: abc", receive());
		send("{\"command\":\"test\"}");
		assertResponse("test", "ERROR", "data not found", receive());
	}

	@Test
	void knownButUnhandledCommandsAreNotRecognized() throws Exception {
		start();
		receive();
		for (String name : new String[] { "open", "isConnected", "isVisible", "notRecognized" }) {
			send("{\"command\":\"" + name + "\"}");
			assertResponse(name, "ERROR", "[" + name + "] COMMAND NOT RECOGNIZED", receive());
		}
	}

	@Test
	void closedInputRemovesOldLogsAndEndsHost() throws Exception {
		Path oldLog = Files.createFile(tmp.resolve("szafirhost_123456.log"));
		Path otherLog = Files.createFile(tmp.resolve("szafirhost-other.log"));
		start();
		receive();
		host.getOutputStream().close();
		assertTrue(host.waitFor(30, TimeUnit.SECONDS));
		assertFalse(Files.exists(oldLog));
		assertTrue(Files.exists(otherLog));
	}
}
