/*
 * Extends the header parsing with the data element. It collects cell values and placement rows
 * from element text, and blocks and special cells from element attributes. Flags record whether
 * parsing is inside data and inside placement. A StringBuilder gathers text only between the start
 * and end of a source element or a placement row. The getters return the lists being filled, so
 * read them after the parse completes.
 */
package com.valvodex.sudoku.format;

import com.valvodex.generic.format.GenFormatData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;

/**
 * SAX handler for a sudoku's data part:
 * <pre>
 * &lt;data&gt;
 *   &lt;source&gt;5,-3,...&lt;/source&gt;        each cell's solution value, negative for a given
 *   &lt;placement&gt;&lt;row&gt;0,1,...,8&lt;/row&gt;...&lt;/placement&gt;   cell indices row by row
 *   &lt;blocks&gt;&lt;block type="row" cells="0,1,..."/&gt;...&lt;block type="sum" sum="15" cells="3,4"/&gt;&lt;/blocks&gt;
 *   &lt;specialCells&gt;&lt;specialCell type="odd" index="4"/&gt;&lt;/specialCells&gt;
 * &lt;/data&gt;
 * </pre>
 */
public class SudFormatData extends GenFormatData {
	/**
	 * One solution value per cell, in the order the source text lists them.
	 */
	private ArrayList<Integer> source = new ArrayList<Integer>();
	/**
	 * One list of cell indices per placement row, in document order, so the list index is the row
	 * number.
	 */
	private ArrayList<ArrayList<Integer>> placement = new ArrayList<ArrayList<Integer>>();
	private ArrayList<SudFormatBlock> blocks = new ArrayList<SudFormatBlock>();
	private ArrayList<SudFormatSpecialCell> specialCells = new ArrayList<SudFormatSpecialCell>();

	/**
	 * Elements outside data are left to the header parsing in GenFormatData.
	 */
	private boolean inData = false;
	private boolean inPlacement = false;
	/**
	 * Non-null only inside source or a placement row. SAX may deliver text in several characters
	 * calls, so chunks are appended here and parsed once at the element's end.
	 */
	private StringBuilder characters = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("data")) {
			inData = true;
		} else if (inData) {
			if (qName.equalsIgnoreCase("placement")) {
				inPlacement = true;
			} else if (qName.equalsIgnoreCase("source") || (inPlacement && qName.equalsIgnoreCase("row"))) {
				characters = new StringBuilder();
			} else if (qName.equalsIgnoreCase("block")) {
				SudFormatBlock block = new SudFormatBlock();
				// The block and special cell read everything they need from the start tag's
				// attributes, so they need no end handling.
				block.startParse(attributes);
				blocks.add(block);
			} else if (qName.equalsIgnoreCase("specialCell")) {
				SudFormatSpecialCell specialCell = new SudFormatSpecialCell();
				specialCell.startParse(attributes);
				specialCells.add(specialCell);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// End tags outside data need no work here.
		if (!inData)
			return;
		if (qName.equalsIgnoreCase("data")) {
			inData = false;
		} else if (qName.equalsIgnoreCase("placement")) {
			inPlacement = false;
		} else if (qName.equalsIgnoreCase("source")) {
			// Replaces the list, so the last source element seen is the one kept.
			source = parseValues(characters.toString());
			characters = null;
		} else if (inPlacement && qName.equalsIgnoreCase("row")) {
			placement.add(parseValues(characters.toString()));
			characters = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if (characters != null)
			characters.append(ch, start, length);
	}

	/**
	 * Comma separated integers, for example "5,-3,0".
	 */
	static ArrayList<Integer> parseValues(String text) {
		ArrayList<Integer> values = new ArrayList<Integer>();
		// Example: "5, -3,,0" gives [5, -3, 0]. Blank pieces are skipped, so empty text gives an
		// empty list, and a non-numeric piece throws NumberFormatException.
		for (String value : text.split(",")) {
			if (!value.trim().isEmpty())
				values.add(Integer.parseInt(value.trim()));
		}
		return values;
	}

	public ArrayList<Integer> getSource() {
		return source;
	}

	public ArrayList<ArrayList<Integer>> getPlacement() {
		return placement;
	}

	public ArrayList<SudFormatBlock> getBlocks() {
		return blocks;
	}

	public ArrayList<SudFormatSpecialCell> getSpecialCells() {
		return specialCells;
	}
}
