package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a puzzle's save (save.xml, written by the engine): reads the header's solved
 * flag. The game's subclass reads the data part.
 * <pre>
 * &lt;save&gt;&lt;header&gt;&lt;time total="95"/&gt;&lt;flags solved="false"/&gt;&lt;/header&gt;
 *   &lt;data&gt;..&lt;/data&gt;&lt;/save&gt;
 * </pre>
 */
public class GenFormatSave extends DefaultHandler {
	private boolean solved = false;
	private boolean inHeader = false;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("header"))
			inHeader = true;
		else if (inHeader && qName.equalsIgnoreCase("flags"))
			solved = Boolean.parseBoolean(attributes.getValue("solved"));
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (qName.equalsIgnoreCase("header"))
			inHeader = false;
	}

	public boolean isSolved() {
		return solved;
	}
}
