/*
 * Sets up JVM-wide proxy handling through system properties, the default ProxySelector, the
 * default Authenticator and the default HTTPS socket factory. initProxies chooses one of three
 * sources in a fixed order: proxy properties already present on the VM, explicit proxy URLs from
 * ProxySettings, or platform detection through ProxySearch when neither is set. Every path ends in
 * finalizeProxiesConfig. That method installs a fresh TLS socket factory and builds an
 * authenticator from whatever proxyUser and proxyPassword properties exist at that moment. It then
 * records completion in a system property that isAlreadyConfigured reads. All state is
 * process-global, so each call overwrites what an earlier call installed.
 */
package pl.galmelix.sdk.transport;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.Logger;
import com.github.markusbernhardt.proxy.util.PlatformUtil;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import pl.galmelix.sdk.properties.internal.ProxySettings;

public class ProxyManager {
    private static final String http = "http";
    private static final String https = "https";
    /**
     * Key of a VM-wide flag, stored as the string "true" or "false", so any code in the process
     * can see that configuration already ran.
     */
    private static final String property_alreadyConfigured = "szafirsdk.proxy.alreadyConfigured";

    /**
     * Removes all five proxy properties for the given protocol prefix. A protocol without a proxy
     * URL therefore keeps no host, credentials or exclusion list from an earlier configuration.
     */
    private static void clearProxy(String protocol) {
        for (String property : Arrays.asList(".proxyHost", ".proxyPort", ".proxyUser", ".proxyPassword", ".nonProxyHosts")) {
            System.clearProperty(protocol + property);
        }
    }

    /**
     * Writes each non-null URL's host, port and user info into the protocol's proxy properties and
     * clears the other protocol, then finalizes. At least one URL must be given.
     */
    public static void setUserProxies(URL httpProxy, URL httpsProxy, String nonProxyHosts)
            throws IllegalArgumentException, KeyManagementException, NoSuchAlgorithmException {
        if (httpProxy == null && httpsProxy == null) {
            throw new IllegalArgumentException("Incomplete proxy configuration: httpProxy == null && httpsProxy == null");
        }
        // Drops any earlier authenticator. If neither URL carries a user, initAuthenticator
        // returns early and no authenticator is installed at all.
        Authenticator.setDefault(null);
        // Clearing this key also stops isVMProxyPropertiesDetected from reporting it on a later
        // run.
        System.clearProperty("java.net.useSystemProxies");
        // Exclusions are stored only under the http key, which the JDK's HTTPS handler also reads.
        // A null or blank value clears them.
        setSystemProperty("http.nonProxyHosts", nonProxyHosts);
        if (httpProxy != null) {
            setSystemProperty("http.proxyHost", httpProxy.getHost());
            // A URL without an explicit port reports -1, so the scheme's default is used instead,
            // e.g. an http URL with no port gets 80.
            setSystemProperty("http.proxyPort", String.valueOf((httpProxy.getPort() >= 0) ?
                    httpProxy.getPort() : httpProxy.getDefaultPort()));
            // The limit of 2 keeps colons inside the password: "u:p:q" gives user "u" and password
            // "p:q". Missing user info gives [""], so both user and password properties end up
            // cleared.
            String[] userPassword = (httpProxy.getUserInfo() != null ? httpProxy.getUserInfo() : "").split(":", 2);
            setSystemProperty("http.proxyUser", userPassword[0]);
            setSystemProperty("http.proxyPassword", userPassword.length > 1 ? userPassword[1] : null);
        } else {
            clearProxy(http);
        }
        if (httpsProxy != null) {
            setSystemProperty("https.proxyHost", httpsProxy.getHost());
            setSystemProperty("https.proxyPort", String.valueOf((httpsProxy.getPort() >= 0) ?
                    httpsProxy.getPort() : httpsProxy.getDefaultPort()));
            String[] userPassword = (httpsProxy.getUserInfo() != null ? httpsProxy.getUserInfo() : "").split(":", 2);
            setSystemProperty("https.proxyUser", userPassword[0]);
            setSystemProperty("https.proxyPassword", userPassword.length > 1 ? userPassword[1] : null);
        } else {
            clearProxy(https);
        }
        finalizeProxiesConfig();
    }

    /**
     * Null or whitespace-only values remove the property instead of storing an empty string, so
     * unset settings read back as null.
     */
    private static void setSystemProperty(String property, String value) {
        if (value == null || value.trim().length() == 0) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
    }

    public static boolean isAlreadyConfigured() {
        // The default is "false" when the flag was never set. Boolean.valueOf returns true only
        // for a case-insensitive "true".
        String alreadyConfigured = System.getProperty(property_alreadyConfigured, Boolean.FALSE.toString());
        return Boolean.valueOf(alreadyConfigured);
    }

    public static void setAlreadyConfigured(boolean alreadyConfigured) {
        System.setProperty(property_alreadyConfigured, String.valueOf(alreadyConfigured));
    }

    /**
     * True when any of the three keys holds a non-empty value. After setUserProxies has set a
     * host, a later initProxies call takes the VM-properties branch.
     */
    public static final boolean isVMProxyPropertiesDetected() {
        for (String proxyKey : Arrays.asList("http.proxyHost", "https.proxyHost", "java.net.useSystemProxies")) {
            String proxyVal = System.getProperty(proxyKey);
            if (proxyVal != null && proxyVal.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The completion flag is set last, so it stays unset if socket factory setup throws.
     */
    public static void finalizeProxiesConfig() throws KeyManagementException, NoSuchAlgorithmException {
        initSSL();
        initAuthenticator();
        setAlreadyConfigured(true);
    }

    ////////////////////// AUTODETECT PROXY:

    public enum ProxySearchType {
        DEFAULT, CUSTOM;
    }

    private static void initLogger() {
        Logger.setBackend(new Logger.LogBackEnd() {
            @Override
            public void log(Class<?> clazz, Logger.LogLevel loglevel, String msg, Object... params) {
                // Routes the proxy library's log calls to stdout, with MessageFormat filling the
                // {0}-style placeholders from params.
                System.out.println("PROXY." + clazz.getSimpleName() + ": " + MessageFormat.format(msg, params));
            }
        });
    }

    private static void detectSystemProxies(ProxySearchType proxySearchType)
            throws KeyManagementException, NoSuchAlgorithmException {
        // The logger is installed before searching so that messages from the search itself are
        // printed.
        initLogger();
        switch (proxySearchType) {
            case CUSTOM:
                initCustomProxySearch();
                break;
            case DEFAULT:
            default:
                initDefaultProxySearch();
                break;
        }
        finalizeProxiesConfig();
    }

    private static void initDefaultProxySearch() {
        ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
        ProxySelector.setDefault(proxySearch.getProxySelector());
    }

    /**
     * Adds a fixed list of strategies for the detected platform. Platforms other than Windows and
     * Linux rely on the library's OS default strategy alone.
     */
    private static void initCustomProxySearch() {
        ProxySearch proxySearch = new ProxySearch();
        PlatformUtil.Platform currentPlattform = PlatformUtil.getCurrentPlattform();
        if (currentPlattform == PlatformUtil.Platform.WIN) {
            proxySearch.addStrategy(ProxySearch.Strategy.IE);
            proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
            proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
        } else if (currentPlattform == PlatformUtil.Platform.LINUX) {
            proxySearch.addStrategy(ProxySearch.Strategy.GNOME);
            proxySearch.addStrategy(ProxySearch.Strategy.KDE);
            proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
        } else {
            proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
        }
        ProxySelector.setDefault(proxySearch.getProxySelector());
    }

    /**
     * Falls back to "SSL" only when "TLS" is unavailable. If that also fails, its exception
     * propagates to the caller.
     */
    private static void initSSL() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            System.err.println("TLS error: " + e.getMessage());
            sc = SSLContext.getInstance("SSL");
        }
        // no trust managers given: the server is checked against the platform's trusted certificates
        sc.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    /**
     * Credentials are read from properties at call time, so this must run after they are written.
     * Each protocol falls back to the other's values. For example, with only http.proxyUser=u set,
     * HTTPS proxy requests also authenticate as u. Without any user after the fallback, nothing is
     * installed.
     */
    private static void initAuthenticator() {
        final String _http_proxyUser = System.getProperty("http.proxyUser");
        final String _http_proxyPassword = System.getProperty("http.proxyPassword");
        final String https_proxyUser = System.getProperty("https.proxyUser", _http_proxyUser);
        final String https_proxyPassword = System.getProperty("https.proxyPassword", _http_proxyPassword);
        if (https_proxyUser == null) {
            return;
        }
        final String http_proxyUser = Objects.isNull(_http_proxyUser) ? https_proxyUser : _http_proxyUser;
        final String http_proxyPassword = Objects.isNull(_http_proxyPassword) ? https_proxyPassword : _http_proxyPassword;
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Only proxy challenges are answered, picking credentials by the scheme of the
                // requested URL. Other challenges go to the base class.
                if (getRequestorType() == RequestorType.PROXY) {
                    if ("https".equals(getRequestingURL().getProtocol())) {
                        return new PasswordAuthentication(https_proxyUser, https_proxyPassword.toCharArray());
                    } else {
                        return new PasswordAuthentication(http_proxyUser, http_proxyPassword.toCharArray());
                    }
                } else {
                    return super.getPasswordAuthentication();
                }
            }
        });
    }

    // proxy address for logging, without credentials
    private static String withoutUserInfo(URL proxy) {
        // Leaves out user info so passwords never reach the log, and shows the port only when one
        // is explicit.
        return proxy.getProtocol() + "://" + proxy.getHost() + (proxy.getPort() >= 0 ? ":" + proxy.getPort() : "");
    }

    /**
     * The priority is VM properties first, then explicit ProxySettings URLs, then autodetection
     * when both URLs are null.
     */
    public static void initProxies() throws KeyManagementException, IllegalArgumentException, NoSuchAlgorithmException {
        if (isVMProxyPropertiesDetected()) {
            System.out.println("SET PROXY by VM properties.");
            finalizeProxiesConfig();
        } else if (ProxySettings.getHttpProxy() == null && ProxySettings.getHttpsProxy() == null) {
            // This path always uses the library's default search.
            ProxySearchType searchType = ProxySearchType.DEFAULT;
            System.out.println("SET PROXY by system detect using search type: " + searchType);
            detectSystemProxies(searchType);
        } else {
            System.out.println("SET PROXY by page config parameters:");
            if (ProxySettings.getHttpProxy() != null) {
                System.out.println("HTTP_PROXY: " + withoutUserInfo(ProxySettings.getHttpProxy()));
            }
            if (ProxySettings.getHttpsProxy() != null) {
                System.out.println("HTTPS_PROXY: " + withoutUserInfo(ProxySettings.getHttpsProxy()));
            }
            System.out.println("NON_PROXY_HOSTS: " + ProxySettings.getNonProxyHosts());
            setUserProxies(ProxySettings.getHttpProxy(), ProxySettings.getHttpsProxy(), ProxySettings.getNonProxyHosts());
        }
    }
}
