/*
 * Android application class for a sum-sudoku puzzle app. It registers Sudoku-specific activity and
 * fragment classes under the names of their generic base classes, and starts a catalog download
 * after the base initialization. It also answers two per-puzzle queries from the generic layer: a
 * progress fraction and a pair of thumbnail bitmaps. Both queries follow the same path: the puzzle
 * data XML and the save XML are parsed with one SAX parser into SudFormatData and SudFormatSave
 * handlers, and then fed together to SudModelBoard.init. It also seeds three bundled volumes from
 * the app's assets.
 */
package com.valvodex.sudoku;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenGraphicUtils;
import com.valvodex.generic.GenHelpActivity;
import com.valvodex.generic.GenInAppPurchaseManager;
import com.valvodex.generic.GenPuzzleActivity;
import com.valvodex.generic.GenPuzzlesBonusListFragment;
import com.valvodex.generic.GenPuzzlesListFragment;
import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenericApplication;
import com.valvodex.generic.Log;
import com.valvodex.generic.model.GenModelPosition;
import com.valvodex.sudoku.format.SudFormatData;
import com.valvodex.sudoku.format.SudFormatSave;
import com.valvodex.sudoku.model.SudModelBoard;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SudokuApplication extends GenericApplication {

    public SudokuApplication() {
        super();

        // Each entry is keyed by the fully qualified name of a generic class and maps to the
        // Sudoku subclass that stands in for it.
        concreteClasses.put(GenPuzzleActivity.class.getName(), SudPuzzleActivity.class);
        concreteClasses.put(GenSettingsActivity.class.getName(), SudSettingsActivity.class);
        concreteClasses.put(GenHelpActivity.class.getName(), SudHelpActivity.class);
        concreteClasses.put(GenPuzzlesListFragment.class.getName(), SudPuzzlesListFragment.class);
        concreteClasses.put(GenPuzzlesBonusListFragment.class.getName(), SudPuzzlesBonusListFragment.class);
    }

    @Override
    protected void appInitialize() {
        // The base initialization runs first, so the catalog download starts only after the
        // generic setup is done.
        super.appInitialize();
        GenInAppPurchaseManager.getSharedManager().downloadCatalog();
    }

    @Override
    public float calculatePuzzleProgress(String data, String save) {
        // Stays 0 and is returned unchanged when either XML string fails to parse.
        float value = 0.0f;

        SudFormatData dataClass;
        SudFormatSave saveClass;

        SAXParserFactory factory = SAXParserFactory.newInstance();

        try {
            // One parser instance is reused for both documents, one after the other; each parse
            // gets its own fresh handler.
            SAXParser saxParser = factory.newSAXParser();

            InputSource is = new InputSource(new StringReader(data));
            dataClass = new SudFormatData();
            saxParser.parse(is, dataClass);

            is = new InputSource(new StringReader(save));
            saveClass = new SudFormatSave();
            saxParser.parse(is, saveClass);

        } catch (Exception e) {
            // Any failure, whether parser creation or either parse, reports zero progress instead
            // of propagating.
            return value;
        }

        SudModelBoard board = new SudModelBoard();
        // The board combines the puzzle definition with the saved state, so the solved checks
        // below reflect the player's progress.
        board.init(dataClass, saveClass);

        if (board.getIsSolved()) {
            // A fully solved board short-circuits to exactly 1.0 without counting cells.
            return 1.0f;
        } else {
            float totalValuesCount = 0.0f;
            float solvedValuesCount = 0.0f;

            // Only cells whose solution value is positive are counted. For example, 81 such cells
            // with 27 of them solved gives 27 / 81 ≈ 0.333.
            for (int index = 0; index < board.getCellsCount(); index++) {
                int value1 = board.getCellSolution(index);
                if (value1 > 0) {
                    totalValuesCount += 1.0f;
                    if (board.getIsCellSolved(index)) {
                        solvedValuesCount += 1.0f;
                    }
                }
            }

            return solvedValuesCount / totalValuesCount;
        }
    }

    /**
     * Paints one board into the canvas in layers: shaded special cells, dotted diagonals, thin row
     * and column lines, cage outlines, thick box borders, then the current digits. Each later
     * layer overdraws the earlier ones. Grid coordinates are col * cellSize + lineWidth and row *
     * cellSize + lineWidth, so lineWidth shifts the whole board away from the bitmap edge. The
     * variant argument is not read.
     */
    private void drawThumbnail(Canvas canvas, SudModelBoard board, float cellSize, float displayDensity, float lineWidth, String variant, boolean bigThumbnail) {

        //Color def
        int lineGridColor = Color.rgb(216, 216, 216);
        int boxColor = Color.rgb(228, 213, 193);
        int diagColor = Color.rgb(154, 119, 67);

        //Special cell
        Paint specialCellPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        specialCellPaint.setColor(boxColor);
        specialCellPaint.setStyle(Paint.Style.FILL);

        for (Integer index : board.getSpecialCells()) {
            GenModelPosition pos = board.getCellPosition(index);

            PointF cellPoint = new PointF(pos.getCol() * cellSize + lineWidth, pos.getRow() * cellSize + lineWidth);
            Rect R = new Rect();
            // Rounds the float cell rectangle to whole pixels so neighbouring filled cells meet
            // without gaps.
            new RectF(cellPoint.x, cellPoint.y, cellPoint.x + cellSize, cellPoint.y + cellSize).round(R);

            canvas.drawRect(R, specialCellPaint);
        }

        //Diagonals
        final int dotCount = board.getValuesCount() < 9 ? 6 : 5;
        final float cellSpace = cellSize / dotCount;
        final float diagDotRadius = cellSpace * 0.7f;

        Paint diagonalColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        diagonalColorPaint.setColor(diagColor);
        diagonalColorPaint.setStyle(Paint.Style.FILL);

        for (int diagBlockIndex : board.getBlocksMap().getBlocksByType("diagonal")) {
            ArrayList<Integer> diagCells = board.getBlocksMap().getBlockCellsByIndex(diagBlockIndex);

            GenModelPosition diagPosBegin = board.getCellPosition(diagCells.get(0));
            GenModelPosition diagPosEnd = board.getCellPosition(diagCells.get(diagCells.size() - 1));

            // The XOR is true when column and row change in opposite directions between the first
            // and last cell. For example, (row 0, col 8) to (row 8, col 0) gives true XOR false =
            // true, so the dots are laid out as an anti-diagonal.
            boolean bottomToTop = diagPosBegin.getCol() > diagPosEnd.getCol();
            bottomToTop = bottomToTop ^ (diagPosBegin.getRow() > diagPosEnd.getRow());

            for (Integer cellIndex : diagCells) {
                GenModelPosition pos = board.getCellPosition(cellIndex);
                PointF point = new PointF(pos.getCol() * cellSize + lineWidth, pos.getRow() * cellSize + lineWidth);

                // Anti-diagonal dots start near the cell's top-right corner and step left;
                // main-diagonal dots start at the top-left corner and step right. Both step down
                // by cellSpace.
                if (bottomToTop) {
                    point.x += cellSize - cellSpace;
                    point.y += diagDotRadius;
                }

                for (int i = 0; i < dotCount; i++) {
                    canvas.drawCircle((int) point.x, (int) point.y, diagDotRadius / 2.0f, diagonalColorPaint);

                    if (bottomToTop) {
                        point.x -= cellSpace;
                    } else {
                        point.x += cellSpace;
                    }
                    point.y += cellSpace;
                }
            }
        }

        //Draw Grid lines
        Paint linesPaint = new Paint();
        linesPaint.setStyle(Paint.Style.STROKE);
        // Density is divided by 3 and capped at 1. Below density 3, a width under 1 pixel is faked
        // with a 1-pixel stroke in a colour computed from the fraction; for example, density 1.5
        // gives 0.5.
        float gridLineWidth = Math.min(1.0f, displayDensity / 3.0f);
        if (gridLineWidth < 1.0f) {
            linesPaint.setStrokeWidth(1.0f);
            linesPaint.setColor(GenGraphicUtils.makeGrayColorLighter(lineGridColor, gridLineWidth, 200));
        } else {
            linesPaint.setStrokeWidth(gridLineWidth);
            linesPaint.setColor(lineGridColor);
        }

        // Holds the first and last cell of each row block, then of each column block, as
        // consecutive pairs. The loop below relies on this pairing by stepping two at a time.
        ArrayList<GenModelPosition> rowColPoints = new ArrayList<>();
        for (int currentIndex : board.getBlocksMap().getBlocksByType("row")) {
            ArrayList<Integer> blockCells = board.getBlocksMap().getBlockCellsByIndex(currentIndex);

            GenModelPosition first = board.getCellPosition(blockCells.get(0));
            GenModelPosition last = board.getCellPosition(blockCells.get(blockCells.size() - 1));

            rowColPoints.add(first);
            rowColPoints.add(last);
        }
        for (int currentIndex : board.getBlocksMap().getBlocksByType("column")) {
            ArrayList<Integer> blockCells = board.getBlocksMap().getBlockCellsByIndex(currentIndex);

            GenModelPosition first = board.getCellPosition(blockCells.get(0));
            GenModelPosition last = board.getCellPosition(blockCells.get(blockCells.size() - 1));

            rowColPoints.add(first);
            rowColPoints.add(last);
        }

        Path gridPath = new Path();

        for (int i = 0, ics = rowColPoints.size(); i < ics; i += 2) {
            GenModelPosition p1 = rowColPoints.get(i);
            GenModelPosition p2 = rowColPoints.get(i + 1);

            float x1 = p1.getCol() * cellSize + lineWidth;
            float y1 = p1.getRow() * cellSize + lineWidth;

            float x2 = p2.getCol() * cellSize + lineWidth;
            float y2 = p2.getRow() * cellSize + lineWidth;

            // Equal rounded x means the pair spans a column, so the line runs vertically. The far
            // end is pushed by one cell so the line covers the last cell too. A row from col 0 to
            // col 8 spans 9 * cellSize along the row's top edge.
            if (Math.round(x1) == Math.round(x2)) {
                if (y1 < y2) {
                    y2 += cellSize;
                } else {
                    y1 += cellSize;
                }
            } else {
                if (x1 < x2) {
                    x2 += cellSize;
                } else {
                    x1 += cellSize;
                }
            }

            gridPath.moveTo((int) x1, (int) y1);
            gridPath.lineTo((int) x2, (int) y2);
        }

        canvas.drawPath(gridPath, linesPaint);

        //Draw Sum blocks (cages)
        Paint sumLineColorPaint = new Paint();
        sumLineColorPaint.setStyle(Paint.Style.STROKE);
        sumLineColorPaint.setStrokeCap(Paint.Cap.SQUARE);
        sumLineColorPaint.setStrokeJoin(Paint.Join.MITER);

        float polyLineWidth = displayDensity / 2.0f;
        // Stroke width for cage lines. Big thumbnails use 1.5 when getDeviceType() is non-zero and
        // 2.0 otherwise; small ones use 2.5 when it is non-zero and 2.0 otherwise. Above density
        // 2, big adds 2.0 and small adds 1.0. For example, big, device type 0, density 3 gives
        // 4.0.
        float sumLineWidth = bigThumbnail ? GenAppUtils.getDeviceType() != 0 ? 1.5f : 2.0f : GenAppUtils.getDeviceType() != 0 ? 2.5f : 2.0f;
        sumLineWidth += displayDensity > 2.0f ? bigThumbnail ? 2.0f : 1.0f : 0.0f;
        // The stroke width is set here, before the small-thumbnail override below, so that
        // override changes only the strip width passed to polygonStripFromPath, not the drawn
        // stroke.
        sumLineColorPaint.setStrokeWidth(sumLineWidth);
        sumLineColorPaint.setColor(Color.rgb(192, 180, 162));

        final HashSet<Integer> sumBlocks = board.getBlocksMap().getBlocksByType("sum");
        ArrayList<ArrayList<PointF>> outlines = new ArrayList<>(sumBlocks.size());

        // Small thumbnails build the cage outline with a unit-width strip
        if (!bigThumbnail) {
            sumLineWidth = 1.0f;
        }

        for (int sumBlockIndex : sumBlocks) {
            ArrayList<Integer> sumBlockCells = board.getBlocksMap().getBlockCellsByIndex(sumBlockIndex);

            HashSet<GenModelPosition> positions = new HashSet<>(sumBlockCells.size());

            for (int cellIndex : sumBlockCells) {
                positions.add(board.getCellPosition(cellIndex));
            }

            // Only the first outline polygon returned for each cage is used below.
            ArrayList<ArrayList<PointF>> sumLineOutlines = GenGraphicUtils.getPolygonsOutlineAlt(positions, cellSize, new PointF(lineWidth, lineWidth));

            ArrayList<PointF> polyPoints = sumLineOutlines.get(0);
            PointF p0 = polyPoints.get(0);
            // The copy is closed by repeating the first point, and it is made before polyPoints is
            // cleared below. The list returned by the outline call is then reused to hold the
            // result.
            ArrayList<PointF> pA = new ArrayList<>(polyPoints);
            pA.add(polyPoints.get(0));
            ArrayList<PointF> pB = GenGraphicUtils.polygonStripFromPath(pA, sumLineWidth);

            // Keeps every second strip point, starting at index 3 and stopping before the last two
            // entries. The list then gets one closing point at p0, shifted half the strip width
            // right and up.
            int i = 3;
            polyPoints.clear();
            while (i < pB.size() - 2) {
                polyPoints.add(pB.get(i));
                i += 2;
            }

            polyPoints.add(new PointF(p0.x + (sumLineWidth / 2.0f), p0.y - (sumLineWidth / 2.0f)));
            outlines.add(polyPoints);
        }

        for (ArrayList<PointF> outline : outlines) {
            Path lPath = new Path();

            int siz = outline.size();

            // Each edge is added as a separate move-and-line segment. The modulo wraps the last
            // point back to index 0, so the cage outline is closed.
            for (int i = 0; i < siz; i++) {
                PointF p = outline.get(i);
                PointF pNext = outline.get((i + 1) % siz);
                lPath.moveTo((int) p.x, (int) p.y);
                lPath.lineTo((int) pNext.x, (int) pNext.y);
            }
            canvas.drawPath(lPath, sumLineColorPaint);
        }
        //Sum lines end


        //Draw border lines
        Paint borderLinesPaint = new Paint();
        borderLinesPaint.setStyle(Paint.Style.STROKE);

        // Same thin-line treatment as the grid: polyLineWidth is density / 2, so below density 2 a
        // 1-pixel stroke is drawn in a lighter shade of black.
        if (polyLineWidth < 1.0f) {
            borderLinesPaint.setStrokeWidth(1.0f);
            borderLinesPaint.setColor(GenGraphicUtils.makeGrayColorLighter(Color.BLACK, polyLineWidth, 90));
        } else {
            borderLinesPaint.setStrokeWidth(polyLineWidth);
            borderLinesPaint.setColor(Color.BLACK);
        }

        HashSet<Integer> boxBlocks = board.getBlocksMap().getBlocksByType("box");

        Path borderPath = new Path();

        for (Integer boxBlock : boxBlocks) {
            ArrayList<Integer> blockCells = board.getBlocksMap().getBlockCellsByIndex(boxBlock);
            HashSet<GenModelPosition> positions = new HashSet<>(blockCells.size());

            for (int cellIndex : blockCells) {
                positions.add(board.getCellPosition(cellIndex));
            }

            // Uses getPolygonsOutline rather than the Alt variant used for cages. Only the first
            // polygon of each box is traced.
            ArrayList<ArrayList<PointF>> outlinesArray = GenGraphicUtils.getPolygonsOutline(positions, cellSize, new PointF(lineWidth, lineWidth));

            ArrayList<PointF> boxPointsArray = outlinesArray.get(0);
            // Starting at the last point and then visiting every point closes the polygon. All
            // boxes share one path, drawn once after the loop.
            PointF linePoint = boxPointsArray.get(boxPointsArray.size() - 1);
            borderPath.moveTo((int) linePoint.x, (int) linePoint.y);
            for (PointF pointF : boxPointsArray) {
                linePoint = pointF;
                borderPath.lineTo((int) linePoint.x, (int) linePoint.y);
            }
        }
        canvas.drawPath(borderPath, borderLinesPaint);

        //Draw borderlines end

        //Texts
        Typeface numbersFont = Typeface.create("Arial", Typeface.NORMAL);
        Paint textPaint = new Paint();
        textPaint.setTextSize(cellSize * 0.9f);
        textPaint.setTypeface(numbersFont);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setLetterSpacing(-0.04f);

        for (int index = 0; index < board.getCellsCount(); index++) {
            // Zero means an empty cell and is skipped. Negative values are drawn by their absolute
            // value.
            int value = board.getCellCurrent(index);

            if (value != 0) {
                GenModelPosition cellPosition = board.getCellPosition(index);

                Rect cellRect = new Rect();
                // This cell rectangle has no lineWidth offset, unlike the grid and cage geometry
                // above.
                new RectF(cellPosition.getCol() * cellSize, cellPosition.getRow() * cellSize,
                        (cellPosition.getCol() + 1) * cellSize, (cellPosition.getRow() + 1) * cellSize).round(cellRect);
                Rect boundsRect = new Rect();

                String text = String.valueOf(Math.abs(value));

                textPaint.getTextBounds(text, 0, text.length(), boundsRect);
                // Centers the glyph bounds horizontally with a 0.5 px nudge. The baseline is
                // placed at half the cell height plus 1 px plus half the glyph height, which puts
                // the glyph's vertical middle near the cell center.
                float textCenterX = (cellRect.width() / 2.0f + 0.5f) - (boundsRect.width() / 2.0f);
                float textCenterY = (cellRect.height() / 2.0f + 1.0f) + (boundsRect.height() / 2.0f);

                canvas.drawText(text, (int) (cellRect.left + textCenterX), (int) (cellRect.top + textCenterY), textPaint);
            }
        }
        //Texts end
    }

    @Override
    public Bitmap[] generatePuzzleThumbnails(String data_xml, String progress_xml) {

        Bitmap[] bitmaps = new Bitmap[]{null, null};

        SudFormatData dataClass;
        SudFormatSave saveClass;

        SAXParserFactory factory = SAXParserFactory.newInstance();

        try {
            SAXParser saxParser = factory.newSAXParser();

            InputSource inputSource = new InputSource(new StringReader(data_xml));
            dataClass = new SudFormatData();
            saxParser.parse(inputSource, dataClass);

            inputSource = new InputSource(new StringReader(progress_xml));
            saveClass = new SudFormatSave();
            saxParser.parse(inputSource, saveClass);

        } catch (Exception e) {
            return bitmaps;
        }

        final SudModelBoard board = new SudModelBoard();
        board.init(dataClass, saveClass);

        // Works on a copy of the display metrics taken from GenAppUtils, which both sizes and both
        // createBitmap calls then use.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        final float scaledDensity;

        displayMetrics.setTo(GenAppUtils.getDisplayMetrics());
        scaledDensity = displayMetrics.density;

        // The small thumbnail is 44 dp on its longer side. Two pixels are reserved for the 1-pixel
        // lineWidth margin, so at density 2 a 9x9 board gets bitmapSize 88 and cellSize (88 - 2) /
        // 9 ≈ 9.56.
        int bitmapSize = (int) (44.0f * scaledDensity);
        float cellSize = (bitmapSize - 2.0f) / Math.max(board.getColsCount(), board.getRowsCount());

        // The longer dimension takes the full bitmapSize; the shorter one is sized to its cells
        // plus the 2-pixel margin. A 6-column, 9-row board at density 2 gets a width of (int)(6 *
        // 9.56 + 2) = 59.
        int bitmapWidth = (board.getColsCount() >= board.getRowsCount()) ? bitmapSize : (int) ((board.getColsCount() * cellSize) + 2.0f);
        int bitmapHeight = (board.getColsCount() <= board.getRowsCount()) ? bitmapSize : (int) ((board.getRowsCount() * cellSize) + 2.0f);
        // Adds one pixel when the gap to bitmapSize is odd, so both dimensions share bitmapSize's
        // parity. In the example, 59 becomes 60. The gap is never negative here, so the remainder
        // is 0 or 1.
        bitmapWidth += (bitmapSize - bitmapWidth) % 2;
        bitmapHeight += (bitmapSize - bitmapHeight) % 2;

        Bitmap smallBitmap = Bitmap.createBitmap(displayMetrics, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(smallBitmap);
        canvas.drawColor(Color.WHITE);

        drawThumbnail(canvas, board, cellSize, scaledDensity, 1.0f, dataClass.getVariant(), false);

        bitmaps[0] = smallBitmap;

        // The large thumbnail repeats the same sizing with the library-provided large size in dp,
        // and passes bigThumbnail true so cage strokes use the big-thumbnail widths.
        bitmapSize = (int) (GenGraphicUtils.getPuzzleLargeThumbnailSize() * scaledDensity);
        cellSize = (bitmapSize - 2.0f) / Math.max(board.getColsCount(), board.getRowsCount());

        bitmapWidth = (board.getColsCount() >= board.getRowsCount()) ? bitmapSize : (int) ((board.getColsCount() * cellSize) + 2.0f);
        bitmapHeight = (board.getColsCount() <= board.getRowsCount()) ? bitmapSize : (int) ((board.getRowsCount() * cellSize) + 2.0f);
        bitmapWidth += (bitmapSize - bitmapWidth) % 2;
        bitmapHeight += (bitmapSize - bitmapHeight) % 2;

        Bitmap largeBitmap = Bitmap.createBitmap(displayMetrics, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(largeBitmap);
        canvas.drawColor(Color.WHITE);

        drawThumbnail(canvas, board, cellSize, scaledDensity, 1.0f, dataClass.getVariant(), true);

        bitmaps[1] = largeBitmap;

        return bitmaps;
    }

    @Override
    protected void builtinVolumes() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
        boolean needsUpdate;
        Date afterDate = new Date(0);


        AssetManager assetManager = getAssets();
        InputStream is;
        GenVolumesManager.Volume volume;

        // Lowercased with the root locale so the id lookup matches regardless of device language.
        String volumeId = "com.valvodex.SumSudoku.Vol.1".toLowerCase(Locale.ROOT);

        // first volume
        volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        // A volume that already has a first puzzle is left as is, so its stored progress and data
        // are not overwritten.
        needsUpdate = volume == null || volume.getPuzzlesCount() == 0 || volume.getPuzzleAtIndex(0) == null;

        if (needsUpdate) {

            if (volume == null)
                volume = GenVolumesManager.getSharedManager().newVolume(volumeId);

            Log.d("updateByDate %d", volume.getAvailablePuzzlesCount());
            // The " - " separator in the localized name is turned into a line break. The
            // advertised count of 40 is set independently of what the XML actually contains.
            volume.setName(getResources().getString(R.string.SudInternalVolumeName1).replace(" - ", "\n"));
            volume.setInfoPuzzlesCount(40);
            volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_library_01.png")));
            volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_puzzles_01.png")));
            is = assetManager.open("volumes/SumSudoku.Vol.1 - Easy Starters.xml");
            // Only parsing and the steps after it are guarded. If parsing fails, the volume is not
            // marked purchased or stored, but the asset opens above can still throw IOException
            // out of the method.
            try {
                GenInAppPurchaseManager.volumeParser(is, volume);
                volume.setIsPurchased(true);
                // Progress is computed after the puzzles are parsed, and before the volume is
                // handed to the family for storage.
                volume.calculateProgress();
                GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs whether or not the volume was rebuilt. By this point the volume is non-null, either
        // found or newly created.
        Log.i("volume %s with %d puzzles, total volumes = %d",
                volume.getVolumeId(),
                volume.getPuzzles().size(),
                GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

        // second volume
        volumeId = "com.valvodex.SumSudoku.Vol.2".toLowerCase(Locale.ROOT);
        volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        // Same rebuild rule as the first volume: rebuild only when it is missing, empty, or its
        // first puzzle is null.
        needsUpdate = volume == null || volume.getPuzzlesCount() == 0 || volume.getPuzzleAtIndex(0) == null;

        if (needsUpdate) {

            if (volume == null)
                volume = GenVolumesManager.getSharedManager().newVolume(volumeId);

            volume.setName(getResources().getString(R.string.SudInternalVolumeName2).replace(" - ", "\n"));
            volume.setInfoPuzzlesCount(40);
            volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_library_02.png")));
            volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_puzzles_02.png")));
            is = assetManager.open("volumes/SumSudoku.Vol.2 - Medium Starters.xml");
            try {
                // As with the first volume, a parse failure is printed and the volume is left
                // unpurchased and not stored.
                GenInAppPurchaseManager.volumeParser(is, volume);
                volume.setIsPurchased(true);
                volume.calculateProgress();
                GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reports the puzzle count and the family's total volume count after the second volume is
        // handled.
        Log.i("volume %s with %d puzzles, total volumes = %d",
                volume.getVolumeId(),
                volume.getPuzzles().size(),
                GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

        // third volume
        volumeId = "com.valvodex.SumSudoku.Vol.3".toLowerCase(Locale.ROOT);
        volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        // Same rebuild rule as the first two volumes.
        needsUpdate = volume == null || volume.getPuzzlesCount() == 0 || volume.getPuzzleAtIndex(0) == null;

        if (needsUpdate) {

            if (volume == null)
                volume = GenVolumesManager.getSharedManager().newVolume(volumeId);

            volume.setName(getResources().getString(R.string.SudInternalVolumeName3).replace(" - ", "\n"));
            volume.setInfoPuzzlesCount(40);
            volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_library_03.png")));
            volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_puzzles_03.png")));
            is = assetManager.open("volumes/SumSudoku.Vol.3 - Hard Starters.xml");
            try {
                // Purchase flag, progress and storage follow only a successful parse of the third
                // volume's XML.
                GenInAppPurchaseManager.volumeParser(is, volume);
                volume.setIsPurchased(true);
                volume.calculateProgress();
                GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Final log; the total volume count here includes any volumes created in the three blocks
        // above.
        Log.i("volume %s with %d puzzles, total volumes = %d",
                volume.getVolumeId(),
                volume.getPuzzles().size(),
                GenVolumesManager.getSharedManager().getFamily().getVolumes().size());
    }
}
