/*
 * Walks a SAX event stream to build a list of puzzle ids and read the volume's next update date.
 * startElement advances a chain of flags: first volume, then spzcaf:puzzle, then header. Inside
 * the header, the code element supplies family and variant, and serialNumber turns on text
 * capture. endElement stores the captured serial and, when a puzzle closes, appends family,
 * variant and serial joined together. Results sit in static fields shared by every instance, and
 * startDocument empties them at the start of each parse.
 */
package com.valvodex.generic;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PuzzleIdsParserHandler extends DefaultHandler implements GenXmlParser.PuzzleIdsData {

	private String puzzleIdFamily, puzzleIdVariant, puzzleIdSerial;
	private Boolean searchVolume, inCharPuzzleIdSerial, searchPuzzle, searchHeader, searchCode, searchSerialNumber, inPuzzle, inHeader;
	private String characters;

	/**
	 * Static, so all instances share one list; getVolumePuzzleId hands out this same object, whose
	 * contents are cleared when the next parse begins.
	 */
	private static ArrayList<String> puzzleId = new ArrayList<String>(); 
	private static String nextUpdateDate = "";

	//---------------------- PuzzleIdsData Implementation ----------------------//

	@Override
	public ArrayList<String> getVolumePuzzleId() {
		return puzzleId;
	}

	@Override
	public String nextUpdateDate() {
		return nextUpdateDate;
	}

	//---------------------- Constructors -------------------------//

	PuzzleIdsParserHandler() {
		searchVolume = true;
		// Only the volume search starts active; each later flag turns on when the element before
		// it in the chain is met.
		inCharPuzzleIdSerial = searchPuzzle = searchHeader = searchCode = searchSerialNumber = inPuzzle = inHeader = false;
		characters = "";
	}

	//---------------------- Base Overrides -----------------------//

	// Event Handlers
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Tests start at the deepest state reached, so an element is only checked against the
		// stage the parser is currently in.
		if (inPuzzle){
			// found puzzle element, have we found header?
			if (inHeader){
				// searching for code
				if (searchCode){
					// found code element
					if (qName.equalsIgnoreCase("code")){
						puzzleIdFamily = attributes.getValue("family");
						puzzleIdVariant = attributes.getValue("variant");
						searchCode = false;
					}					
				}
				// searching for serial number
				if (searchSerialNumber){
					// found serial number
					if (qName.equalsIgnoreCase("serialNumber")){
						// Text is collected from here until the next end tag of any name, whose
						// handler turns it into the serial.
						inCharPuzzleIdSerial = true;
						searchSerialNumber = false;
					}
				}		

			} else {
				// searching for header
				if (searchHeader){
					// found header
					if (qName.equalsIgnoreCase("header")){
						searchHeader = false;
						inHeader = true;
						searchCode = true;
						searchSerialNumber = true;
					}	
				}
			}
		} else {
			// searching for puzzle
			if (searchPuzzle){
				// found puzzle
				if (qName.equalsIgnoreCase("spzcaf:puzzle")){
					searchPuzzle = false;
					searchHeader = true;
					inPuzzle = true;
				}
			} else {
				// After a puzzle closes, both searchPuzzle and searchVolume are true; searchPuzzle
				// is tested first, so later puzzles are picked up without another volume element.
				if (searchVolume){
					// Found volume element
					if (qName.equalsIgnoreCase("volume")){
						String dtStart = attributes.getValue("nextUpdateDate");
						// When the attribute is absent the date keeps its value from
						// startDocument, the empty string.
						if (dtStart != null)
							nextUpdateDate = dtStart;
						searchVolume = false;
						searchPuzzle = true;
					}
				}		
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (inCharPuzzleIdSerial){
			// end puzzleId serial element, stop accepting chars
			puzzleIdSerial = characters;
			inCharPuzzleIdSerial = false;
			characters = "";
		}
		if (inPuzzle){
			if (qName.equalsIgnoreCase("spzcaf:puzzle")){
				// end puzzle element, add the puzzle id so far
				final String puzId = String.format("%s%s%s", puzzleIdFamily, puzzleIdVariant, puzzleIdSerial);
				puzzleId.add(puzId);
				searchVolume = true;
				searchPuzzle = true;
				inPuzzle = inHeader = false;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);

		if (inCharPuzzleIdSerial){
			String newstr =  new String(ch, start, length);
			// A chunk containing a newline, carriage return or tab is dropped whole, which keeps
			// the indentation between tags out of the serial.
			if (newstr.contains("\n") || newstr.contains("\r") || newstr.contains("\t") )
				return;
			characters += newstr; 
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// initialize table and next update date
		puzzleId.clear();
		nextUpdateDate = "";

	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();	
	}
}
