/*
 * Maps a file name to a native library type by its extension, ignoring case; null or any other
 * ending gives NON_DETERMINED, so "LIBX.SO" yields SO but "libx.so.1" yields NON_DETERMINED.
 */
package pl.galmelix.sdkloader.utils;

public class FileTypeHelper {
	
	public enum FileType { DLL, SO, DYLIB, NON_DETERMINED};
	
	public static FileType getFromFileNameExtension(String fileName) {
		
		if(fileName != null) {
			if(fileName.toLowerCase().endsWith(".dll") ) return FileType.DLL;
			else if(fileName.toLowerCase().endsWith(".so")) return FileType.SO;
			else if(fileName.toLowerCase().endsWith(".dylib")) return FileType.DYLIB;
		}
		
		return FileType.NON_DETERMINED;
	}
}
