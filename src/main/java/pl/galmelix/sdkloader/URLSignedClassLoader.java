package pl.galmelix.sdkloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the SDK classes from the JAR files that SdkLoader has installed and verified.
 */
public class URLSignedClassLoader extends URLClassLoader {

	public URLSignedClassLoader(URL[] urls) {
		super(urls);
	}
}
