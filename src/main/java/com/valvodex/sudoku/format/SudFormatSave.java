/*
 * Reads a sudoku save's cell values from SAX events. A source element seen inside data opens a
 * text buffer, and characters calls fill it. When source closes, the text goes to
 * SudFormatData.parseValues, and the resulting list is what getSource returns.
 */
package com.valvodex.sudoku.format;

import com.valvodex.generic.format.GenFormatSave;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;

/**
 * SAX handler for a sudoku's save data: &lt;data&gt;&lt;source&gt;5,-3,0,...&lt;/source&gt;&lt;/data&gt;, the
 * current value of each cell (0 empty, givens negative as in the puzzle data), or
 * &lt;data&gt;&lt;empty/&gt;&lt;/data&gt; when nothing is saved.
 */
public class SudFormatSave extends GenFormatSave {
	/**
	 * Starts as an empty list, so getSource still returns a list when the save is only an empty
	 * element or holds no source.
	 */
	private ArrayList<Integer> source = new ArrayList<Integer>();

	private boolean inData = false;
	/**
	 * Null except between the start and end of a source element, which is how characters tells
	 * whether text belongs to the values.
	 */
	private StringBuilder characters = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Each override hands the event to the base handler before its own handling, so the base
		// sees every element too.
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("data"))
			inData = true;
		else if (inData && qName.equalsIgnoreCase("source"))
			characters = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (qName.equalsIgnoreCase("data")) {
			inData = false;
		} else if (inData && qName.equalsIgnoreCase("source")) {
			// The buffer is dropped after parsing, so any later text outside a source element is
			// ignored.
			source = SudFormatData.parseValues(characters.toString());
			characters = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// A parser may split one element's text over several calls, so the text is appended rather
		// than replaced.
		if (characters != null)
			characters.append(ch, start, length);
	}

	public ArrayList<Integer> getSource() {
		return source;
	}
}
