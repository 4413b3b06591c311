/*
 * Reads save-state values from a SAX stream. It takes the total time and the solved flag from the
 * first header, and notes whether an empty element appears after the data element. startElement
 * works through three stages in turn: it finds the header, collects time and flags until data
 * appears, then searches for empty. Results live in static fields that startDocument resets before
 * each parse.
 */
package com.valvodex.generic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class SaveHandler extends DefaultHandler implements GenXmlParser.SaveData {

	private Boolean searchHeader, saveData, startData;

	/**
	 * An absent time total falls back to 0, and an absent solved attribute falls back to false
	 * rather than this empty default.
	 */
	private static String timeTotal="0", solved="";
	private static Boolean empty = false;

	//---------------------- SaveData Implementation ----------------------//


	@Override
	public String getTimeTotal() {
		return timeTotal;
	}

	@Override
	public String getSolved() {
		return solved;
	}

	@Override
	public String getEmpty() {
		// Returns N when an empty element was seen and Y otherwise.
		return ((empty)? "N" : "Y" );
	}

	//---------------------- Constructors -------------------------//

	SaveHandler() {
		searchHeader = true;
		saveData = startData = false;
	}

	//---------------------- Base Overrides -----------------------//

	// Event Handlers
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);


		// Runs before the saveData block, so the data element that sets startData is not itself
		// tested; empty is matched on any later element, not only a direct child.
		if (startData){
            if (qName.equalsIgnoreCase("empty")){
                empty = true;
                startData = false;
            }
		}

		if (saveData){
			if (qName.equalsIgnoreCase("time")){
				String totValue = attributes.getValue("total");
				if (totValue == null)
					timeTotal = "0";
				else
					timeTotal = totValue;
			} else if (qName.equalsIgnoreCase("flags")){
				String solvedVal = attributes.getValue("solved");
				if (solvedVal == null)
					solved = "false";
				else 
					solved = solvedVal;
			} else if (qName.equalsIgnoreCase("data")){
				startData = true;
				saveData = false;
			}
		}

		// searching for header
		if (searchHeader){
			// found header
			if (qName.equalsIgnoreCase("header")){
				saveData = true;
				searchHeader = false;
			}	
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		empty = false;
		timeTotal = "0";
		solved = "";
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();	
		startData = false;
	}
}
