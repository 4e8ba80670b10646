/*
 * Reports, once per versions URL, that this installation uses that URL. run checks the stored
 * preferences, sends an encrypted message carrying the instance UUID and the URL to the monitoring
 * endpoint, and on success records the URL as monitored. A URL whose host resolves to a local
 * address is recorded even when sending fails, so it is not retried. The preferences held by
 * PreferencesHelper are the shared state that decides whether run does anything.
 */
package pl.galmelix.sdkloader.sentinel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import pl.galmelix.sdkloader.sentinel.data.Message;
import pl.galmelix.sdkloader.sentinel.data.SentielRequest;
import pl.galmelix.sdkloader.utils.EncryptUtils;
import pl.galmelix.sdkloader.utils.PreferencesHelper;

public class SentinelMonitor implements Runnable {

	private final static String sentinelAddress = "https://www.sentinel-service.example/sdkapi/sentinel";
	private static final char[] secret = { 'C', 'H', 'A', 'N', 'G', 'E', '_',
			'M', 'E' };
	private static final String secureFileName = "secure";
	private static final String secretAlias = "pass";
	private URL versionsURL = null;
	private URL sentinelURL = null;
	private PreferencesHelper preferencesHelper;
	private static final int serverAttempt = 3;

	public SentinelMonitor(URL versionsURL) throws MalformedURLException {
		super();
		this.versionsURL = versionsURL;
		// The system property szafirhost.sentinel.address overrides the built-in endpoint; a
		// malformed value makes the constructor throw MalformedURLException.
		sentinelURL = new URL(System.getProperty("szafirhost.sentinel.address", sentinelAddress));
		preferencesHelper = new PreferencesHelper(SentinelMonitor.class);
	}

	@Override
	public void run() {

		if (!isURLMonitored(versionsURL)) { // jeśli adres nie jest monitorowany
			String uuid = getInstanceUuid(); // pobierz uuid instancji
			if (sendInfo(uuid, versionsURL)) { // wyślij informację do
												// monitoringu
				addURLMonitored(versionsURL); // dopisz adres do listy
												// monitorowanych
			} else {
				// When a non-local address fails, nothing is recorded, so the next run tries
				// again.
				if (isLocalAddress(versionsURL)) {
					addURLMonitored(versionsURL); // dopisz adres do listy
													// monitorowanych
				}
			}
		}
	}

	public String getInstanceUuid() {
		String uuid = preferencesHelper.getUserUUID();
		return uuid;
	}

	public boolean isURLMonitored(URL versionsURL) {
		boolean isMonitored = preferencesHelper.isMonitoredAddress(versionsURL
				.toString());
		return isMonitored;
	}

	public void addURLMonitored(URL versionsURL) {
		// This guard keeps the stored list free of duplicates.
		if (!isURLMonitored(versionsURL)) {
			preferencesHelper.addMonitoredAddress(versionsURL.toString());
		}
	}

	public boolean sendInfo(String uuid, URL versionsURL) {
		
		Message message = new Message(uuid, versionsURL.toString());
		try {
			String messageJsonString = message.getEncoded();
			// The message JSON is encrypted with a key that EncryptUtils prepares from the fixed
			// file name, secret and alias, then wrapped in a SentielRequest and sent as UTF-8
			// bytes.
			String encryptedMessage = EncryptUtils.encrypt(messageJsonString,
					EncryptUtils.prepareSecretKey(secureFileName, secret, secretAlias));
			SentielRequest sentinelBean = new SentielRequest(encryptedMessage);
					byte[] sentinelBeanBytes = sentinelBean.getEncoded()
					.getBytes(StandardCharsets.UTF_8);
			boolean sent = false;
			int i = 0;
			// Makes up to three attempts and stops at the first 200 response. An IOException in
			// any attempt skips the remaining attempts and returns false through the catch, so
			// only non-200 responses are retried.
			while (!sent && i < serverAttempt) {
				sent = sendServerMessage(sentinelURL, sentinelBeanBytes);
				i++;
			}
			return sent;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean sendServerMessage(URL address, byte[] message)
			throws IOException {
		HttpURLConnection connect = (HttpURLConnection) address.openConnection();
		connect.setRequestMethod("POST");
		connect.setRequestProperty("Content-Type", "application/json");
		connect.setDoOutput(true);

		try (OutputStream os = connect.getOutputStream();) {
			os.write(message);
		}

		int respCode = connect.getResponseCode();
		// Only exactly 200 counts as delivered; another 2xx code such as 204 counts as a failure.
		if (respCode == HttpURLConnection.HTTP_OK)
			return true;
		return false;
	}

	public boolean isLocalAddress(URL versionsURL) {

		InetAddress inetAddress;
		try {
			// A host that cannot be resolved counts as not local.
			inetAddress = InetAddress.getByName(versionsURL.getHost());
		} catch (UnknownHostException e1) {
			return false;
		}

		// Check if the address is a valid special local or loop back
		if (inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress())
			return true;

		// Check if the address is defined on any interface
		try {
			// True when the address belongs to a network interface of this machine, for example a
			// URL that points at this host's own LAN address.
			return NetworkInterface.getByInetAddress(inetAddress) != null;
		} catch (Exception e) {
			return false;
		}

	}

}
