/*
 * Background task that calls SQLicenser's online verification off the event thread. It catches any
 * exception instead of letting it propagate. done then passes that exception to the notifier on
 * the event thread, so null signals success.
 */
package com.sysarex.licenses.gui;

import com.sysarex.licenses.SQLicenser;

import javax.swing.SwingWorker;

public class SQLicenseWorker extends SwingWorker<Boolean, Void> {
	
		private SQLicPanelNotifier notifier;
		private String licenceCode;
		public Exception exception = null;
	
	    public SQLicenseWorker(SQLicPanelNotifier notifier, String license) {
	    	this.notifier = notifier;
	    	this.licenceCode = license;
	    }

	    /*
	     * Main task. Executed in background thread.
	     */
	    @Override
	    protected Boolean doInBackground() throws Exception {
	    	try {
	    		SQLicenser.getInstance().verifyLicenseOnline(licenceCode);
	    	} catch (Exception ex) {
	    		this.exception = ex;
	    	}
			// The result is always true; the outcome travels only through the exception field.
			return true;
	    }

	    /*
	     * Executed in event dispatch thread
	     */
	    @Override
	    public void done() {
	    	notifier.verifyFinished(exception);
	    }
}
