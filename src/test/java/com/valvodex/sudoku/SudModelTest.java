/*
 * Parses a small puzzle description and saves with SAX into the format handlers, builds a
 * SudModelBoard from them and checks its blocks, special cells, positions and solved state. It
 * also checks the outline and strip geometry helpers with small traced shapes, and that the
 * library's save reader agrees with the board on a save's flags.
 */
package com.valvodex.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.valvodex.generic.GenGraphicUtils;
import com.valvodex.generic.GenInAppPurchaseManager;
import com.valvodex.generic.model.GenModelPosition;
import com.valvodex.sudoku.format.SudFormatData;
import com.valvodex.sudoku.format.SudFormatSave;
import com.valvodex.sudoku.model.SudModelBoard;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/** The model's rules: blocks, sparse lists, a cage's outline, a save's flags. */
@RunWith(RobolectricTestRunner.class)
public class SudModelTest {
    // a 4x4 board: rows, columns, boxes, two diagonals, a chain and one cage; cell 0 is given
    private static final String CAF = "<spzcaf:puzzle xmlns:spzcaf=\"valvodex.com/xsd/puzzle/caf\"><header>"
            + "<code family=\"SumSudoku\" variant=\"6\" model=\"4x4\"/><serialNumber>1</serialNumber><properties>"
            + "<numeric name=\"width\" value=\"4\"/><numeric name=\"height\" value=\"4\"/></properties></header><data>"
            + "<source>-1,2,3,4,3,4,1,2,2,1,4,3,4,3,2,1</source><placement>"
            + "<row>0,1,2,3</row><row>4,5,6,7</row><row>8,9,10,11</row><row>12,13,14,15</row></placement><blocks>"
            + "<block type=\"row\" cells=\"0,1,2,3\"/><block type=\"column\" cells=\"0,4,8,12\"/>"
            + "<block type=\"box\" cells=\"0,1,4,5\"/><block type=\"diagonal\" cells=\"12,9,6,3\"/>"
            + "<block type=\"diagonal\" cells=\"0,5,10,15\"/><block type=\"chain\" cells=\"1,2\" edges=\"1-2\"/>"
            + "<block type=\"sum\" sum=\"10\" cells=\"4,8,9\"/></blocks>"
            + "<specialCells><specialCell type=\"odd\" index=\"6\"/></specialCells></data></spzcaf:puzzle>";

    /**
     * Runs a new SAX parser over the string with the given handler and returns that same handler
     * so the caller can read what it gathered.
     */
    private static <T extends org.xml.sax.helpers.DefaultHandler> T parse(String xml, T handler) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        return handler;
    }

    private static SudModelBoard board(String save) throws Exception {
        SudModelBoard board = new SudModelBoard();
        // init takes the parsed puzzle data first and the parsed save second.
        board.init(parse(CAF, new SudFormatData()), parse(save, new SudFormatSave()));
        return board;
    }

    @Test
    public void blocksByTypeKeepTheirCellsInOrder() throws Exception {
        SudModelBoard board = board("<save><header><flags solved=\"false\"/></header><data><empty/></data></save>");
        // Blocks are grouped by their type attribute: the two diagonals, one sum cage, and an
        // empty result rather than a failure for a type that is not present.
        assertEquals(2, board.getBlocksMap().getBlocksByType("diagonal").size());
        assertEquals(1, board.getBlocksMap().getBlocksByType("sum").size());
        assertTrue(board.getBlocksMap().getBlocksByType("unknown").isEmpty());
        int column = board.getBlocksMap().getBlocksByType("column").iterator().next();
        // A block's cells keep the order they are listed in.
        assertEquals(Arrays.asList(0, 4, 8, 12), board.getBlocksMap().getBlockCellsByIndex(column));
        assertEquals(Arrays.asList(6), new ArrayList<>(board.getSpecialCells()));
        assertEquals(4, board.getRowsCount());
        // Cell 14 on a board 4 wide is 3*4 + 2, which gives the key 3,2.
        assertEquals("3,2", board.getCellPosition(14).mapKey());
    }

    @Test
    public void cageOutlineRunsClockwiseFromItsBottomLeftCorner() {
        // an L: (0,0), (1,0), (1,1); fresh position objects count by value
        List<GenModelPosition> cells = Arrays.asList(new GenModelPosition(0, 0), new GenModelPosition(1, 0),
                new GenModelPosition(1, 1), new GenModelPosition(1, 1));
        // With a cell size of 10 and an offset of (1,1) the grid lines fall at 1, 11 and 21; the
        // repeated (1,1) adds no corner, so the L has six corners.
        List<PointF> outline = GenGraphicUtils.getPolygonsOutline(cells, 10, new PointF(1, 1)).get(0);
        float[][] corners = {{1, 21}, {1, 1}, {11, 1}, {11, 11}, {21, 11}, {21, 21}};
        assertEquals(corners.length, outline.size());
        for (int i = 0; i < corners.length; i++) assertPoint(corners[i][0], corners[i][1], outline.get(i));

        // the alternative outline lies inside the cells (0.08 of a cell), same corners
        List<PointF> inner = GenGraphicUtils.getPolygonsOutlineAlt(cells, 10, new PointF(1, 1)).get(0);
        // The alternative outline is inset by 0.08 × 10 = 0.8: (1,21) becomes (1.8,20.2) and the
        // inner corner (11,11) becomes (10.2,11.8).
        assertPoint(1.8f, 20.2f, inner.get(0));
        assertPoint(10.2f, 11.8f, inner.get(3));

        // the strip alternates left and right of the way: going up then right, right is inside
        List<PointF> strip = GenGraphicUtils.polygonStripFromPath(
                new ArrayList<>(Arrays.asList(new PointF(0, 10), new PointF(0, 0), new PointF(10, 0))), 2);
        assertPoint(-1, -1, strip.get(2));
        assertPoint(1, 1, strip.get(3));
    }

    private static void assertPoint(float x, float y, PointF point) {
        // Coordinates are compared within 1e-4.
        assertEquals(x, point.x, 1e-4);
        assertEquals(y, point.y, 1e-4);
    }

    @Test
    public void saveFlagsAndValuesMakeTheBoard() throws Exception {
        String empty = "<save><header><flags solved=\"false\"/></header><data><empty/></data></save>";
        // Cell 0 is a given and keeps -1; with an empty save cell 1 reads 0.
        assertEquals(-1, (int) board(empty).getCellCurrent(0));
        assertEquals(0, (int) board(empty).getCellCurrent(1));
        assertFalse(board(empty).getIsSolved());

        String full = "<save><header><time total=\"42\"/><flags solved=\"false\"/></header>"
                + "<data><source>-1,2,3,4,3,4,1,2,2,1,4,3,4,3,2,1</source></data></save>";
        // Values that match the solution make the board solved even though the flag says false.
        assertTrue(board(full).getIsSolved());
        // the library's save reader agrees: time, solved flag, and "N" (nothing saved) for <empty/>
        assertEquals(Arrays.asList("42", "false", "Y"), GenInAppPurchaseManager.saveInfoParser(full));
        assertEquals(Arrays.asList("0", "false", "N"), GenInAppPurchaseManager.saveInfoParser(empty));

        // a solved flag shows the solution whatever the values
        SudModelBoard flagged = board("<save><header><flags solved=\"true\"/></header>"
                + "<data><source>-1,0,0</source></data></save>");
        assertTrue(flagged.getIsSolved());
        // With the solved flag set, cell 3 shows the solution's 4 although the save has only three
        // values.
        assertEquals(4, (int) flagged.getCellCurrent(3));
    }
}
