/*
 * Holds one special-cell entry read from XML attributes: a type string and a cell index, both set
 * when parsing of the element starts.
 */
package com.valvodex.sudoku.format;

import com.valvodex.generic.format.GenFormatObject;

import org.xml.sax.Attributes;

public class SudFormatSpecialCell extends GenFormatObject {
	private String type = "";
	private int index = -1;
	
	@Override
	public void startParse(Attributes attributes) {
		super.startParse(attributes);
		type = attributes.getValue("type");
		// A missing or non-numeric index attribute makes parseInt throw NumberFormatException.
		index = Integer.parseInt(attributes.getValue("index"));
	}

	public String getType() {
		return type;
	}

	public int getIndex() {
		return index;
	}

}
