/*
 * Persists a per-user UUID and a numbered list of addresses in the Preferences node for the given
 * class's package. Addresses are stored under versionAddress_0, versionAddress_1 and so on. An
 * in-memory list mirrors them and is reloaded from preferences whenever it is null or empty.
 */
package pl.galmelix.sdkloader.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.prefs.Preferences;

public class PreferencesHelper {

	private Preferences preferences = null;
	private static final String keyUUID = "userUUID";
	private static final String keyAddress = "versionAddress_";
	/**
	 * Once 50 addresses are held, addMonitoredAddress refuses further ones and returns false.
	 */
	private static final int maxMonitoredAddressSize = 50;

	private List<String> monitoredAddressList = null;

	public PreferencesHelper(Class<?> clazz) {
		preferences = Preferences.userNodeForPackage(clazz);
	}

	public boolean addMonitoredAddress(String address) {
		
		// The next index equals the current count, so with 3 addresses stored the new one is
		// written to versionAddress_3.
		int addressNumber = getMonitoredAddressListInstance().size();
		
		try {
			List<String> list = getMonitoredAddressListInstance();
			
			if(list.size() >= maxMonitoredAddressSize) return false;
			
			preferences.put(keyAddress + addressNumber, address);
			list.add(address);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isMonitoredAddress(String address) {
		List<String> list = getMonitoredAddressListInstance();
		
		for(String tmpAddr : list) {
			// The comparison ignores case, so "ABC" matches a stored "abc".
			if(tmpAddr.equalsIgnoreCase(address)) return true;
		}
		
		return false;
	}

	private List<String> getMonitoredAddressListInstance() {
		// An empty cache is reloaded as well, so entries written by another instance become
		// visible while this one holds none.
		if(monitoredAddressList == null  || monitoredAddressList.isEmpty()) {
			List<String> monitoredList = new ArrayList<>();
			int i = 0;
			String tmpaddress = null;
			
			// Reads consecutive keys until the first missing one, so a gap in the numbering hides
			// every entry after it.
			do {
				tmpaddress = preferences.get(keyAddress + i++, null);
				if(tmpaddress != null)
					monitoredList.add(tmpaddress);

			} while(tmpaddress != null);
			
			monitoredAddressList = monitoredList;
		}
		
		return monitoredAddressList;
	}

	/**
	 * Returns the stored UUID if it parses. A missing or unparseable value is replaced by a new
	 * random UUID, which is saved so later calls return it.
	 */
	public String getUserUUID() {
		String uuid = null;

		try {
			uuid = preferences.get(keyUUID, null);

			if(uuid != null) {
				/* tester poprawnosci uuid'a */
				UUID.fromString(uuid);
			}

		} catch (Exception e) {
			e.printStackTrace();
			uuid = null;
		}

		if(uuid == null) {
			uuid = UUID.randomUUID().toString();
			preferences.put(keyUUID, uuid);
		}

		return uuid;

	}

}
