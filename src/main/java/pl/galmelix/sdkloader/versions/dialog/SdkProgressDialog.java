/*
 * Builds a fixed-size, non-resizable Swing dialog with a bold heading, a file-name label and two
 * progress bars, one for the current file and one for the total. Callers update the bars and label
 * through the getters and finish with close. close fires a window-closing event, which
 * DISPOSE_ON_CLOSE turns into disposal. The constructor sets the system look and feel before
 * initComponents creates any component.
 */
package pl.galmelix.sdkloader.versions.dialog;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

public class SdkProgressDialog extends javax.swing.JDialog {

	private static final long serialVersionUID = 4629405698943777327L;
	private javax.swing.JPanel jPanelInfo;
	private javax.swing.JLabel labelFileName;
	private javax.swing.JLabel labelMainText;
	private javax.swing.JProgressBar pbSingleFile;
	private javax.swing.JProgressBar pbTotal;

	/**
	 * Creates new form SdkProgressDialog
	 */
	public SdkProgressDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);

		/** Nazwa okna */
		this.setTitle("Szafir SDK Instalator");

		/** Wyglad okna */
		try {
			// Running this before initComponents lets the new components take on the system look
			// and feel, which then applies across the application; if it fails, the current look
			// and feel stays.
			javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		/** Ustalenie rozmiarow okna */
		this.setPreferredSize(new Dimension(300, 120));

		initComponents();
		// null centres the dialog on the screen; this has to come after pack in initComponents so
		// the final size is known.
		this.setLocationRelativeTo(null); // wysrodkowanie na ekranie
	}

	private void initComponents() {

		jPanelInfo = new javax.swing.JPanel();
		labelMainText = new javax.swing.JLabel();
		labelFileName = new javax.swing.JLabel();
		pbSingleFile = new javax.swing.JProgressBar();
		pbTotal = new javax.swing.JProgressBar();

		// Each 280-pixel bar leaves no room for another component beside it within the 300-pixel
		// width, so the panel and both bars stack in rows.
		getContentPane().setLayout(new FlowLayout());

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);

		// Two rows with zero columns means the column count follows from the number of components,
		// here one label per row.
		jPanelInfo.setLayout(new GridLayout(2, 0, 4, 0));

		labelMainText.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12));
		labelMainText.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		labelMainText.setText("Aktualizacja komponent\u00f3w");
		jPanelInfo.add(labelMainText);

		labelFileName.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		labelFileName.setText("Nazwa pliku");
		jPanelInfo.add(labelFileName);

		getContentPane().add(jPanelInfo);

		pbSingleFile.setPreferredSize(new java.awt.Dimension(280, 18));
		getContentPane().add(pbSingleFile);

		pbTotal.setPreferredSize(new java.awt.Dimension(280, 18));
		getContentPane().add(pbTotal);

		pack();
	}

	public javax.swing.JProgressBar getPBTotal() {
		return pbTotal;
	}

	public javax.swing.JProgressBar getPBSingleFile() {
		return pbSingleFile;
	}

	public javax.swing.JLabel getLabelFileName() {
		return labelFileName;
	}

	/**
	 * Dispatching WINDOW_CLOSING goes through the same path as the user closing the window,
	 * including any window listeners, before the dialog is disposed.
	 */
	public void close() {
		this.dispatchEvent(new java.awt.event.WindowEvent(this, java.awt.event.WindowEvent.WINDOW_CLOSING));
	}
}
