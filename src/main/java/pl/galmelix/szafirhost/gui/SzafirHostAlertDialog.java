/*
 * Shows a modal, borderless confirmation dialog that asks the user whether to start the host
 * application from a given calling location. The caller puts the location text in with
 * setLabelDomain, may scale the size with updateSizeOnDpi, and then shows the dialog; because it
 * is modal, that call blocks until a button closes it. Afterwards the caller reads isRunAccepted
 * and isRememberAcceptRun. Accept sets the flag and closes the dialog, Cancel clears both answers
 * and closes it, and any other close leaves runAccepted as it was, which starts as false.
 */
package pl.galmelix.szafirhost.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import pl.galmelix.szafirhost.resources.Res;

public class SzafirHostAlertDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Checkbox for remember run permit settings
	 */
	private JCheckBox chckbxRememberAcceptRun;
	
	/**
	 * Permit state run
	 */
	private boolean runAccepted = false;
	/**
	 * Shared accent colour for the outer border, the Accept button text and the question label.
	 */
	private final Color KIR_BLUE = new Color(39, 50, 140);
	private JLabel lblDomain;
	
	/**
	 * Create the dialog.
	 */
	public SzafirHostAlertDialog() {
		setTitle("Zgoda");
		setPreferredSize(new Dimension(600, 350));
		setMinimumSize(new Dimension(600, 350));
		setUndecorated(true);
		// Modal, so setVisible(true) blocks the caller until the dialog is disposed, and the
		// answer fields are final by the time that call returns.
		setModal(true);
		// The WINDOW_CLOSING events dispatched by both buttons go through this setting and dispose
		// the dialog, which releases the blocked caller; the fields stay readable after dispose.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		JPanel panelOutside = new JPanel();
		panelOutside.setBorder(new LineBorder(KIR_BLUE, 2));
		getContentPane().add(panelOutside);
		panelOutside.setLayout(new BorderLayout(0, 0));
	
		JPanel panelSouth = new JPanel();
		panelSouth.setBorder(new EmptyBorder(8, 8, 8, 8));
		panelOutside.add(panelSouth, BorderLayout.SOUTH);
		panelSouth.setBackground(Color.WHITE);
		panelSouth.setLayout(new BoxLayout(panelSouth, BoxLayout.X_AXIS));
		
		chckbxRememberAcceptRun = new JCheckBox("Zapamiętaj zgodę na uruchamianie");
		// Each font here is derived from the component's current font and made 2 points larger, so
		// it keeps the look and feel's family.
		chckbxRememberAcceptRun.setFont(chckbxRememberAcceptRun.getFont().deriveFont(chckbxRememberAcceptRun.getFont().getSize() + 2f));
		chckbxRememberAcceptRun.setBorder(new LineBorder(Color.LIGHT_GRAY));
		chckbxRememberAcceptRun.setBackground(Color.WHITE);
		panelSouth.add(chckbxRememberAcceptRun);
		
		panelSouth.add(Box.createHorizontalGlue());
		
		JButton btnAccept = new JButton("Uruchom");
		btnAccept.setSelected(true);
		btnAccept.setForeground(KIR_BLUE);
		btnAccept.setBorder(new CompoundBorder(UIManager.getBorder("Button.border"), new EmptyBorder(4, 4, 4, 4)));
		btnAccept.setFont(btnAccept.getFont().deriveFont(btnAccept.getFont().getStyle() | Font.BOLD, btnAccept.getFont().getSize() + 2f));
		btnAccept.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The flag is set before the closing event is dispatched, so the caller already
				// sees true when the modal call returns.
				runAccepted = true;
				dispatchEvent(new WindowEvent(SzafirHostAlertDialog.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		panelSouth.add(btnAccept);
		
		panelSouth.add(Box.createRigidArea(new Dimension(4, 4)));
		
		JButton btnCancel = new JButton("Anuluj");
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				runAccepted = false;
				// Clearing the checkbox means a refusal is never reported as a choice to remember:
				// after Cancel, isRememberAcceptRun returns false whatever the user ticked.
				chckbxRememberAcceptRun.setSelected(false);
				dispatchEvent(new WindowEvent(SzafirHostAlertDialog.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		btnCancel.setFont(btnCancel.getFont().deriveFont(btnCancel.getFont().getSize() + 2f));
		btnCancel.setBorder(new CompoundBorder(UIManager.getBorder("Button.border"), new EmptyBorder(4, 4, 4, 4)));
		panelSouth.add(btnCancel);
		
		JPanel panelCenter = new JPanel();
		panelCenter.setBorder(new MatteBorder(1, 0, 1, 0, new Color(211, 211, 211)));
		panelCenter.setBackground(new Color(245, 245, 245));
		panelOutside.add(panelCenter, BorderLayout.CENTER);
		panelCenter.setLayout(new BoxLayout(panelCenter, BoxLayout.Y_AXIS));
		
		JLabel lblQuestion = new JLabel("Czy chcesz uruchomić aplikację SzafirHost?");
		lblQuestion.setBorder(new EmptyBorder(12, 8, 0, 0));
		panelCenter.add(lblQuestion);
		lblQuestion.setForeground(KIR_BLUE);
		lblQuestion.setFont(lblQuestion.getFont().deriveFont(lblQuestion.getFont().getStyle() | Font.BOLD, lblQuestion.getFont().getSize() + 5f));
		
		Box hBox1 = Box.createHorizontalBox();
		hBox1.setAlignmentX(Component.LEFT_ALIGNMENT);
		panelCenter.add(hBox1);
		
		JLabel lblIssuer = new JLabel("Wystawca:");
		hBox1.add(lblIssuer);
		lblIssuer.setBorder(new EmptyBorder(16, 8, 4, 0));
		lblIssuer.setFont(lblIssuer.getFont().deriveFont(lblIssuer.getFont().getStyle() | Font.BOLD, lblIssuer.getFont().getSize() + 2f));
		
		JLabel lblKir = new JLabel("Przykładowa Spółka");
		lblKir.setFont(lblKir.getFont().deriveFont(lblKir.getFont().getStyle() | Font.BOLD, lblKir.getFont().getSize() + 2f));
		lblKir.setBorder(new EmptyBorder(16, 8, 4, 0));
		hBox1.add(lblKir);
		
		JLabel lblInfo1 = new JLabel("<html>\r\n"
				+ "<p style='margin-bottom: 2'>Strona wykorzystuje komponenty kryptograficzne Przykładowej Spółki, które za pośrednictwem aplikacji <b>SzafirHost</b> dostarczają funkcjonalność podpisu elektronicznego.</p>\r\n"
				+ "</html>");
		lblInfo1.setBorder(new EmptyBorder(0, 8, 0, 0));
		lblInfo1.setFont(lblInfo1.getFont().deriveFont(lblInfo1.getFont().getSize() + 2f));
		panelCenter.add(lblInfo1);
		
		JLabel lblLocation = new JLabel("Lokalizacja wywołania:");
		lblLocation.setBorder(new EmptyBorder(16, 8, 4, 0));
		lblLocation.setFont(lblLocation.getFont().deriveFont(lblLocation.getFont().getStyle() | Font.BOLD, lblLocation.getFont().getSize() + 2f));
		panelCenter.add(lblLocation);
		
		Box hBox2 = Box.createHorizontalBox();
		hBox2.setBackground(Color.WHITE);
		hBox2.setBorder(new EmptyBorder(0, 8, 0, 0));
		hBox2.setAlignmentX(Component.LEFT_ALIGNMENT);
		panelCenter.add(hBox2);
		
		// Initial text, shown until setLabelDomain replaces it with the real calling location.
		lblDomain = new JLabel("http://example-domain.com:8080");
		lblDomain.setBackground(Color.WHITE);
		// JLabel is not opaque by default, so without this the white background would not be
		// painted behind the location text.
		lblDomain.setOpaque(true);
		hBox2.add(lblDomain);
		lblDomain.setForeground(new Color(220, 20, 60));
		lblDomain.setFont(lblDomain.getFont().deriveFont(lblDomain.getFont().getStyle() | Font.BOLD, lblDomain.getFont().getSize() + 4f));
		lblDomain.setBorder(new CompoundBorder(new LineBorder(new Color(255, 0, 0), 2), new EmptyBorder(4, 8, 4, 8)));
		
		JLabel lblInfo2 = new JLabel("<html>\r\n" + 
				"<p>Zezwól na uruchomienie aplikacji tylko jeśli ufasz wskazanej lokalizacji wywołania.</p>\r\n" + 
				"</html>");
		lblInfo2.setBorder(new EmptyBorder(4, 8, 0, 0));
		lblInfo2.setFont(lblInfo2.getFont().deriveFont(lblInfo2.getFont().getSize() + 2f));
		panelCenter.add(lblInfo2);
		
		JPanel panelNorth = new JPanel();
		panelNorth.setBorder(new EmptyBorder(12, 12, 12, 12));
		panelNorth.setBackground(Color.WHITE);
		panelOutside.add(panelNorth, BorderLayout.NORTH);
		panelNorth.setLayout(new BorderLayout(0, 0));
		
		JLabel lblSzafirLogo = new JLabel("");
		// The logo sits in the BorderLayout centre of the header, and the provider label is placed
		// to its east.
		lblSzafirLogo.setIcon(new ImageIcon(Res.getImage("KIR_Szafir_logo_small.png")));
		panelNorth.add(lblSzafirLogo);
		
		JLabel lblWebsite = new JLabel("dostawca.example");
		lblWebsite.setFont(new Font("Arial", lblWebsite.getFont().getStyle() | Font.BOLD, lblWebsite.getFont().getSize() + 2));
		lblWebsite.setVerticalAlignment(SwingConstants.BOTTOM);
		lblWebsite.setForeground(new Color(40, 50, 140));
		panelNorth.add(lblWebsite, BorderLayout.EAST);
	}
	
	/**
	 * Default size is meant for 96 DPI.
	 * For any other screen resolution the size is scaled accordingly.
	 */
	public void updateSizeOnDpi() {
		// Scales from the current minimum size, for example 144 dpi gives a factor of 1.5, so
		// 600x350 becomes 900x525. Calling it twice compounds the scaling (600 becomes 900, then
		// 1350), so call it once, before the dialog is shown.
		int dpi = getToolkit().getScreenResolution();
		if (dpi != 96) {
			float factor = ((float)dpi / 96f);
			
			Dimension minSize = getMinimumSize();
			// The int casts truncate, so fractional pixels are dropped; preferred size is set to
			// the same value so packing and showing use the scaled size.
			minSize = new Dimension((int)(minSize.getWidth() * factor), (int)(minSize.getHeight() * factor));
			
			setMinimumSize(minSize);
			setPreferredSize(minSize);
		}
	}
	
	/**
	 * Set domain for instance e.g: http://example-domain.com:8080
	 * 
	 * @param domain String
	 */
	public void setLabelDomain(String domain) {
		// Replaces the initial text of the location label; it can be called before showing so the
		// user sees the real origin.
		lblDomain.setText(domain);
	}
	
	/**
	 * Reflects the checkbox at the time of the call; after Cancel it is always false because that
	 * handler clears the box.
	 */
	public boolean isRememberAcceptRun() {
		return chckbxRememberAcceptRun.isSelected();
	}
	
	/**
	 * False until Accept is pressed; Cancel sets it back to false.
	 */
	public boolean isRunAccepted() {
		return runAccepted;
	}
}
