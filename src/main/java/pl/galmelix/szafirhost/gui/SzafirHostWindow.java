/*
 * Provides the console window of the host process, where standard output is shown in a read-only
 * text area and copied to FileLogger. The constructor builds the header, the log area and the
 * bottom bar, and then additionalInit sends the default stdout through StdStreamsManager into
 * TextAreaOutputStream, scales for DPI and hides the test-message panel before pack. The
 * communication thread drives the window through the WindowInterface methods: show or hide the
 * console, toggle the test panel, raise it, or close it. One lock object serializes the stream
 * writes and the Clear button, so clearing never interleaves with an append.
 */
package pl.galmelix.szafirhost.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.text.DefaultCaret;

import pl.galmelix.szafirhost.AppConfig;
import pl.galmelix.szafirhost.FileLogger;
import pl.galmelix.szafirhost.JsonProcessor;
import pl.galmelix.szafirhost.StdStreamsManager;
import pl.galmelix.szafirhost.StdioCommunicationThread;
import pl.galmelix.szafirhost.SzafirCmd;
import pl.galmelix.szafirhost.natives.NativeResponseOutput;
import pl.galmelix.szafirhost.resources.Res;

public class SzafirHostWindow extends JFrame implements StdioCommunicationThread.WindowInterface {
	private static final long serialVersionUID = 1L;

	private final transient StdStreamsManager stdStreamsManager;
	private JTextArea textArea;
	private JTextField textField;
	private JPanel panelBottom;
	private JPanel panelTestMsg;
	/**
	 * Monitor shared by the Clear handler and both TextAreaOutputStream.write methods; any new
	 * code that touches textArea should hold it too.
	 */
	private final Object lock = new Object[0];
	
	public SzafirHostWindow(StdStreamsManager stdStreamsManager, String title) {
		super(title);
		
		this.stdStreamsManager = stdStreamsManager;
		
		setMinimumSize(new Dimension(400, 350));
		setPreferredSize(new Dimension(400, 350));
		
		Image img = new ImageIcon(Res.getImage("szafirsdk-icon64.png")).getImage();
		setIconImage(img);
		// Showing the window, for example from switchConsole, does not take focus away from the
		// user's current window.
		setAutoRequestFocus(false);
		// Closing this frame ends the JVM, and that includes close(), which dispatches a
		// WINDOW_CLOSING event.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
			}
		});
		
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(12, 12, 12, 12));
		panel.setBackground(Color.WHITE);
		getContentPane().add(panel, BorderLayout.NORTH);
		panel.setLayout(new BorderLayout(0, 0));
		
		JLabel lblSzafirLogo = new JLabel("");
		panel.add(lblSzafirLogo, BorderLayout.WEST);
		lblSzafirLogo.setHorizontalAlignment(SwingConstants.CENTER);
		lblSzafirLogo.setIcon(new ImageIcon(Res.getImage("KIR_Szafir_logo_small.png")));
		
		JLabel lblWebsite = new JLabel("dostawca.example");
		lblWebsite.setVerticalAlignment(SwingConstants.BOTTOM);
		lblWebsite.setForeground(new Color(40, 50, 140));
		lblWebsite.setFont(new Font("Arial", lblWebsite.getFont().getStyle() | Font.BOLD, lblWebsite.getFont().getSize() + 2));
		panel.add(lblWebsite, BorderLayout.EAST);
		
		panelBottom = new JPanel();
		panelBottom.setBorder(new EmptyBorder(4, 4, 4, 4));
		getContentPane().add(panelBottom, BorderLayout.SOUTH);
		panelBottom.setLayout(new BoxLayout(panelBottom, BoxLayout.X_AXIS));
		
		panelTestMsg = new JPanel();
		panelBottom.add(panelTestMsg);
		panelTestMsg.setLayout(new BoxLayout(panelTestMsg, BoxLayout.X_AXIS));
		
		textField = new JTextField();
		textField.setFont(textField.getFont().deriveFont(textField.getFont().getSize() + 2f));
		panelTestMsg.add(textField);
		
		JButton btnAdd = new JButton("Wyślij");
		panelTestMsg.add(btnAdd);
		btnAdd.setFont(btnAdd.getFont().deriveFont(btnAdd.getFont().getSize() + 2f));
		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				String text = textField.getText();
				// Blank or whitespace-only input sends nothing, but non-blank text is sent
				// untrimmed.
				if (text.trim().length() > 0) {
					// Wraps the text as an OK response to the TEST command, serializes it to JSON
					// bytes, sends it through StdioCommunicationThread and then logs the
					// pretty-printed JSON; if serializing or sending throws an IOException, the
					// stack trace is printed and the message is not logged.
					NativeResponseOutput resp = NativeResponseOutput.ok(SzafirCmd.TEST, text);
					try {
						byte[] json = resp.toJson();
						
						StdioCommunicationThread.sendNativeMessage(SzafirHostWindow.this, json);
						
						AppConfig.debugRespInfo(resp.getCmd(), resp.getCmdStatus(), null, JsonProcessor.pretty(json));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		JButton btnClear = new JButton("Wyczyść");
		btnClear.setFont(btnClear.getFont().deriveFont(btnClear.getFont().getSize() + 2f));
		btnClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				synchronized (lock) {
				  // Done under the lock so a write on another thread cannot append half a chunk
				  // while the text is being cleared.
				  textArea.setText("");
				}
			}
		});
		panelBottom.add(btnClear);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(new MatteBorder(1, 0, 1, 0, new Color(192, 192, 192)));
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		
		textArea = new JTextArea("");
		textArea.setFont(textArea.getFont().deriveFont(textArea.getFont().getSize() + 0f));
		textArea.setBackground(Color.WHITE);
		textArea.setBorder(new EmptyBorder(2, 2, 2, 2));
		textArea.setEditable(false);
		((DefaultCaret)textArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		scrollPane.setViewportView(textArea);
		
		// Must run after textArea and panelTestMsg exist, since it uses both, and before pack so
		// that pack uses the DPI-scaled preferred size.
		additionalInit();
		
		pack();
	}
	
	/**
	 * Scales the window size for screen resolutions other than 96 DPI.
	 */
	private void updateSizeOnDpi() {
		// For example, 120 dpi gives a factor of 1.25, so 400x350 becomes 500x437, with 437.5
		// truncated by the int cast.
		int dpi = getToolkit().getScreenResolution();
		if (dpi != 96) {
			float factor = ((float)dpi / 96f);
			
			Dimension minSize = getMinimumSize();
			minSize = new Dimension((int)(minSize.getWidth() * factor), (int)(minSize.getHeight() * factor));
			
			setMinimumSize(minSize);
			setPreferredSize(minSize);
		}
	}
	
	private void additionalInit() {
		PrintStream textAreaPrintStream = new PrintStream(new TextAreaOutputStream(textArea));
		// From here on, output written through the manager's default stdout lands in the text area
		// and in the file log.
		stdStreamsManager.updateDefaultStdOut(textAreaPrintStream);
		
		updateSizeOnDpi();
		
		// Hidden by default; the communication thread calls swapTestPanel(true) to show the test
		// sender.
		swapTestPanel(false);
	}

	@Override
	public StdStreamsManager getStdStreamsManager() {
		return stdStreamsManager;
	}

	@Override
	public void swapTestPanel(boolean show) {
		panelTestMsg.setVisible(show);
	}

	@Override
	public boolean switchConsole(Boolean show) {
		// A null argument toggles the current visibility; true or false is turned into the
		// opposite "current" state so that setVisible(!isVisible) applies the requested value.
		boolean isVisible = isVisible();
		if (show != null) {
			isVisible = !show;
		}
		
		boolean aot = isAlwaysOnTop();
		// When showing, the window is made always-on-top for a moment so it appears above other
		// windows, then the previous setting is restored. The method returns the resulting
		// visibility.
		if (!isVisible) {
			setAlwaysOnTop(true);
		}
		
		setVisible(!isVisible);
		setAlwaysOnTop(aot);
		
		return isVisible();
	}

	@Override
	public void close() {
		// Goes through the same path as a user close, so EXIT_ON_CLOSE terminates the process.
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}
	
	@Override
	public void szafirToFront() {
		toFront();
	}
	
	/**
	 * Output stream related to JTextArea
	 */
	private class TextAreaOutputStream extends OutputStream {
		private JTextArea textArea;
		
		public TextAreaOutputStream(JTextArea textArea) {
			this.textArea = textArea;
		}

		@Override
		public void write(int b) throws IOException {
			synchronized (lock) {
				// Single-byte writes are widened straight to a char of the same value, so each
				// byte becomes one character.
				String info = String.valueOf((char)b);
				textArea.append(info);
				// Moves the caret to the end after every write so the view stays on the newest
				// output.
				textArea.setCaretPosition(textArea.getDocument().getLength());
				
				// Mirrored inside the lock, so the file receives chunks in the same order as the
				// text area.
				FileLogger.write(info);
			}
		}
		
		@Override
		public void write(byte b[], int off, int len) throws IOException {
			synchronized (lock) {
				// The bytes are decoded with the platform default charset.
				String info = new String(b, off, len);
				textArea.append(info);
				textArea.setCaretPosition(textArea.getDocument().getLength());
				
				FileLogger.write(info);
			}
		}
	}
}
