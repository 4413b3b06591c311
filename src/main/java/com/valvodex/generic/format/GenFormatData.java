package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a puzzle's data (caf): reads the header's code variant and its numeric width
 * and height. The game's subclass reads the data part.
 * <pre>
 * &lt;spzcaf:puzzle&gt;&lt;header&gt;&lt;code family=".." variant="6" model="9x9"/&gt;&lt;serialNumber&gt;..&lt;/serialNumber&gt;
 *   &lt;properties&gt;&lt;numeric name="width" value="9"/&gt;&lt;numeric name="height" value="9"/&gt;
 *   &lt;numeric name="difficulty" value="1"/&gt;&lt;text name="name"&gt;..&lt;/text&gt;&lt;/properties&gt;&lt;/header&gt;
 *   &lt;data&gt;..&lt;/data&gt;&lt;/spzcaf:puzzle&gt;
 * </pre>
 */
public class GenFormatData extends DefaultHandler {
	private String variant = "";
	private int width = 0;
	private int height = 0;
	private boolean inHeader = false;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("header")) {
			inHeader = true;
		} else if (inHeader) {
			if (qName.equalsIgnoreCase("code")) {
				variant = attributes.getValue("variant");
			} else if (qName.equalsIgnoreCase("numeric")) {
				String name = attributes.getValue("name");
				if ("width".equalsIgnoreCase(name))
					width = Integer.parseInt(attributes.getValue("value"));
				else if ("height".equalsIgnoreCase(name))
					height = Integer.parseInt(attributes.getValue("value"));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (qName.equalsIgnoreCase("header"))
			inHeader = false;
	}

	public String getVariant() {
		return variant;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
