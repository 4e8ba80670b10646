/*
 * Loads resources relative to the Res class and formats byte arrays as lowercase hex. The list
 * loaders pass relative names, so those resources resolve inside this class's package.
 */
package pl.galmelix.sdkloader.versions.res;

import java.io.InputStream;

public class Res {

	public static InputStream load(String res) {
		return Res.class.getResourceAsStream(res);
	}

	public static InputStream loadCList() {
		return load("clist");
	}
	
	public static String toHexString(byte[] byteArray, String byteSeparator) {
		String result = null;
		if (byteArray != null) {
			result = "";
			for (int i = 0; i < byteArray.length; i++) {
				byte b = byteArray[i];
	
				// Adding 256 gives a negative byte its unsigned value, so -1 becomes 255 and
				// prints "ff". Single digits get a leading zero, and the separator goes only
				// between bytes, so {1, -1} with ":" yields "01:ff". Null input returns null; an
				// empty array returns "".
				String value = b >= 0 ? Integer.toHexString(b) : Integer.toHexString(b + 256);
	
				if (value.length() == 2)
					result += value;
				else
					result += ("0" + value);
	
				if (byteSeparator != null && i < byteArray.length - 1)
					result += byteSeparator;
			}
		}
		return result;
	}

	public static InputStream loadHList() {
		return load("hlist");
	}

	public static InputStream loadWList() {
		return load("wlist");
	}
}
