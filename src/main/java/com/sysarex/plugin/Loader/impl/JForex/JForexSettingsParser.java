/*
 * Reads the first two tables of the report body, a summary table and a parameters table, into one
 * settings object with "Timeframe" preset to "unknown". Each row of either table that splits into
 * exactly two ";"-separated cells is stored as a trimmed key/value pair.
 */
package com.sysarex.plugin.Loader.impl.JForex;

import com.sysarex.core.utils.HtmlTableParser;
import com.sysarex.lib.settings.SQSettings;

public class JForexSettingsParser 
{
	public SQSettings parseSettings(String txt) throws Exception
	{
		SQSettings s = new SQSettings();
		
		s.set("Timeframe", "unknown");

		int p1 = -1;
		int p2 = -1;
		
		p1 = txt.indexOf("<table");
		p2 = txt.indexOf("</table>");
		
		if (p1 == -1 || p2 == -1)
			throw new Exception("Cannot find Summary table.");
		
		String settingsTable = txt.substring(p1, p2);
		parseParameterTable(settingsTable, s);
		
		// The search starts at the first table's closing tag, so it finds the second table.
		p1 = txt.indexOf("<table", p2);
		p2 = txt.indexOf("</table>", p1);
		
		if (p1 == -1 || p2 == -1)
			throw new Exception("Cannot find Parameters table.");

		String paramTable = txt.substring(p1, p2);
		parseParameterTable(paramTable, s);
		
		return s;
	}

	private void parseParameterTable(String txt, SQSettings settings) throws Exception
	{
		HtmlTableParser htp = new HtmlTableParser(txt);
		
		String line = null;
    	String[] parts = null;
    	
    	while(htp.hasNextRow())
    	{    
    		line = htp.getNextParsedRow();
    		
    		if (line.equals(""))
    			continue;
    		
    		// Without a limit, split drops trailing empty cells, so a row "Key;" yields one part
    		// and is skipped, as are rows with three or more cells.
    		parts = line.split(";");
    		if (parts.length != 2)
    			continue;
    		
    		settings.set(parts[0].trim(), parts[1].trim());
    	}
	}

}
