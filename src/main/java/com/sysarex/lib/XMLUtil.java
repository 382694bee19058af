package com.sysarex.lib;

import java.io.File;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XMLUtil {

	public static Element fileToXmlElement(File f) throws Exception {
		return new SAXBuilder().build(f).detachRootElement();
	}

	public static String elementToString(Element el) {
		return new XMLOutputter(Format.getPrettyFormat()).outputString(el);
	}

	public static double getDoubleAttr(Element el, String name, double defaultValue) {
		String v = el.getAttributeValue(name);
		return v == null || v.trim().isEmpty() ? defaultValue : Double.parseDouble(v.trim());
	}

	public static byte getByteAttr(Element el, String name, byte defaultValue) {
		String v = el.getAttributeValue(name);
		return v == null || v.trim().isEmpty() ? defaultValue : Byte.parseByte(v.trim());
	}
}
