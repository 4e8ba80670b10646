package pl.galmelix.szafirhost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.galmelix.szafirhost.InProcessHost.await;
import static pl.galmelix.szafirhost.InProcessHost.click;
import static pl.galmelix.szafirhost.InProcessHost.receive;
import static pl.galmelix.szafirhost.InProcessHost.request;
import static pl.galmelix.szafirhost.InProcessHost.send;
import static pl.galmelix.szafirhost.InProcessHost.waitForWindow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.json.Json;
import javax.json.JsonObject;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import pl.galmelix.sdkloader.sentinel.SentinelMonitor;
import pl.galmelix.sdkloader.utils.EncryptUtils;
import pl.galmelix.sdkloader.utils.PreferencesHelper;
import pl.galmelix.szafirhost.gui.SzafirHostAlertDialog;

/**
 * The load and SDK commands through the host as App joins it, against the SDK stand-in served on
 * 127.0.0.1 and a monitoring server on 127.0.0.1. The tests run in order on one host.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoadIT {
	private static final String VERSION = "VERSION:" + System.getProperty("project.version");
	private static final String NOT_STARTED = "TaskProcessor nie został zaincjalizowany. Wywołaj metodę startComponent";
	private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private static final List<String> requested = new CopyOnWriteArrayList<>();
	private static final List<String> reported = new CopyOnWriteArrayList<>();
	private static HttpServer sdkServer;
	private static HttpServer monitoring;
	private static HttpHandler serveFiles;
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		try (var cached = Files.newDirectoryStream(Paths.get(System.getProperty("java.io.tmpdir")), "SSDK*.sdk-stub.jar")) {
			for (Path copy : cached) {
				Files.delete(copy);
			}
		}
		Path sdk = Paths.get(System.getProperty("sdk.dir"));
		byte[] jar = Files.readAllBytes(sdk.resolve("sdk-stub.jar"));
		files.put("/sdk/versions.xml", Files.readAllBytes(sdk.resolve("versions.xml")));
		files.put("/sdk/sdk-stub.jar", jar);
		serveFiles = exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			byte[] body = files.get(path);
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		};
		sdkServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sdkServer.createContext("/", serveFiles);
		sdkServer.start();
		base = "http://127.0.0.1:" + sdkServer.getAddress().getPort();

		javax.crypto.SecretKey key = EncryptUtils.prepareSecretKey("secure", "CHANGE_ME".toCharArray(), "pass");
		monitoring = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		monitoring.createContext("/", exchange -> {
			try {
				JsonObject request = Json.createReader(exchange.getRequestBody()).readObject();
				byte[] sealed = Base64.getDecoder().decode(request.getString("message"));
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
				byte[] message = cipher.doFinal(sealed, 12, sealed.length - 12);
				reported.add(Json.createReader(new ByteArrayInputStream(message)).readObject().getString("address"));
				exchange.sendResponseHeaders(200, -1);
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		monitoring.start();
		System.setProperty("szafirhost.sentinel.address", "http://127.0.0.1:" + monitoring.getAddress().getPort() + "/sdkapi/sentinel");
		InProcessHost.start();
	}

	@AfterAll
	static void stop() {
		sdkServer.stop(0);
		monitoring.stop(0);
	}

	private static String load(String folder, String extra) {
		return "{\"command\":\"load\",\"document_base_url\":\"" + base + "/page/index.html\",\"sdk_location_url\":\"" + folder
				+ "\",\"versions_file\":\"versions.xml\"" + extra + "}";
	}

	private static JsonObject failingLoad(String json) throws Exception {
		send(json);
		return errorAfterDialog();
	}

	private static JsonObject errorAfterDialog() throws Exception {
		click(waitForWindow(JDialog.class, d -> "Bład inicjalizacji bibliotek Szafir SDK".equals(d.getTitle())), "OK");
		JsonObject response = receive();
		assertEquals("ERROR", response.getString("status"));
		return response;
	}

	private static void assertOk(String result, JsonObject response) {
		assertEquals("OK", response.getString("status"), response.toString());
		assertEquals(result, response.getString("result"));
	}

	@Test
	@Order(0)
	void sdkServerWithUntrustedCertificateIsRefused() throws Exception {
		KeyStore signer = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get("stubs/sdk-signer.p12"))) {
			signer.load(in, "stubsigner".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(signer, "stubsigner".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		secureServer.createContext("/", serveFiles);
		secureServer.start();
		String secure = "https://127.0.0.1:" + secureServer.getAddress().getPort() + "/sdk/";
		try {
			// the first load also initialises the SdkLoader class; the second only sets up the proxies again
			for (int i = 0; i < 2; i++) {
				send(load(secure, ""));
				click(waitForWindow(SzafirHostAlertDialog.class, d -> true), "Uruchom");
				errorAfterDialog();
				await(() -> new PreferencesHelper(SentinelMonitor.class).isMonitoredAddress(secure + "versions.xml"));
			}
		} finally {
			secureServer.stop(0);
		}
		assertTrue(requested.isEmpty());
		reported.clear();
	}

	@Test
	@Order(1)
	void refusedDomainDownloadsNothingAndLaterCommandsAnswerItsError() throws Exception {
		send(load("../sdk/", ""));
		SzafirHostAlertDialog dialog = waitForWindow(SzafirHostAlertDialog.class, d -> true);
		click(dialog, "Zapamiętaj zgodę na uruchamianie");
		click(dialog, "Anuluj");
		String refused = "Użytkownik odmówił uruchomienia aplikacji SzafirHost w domenie " + base;
		assertEquals(refused, errorAfterDialog().getString("result"));
		assertTrue(requested.isEmpty());
		JsonObject later = request("{\"command\":\"getTaskList\",\"maketasklist_xml\":\"<a/>\"}");
		assertEquals("ERROR", later.getString("status"));
		assertEquals(refused, later.getString("result"));
	}

	@Test
	@Order(2)
	void acceptedLoadDownloadsVerifiedSdkAndAnswersVersion() throws Exception {
		send(load("../sdk/", ""));
		SzafirHostAlertDialog dialog = waitForWindow(SzafirHostAlertDialog.class, d -> true);
		click(dialog, "Zapamiętaj zgodę na uruchamianie");
		click(dialog, "Uruchom");
		assertOk(VERSION, receive());
		assertEquals(List.of("/sdk/versions.xml", "/sdk/sdk-stub.jar"), requested);
	}

	@Test
	@Order(3)
	void monitoringReportsVersionsAddressOnce() throws Exception {
		String versions = base + "/sdk/versions.xml";
		await(() -> new PreferencesHelper(SentinelMonitor.class).isMonitoredAddress(versions));
		assertEquals(List.of(versions), reported);
		assertOk(VERSION, request(load("../sdk/", "")));
		Thread.sleep(1000);
		assertEquals(List.of(versions), reported);
	}

	@Test
	@Order(4)
	void rememberedDomainIsNotAskedAgainAndVerifiedLocalCopyIsReused() throws Exception {
		requested.clear();
		assertOk(VERSION,
				request(load("../sdk/", ",\"szafirsdk.stub.card_in_reader\":\"true\"")));
		assertEquals(List.of("/sdk/versions.xml"), requested);
	}

	@Test
	@Order(5)
	void sdkCommandsBeforeStartComponentAnswerNotStarted() throws Exception {
		for (String command : new String[] { "getTaskList", "doTaskList", "doTaskListNoWindow", "isCardInReader",
				"getSignatureInfo", "listCertificates", "signSomething" }) {
			JsonObject response = request("{\"command\":\"" + command + "\"}");
			assertEquals("ERROR", response.getString("status"));
			assertEquals(NOT_STARTED, response.getString("result"));
		}
	}

	@Test
	@Order(6)
	void startComponentStarts() throws Exception {
		assertOk("STARTED", request("{\"command\":\"startComponent\",\"settings_xml\":\"<settings/>\"}"));
	}

	@Test
	@Order(7)
	void getTaskListAndDoTaskListReachSdk() throws Exception {
		assertOk("getTaskList:<make/>", request("{\"command\":\"getTaskList\",\"maketasklist_xml\":\"<make/>\"}"));
		assertOk("doTaskList:<tasks/>", request("{\"command\":\"doTaskList\",\"tasklist_xml\":\"<tasks/>\"}"));
	}

	@Test
	@Order(8)
	void doTaskListNoWindowReachesOverloadForPasswordsGiven() throws Exception {
		String tasks = "\"command\":\"doTaskListNoWindow\",\"tasklist_xml\":\"<t/>\"";
		assertOk("doTaskListNoWindow(String):<t/>", request("{" + tasks + "}"));
		assertOk("doTaskListNoWindow(String,char[]):<t/>", request("{" + tasks + ",\"sig_pass\":\"1\"}"));
		assertOk("doTaskListNoWindow(String,char[],char[]):<t/>", request("{" + tasks + ",\"sig_pass\":\"1\",\"tss_pass\":\"2\"}"));
	}

	@Test
	@Order(9)
	void isCardInReaderAnswersReaderState() throws Exception {
		assertOk("true", request("{\"command\":\"isCardInReader\"}"));
	}

	@Test
	@Order(10)
	void getSignatureInfoResolvesUriAgainstPageFolder() throws Exception {
		assertOk("getSignatureInfo:true:" + base + "/page/sig/a.xades",
				request("{\"command\":\"getSignatureInfo\",\"signature_uri\":\"sig/a.xades\",\"export_data\":true}"));
	}

	@Test
	@Order(11)
	void listCertificatesAndUnknownCommandReachSdk() throws Exception {
		assertOk("listCertificates:SIGN", request("{\"command\":\"listCertificates\",\"type\":\"SIGN\"}"));
		String command = "{\"command\":\"signFile\",\"file\":\"a.pdf\"}";
		assertOk("processCommand:" + command, request(command));
	}

	@Test
	@Order(12)
	void longResultComesInPartsFetchedByPartAck() throws Exception {
		char[] tasks = new char[1_200_000];
		Arrays.fill(tasks, 'x');
		send("{\"command\":\"doTaskList\",\"tasklist_xml\":\"" + new String(tasks) + "\"}");
		JsonObject first = receive();
		assertEquals(1, first.getInt("part"));
		assertTrue(InProcessHost.noFrameWithin(500));
		JsonObject last = request("{\"command\":\"partAck\"}");
		assertEquals(0, last.getInt("part"));
		assertEquals("doTaskList:" + new String(tasks), first.getString("result") + last.getString("result"));
	}

	@Test
	@Order(13)
	void badMissingOrUntrustedSignatureIsRefused() throws Exception {
		byte[] signed = files.get("/sdk/sdk-stub.jar");
		Path other = Files.createTempDirectory("signer");
		Path untrusted = other.resolve("untrusted.jar");
		Files.write(untrusted, copyJar(signed, false, false));
		run("keytool", "-genkeypair", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other", "-validity", "30",
				"-storetype", "PKCS12", "-keystore", other.resolve("other.p12").toString(), "-storepass", "password");
		run("jarsigner", "-keystore", other.resolve("other.p12").toString(), "-storepass", "password", untrusted.toString(), "other");
		Object[][] cases = {
				{ copyJar(signed, true, true), "nie został poprawnie zweryfikowany" },
				{ copyJar(signed, false, false), "zawiera niepodpisaną zawartość" },
				{ Files.readAllBytes(untrusted), "zawiera nieautoryzowany podpis" } };
		for (int i = 0; i < cases.length; i++) {
			String folder = "/bad" + i + "/";
			files.put(folder + "versions.xml", ("<Versions><File><Name>sdk-stub.jar</Name><Version>2." + i
					+ "</Version></File></Versions>").getBytes(StandardCharsets.UTF_8));
			files.put(folder + "sdk-stub.jar", (byte[]) cases[i][0]);
			String result = failingLoad(load(folder, "")).getString("result");
			assertTrue(result.contains((String) cases[i][1]), result);
		}
	}

	@Test
	@Order(14)
	void unreachableServerFailsLoadUntilLaterLoadSucceeds() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		failingLoad(load("http://127.0.0.1:" + closedPort + "/sdk/", ""));
		assertEquals("ERROR", request("{\"command\":\"startComponent\"}").getString("status"));
		assertOk(VERSION, request(load("../sdk/", "")));
		assertOk("STARTED", request("{\"command\":\"startComponent\"}"));
	}

	@Test
	@Order(15)
	void entriesForAnotherSystemOrDataModelAreSkipped() throws Exception {
		String other = "64".equals(System.getProperty("sun.arch.data.model")) ? "x86" : "x64";
		files.put("/mixed/versions.xml", ("<Versions><File><Name>sdk-stub.jar</Name><Version>1.0</Version></File>"
				+ "<File><Name>native.dll</Name><Size>3</Size></File>"
				+ "<File><Name>native.dylib</Name><Size>3</Size></File>"
				+ "<File><Name>other.jar</Name><Version>1</Version><DataModel>" + other + "</DataModel></File></Versions>")
				.getBytes(StandardCharsets.UTF_8));
		files.put("/mixed/sdk-stub.jar", files.get("/sdk/sdk-stub.jar"));
		requested.clear();
		assertOk(VERSION, request(load("../mixed/", "")));
		assertEquals(List.of("/mixed/versions.xml"), requested);
	}

	@Test
	@Order(16)
	void nativeLibraryWithUnknownHashIsRefused() throws Exception {
		files.put("/native/versions.xml", "<Versions><File><Name>libnative.so</Name><Size>3</Size></File></Versions>"
				.getBytes(StandardCharsets.UTF_8));
		files.put("/native/libnative.so", "abc".getBytes(StandardCharsets.UTF_8));
		assertEquals("Plik libnative.so ma nieznany hash!", failingLoad(load("../native/", "")).getString("result"));
	}

	/** A copy of a jar: with its signature files or without them, and with its class changed or not. */
	private static byte[] copyJar(byte[] jar, boolean keepSignature, boolean tamper) throws Exception {
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar));
				ZipOutputStream out = new ZipOutputStream(copy)) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				String name = entry.getName();
				if (!keepSignature && name.startsWith("META-INF/") && !name.endsWith("MANIFEST.MF")) {
					continue;
				}
				byte[] data = in.readAllBytes();
				if (tamper && name.endsWith(".class")) {
					data = Arrays.copyOf(data, data.length + 1);
				}
				out.putNextEntry(new ZipEntry(name));
				out.write(data);
			}
		}
		return copy.toByteArray();
	}

	private static void run(String tool, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/" + tool).getPath());
		command.addAll(Arrays.asList(args));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
