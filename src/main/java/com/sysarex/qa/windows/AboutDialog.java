/*
 * Shows an undecorated, toolkit-modal about box with the version, hardware ID, a license summary
 * and a license entry panel. Each time the dialog becomes visible, windowShown refreshes the
 * summary. If the mode was set to MODE_UPDATE_LICENSE beforehand, it also prefills the license
 * panel; otherwise the panel stays hidden until the Update License button reveals it. The embedded
 * SQLicPanel reports back through verifyFinished. On success that stores or removes the online
 * license setting and closes the dialog; on failure it shows the error in red with a help link.
 * Either way it broadcasts a "LicenseUpdated" change event.
 */
package com.sysarex.qa.windows;

import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.plugins.SQGlobalEvents;
import com.sysarex.lib.utils.SQUtils;
import com.sysarex.licenses.SQLicenser;
import com.sysarex.licenses.gui.SQLicPanel;
import com.sysarex.licenses.gui.SQLicPanelNotifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutDialog extends JDialog implements SQLicPanelNotifier {

	public static final Logger Log = LoggerFactory.getLogger("AboutDialog");

	public static final String SQL_REVERIFY = "reverify";
	/**
	 * Settings key that holds the code of an online license after a successful verification. It is
	 * deleted when the verified license is not an online one.
	 */
	public static final String SQL_ONLINE_LICENSE = "eaa_online_license";

	public static final int MODE_UPDATE_LICENSE = 30;	
	
	private final JPanel contentPanel = new JPanel();

	private JButton btnUpdateLicense;
	private JLabel lblResetLink;
	private SQLicPanel licPanel = new SQLicPanel();
	private JTextArea textArea;
	/**
	 * The default of -1 means plain about display. setMode must be called before the dialog is
	 * shown, because windowShown reads the mode only at that moment.
	 */
	public int mode = -1;
	private JLabel lblH;
	private JTextField lblHardwareID;

	public AboutDialog(Frame parent) {
		// Toolkit modality blocks input to every window of the same toolkit, not only the parent,
		// until the dialog closes.
		super(parent, Dialog.ModalityType.TOOLKIT_MODAL);
		// componentShown fires on every showing, so the license info is refreshed each time the
		// dialog is reopened, not just once at construction.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent evt) {
				windowShown();
			}
		});
		setUndecorated(true);
		initComponents();
		setBounds(100, 100, 470, 490);
		// This must come after initComponents, which creates lblHardwareID.
		lblHardwareID.setText(MainApp.getHardwareID());
	}
	
	protected void windowShown() {
		// The link text is set here, but the link stays hidden until a failed verification makes
		// it visible.
		lblResetLink.setText("Fix license problem");
		showLicenseInfo();
		if (mode == MODE_UPDATE_LICENSE) {
			licPanel.setLicense(MainApp.getLicenseCode());
		} else {
			licPanel.setVisible(false);
		}
	}

	/**
	 * The license panel calls this through the notifier registered in initComponents. A null
	 * exception means verification succeeded.
	 */
	public void verifyFinished(Exception exception) {
		if (exception == null) {
			showLicenseInfo();

			SQLicenser lic = SQLicenser.getInstance();
			// save license code
			if ( lic.isOnlineLicense() ) {
				// Online licenses keep their code in settings. Any other license type removes the
				// key, so an earlier online code does not remain.
				MainApp.getDb().setSetting(SQL_ONLINE_LICENSE, lic.getLicenseCode());
			} else {
				MainApp.getDb().deleteSetting(SQL_ONLINE_LICENSE);
			}

			// The dialog closes only on success, so after a failure the red message and help link
			// stay on screen.
			dispose();
		} else {
			lblResetLink.setVisible(true);
			showErrorMessage(exception);
			if ( exception != null ) {
				AboutDialog.Log.error("Licensing exception", exception);
			}
		}
		// Sent after both outcomes, so listeners are told about failed attempts too.
		SQGlobalEvents.getInstance().callChangeEvent("LicenseUpdated", null);
	}

	private void showLicenseInfo() {
		SQLicenser lic = SQLicenser.getInstance();
		String text = "";

		// An unverified license leaves the text empty, which clears any earlier message.
		if ( lic.licenseVerified() ) {
			text = "License number: "+lic.getLicenseCode() + ", " +"licensed to" + " " + lic.getLicenseOwner();
			if ( lic.isPersonalized() ) {
				text += " - " + lic.getEmail();
			}
			text += "\r\n";
			if ( lic.isItFreeVersion() ) {
				text += "Free version";
			} else {
				text += "Pro version";
			}
		}

		textArea.setText(text);
		// Resets the colour to black because showErrorMessage may have turned it red.
		textArea.setForeground(Color.black);
	}

	/**
	 * Errors passed here are dropped; the user sees errors only through verifyFinished.
	 */
	public void addErrorMessage(Exception e) {
		// do nothing
	}

	public void showErrorMessage(Exception exception) {
		textArea.setText(exception.getMessage());
		textArea.setForeground(Color.red);
	}

	private void initComponents() {
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBackground(Color.WHITE);
		contentPanel.setBorder(new LineBorder(new Color(0, 0, 0)));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		JLabel lblImg = new JLabel(new ImageIcon(AboutDialog.class.getResource("/com/sysarex/eaa4/about.png")));
		lblImg.setPreferredSize(new Dimension(450, 150));

		String version = "Samplesoft Analyzer version "+MainApp.printAppVersion();
		JLabel lblVersion = new JLabel(version);
		lblVersion.setFont(new Font("Arial Unicode MS", Font.BOLD, 12));
		
		JLabel lblcCopyrightEclipse = new JLabel("(c) Copyright Samplesoft 2015.  All rights reserved.");
		lblcCopyrightEclipse.setFont(new Font("Arial Unicode MS", Font.PLAIN, 12));

		btnUpdateLicense = new JButton("Update License");
		btnUpdateLicense.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));

		btnUpdateLicense.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnUpdateLicense();
			}
		});


		textArea = new JTextArea("");
		textArea.setBackground(Color.WHITE);
		textArea.setPreferredSize(new Dimension(400, 33));
		textArea.setMinimumSize(new Dimension(400, 33));
		textArea.setLineWrap(true);
		textArea.setFont(new Font("Arial Unicode MS", Font.BOLD, 12));
		textArea.setEditable(false);
		textArea.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

		licPanel.setBorder(new LineBorder(new Color(51, 153, 255), 2, true));
		// Registers this dialog so the panel's verification result arrives in verifyFinished.
		licPanel.setNotifier(this);

		lblResetLink = new JLabel("Link");
		lblResetLink.setHorizontalAlignment(SwingConstants.CENTER);
		lblResetLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				SQUtils.openUrlInDefaultWebBrowser("www.samplesoft.example/licenses/", MainApp.getFrame());
			}
		});
		lblResetLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblResetLink.setForeground(new Color(0, 0, 153));
		lblResetLink.setFont(new Font("Arial Unicode MS", Font.BOLD, 12));
		// Hidden at start; only a failed verification in verifyFinished shows it.
		lblResetLink.setVisible(false);
		
		lblH = new JLabel("Hardware ID:");
		lblH.setFont(new Font("Arial Unicode MS", Font.PLAIN, 12));
		
		lblHardwareID = new JTextField("N/A");
		lblHardwareID.setEditable(false);
		// A null background and border make the read-only field look like a label while still
		// letting the user select and copy the ID.
		lblHardwareID.setBackground(null);
		lblHardwareID.setBorder(null);
		lblHardwareID.setFont(new Font("Arial Unicode MS", Font.PLAIN, 12));
		
		JButton btnHomepage = new JButton("Homepage");
		btnHomepage.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		btnHomepage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SQUtils.openUrlInDefaultWebBrowser("www.samplesoft.example/analyzer/", MainApp.getFrame());
			}
		});
		
		JButton btnClose = new JButton("Close");
		btnClose.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AboutDialog.this.dispose();
			}
		});

		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(btnHomepage, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
					.addGap(12)
					.addComponent(btnUpdateLicense, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(btnClose, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(16, Short.MAX_VALUE))
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(7)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblResetLink, GroupLayout.DEFAULT_SIZE, 451, Short.MAX_VALUE)
							.addContainerGap())
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
								.addGroup(gl_contentPanel.createSequentialGroup()
									.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
										.addComponent(licPanel, GroupLayout.DEFAULT_SIZE, 454, Short.MAX_VALUE)
										.addGroup(gl_contentPanel.createSequentialGroup()
											.addComponent(lblH, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE)
											.addPreferredGap(ComponentPlacement.RELATED)
											.addComponent(lblHardwareID, GroupLayout.PREFERRED_SIZE, 223, GroupLayout.PREFERRED_SIZE))
										.addComponent(lblVersion, GroupLayout.PREFERRED_SIZE, 387, GroupLayout.PREFERRED_SIZE)
										.addComponent(lblcCopyrightEclipse, GroupLayout.PREFERRED_SIZE, 413, GroupLayout.PREFERRED_SIZE))
									.addPreferredGap(ComponentPlacement.RELATED))
								.addComponent(lblImg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addGap(7))))
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(textArea, GroupLayout.DEFAULT_SIZE, 448, Short.MAX_VALUE)
					.addContainerGap())
		);
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(7)
					.addComponent(lblImg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblVersion)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblcCopyrightEclipse)
					.addGap(4)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblH)
						.addComponent(lblHardwareID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(10)
					.addComponent(textArea, GroupLayout.DEFAULT_SIZE, 77, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblResetLink)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(licPanel, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE)
					.addGap(15)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnClose)
						.addComponent(btnHomepage)
						.addComponent(btnUpdateLicense))
					.addContainerGap())
		);
		contentPanel.setLayout(gl_contentPanel);
	}

	protected void btnUpdateLicense() {
		// Only reveals the license panel; nothing is verified here, and any result reaches this
		// dialog through verifyFinished.
		licPanel.setVisible(true);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
