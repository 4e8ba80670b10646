// Monitoring stand-in: the real monitoring service is not to be had here. It listens on
// 127.0.0.1, takes each POSTed report, decrypts its "message" the way EncryptUtils encrypts it
// (Base64 of the 12-byte IV, then the AES/GCM output) with the key from the host's "secure" key
// store, prints the guuid and address it got, and answers 200.
//
// java -cp target/szafirhost-1.0.0.jar stubs/SentinelStub.java PORT
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.json.Json;
import javax.json.JsonObject;

import com.sun.net.httpserver.HttpServer;

import pl.galmelix.sdkloader.utils.EncryptUtils;

public class SentinelStub {
	public static void main(String[] args) throws Exception {
		SecretKey key = EncryptUtils.prepareSecretKey("secure", "CHANGE_ME".toCharArray(), "pass");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				byte[] sealed = Base64.getDecoder().decode(read(body).getString("message"));
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
				JsonObject message = read(new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8));
				System.out.println("monitoring report: guuid=" + message.getString("guuid") + " address=" + message.getString("address"));
				exchange.sendResponseHeaders(200, -1);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(400, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("monitoring stand-in on http://127.0.0.1:" + args[0] + "/");
	}

	private static JsonObject read(String json) {
		return Json.createReader(new StringReader(json)).readObject();
	}
}
