/*
 * Swing panel where the user enters a license number and starts online verification with the
 * button or Enter. It runs an SQLicenseWorker with itself as the notifier. The worker's completion
 * lands in verifyFinished, which updates the result label and success flag and then forwards to an
 * optional outer notifier. Components are placed with fixed bounds because the layout is null.
 */
package com.sysarex.licenses.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class SQLicPanel extends JPanel implements SQLicPanelNotifier  {

	private JTextField txtLicenseNumber;
	private JLabel lblResult;
	/**
	 * Reset to false when each verification starts and set only by verifyFinished, so getSuccess
	 * reads false while a check is running.
	 */
	private boolean isSuccessful = false;
	private SQLicPanelNotifier notifier = null;
	private JButton btnVerifyLicense;
	
	/**
	 * Create the panel.
	 */
	public SQLicPanel() {
		setBorder(null);
		setBackground(UIManager.getColor("InternalFrame.activeTitleGradient"));
		
		JLabel label = new JLabel();
		label.setBounds(16, 40, 118, 15);
		label.setText("License number");
		label.setFont(new Font("Arial Unicode MS", Font.BOLD, 12));
		
		txtLicenseNumber = new JTextField();
		txtLicenseNumber.setBounds(144, 37, 156, 21);
		txtLicenseNumber.setFont(new Font("Arial Unicode MS", Font.PLAIN, 12));
		
		btnVerifyLicense = new JButton();
		btnVerifyLicense.setFont(new Font("Arial Unicode MS", Font.BOLD, 11));
		btnVerifyLicense.setBounds(310, 36, 118, 23);
		btnVerifyLicense.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				verifyLicenseOnline();
			}
	    });
		
		btnVerifyLicense.setText("Verify license");
		
		setLayout(null);
		
		lblResult = new JLabel("Enter License Number");
		lblResult.setBounds(19, 11, 409, 15);
		lblResult.setHorizontalAlignment(SwingConstants.CENTER);
		lblResult.setForeground(Color.BLACK);
		lblResult.setFont(new Font("Arial Unicode MS", Font.BOLD, 12));
		add(lblResult);
		add(label);
		add(txtLicenseNumber);
		add(btnVerifyLicense);
		
		txtLicenseNumber.addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent e) {}
			
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter on key release starts the same verification as the button.
				if (e.getKeyCode()==KeyEvent.VK_ENTER) {
					verifyLicenseOnline();
				}
			}
			
			@Override
			public void keyPressed(KeyEvent e) {}
		});
	}
	
	/**
	 * Null or empty messages are ignored, so the label keeps its previous text, e.g. an exception
	 * with a null message leaves the label unchanged.
	 */
	public void setError(String msg) {
		if (msg==null || msg.equalsIgnoreCase("")) return;
		lblResult.setText(msg);
		lblResult.setForeground(Color.RED);
		lblResult.setFont(new Font("Arial Unicode MS", Font.BOLD, 12));
		
	}
	
	public void setMessage(String msg) {
		lblResult.setForeground(Color.BLACK);
		lblResult.setFont(new Font("Arial Unicode MS", Font.PLAIN, 12));
		lblResult.setText(msg);
	}
	
	/**
	 * Blank input shows an error without starting a worker. Otherwise the worker runs in the
	 * background, and the result arrives later through verifyFinished.
	 */
	protected void verifyLicenseOnline() {
		try {
			if (txtLicenseNumber.getText().trim().equalsIgnoreCase("")) {
				setError("Please enter valid license number!");
				return;
			}
			isSuccessful = false;
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			setMessage("Verifying license, please wait...");
			
			SQLicenseWorker worker = new SQLicenseWorker(this, txtLicenseNumber.getText());
			worker.execute();
		}
		catch(Exception e) {
			setError(e.getMessage());
		}
		// The cursor is restored right after execute, which returns immediately, not when
		// verification ends.
		setCursor(null);
	}
	
	private void setSuccess(boolean b) {
		isSuccessful = b;
	}

	public boolean getSuccess() {
		return isSuccessful;
	}

	public void setNotifier(SQLicPanelNotifier notifier) {
		this.notifier = notifier;
	}
	
	/**
	 * A null license clears the field.
	 */
	public void setLicense(String license) {
		if (license==null) {
			txtLicenseNumber.setText("");
			return;
		}
		txtLicenseNumber.setText(license);
	}

	public void verifyLicense() {
		verifyLicenseOnline();
	}
	
	public String getLicense() {
		return txtLicenseNumber.getText();
	}
	
	@Override
	public void verifyFinished(Exception exception) {
		if (exception==null) {
			setMessage("License OK");
			setSuccess(true);
			
			if (notifier!=null) {
				notifier.verifyFinished(exception);
			}
			
		}
		else {
			setError("License Verification Failed!");
			setSuccess(false);
			
			if (notifier!=null) {
				notifier.verifyFinished(exception);
			}
		}
	}
	
	public void showVerifyButton(boolean show) {
		btnVerifyLicense.setVisible(show);
	}
}
