/*
 * Reads length-prefixed JSON requests from standard input, decodes each into a SzafirCmd and puts
 * it on the shared queue. SWITCH_CONSOLE is the exception: it is applied to the window directly.
 * Before reading, the thread sends an OPEN reply carrying the version. Replies go out through
 * sendNativeMessage, which writes to the real standard output kept by StdStreamsManager. When
 * input ends or reading fails, the thread deletes old temp logs and closes the window.
 */
package pl.galmelix.szafirhost;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;

import pl.galmelix.szafirhost.natives.NativeRequestInput;
import pl.galmelix.szafirhost.natives.NativeResponseOutput;
import pl.galmelix.szafirhost.natives.NativeUtils;

public class StdioCommunicationThread extends Thread {
	private final WindowInterface hostWindow;
	private final BlockingQueue<SzafirCmd> szafirCommandsQueue;

	public interface WindowInterface {
		StdStreamsManager getStdStreamsManager();
		void szafirToFront();
		boolean switchConsole(Boolean show);
		void swapTestPanel(boolean show);
		void close();
	}

	private static StdioCommunicationThread threadInstance = null;

	/**
	 * Only the first call creates and starts the thread, and later calls return it and ignore
	 * their arguments.
	 */
	public static synchronized StdioCommunicationThread startInstance(BlockingQueue<SzafirCmd> szafirCmdsQueue, WindowInterface hostWindow, boolean daemon) {
		if (threadInstance == null) {
			threadInstance = new StdioCommunicationThread(szafirCmdsQueue, hostWindow);
			threadInstance.setDaemon(daemon);
			threadInstance.start();
		}
		return threadInstance;
	}

	private StdioCommunicationThread(BlockingQueue<SzafirCmd> szafirCmdsQueue, WindowInterface hostWindow) {
		this.szafirCommandsQueue = szafirCmdsQueue;
		this.hostWindow = hostWindow;
	    System.out.println("Browser communication thread INIT");
	    FileLogger.logInfo("Browser communication thread INIT");
	}

	// native messaging frame: 4-byte length followed by the message
	public static synchronized void sendNativeMessage(WindowInterface hostWindow, byte[] msgBytes) throws IOException {
		byte[] msgLengthBytes = NativeUtils.intToBytes(msgBytes.length);
		// The class-level lock keeps one message's length and body from being split by another
		// sender's frame.
		hostWindow.getStdStreamsManager().writeToStdOut(msgLengthBytes, msgBytes);
	}

	public static void cleanTempLogs() {
		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		File[] oldLogs = tempDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Matches names such as "szafirhost_123.log", ignoring case.
				return name.toLowerCase().matches("szafirhost_\\d+.(log)");
			}
		});
		for (File f : oldLogs) {
			try {
				f.delete();
			} catch (Throwable ignored) {}
		}
	}

	private static File getLogFile() {
		try {
			File lf = File.createTempFile("szafirhost_", ".log");
			System.out.println("Log file: " + lf.getAbsolutePath());
			return lf;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	@Override
	public void run() {
		System.out.println("Wersja Szafir Host: "+AppConfig.VERSION);
		String dt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		System.out.println("Browser communication thread RUN [" + dt + "]");
		FileLogger.logInfo("Browser communication thread RUN");

		try {
			try {
				sendNativeMessage(hostWindow, NativeResponseOutput.ok(SzafirCmd.OPEN, "VERSION:" + AppConfig.VERSION).toJson());

				InputStream is = System.in;
				while (true) {
					int msgLength = NativeRequestInput.readNativeRequestLength(is);
					// A negative length ends the loop, as does a null body below, and both lead to
					// the cleanup in finally.
					if (msgLength<0) {
						break;
					}
					String msgBody = NativeRequestInput.readNativeRequestBody(is, msgLength);
					if (msgBody==null) {
						break;
					}
					SzafirCmd szCmd = SzafirCmd.decodeCommand(msgBody);
					AppConfig.debugReqInfo(szCmd, "REQ LEN = "+msgLength);

					// Specyficzna obsluga tego polecenia.
					if (szCmd.equals(SzafirCmd.SWITCH_CONSOLE)) {
						hostWindow.switchConsole(null);
					} else {
						// put blocks while the queue holds 100 commands, pausing reading until an
						// entry is taken.
						szafirCommandsQueue.put(szCmd);
					}
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				FileLogger.logException(e);
			} catch (Exception e) {
				// Other failures are logged here and rethrown. An IOException is then printed and
				// logged again by the outer catch, while an unchecked exception leaves run after
				// both finally blocks.
				FileLogger.logException(e);
				throw e;
			} finally {
				cleanTempLogs();
				hostWindow.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			FileLogger.logException(e1);
		} finally {
	    	FileLogger.logInfo("Browser communication thread END");
		}
	}

}
