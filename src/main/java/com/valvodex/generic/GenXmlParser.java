/*
 * Parses the app's XML documents with SAX into read-only result objects. Each public parse method
 * builds a fresh factory, parser and handler, runs the parse to completion on the calling thread,
 * and returns the handler itself typed as one of the nested data interfaces, so each handler class
 * has to implement the interface its method returns. The shared instance keeps no fields, so calls
 * do not affect one another; parse and configuration errors reach the caller as exceptions.
 */
package com.valvodex.generic;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class GenXmlParser {
    public interface VolumeData {
        String getNextUpdateDate();
        ArrayList<String> getPuzzleIds();
        ArrayList<Integer> getPuzzleMasks();
    }

    public interface PuzzleIdsData {
        String nextUpdateDate();
        ArrayList<String> getVolumePuzzleId();
    }

    public interface PuzzleInfoData {
        String getPuzzleName();
        String getPuzzleModel();
        String getPuzzleVariant();
        String getPuzzleDifficulty();
        String getPuzzleSize();
        String getPuzzleDots();
    }

    public interface SaveData {
        String getEmpty();
        String getSolved();
        String getTimeTotal();
    }

    /**
     * Single shared instance; the private constructor keeps callers on getSharedParser.
     */
    private static GenXmlParser shared = new GenXmlParser();
    public static GenXmlParser getSharedParser() { return shared; }
    private GenXmlParser() {
    }

    public VolumeData volumeParser(InputStream mInputStream) throws Exception {
        SAXParserFactory mSAXParserFactory = SAXParserFactory.newInstance();
        SAXParser mSAXParser = mSAXParserFactory.newSAXParser();
        VolumeParserHandler mXMLHandler = new VolumeParserHandler();
        mSAXParser.parse(mInputStream, mXMLHandler);
        return mXMLHandler;
    }

    public PuzzleInfoData puzzleInfoParser(InputStream mInputStream) throws Exception {
        SAXParserFactory mSAXParserFactory = SAXParserFactory.newInstance();
        SAXParser mSAXParser = mSAXParserFactory.newSAXParser();
        PuzzleInfoParserHandler mXMLHandler = new PuzzleInfoParserHandler();
        mSAXParser.parse(mInputStream, mXMLHandler);
        return mXMLHandler;
    }

    public PuzzleIdsData puzzleIdsParser(InputStream mInputStream) throws Exception {
        SAXParserFactory mSAXParserFactory = SAXParserFactory.newInstance();
        SAXParser mSAXParser = mSAXParserFactory.newSAXParser();
        PuzzleIdsParserHandler mXMLHandler = new PuzzleIdsParserHandler();
        mSAXParser.parse(mInputStream, mXMLHandler);
        return mXMLHandler;
    }

    /**
     * Save data arrives as an in-memory string, so it is wrapped in a StringReader inside an
     * InputSource instead of being read from a stream.
     */
    public SaveData saveParser(String mInputString) throws Exception {
        SAXParserFactory mSAXParserFactory = SAXParserFactory.newInstance();
        SAXParser mSAXParser = mSAXParserFactory.newSAXParser();
        SaveHandler mXMLHandler = new SaveHandler();

        Reader reader = new StringReader(mInputString);
        InputSource mInputSource = new InputSource(reader);

        mSAXParser.parse(mInputSource, mXMLHandler);
        return mXMLHandler;
    }
}
