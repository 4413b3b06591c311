/*
 * Checks that the shared XML parser turns a volume document into one puzzle id per puzzle, in
 * document order, and reads the next-update attribute from the volume's root element.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The bonus volume's ids, which decide whether the weekly bonus must be downloaded again. */
public class PuzzleIdsParserTest {
    /**
     * Wraps one puzzle in an item element; family and variant are fixed, so only the serial tells
     * the three ids apart.
     */
    private static String puzzle(String serial) {
        return "<item><spzcaf:puzzle><header><code family=\"SumSudoku\" variant=\"6\" model=\"9x9\"/>"
                + "<serialNumber>" + serial + "</serialNumber></header><data/></spzcaf:puzzle></item>";
    }

    @Test
    public void everyPuzzleGivesItsOwnId() throws Exception {
        String volume = "<volume xmlns:spzcaf=\"valvodex.com/xsd/puzzle/caf\" nextUpdateDate=\"2026-12-19T00:00:00Z\">"
                + puzzle("9001") + puzzle("9002") + puzzle("9003") + "</volume>";

        GenXmlParser.PuzzleIdsData data = GenXmlParser.getSharedParser()
                .puzzleIdsParser(new ByteArrayInputStream(volume.getBytes(StandardCharsets.UTF_8)));

        // An id joins the family attribute, the variant and the serial with nothing between them,
        // so variant 6 and serial 9001 give the family followed by 69001.
        assertEquals(Arrays.asList("SumSudoku69001", "SumSudoku69002", "SumSudoku69003"), data.getVolumePuzzleId());
        assertEquals("2026-12-19T00:00:00Z", data.nextUpdateDate());
    }
}
