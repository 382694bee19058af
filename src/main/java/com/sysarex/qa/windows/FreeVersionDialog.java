package com.sysarex.qa.windows;

import com.sysarex.lib.app.MainApp;
import com.sysarex.lib.utils.SQUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Dialog informing about the QuantAnalyzer Free version and its limitations.
 * 
 * 
 */
public class FreeVersionDialog extends JDialog {
	
	public static final Logger Log = LoggerFactory.getLogger( "AboutDialog" );
	public static final int MODE_UPDATE_LICENSE = 30;

	public static final String SQL_ONLINE_LICENSE = "eaa_online_license";
	public static final String SQL_REVERIFY = "reverify";
	
	private final JPanel contentPanel = new JPanel();
	private JButton btnUpdateLicense;
	
	/**
	 * Holds -1 until setMode is called; MODE_UPDATE_LICENSE (30) is the one named value declared
	 * here.
	 */
	public int mode = -1;
	
	public void addErrorMessage(Exception ex) {
	}
	
	/**
	 * Create the dialog.
	 */
	public FreeVersionDialog(Frame parent) {
		
		// TOOLKIT_MODAL blocks input to every window of the same toolkit, not only the parent,
		// while the dialog is visible, and setVisible(true) does not return until the dialog is
		// disposed.
		super(parent, Dialog.ModalityType.TOOLKIT_MODAL);
		
		// The dialog has no title bar or close box, so the Continue button is the only control
		// this class offers for closing it. Swing rejects this call once the window is
		// displayable, so it has to come before the dialog is shown.
		setUndecorated(true);
		
		initComponents();
		
		// Runs after initComponents and without pack, so the window stays 470 by 405 pixels at
		// screen point 100,100 whatever the layout would prefer.
		setBounds(100, 100, 470, 405);
				
	}

	private void initComponents() {
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBackground(Color.WHITE);
		contentPanel.setBorder(new LineBorder(new Color(0, 0, 0)));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		
		// The banner is loaded from the classpath. If the resource is absent, getResource returns
		// null and building the ImageIcon fails.
		JLabel lblImg = new JLabel(new ImageIcon(FreeVersionDialog.class.getResource("/com/sysarex/eaa4/about.png")));
		// The horizontal and vertical groups size this label at PREFERRED_SIZE, so the 450 by 150
		// set here is its fixed size.
		lblImg.setPreferredSize(new Dimension(450, 150));
		
		String versionText = "ExampleVendor Quant Analyzer version " + MainApp.printAppVersion();

		JLabel lblVersion = new JLabel("You are using Quant Analyzer Free version");
		lblVersion.setHorizontalAlignment(SwingConstants.LEFT);
		lblVersion.setFont(new Font("Arial Unicode MS", Font.BOLD, 14));

		JLabel lblcCopyrightEclipse = new JLabel("(c) Copyright ExampleVendor 2019.  All rights reserved.");
		lblcCopyrightEclipse.setHorizontalAlignment(SwingConstants.LEFT);
		lblcCopyrightEclipse.setFont(new Font("Arial Unicode MS", Font.PLAIN, 12));
		
		btnUpdateLicense = new JButton("Get Pro version");
		btnUpdateLicense.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		btnUpdateLicense.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The main application frame, not this dialog, is passed as the parent for the
				// browser call.
				SQUtils.openUrlInDefaultWebBrowser("vendor.example/quantanalyzer/pricing", MainApp.getFrame());	
			}
		});
		
		JButton btnHomepage = new JButton("Homepage");
		btnHomepage.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		btnHomepage.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SQUtils.openUrlInDefaultWebBrowser("vendor.example/quantanalyzer/", MainApp.getFrame());	
			}
		});
		
		JButton btnClose = new JButton("Continue");
		btnClose.setFont(new Font("Arial Unicode MS", Font.PLAIN, 11));
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Disposing frees the window resources and ends the modal block in whatever code
				// showed the dialog.
				dispose();
			}
		});
		
		JTextPane txtpnFreeVersiionLimitations = new JTextPane();
		// The content type must be set before setText; otherwise the markup and the inline style
		// would appear as literal text.
		txtpnFreeVersiionLimitations.setContentType("text/html");
		txtpnFreeVersiionLimitations.setText("<html><head><style>body { font-family: Arial; font-size: 9px;}</style></head><body>Free version limitations:<br/><ul><li><strong>Equity Control</strong> and <strong>Money Management</strong> simulations are limited to 30% of actual trades</li><li><strong>Portfolio Master</strong> is limited to maximum 4 strategies in a portfolio</li></ul>If you need this advanced functionality consider getting a Pro version and help us support QuantAnalyzer development.</body></html>");
		
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		// Each row is its own sequential group inside one leading-aligned parallel group. The
		// three text rows can stretch to Short.MAX_VALUE. Each button is pinned at 140 wide, so
		// the button row needs at least 3 × 140 + 12 plus the unrelated gap and the container
		// gaps.
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(7)
					.addComponent(lblImg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(11, Short.MAX_VALUE))
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblVersion, GroupLayout.DEFAULT_SIZE, 445, Short.MAX_VALUE)
					.addGap(13))
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblcCopyrightEclipse, GroupLayout.DEFAULT_SIZE, 445, Short.MAX_VALUE)
					.addGap(13))
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtpnFreeVersiionLimitations, GroupLayout.DEFAULT_SIZE, 448, Short.MAX_VALUE)
					.addContainerGap())
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(btnHomepage, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
					.addGap(12)
					.addComponent(btnUpdateLicense, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(btnClose, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(16, Short.MAX_VALUE))
		);
		// Rows stack top to bottom. Only the text pane has a maximum of Short.MAX_VALUE, with a
		// preferred height of 119, so any spare height in the 405-pixel window goes to it. The
		// three buttons share one baseline group, so their labels line up.
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(7)
					.addComponent(lblImg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(18)
					.addComponent(lblVersion)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(lblcCopyrightEclipse)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(txtpnFreeVersiionLimitations, GroupLayout.DEFAULT_SIZE, 119, Short.MAX_VALUE)
					.addGap(25)
					.addGroup(gl_contentPanel.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(btnClose)
						.addComponent(btnHomepage)
						.addComponent(btnUpdateLicense))
					.addContainerGap())
		);
		// The GroupLayout was created for contentPanel and must be installed on that same panel,
		// or layout fails at runtime.
		contentPanel.setLayout(gl_contentPanel);
		
	}
	
	protected void btnUpdateLicense() {
	}

	/**
	 * Stores the value as given, with no range check.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
}
