/*
 * Holds the title, the version read from the jar manifest, the DEBUG flag and helpers that trace
 * each request and response to the redirected console and the log file.
 */
package pl.galmelix.szafirhost;

import pl.galmelix.sdkloader.jar.utils.JarUtils;

public class AppConfig {
	public static final String TITLE = "Szafir Host";
	public static final String VERSION = JarUtils.getManifestAttribute(AppConfig.class, "Implementation-Version");

	/**
	 * Mutable at run time, and App reads it once to decide whether the window starts visible.
	 */
	public static boolean DEBUG = false;

	public static void debugReqInfo(SzafirCmd cmd) {
		debugReqInfo(cmd, null);
	}

	public static void debugReqInfo(SzafirCmd cmd, String additionalInfo) {
		System.out.print("\nEXT->HOST MESSAGE: " + cmd);
		if (additionalInfo != null) {
			System.out.print(", " + additionalInfo);
		}
		System.out.println();
		// Unlike the console line, the log entry also records the full parameter table.
		FileLogger.logInfo(String.format("EXT->HOST MESSAGE [%s]: %s\nparams: %s\n", additionalInfo, cmd, cmd.getParams()));
	}

	public static void debugRespInfo(SzafirCmd cmd, SzafirCmdStatus cmdStatus, String additionalInfo, String response) {
		System.out.print("\nHOST->EXT MESSAGE: " + cmd + "[ " + cmdStatus + " ]");
		if (additionalInfo != null) {
			System.out.print(", " + additionalInfo);
		}
		System.out.println();
		FileLogger.logInfo(String.format("HOST->EXT MESSAGE [%s]: %s [%s]\nresponse: %s\n", additionalInfo, cmd, cmdStatus, response));
	}

}
