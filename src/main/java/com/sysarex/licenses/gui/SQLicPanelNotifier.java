/*
 * Completion callback for license verification: null means success, otherwise it carries the
 * failure's exception.
 */
package com.sysarex.licenses.gui;

public interface SQLicPanelNotifier {
	
	public void verifyFinished(Exception exception);
	
}
