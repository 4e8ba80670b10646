package pl.galmelix.szafirhost.natives;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeRequestInput {
	/**
	 * Reads the four-byte native-order length prefix, looping over short reads; returns -1 if the
	 * stream ends first.
	 */
	public static int readNativeRequestLength(InputStream is) throws IOException {		
		int bytesRead = -1;
		int offset = 0;
		byte[] buf = new byte[4];
		while( (bytesRead = is.read(buf, offset, buf.length - offset)) != -1 ) {
			offset += bytesRead;
			if (offset == buf.length) {
				break;
			}
		}
		if (bytesRead < 0) {
			return -1;
		} else {
			return NativeUtils.bytesToInt(buf);	
		}
	}	
	
	public static String readNativeRequestBody(InputStream is, int bodyLength) throws IOException {		
		int bytesRead = -1;
		int bytesTotal = 0;
		
		byte[] buf = new byte[65536];
		ByteArrayOutputStream sb = new ByteArrayOutputStream(buf.length);
		// Reads at most the bytes still owed, so nothing past the body is consumed; returns null
		// if the stream ends first. The bytes are decoded together, so a character split between
		// two reads stays whole.
		while( (bytesRead = is.read(buf, 0, Math.min(buf.length, bodyLength-bytesTotal))) != -1 ) {
			if (bytesRead > 0) {
				bytesTotal += bytesRead;
				sb.write(buf, 0, bytesRead);
			}
			if (bytesTotal >= bodyLength) {
				break;
			}
		}
		if (bytesRead < 0) {
			return null;
		} else {
			return sb.toString("UTF-8");
		}
	}

}
