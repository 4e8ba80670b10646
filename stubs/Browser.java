// Browser stand-in: starts the native-messaging host the way a browser does and talks to it in
// frames. It is not part of the host; it only lets the host be run and tried by hand.
//
// java -cp target/szafirhost-1.0.0.jar stubs/Browser.java java -jar target/szafirhost-1.0.0.jar
//
// Each line read from stdin is sent as one frame; every frame the host sends back is printed on a
// line of its own. A response whose "part" is above 0 is answered with a partAck until the last
// part. When stdin ends, the host's stdin is closed and the stand-in waits for the host to end.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonObject;

import pl.galmelix.szafirhost.natives.NativeRequestInput;
import pl.galmelix.szafirhost.natives.NativeUtils;

public class Browser {
	private static OutputStream toHost;

	public static void main(String[] hostCommand) throws Exception {
		Process host = new ProcessBuilder(hostCommand).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		toHost = host.getOutputStream();
		Thread reader = new Thread(() -> readFrames(host.getInputStream()));
		reader.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (!line.trim().isEmpty()) {
				send(line);
			}
		}
		toHost.close();
		reader.join();
		System.exit(host.waitFor());
	}

	private static synchronized void send(String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		toHost.write(NativeUtils.intToBytes(body.length));
		toHost.write(body);
		toHost.flush();
	}

	private static void readFrames(InputStream fromHost) {
		try {
			InputStream in = fromHost;
			int length;
			while ((length = NativeRequestInput.readNativeRequestLength(in)) >= 0) {
				String frame = NativeRequestInput.readNativeRequestBody(in, length);
				if (frame == null) {
					break;
				}
				System.out.println(frame);
				JsonObject response = Json.createReader(new StringReader(frame)).readObject();
				if (response.getInt("part", 0) > 0) {
					send("{\"command\":\"partAck\"}");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
