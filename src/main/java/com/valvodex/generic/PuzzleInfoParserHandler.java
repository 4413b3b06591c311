/*
 * Reads descriptive data for the first spzcaf:puzzle element in a SAX stream. Variant and model
 * come from the header's code element, and width, height, difficulty and dots come from numeric
 * elements inside properties. The puzzle name comes from a text element whose name attribute is
 * name. startElement moves inward through nested flags (puzzle, header, properties, name text) and
 * endElement clears them in reverse, while characters accumulate only while the name text element
 * is open. Values stay in instance fields for the getters to read once parsing ends.
 */
package com.valvodex.generic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PuzzleInfoParserHandler extends DefaultHandler implements GenXmlParser.PuzzleInfoData {

	private String puzzleModel, puzzleVariant, puzzleWidth, puzzleHeight, puzzleDifficulty, puzzleName, puzzleDots;
	private Boolean inProperties, inPuzzleName, searchHeader, searchPuzzle, inPuzzle, inHeader;
	private String characters;

	//---------------------- PuzzleInfoData Implementation ----------------------//

	@Override
	public String getPuzzleSize() {
		// Joins width and height, so 9 and 15 give 9x15; if no numeric width or height was read,
		// both are empty and the result is just x.
		return String.format("%sx%s",puzzleWidth, puzzleHeight);
	}

	@Override
	public String getPuzzleDifficulty() {
		return puzzleDifficulty;
	}

	@Override
	public String getPuzzleVariant() {
		return puzzleVariant;
	}

	@Override
	public String getPuzzleModel() {
		// puzzleModel and puzzleVariant are not set by the constructor, so they stay null until a
		// code element is seen.
		return puzzleModel;
	}

	@Override
	public String getPuzzleName() {
		return puzzleName;
	}

	@Override
	public String getPuzzleDots() {
		return puzzleDots;
	}

	//---------------------- Constructors -------------------------//

	PuzzleInfoParserHandler() {
		searchHeader = searchPuzzle = true;
		inPuzzle = inHeader = inProperties = inPuzzleName = false;
		puzzleWidth = puzzleHeight = puzzleDifficulty = puzzleName = puzzleDots = characters = "";
	}

	//---------------------- Base Overrides -----------------------//

	// Event Handlers
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);


		// searching for puzzle
		if (searchPuzzle){
			// found puzzle
			if (qName.equalsIgnoreCase("spzcaf:puzzle")){
				// searchPuzzle is never set back to true, so after the first puzzle closes later
				// puzzles reach neither branch and are ignored.
				searchPuzzle = false;
				inPuzzle = true;
			}
		} else {
			// found puzzle element, have we found header?
			if (inPuzzle){
				// searching for header
				if (searchHeader){
					// found header
					if (qName.equalsIgnoreCase("header")){
						// Same one-shot pattern: only the first header inside the puzzle is
						// entered, since searchHeader stays false after it closes.
						searchHeader = false;
						inHeader = true;
					}	
				} else {

					// found header element, have we found properties?
					if (inHeader){
						// searching for code, properties, name
						if (qName.equalsIgnoreCase("code")){
							puzzleVariant = attributes.getValue("variant");
							puzzleModel = attributes.getValue("model");
						}		
						if (!inProperties){
							// found properties
							if (qName.equalsIgnoreCase("properties")){
								inProperties = true;
							}	
						} else {
							//found properties element, searching for width, height, difficulty, name
							if (qName.equalsIgnoreCase("numeric")){
								final String name = attributes.getValue("name");
								final String nmVal = attributes.getValue("value");
								// found width value
								if (name.equalsIgnoreCase("width"))
									puzzleWidth = nmVal; 
								// found height value
								if (name.equalsIgnoreCase("height"))
									puzzleHeight = nmVal; 
								// found difficulty value
								if (name.equalsIgnoreCase("difficulty"))
									puzzleDifficulty = nmVal;
								// found dots value
								if (name.equalsIgnoreCase("dots"))
									puzzleDots = nmVal;	
							}
							if (qName.equalsIgnoreCase("text")){
								// found name
								if (attributes.getValue("name").equalsIgnoreCase("name"))
									inPuzzleName = true;
							}
						}
					}
				}
			} 
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (inPuzzle){
			// end of puzzle element, stop
			if (qName.equalsIgnoreCase("spzcaf:puzzle")){
				inPuzzle = false;
			} else {
				if (inHeader){
					// end of header element, stop
					if (qName.equalsIgnoreCase("header")){
						inHeader = false;
					} else if (inProperties){
						if (qName.equalsIgnoreCase("properties")){
							// end of properties element, stop
							inProperties = false;
						} else if (inPuzzleName){
							// end of name text element, stop
							if (qName.equalsIgnoreCase("text")){
								inPuzzleName = false;
								// The text is taken only when the name text element itself closes;
								// other end tags inside properties leave the capture running.
								puzzleName = characters; 
								characters = "";
							}	
						}
					}
				}
			}	
		}


	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);

		final String newstr =  new String(ch, start, length);

		// Unlike the id handler, chunks are appended unfiltered, so whitespace inside the name
		// element is kept.
		if (inPuzzleName)
			characters += newstr; 

	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();	
	}
}
