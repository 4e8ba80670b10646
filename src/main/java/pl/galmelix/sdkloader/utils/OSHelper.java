/*
 * Classifies the JVM's operating system by substring tests on the lowercased os.name property,
 * which is read once when the class loads. Each is* predicate calls getOS, and an unrecognised
 * name makes getOS return null and every predicate false.
 */
package pl.galmelix.sdkloader.utils;

public class OSHelper {
	 
		private static String OS_NAME = System.getProperty("os.name").toLowerCase();
	 
		public static enum OS {Windows, Mac, Unix, Solaris};
		
		private OSHelper() {
			
		}
		
		public static OS getOS() {
	 
			// The tests run in order and the first match wins, so a name containing "win" is
			// reported as Windows before the later tests are tried.
			if (OS_NAME.indexOf("win") >= 0) return OS.Windows;
			else if (OS_NAME.indexOf("mac") >= 0) return OS.Mac;
			else if (OS_NAME.indexOf("nix") >= 0 || OS_NAME.indexOf("nux") >= 0 ||
	                                    OS_NAME.indexOf("aix") >= 0) return OS.Unix;
	        else if (OS_NAME.indexOf("sunos") >= 0) return OS.Solaris;
			return null;
		}
		
		public static boolean isWindows() {
	 
			return (getOS() == OS.Windows);
	 
		}
	 
		public static boolean isMac() {
	 
			return (getOS() == OS.Mac);
	 
		}
	 
		public static boolean isUnix() {
	 
			return (getOS() == OS.Unix);
	 
		}
	 
		public static boolean isSolaris() {
	 
			return (getOS() == OS.Solaris);
	 
		}
	}
