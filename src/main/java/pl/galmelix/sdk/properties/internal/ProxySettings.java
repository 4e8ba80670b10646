/*
 * Keeps proxy configuration in process-wide static state filled by set from name and value pairs.
 * set matches the name against four keys ignoring case, converts the value into the typed field,
 * and only then records the raw string in a shared Properties object. The getters read the typed
 * fields.
 */
package pl.galmelix.sdk.properties.internal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Class holds proxy settings.
 */
public class ProxySettings {
  /**
   * Holds raw strings of accepted settings only, keyed by the name as the caller spelled it;
   * differently cased names for one setting become separate entries.
   */
  private static Properties properties = new Properties();
  public static final String prefix = "szafirsdk.proxy";
  
  public static final String property_useSystemProxies = prefix + ".useSystemProxies";
  public static final String property_httpProxy = prefix + ".httpProxy";
  public static final String property_httpsProxy = prefix + ".httpsProxy";
  public static final String property_nonProxyHosts = prefix + ".nonProxyHosts";

  private static boolean useSystemProxies = true;
  private static URL httpProxy = null;
  private static URL httpsProxy = null;
  private static String nonProxyHosts = null;
  
  public static void set(String property, String value) throws Exception {
    try {
      if(property_useSystemProxies.equalsIgnoreCase(property)) {
        // Boolean.valueOf gives true only for "true" in any case; any other text, null included,
        // sets false.
        setUseSystemProxies(Boolean.valueOf(value).booleanValue());
      } else if(property_httpProxy.equalsIgnoreCase(property)) {
        setHttpProxy(new URL(value));
      } else if(property_httpsProxy.equalsIgnoreCase(property)) {
        setHttpsProxy(new URL(value));
      } else if(property_nonProxyHosts.equalsIgnoreCase(property)) {
        setNonProxyHosts(value);
      } else {
        // Thrown before anything is stored, so an unknown name changes no state.
        throw new Exception("Unknown property: " + property);
      }
      // Reached only after the typed field is set, so a malformed URL leaves both the field and
      // properties untouched.
      properties.setProperty(property, value);
    } catch (MalformedURLException e) {
      throw new Exception("Error in property " + property, e);
    }
  }
  
  public static Properties getProperties() {
    // Returns the shared instance itself, so a caller's changes are seen by every other reader.
    return properties;
  }

  /**
   * Determines whether system proxies should be used.
   */
  public static boolean isUseSystemProxies() {
    return useSystemProxies;
  }

  private static void setUseSystemProxies(boolean useSystemProxies) {
    ProxySettings.useSystemProxies = useSystemProxies;
  }

  /**
   * Returns http proxy if configured, otherwise returns null.
   */
  public static URL getHttpProxy() {
    return httpProxy;
  }

  /**
   * Sets the http proxy.
   */
  private static void setHttpProxy(URL httpProxy) {
    ProxySettings.httpProxy = httpProxy;
  }

  /**
   * Returns https proxy if configured, otherwise returns null.
   */
  public static URL getHttpsProxy() {
    return httpsProxy;
  }

  /**
   * Sets the https proxy.
   */
  private static void setHttpsProxy(URL httpsProxy) {
    ProxySettings.httpsProxy = httpsProxy;
  }

  public static String getNonProxyHosts() {
    return nonProxyHosts;
  }

  private static void setNonProxyHosts(String nonProxyHosts) {
    ProxySettings.nonProxyHosts = nonProxyHosts;
  }
}
