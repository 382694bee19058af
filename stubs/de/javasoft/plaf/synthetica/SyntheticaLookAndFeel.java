// Stand-in for Synthetica's de.javasoft.plaf.synthetica.SyntheticaLookAndFeel (commercial look and feel, served by
// no registry): a plain look and feel built on the JDK's Metal; setFont sets the font of every component type.
package de.javasoft.plaf.synthetica;

import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

public abstract class SyntheticaLookAndFeel extends MetalLookAndFeel {

	public static void setFont(String name, int size) {
		FontUIResource font = new FontUIResource(name, Font.PLAIN, size);
		for (Object key : UIManager.getLookAndFeelDefaults().keySet().toArray()) {
			if (key.toString().endsWith(".font")) {
				UIManager.put(key, font);
			}
		}
	}
}
