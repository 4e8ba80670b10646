/*
 * Converts an int to and from four bytes in the machine's native byte order, the order in which
 * the length prefix of native messages is read.
 */
package pl.galmelix.szafirhost.natives;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativeUtils {
	public static byte[] intToBytes(int intVal){
		return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(intVal).array();
    }
	
	public static int bytesToInt( byte[] intBuf ){	
		return ByteBuffer.wrap(intBuf).order(ByteOrder.nativeOrder()).getInt();
	}
	
}
