package pl.galmelix.sdkloader.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class SentinelMonitorTest {
	private final AtomicInteger attempts = new AtomicInteger();
	private HttpServer failing;

	@BeforeEach
	void startFailingService() throws Exception {
		failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			attempts.incrementAndGet();
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		failing.start();
		System.setProperty("szafirhost.sentinel.address", "http://127.0.0.1:" + failing.getAddress().getPort() + "/sentinel");
	}

	@AfterEach
	void stop() {
		failing.stop(0);
	}

	@Test
	void failedReportOfLocalAddressIsStillRecordedAfterThreeTries() throws Exception {
		URL versions = new URL("http://127.0.0.1:" + failing.getAddress().getPort() + "/local/versions.xml");
		new SentinelMonitor(versions).run();
		assertEquals(3, attempts.get());
		assertTrue(new SentinelMonitor(versions).isURLMonitored(versions));
	}

	@Test
	void failedReportOfOtherAddressIsNotRecorded() throws Exception {
		URL versions = new URL("http://192.0.2.1/" + failing.getAddress().getPort() + "/versions.xml");
		new SentinelMonitor(versions).run();
		assertEquals(3, attempts.get());
		assertFalse(new SentinelMonitor(versions).isURLMonitored(versions));
	}
}
