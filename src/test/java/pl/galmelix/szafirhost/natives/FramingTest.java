/*
 * Checks that NativeRequestInput rebuilds length-prefixed frames (four bytes from
 * NativeUtils.intToBytes, then the UTF-8 body) from a stream that returns only a few bytes per
 * read. Each frame is read by calling readNativeRequestLength and then readNativeRequestBody with
 * that length, in that order. A stream that ends inside the length or the body must stop reading
 * with -1 or null.
 */
package pl.galmelix.szafirhost.natives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FramingTest {
	/** Hands out at most two bytes a read, as a pipe may. */
	private static InputStream trickle(byte[] data) {
		return new ByteArrayInputStream(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Only the bulk read is capped at two bytes, so a reader that expects one read to
				// fill its buffer gets partial lengths and bodies here.
				return super.read(b, off, Math.min(len, 2));
			}
		};
	}

	private static byte[] frame(String body) {
		// The prefix counts UTF-8 bytes, not chars: in the first test body, 14 chars with ż, ó, ł
		// and ć taking two bytes each give 18 bytes and a 22-byte frame.
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		byte[] frame = new byte[4 + bytes.length];
		System.arraycopy(NativeUtils.intToBytes(bytes.length), 0, frame, 0, 4);
		System.arraycopy(bytes, 0, frame, 4, bytes.length);
		return frame;
	}

	@Test
	void shortReadsStillGiveWholeFramesAndLeaveTheNextOne() throws IOException {
		byte[] first = frame("{\"a\":\"zażółć\"}");
		byte[] second = frame("{}");
		byte[] both = new byte[first.length + second.length];
		System.arraycopy(first, 0, both, 0, first.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		InputStream in = trickle(both);

		int length = NativeRequestInput.readNativeRequestLength(in);
		// 22 - 4 = 18, the byte count of the body.
		assertEquals(first.length - 4, length);
		assertEquals("{\"a\":\"zażółć\"}", NativeRequestInput.readNativeRequestBody(in, length));
		// Reading the second frame straight after the first shows that the body read took exactly
		// length bytes and no more.
		assertEquals("{}", NativeRequestInput.readNativeRequestBody(in, NativeRequestInput.readNativeRequestLength(in)));
		// A stream that ends on a frame boundary gives -1.
		assertEquals(-1, NativeRequestInput.readNativeRequestLength(in));
	}

	@Test
	void streamEndingInsideLengthOrBodyEndsReading() throws IOException {
		// Three of the four length bytes, then end of stream.
		assertEquals(-1, NativeRequestInput.readNativeRequestLength(trickle(new byte[] { 1, 0, 0 })));
		InputStream in = trickle(frame("{\"command\":\"test\"}"));
		int length = NativeRequestInput.readNativeRequestLength(in);
		// One byte more than the frame holds makes the body read give null instead of a partial
		// body.
		assertNull(NativeRequestInput.readNativeRequestBody(in, length + 1));
	}
}
