package pl.galmelix.szafirhost;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.json.Json;
import javax.json.JsonObject;
import javax.swing.AbstractButton;

import pl.galmelix.szafirhost.natives.NativeUtils;

/**
 * Runs the host as App joins it inside the test JVM (one host per JVM), with its stdin and stdout
 * replaced by pipes, so that its windows can be reached through Window.getWindows().
 */
final class InProcessHost {
	private static PipedOutputStream toHost;
	private static final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

	static synchronized void start() throws Exception {
		if (toHost != null) {
			return;
		}
		Preferences.userRoot().node("pl/galmelix").removeNode();
		Preferences.userRoot().flush();
		PipedInputStream stdin = new PipedInputStream(1 << 23);
		toHost = new PipedOutputStream(stdin);
		System.setIn(stdin);
		System.setOut(new PrintStream(new FrameCollector(), true));
		App.main(new String[0]);
		receive();
	}

	static void send(String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		toHost.write(NativeUtils.intToBytes(body.length));
		toHost.write(body);
		toHost.flush();
	}

	static JsonObject receive() throws InterruptedException {
		String frame = frames.poll(60, TimeUnit.SECONDS);
		assertNotNull(frame, "no frame from the host");
		return Json.createReader(new StringReader(frame)).readObject();
	}

	static JsonObject request(String json) throws Exception {
		send(json);
		return receive();
	}

	static boolean noFrameWithin(long millis) throws InterruptedException {
		return frames.poll(millis, TimeUnit.MILLISECONDS) == null;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> condition) throws InterruptedException {
		await(() -> window(type, condition) != null);
		return window(type, condition);
	}

	static <T extends Window> T window(Class<T> type, Predicate<T> condition) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing() && condition.test(type.cast(w))) {
				return type.cast(w);
			}
		}
		return null;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> condition) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && condition.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, condition);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void click(Container root, String text) throws Exception {
		AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
		assertNotNull(button, text);
		EventQueue.invokeAndWait(button::doClick);
	}

	/** Collects what the host writes to stdout and cuts it into frames. */
	private static final class FrameCollector extends OutputStream {
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

		@Override
		public synchronized void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) {
			pending.write(b, off, len);
			byte[] bytes = pending.toByteArray();
			int offset = 0;
			while (bytes.length - offset >= 4) {
				int length = NativeUtils.bytesToInt(Arrays.copyOfRange(bytes, offset, offset + 4));
				if (bytes.length - offset - 4 < length) {
					break;
				}
				frames.add(new String(bytes, offset + 4, length, StandardCharsets.UTF_8));
				offset += 4 + length;
			}
			pending.reset();
			pending.write(bytes, offset, bytes.length - offset);
		}
	}
}
