package pl.galmelix.szafirhost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.galmelix.szafirhost.InProcessHost.await;
import static pl.galmelix.szafirhost.InProcessHost.click;
import static pl.galmelix.szafirhost.InProcessHost.find;
import static pl.galmelix.szafirhost.InProcessHost.noFrameWithin;
import static pl.galmelix.szafirhost.InProcessHost.receive;
import static pl.galmelix.szafirhost.InProcessHost.send;
import static pl.galmelix.szafirhost.InProcessHost.waitForWindow;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.Arrays;

import javax.json.JsonObject;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.galmelix.szafirhost.gui.SzafirHostAlertDialog;
import pl.galmelix.szafirhost.gui.SzafirHostWindow;

class HostWindowIT {
	@BeforeAll
	static void startHost() throws Exception {
		InProcessHost.start();
	}

	@Test
	void switchConsoleTogglesWindowWithoutResponse() throws Exception {
		SzafirHostWindow window = (SzafirHostWindow) Arrays.stream(Window.getWindows())
				.filter(SzafirHostWindow.class::isInstance).findFirst().get();
		boolean shown = window.isVisible();
		send("{\"command\":\"switchConsole\"}");
		await(() -> window.isVisible() != shown);
		send("{\"command\":\"switchConsole\"}");
		await(() -> window.isVisible() == shown);
		assertTrue(noFrameWithin(500));
	}

	@Test
	void testPanelSendsTypedTextAndClearsConsole() throws Exception {
		send("{\"command\":\"load\",\"debug\":true,\"document_base_url\":\"http://127.0.0.1:9/page.html\"}");
		click(waitForWindow(SzafirHostAlertDialog.class, d -> true), "Anuluj");
		click(waitForWindow(JDialog.class, d -> d.getTitle().startsWith("Bład inicjalizacji")), "OK");
		assertEquals("ERROR", receive().getString("status"));

		SzafirHostWindow window = waitForWindow(SzafirHostWindow.class, SzafirHostWindow::isVisible);
		JTextField input = find(window.getContentPane(), JTextField.class, f -> f.isShowing());
		EventQueue.invokeAndWait(() -> input.setText("  "));
		click(window.getContentPane(), "Wyślij");
		assertTrue(noFrameWithin(1000));
		EventQueue.invokeAndWait(() -> input.setText("zażółć"));
		click(window.getContentPane(), "Wyślij");
		JsonObject sent = receive();
		assertEquals("test", sent.getString("command"));
		assertEquals("OK", sent.getString("status"));
		assertEquals("zażółć", sent.getString("result"));

		JTextArea console = find(window.getContentPane(), JTextArea.class, a -> true);
		assertTrue(console.getText().contains("EXT->HOST MESSAGE: load"));
		click(window.getContentPane(), "Wyczyść");
		assertEquals("", console.getText());
	}
}
