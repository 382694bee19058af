/*
 * Base for loader option panels: subclasses get the results group in result and must copy their
 * choices into an AdvancedLoadSettings through loadSettings.
 */
package com.sysarex.plugin.Loader;

import com.sysarex.lib.loader.AdvancedLoadSettings;
import com.sysarex.lib.results.SQResultsGroup;

import javax.swing.JPanel;

public abstract class EAALoaderAdvancedPanel extends JPanel
{
	protected SQResultsGroup result;
	
	public EAALoaderAdvancedPanel(SQResultsGroup result)
	{
		this.result= result;
	}
	
	public abstract void loadSettings(AdvancedLoadSettings advancedLoadSettings);
}
