// Stand-in for the web host's AlgoWizard custom blocks: the <CustomBlocks> tree of <Item name>,
// loaded from and saved to CustomBlocks.xml in the settings folder.
package com.sysarex.tradinglib.blocks;

import java.io.File;
import java.nio.file.Files;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sysarex.lib.XMLUtil;
import com.sysarex.lib.constants.SQPaths;

public class CustomBlocks {
	static final Logger Log = LoggerFactory.getLogger("CustomBlocks");
	private static Element xml;

	/** The loaded tree, null until load(). */
	public static synchronized Element get() {
		return xml;
	}

	public static synchronized void load() {
		File f = file();
		xml = new Element("CustomBlocks");
		try {
			if (f.isFile()) {
				xml = XMLUtil.fileToXmlElement(f);
			}
		} catch (Exception e) {
			Log.error("Cannot read " + f, e);
		}
	}

	public static synchronized void save(Element blocks) throws Exception {
		xml = blocks;
		File f = file();
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), XMLUtil.elementToString(blocks));
	}

	public static Element findByName(String name, Element blocks) {
		for (Element b : blocks.getChildren("Item")) {
			if (name.equals(b.getAttributeValue("name"))) {
				return b;
			}
		}
		return null;
	}

	private static File file() {
		return new File(SQPaths.settingsDirPath, "CustomBlocks.xml");
	}
}
