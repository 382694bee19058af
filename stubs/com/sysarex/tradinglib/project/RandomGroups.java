// Stand-in for the web host's AlgoWizard random block groups: the <Groups> tree of <Group id name>,
// kept in memory and saved to RandomGroups.xml in the settings folder.
package com.sysarex.tradinglib.project;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sysarex.lib.XMLUtil;
import com.sysarex.lib.constants.SQPaths;

public class RandomGroups {
	static final Logger Log = LoggerFactory.getLogger("RandomGroups");
	private static Element xml;

	public static synchronized Element getXml() {
		if (xml == null) {
			xml = new Element("Groups");
			File f = new File(SQPaths.settingsDirPath, "RandomGroups.xml");
			try {
				if (f.isFile()) {
					xml = XMLUtil.fileToXmlElement(f);
				}
			} catch (Exception e) {
				Log.error("Cannot read " + f, e);
			}
		}
		return xml;
	}

	public static synchronized void save(Element groups) throws Exception {
		xml = groups;
		File f = new File(SQPaths.settingsDirPath, "RandomGroups.xml");
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), XMLUtil.elementToString(groups));
	}

	public static Element findByName(String name, Element groups) {
		for (Element g : groups.getChildren("Group")) {
			if (name.equals(g.getAttributeValue("name"))) {
				return g;
			}
		}
		return null;
	}

	public static Element findByID(String id, List<Element> groups) {
		for (Element g : groups) {
			if (id.equals(g.getAttributeValue("id"))) {
				return g;
			}
		}
		return null;
	}
}
