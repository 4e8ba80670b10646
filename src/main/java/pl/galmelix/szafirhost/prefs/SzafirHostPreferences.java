/*
 * Records which web origins are registered, in the user preferences node of the given class's
 * package. Each origin is stored under a key hashed from its scheme and authority plus a random
 * per-installation id. The stored value is the registration time in milliseconds.
 */
package pl.galmelix.szafirhost.prefs;

import java.net.URI;
import java.security.SecureRandom;
import java.util.Date;
import java.util.prefs.Preferences;

import pl.galmelix.sdkloader.jar.utils.DigestUtils;

public class SzafirHostPreferences {
	public final static String ENV_SZAFIR_HOST_OPTS = "SZAFIR_HOST_OPTS";
	
	public final static String KEY_HOSTID = "hostid";
	public final static String KEY_DOMAIN_PREFIX = "domain.";
	
	private final static int ID_LENGTH = 100;
	private Preferences prefs;

	public SzafirHostPreferences(Class<?> clazz) {
		prefs = Preferences.userNodeForPackage(clazz);
	}

	private String getHostId() {
		String hostid = prefs.get(KEY_HOSTID, null);
		if ( (hostid==null) || hostid.length()!=ID_LENGTH ) {
			// 50 random bytes give 100 hex characters, matching ID_LENGTH; a stored id of any
			// other length is replaced, which changes every key that toKey produces.
			byte[] hostidBytes = new SecureRandom().generateSeed( ID_LENGTH/2 );
			hostid = DigestUtils.toHex(hostidBytes).toLowerCase();
			prefs.put(KEY_HOSTID, hostid);			
		}
		return hostid;
	}
	
	public String toBaseDomain(URI domain) {
		return domain.getScheme() + "://" + domain.getAuthority();
	}
	
	private String toKey(URI domain) {
		String domainKey = toBaseDomain(domain) + "|" + getHostId();
		byte[] hash = DigestUtils.digest(DigestUtils.DigestAlgo.SHA256, domainKey);
		return KEY_DOMAIN_PREFIX + DigestUtils.toHex(hash).toLowerCase();		
	}
	
	public void registerDomain(URI domain) {
		String domainKey = toKey(domain);
		long registeredAt = new Date().getTime();
		prefs.putLong(domainKey, registeredAt);
	}
	
	public boolean isRegisteredDomain(URI domain) {
		String domainKey = toKey(domain);
		// An absent key reads as 0, meaning not registered.
		Date registeredAt = new Date( prefs.getLong(domainKey,0) );
		return registeredAt.getTime() > 0;
	}
}
