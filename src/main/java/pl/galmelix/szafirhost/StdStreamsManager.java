/*
 * Keeps the real standard output for protocol frames and sends System.out and System.err
 * elsewhere, by default into an in-memory buffer that nothing reads.
 */
package pl.galmelix.szafirhost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

@SuppressWarnings("resource")
public class StdStreamsManager {
	private final PrintStream stdOut;
	private final PrintStream stdErr;

	private PrintStream defaultStdOut;

	public StdStreamsManager() {
		stdOut = System.out;
		stdErr = System.err;
		updateDefaultStdOut(new PrintStream(new ByteArrayOutputStream()));
	}

	public synchronized void updateDefaultStdOut(PrintStream outStream) {
		defaultStdOut = outStream;

		System.setOut(defaultStdOut);
		System.setErr(defaultStdOut);
	}

	public synchronized void writeToStdOut(byte[]... data) throws IOException {
		for (byte[] dataItem: data) {
			stdOut.write(dataItem);
		}
		// A single flush after all chunks sends a length header and its body together.
		stdOut.flush();
	}
}
