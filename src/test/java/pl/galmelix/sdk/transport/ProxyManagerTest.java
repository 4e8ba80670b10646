package pl.galmelix.sdk.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pl.galmelix.sdk.properties.internal.ProxySettings;

class ProxyManagerTest {
	@AfterEach
	void clearProxies() {
		for (String property : new String[] { "http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword",
				"http.nonProxyHosts", "https.proxyHost", "https.proxyPort", "https.proxyUser", "https.proxyPassword" }) {
			System.clearProperty(property);
		}
		Authenticator.setDefault(null);
	}

	@Test
	void pageProxyParamsBecomeProxySettingsWithCredentials() throws Exception {
		ProxySettings.set("szafirsdk.proxy.httpProxy", "http://jan:tajne@proxy.example:3128");
		ProxySettings.set("szafirsdk.proxy.HTTPSPROXY", "https://secure.example");
		ProxySettings.set("szafirsdk.proxy.nonProxyHosts", "localhost|127.*");
		ProxyManager.initProxies();

		assertEquals("proxy.example", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		assertEquals("localhost|127.*", System.getProperty("http.nonProxyHosts"));
		assertEquals("secure.example", System.getProperty("https.proxyHost"));
		assertEquals("443", System.getProperty("https.proxyPort"));
		assertNull(System.getProperty("https.proxyUser"));
		PasswordAuthentication credentials = Authenticator.requestPasswordAuthentication("secure.example", null, 443,
				"https", "", "basic", new URL("https://page.example/"), Authenticator.RequestorType.PROXY);
		assertEquals("jan", credentials.getUserName());
		assertEquals("tajne", new String(credentials.getPassword()));
	}

	@Test
	void unknownOrMalformedPropertyIsRefusedAndNotStored() {
		Exception unknown = assertThrows(Exception.class, () -> ProxySettings.set("szafirsdk.proxy.socks", "x"));
		assertEquals("Unknown property: szafirsdk.proxy.socks", unknown.getMessage());
		assertThrows(Exception.class, () -> ProxySettings.set("szafirsdk.proxy.httpProxy", "no url"));
		assertNull(ProxySettings.getProperties().getProperty("szafirsdk.proxy.socks"));
		assertNotEquals("no url", ProxySettings.getProperties().getProperty("szafirsdk.proxy.httpProxy"));
	}
}
