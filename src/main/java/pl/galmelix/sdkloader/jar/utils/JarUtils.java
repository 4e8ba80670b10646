package pl.galmelix.sdkloader.jar.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarUtils {
	public static final String VERSION_ATTRIBUTE = "Implementation-Version";

	/**
	 * The attribute from the manifest of the jar that holds the class; null when the class is not
	 * loaded from a jar or the attribute is missing.
	 */
	public static String getManifestAttribute(Class<?> clazz, String attribute) {
		URL location = clazz.getProtectionDomain().getCodeSource().getLocation();
		try {
			File file = new File(location.toURI());
			if (!file.isFile()) {
				return null;
			}
			return getManifestAttribute(file, attribute);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getJarVersion(File jar) throws IOException {
		return getManifestAttribute(jar, VERSION_ATTRIBUTE);
	}

	private static String getManifestAttribute(File jar, String attribute) throws IOException {
		try (JarFile jarFile = new JarFile(jar)) {
			Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				return null;
			}
			Attributes attributes = manifest.getMainAttributes();
			return attributes.getValue(attribute);
		}
	}
}
