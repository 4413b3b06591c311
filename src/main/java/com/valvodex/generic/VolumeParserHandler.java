/*
 * Streams a SAX parse of a volume document, looking first for a volume element, then an item, then
 * an spzcaf:puzzle element. It re-serializes each puzzle element into a standalone XML string,
 * while also pulling out the code attributes, serial number, name and numeric properties. When a
 * puzzle element closes, saveXMLFile hands the string and a GenPuzzleInfo to the shared
 * GenVolumesManager, as a bonus puzzle when the enclosing item supplied a publish start date. The
 * collected ids, masks and next update date live in static fields that startDocument clears, so
 * every instance shares the results of the most recent parse.
 */
package com.valvodex.generic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Start tags are written without their closing ">" so the end handler can still choose "/>" for an
 * empty element; afterStart records whether a tag is still open.
 */
class VolumeParserHandler extends DefaultHandler implements GenXmlParser.VolumeData {

    /**
     * Filled in step with masks, one entry per saved puzzle, so index i of both lists describes
     * the same puzzle.
     */
    private static ArrayList<String> puzzleIdsNew = new ArrayList<String>();
    private static ArrayList<Integer> masks = new ArrayList<Integer>();
    /**
     * Stays empty unless the volume element carries a nextUpdateDate attribute.
     */
    private static String nextUpdateDate = "";
    private String puzzleIdFamily;
    private String puzzleIdSerial;
    private String puzzleIdVariant;
    private String puzzleModel;
    private Boolean addCharFlag = false;
    private Boolean addFlag = false;
    /**
     * Set when text arrives while its start tag is still open, so endElement writes the missing
     * ">" ahead of that text.
     */
    private Boolean addBracketFlag = false;
    private Boolean inCharPuzzleIdSerial = false;
    private Boolean afterStart = false;
    private String puzzleWidth = "";
    private String puzzleHeight = "";
    private String puzzleName = "";
    private String puzzleDifficulty = "";
    private String puzzleDots = "";
    private String publishStopDate = "";
    private String publishStartDate = "";
    /**
     * The outer search runs volume, then item, then puzzle; after each puzzle closes it returns to
     * item, so each item yields at most one puzzle.
     */
    private Boolean searchVolume = true;
    private Boolean searchItem = false;
    private Boolean searchPuzzle = false;
    private Boolean searchHeader = false;
    private Boolean searchData = false;
    private Boolean searchCode = false;
    private Boolean searchSerialNumber = false;
    private Boolean searchProperties = false;
    private Boolean inPuzzle = false;
    private Boolean inHeader = false;
    private Boolean inData = false;
    private Boolean inCharPuzzleName = false;
    private Boolean inProperties = false;
    /**
     * Accumulates the serialized puzzle between startXMLFile and saveXMLFile, which empties it.
     */
    private StringBuilder puzzleString = new StringBuilder();
    /**
     * 2 when the current item is marked iPadOnly, otherwise 3; stored with the puzzle of that
     * item.
     */
    private int mask = 1;
    private Boolean tempPrint = false;

    /**
     * Appended to the spzcaf:puzzle start tag so the extracted document declares the prefix it
     * uses.
     */
    private final String spzcaf = " xmlns:spzcaf=\"valvodex.com/xsd/puzzle/caf\"";

    /**
     * Text gathered across characters callbacks for the current element, flushed and cleared in
     * endElement.
     */
    private String characters = "";

    //Interface methods

    public String getNextUpdateDate(){
        return nextUpdateDate;
    }

    /**
     * Returns the live static list, so a later parse clears and refills what the caller holds.
     */
    public ArrayList<String> getPuzzleIds(){
        return puzzleIdsNew;
    }

    public ArrayList<Integer> getPuzzleMasks(){
        return masks;
    }

    //DefaultHandler methods

    @Override
    public void startElement(String uri, String localName, String tagName, Attributes attributes) throws SAXException{
        super.startElement(uri,localName,tagName,attributes);
        // If the previous start tag is still open, it is closed here before this child begins.
        String myString = addFlag && afterStart ? ">\n" : "";

        myString += "<"+tagName;
        int n = attributes.getLength();
        for (int i = 0; i < n; i++){
            myString += " ";
            myString += attributes.getLocalName(i);
            myString += "=\"";
            myString += attributes.getValue(i);
            myString += "\"";
        }
        afterStart = true;
        if (inPuzzle){
            // Entering data leaves the header, but properties keeps its own flag until its end
            // tag.
            if (searchHeader && tagName.equalsIgnoreCase("header")){
                searchHeader = false;
                inHeader = true;
                inData = false;
                searchCode = searchSerialNumber = searchProperties = true;
            }
            if (searchData && tagName.equalsIgnoreCase("data")){
                searchData = false;
                inData = true;
                inHeader = false;
            }
            if (inHeader){
                // Inside properties, numeric elements give difficulty, width, height and dots from
                // their name/value attributes, and a text element named name marks its text as the
                // puzzle name.
                if (inProperties){
                    if (tagName.equalsIgnoreCase("numeric")){
                        String aName = attributes.getValue("name");
                        String aValue = attributes.getValue("value");
                        if (aName.equalsIgnoreCase("difficulty")){
                            puzzleDifficulty = aValue;
                        }
                        else if(aName.equalsIgnoreCase("width")){
                            puzzleWidth = aValue;
                        }
                        else if(aName.equalsIgnoreCase("height")){
                            puzzleHeight = aValue;
                        }
                        else if (aName.equalsIgnoreCase("dots")){
                            puzzleDots = aValue;
                        }
                    }
                    if (tagName.equalsIgnoreCase("text")){
                        if (attributes.getValue("name").equalsIgnoreCase("name")){
                            inCharPuzzleName = true;
                        }
                    }
                }
                else {
                    // Outside properties, the first code, serialNumber and properties elements of
                    // the header are each taken once, guarded by their search flags.
                    if (searchCode && tagName.equalsIgnoreCase("code")) {
                        puzzleIdFamily = attributes.getValue("family");
                        puzzleIdVariant = attributes.getValue("variant");
                        puzzleModel = attributes.getValue("model");
                        searchCode = false;
                    }
                    if (searchSerialNumber && tagName.equalsIgnoreCase("serialNumber")) {
                        inCharPuzzleIdSerial = true;
                        searchSerialNumber = false;
                    }
                    if (searchProperties && tagName.equalsIgnoreCase("properties")) {
                        inProperties = true;
                        searchProperties = false;
                    }
                }
            }
            else {
                if (inData){

                }
            }
        }
        else{
            if (searchPuzzle){
                // addFlag turns on here, so the puzzle tag is the first one recorded, preceded by
                // the XML declaration and carrying the namespace attribute.
                if (tagName.equalsIgnoreCase("spzcaf:puzzle") ){
                    searchPuzzle = false;
                    searchHeader = searchData = inPuzzle = true;
                    startXMLFile();
                    addFlag = true;
                    myString += spzcaf;
                    afterStart = true;
                }
            }
            else{
                if (searchItem){
                    if (tagName.equalsIgnoreCase("item") ){
                        // Boolean.parseBoolean ignores case and yields false for a missing
                        // attribute, so only "true" in any case selects 2.
                        mask = Boolean.parseBoolean(attributes.getValue("iPadOnly")) ? 2 : 3;
                        searchItem = false;
                        searchPuzzle = true;
                        // Publish dates are read only when the item has more than one attribute;
                        // an absent attribute reads as null, which saveXMLFile treats like an
                        // empty start date.
                        if (n > 1){
                            publishStartDate = attributes.getValue("publishStartDate");
                            publishStopDate = attributes.getValue("publishStopDate");
                        }
                    }
                }
                else {
                    if (searchVolume){
                        if (tagName.equalsIgnoreCase("volume")) {
                            String bString = attributes.getValue("nextUpdateDate");
                            if (bString != null){
                                nextUpdateDate = bString;
                            }
                            searchVolume = false;
                            searchItem = true;
                        }
                    }
                }
            }
        }
        if (addFlag){
            addStringToFile(myString);
        }
    }

    @Override
    public void endElement(String uri, String localName, String tagName) throws SAXException {
        super.endElement(uri, localName, tagName);
        // Buffered text is written only at the element's end, after being assigned to the serial
        // number or name if that element was flagged.
        if (addCharFlag){
            if (inCharPuzzleIdSerial){
                puzzleIdSerial = characters;
                inCharPuzzleIdSerial = false;
            }
            else if (inCharPuzzleName){
                puzzleName = characters;
                inCharPuzzleName = false;
            }
            if (addBracketFlag){
                characters = ">"+characters;
                addBracketFlag = false;
            }
            addStringToFile(characters);
            characters = "";
            addCharFlag = false;
        }
        if (addFlag){
            // A tag still open means the element had no text or children, so, for example, a
            // numeric element with only attributes ends as "/>"; otherwise a full closing tag is
            // written.
            addStringToFile(afterStart?"/>":"</" + tagName + ">");
        }
        // Cleared so a following sibling start tag gets no ">" prefix.
        afterStart = false;
        if (inProperties){
            if (tagName.equalsIgnoreCase("properties")){
                inProperties = false;
            }
        }
        if (addFlag){
            if (tagName.equalsIgnoreCase("spzcaf:puzzle")){
                // The id joins family, variant and serial with no separator, e.g. "A", "B" and
                // "0012" give "AB0012"; a missing part prints as "null".
                saveXMLFile(String.format("%s%s%s",puzzleIdFamily,puzzleIdVariant,puzzleIdSerial) );
                addFlag = false;
                searchItem = true;
                inPuzzle = false;
                tempPrint = false;
            }
        }
    }

    @Override
    public void characters(char[] ca, int start, int length) throws SAXException {
        super.characters(ca, start, length);

        if (addFlag){
            String str = new String(ca, start, length);
            // Chunks holding a newline, carriage return or tab are dropped whole, which discards
            // indentation whitespace between tags.
            if (!str.contains("\n") && !str.contains("\r") && !str.contains("\t")){
                if (afterStart){
                    addBracketFlag = true;
                }
                afterStart = false;
                characters += str;
                addCharFlag = true;
            }
        }
    }

    @Override
    public void startDocument() throws SAXException{
        super.startDocument();
        // Static results are reset at each document start since they outlive the handler instance.
        puzzleIdsNew.clear();
        masks.clear();
        nextUpdateDate = "";
    }

    @Override
    public void endDocument() throws SAXException{
        super.endDocument();
    }

    // Custom methods

    public void addStringToFile(String myString){
        puzzleString.append(myString);
        if (tempPrint) {
            Log.d(myString);
        }
    }

    public void startXMLFile(){
        addStringToFile("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    }

    private void saveXMLFile(String puzzleId){
        // The id and mask are recorded before the manager is called, whichever branch follows.
        puzzleIdsNew.add(puzzleId);
        masks.add(mask);
        String myString = puzzleString.toString();
        GenPuzzleInfo aPuzzleInfo = new GenPuzzleInfo();

        aPuzzleInfo.puzzleId = puzzleId;
        // Width and height join as "WxH", e.g. "10" and "8" give "10x8".
        aPuzzleInfo.puzzleSize = String.format("%sx%s",puzzleWidth,puzzleHeight);
        aPuzzleInfo.mask = mask;
        aPuzzleInfo.puzzleIdVariant = puzzleIdVariant;
        aPuzzleInfo.puzzleModel = puzzleModel;
        aPuzzleInfo.puzzleName = puzzleName;
        aPuzzleInfo.puzzleDifficulty = puzzleDifficulty;
        aPuzzleInfo.puzzleDots = puzzleDots;
        if (publishStartDate == null || publishStartDate.isEmpty()){
            GenVolumesManager.getSharedManager().newPuzzle(myString, aPuzzleInfo);
        }
        else{
            // Dates are read in GMT; a parse failure prints the stack trace and leaves unparsed
            // dates null, so a bad start date leaves both null.
            SimpleDateFormat aFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            aFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date aDate1 = null;
            Date aDate2 = null;
            try {
                aDate1 = aFormatter.parse(publishStartDate);
                aDate2 = aFormatter.parse(publishStopDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            GenVolumesManager.getSharedManager().newBonusPuzzle(myString, aPuzzleInfo, aDate1, aDate2);
            // Cleared so the next puzzle is a regular one unless its item supplies dates again.
            publishStartDate = "";
            publishStopDate = "";
        }
        // Emptied so the next puzzle's string starts with its own XML declaration.
        puzzleString.setLength(0);
    }

}
