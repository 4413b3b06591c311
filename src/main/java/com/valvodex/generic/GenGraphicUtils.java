package com.valvodex.generic;

import android.graphics.Color;
import android.graphics.PointF;

import androidx.core.content.res.ResourcesCompat;

import com.valvodex.generic.model.GenModelPosition;
import com.valvodex.generic.model.GenModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Drawing helpers for the puzzle thumbnails and the lists.
 */
public class GenGraphicUtils {

    /** The large puzzle thumbnail's side in dp. */
    private static final int PUZZLE_LARGE_THUMBNAIL_SIZE = 88;

    /** How far getPolygonsOutlineAlt keeps an outline inside its cells, in cells. */
    private static final float OUTLINE_ALT_INSET = 0.08f;

    public static int getPuzzleLargeThumbnailSize() {
        return PUZZLE_LARGE_THUMBNAIL_SIZE;
    }

    /**
     * A gray drawn as a 1 px line in place of a thinner one: each channel moves towards white by
     * (1 - width) of the way, scaled by lightness/255. For example black, width 0.5, lightness
     * 90 gives gray 45.
     */
    public static int makeGrayColorLighter(int color, float width, int lightness) {
        float amount = (1.0f - Math.max(0.0f, Math.min(1.0f, width))) * lightness / 255.0f;
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        return Color.argb(Color.alpha(color),
                Math.round(r + (255 - r) * amount),
                Math.round(g + (255 - g) * amount),
                Math.round(b + (255 - b) * amount));
    }

    /**
     * The colour resource with its alpha set to opacity (0 to 1).
     */
    public static int opacityColorRes(int colorRes, float opacity) {
        int color = ResourcesCompat.getColor(GenericApplication.getAppContext().getResources(), colorRes, null);
        return Color.argb(Math.round(opacity * 255.0f), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Outline polygons of a set of cells, in pixels: a cell's corner (row, col) lies at
     * offset + (col, row) * cellSize. Each polygon runs clockwise on screen (its cells on the right
     * of the way) and starts at its bottom-left corner: the lower left corner of its lowest,
     * leftmost cell. The polygon of the bottom-left cell comes first; holes run the other way.
     * Positions are compared by value (mapKey).
     */
    public static ArrayList<ArrayList<PointF>> getPolygonsOutline(Collection<GenModelPosition> positions, float cellSize, PointF offset) {
        ArrayList<ArrayList<PointF>> polygons = new ArrayList<>();
        for (ArrayList<int[]> corners : outlineCorners(positions)) {
            ArrayList<PointF> polygon = new ArrayList<>(corners.size());
            for (int[] corner : corners) {
                polygon.add(new PointF(offset.x + corner[1] * cellSize, offset.y + corner[0] * cellSize));
            }
            polygons.add(polygon);
        }
        return polygons;
    }

    /**
     * The outline of getPolygonsOutline moved a little inside the cells (OUTLINE_ALT_INSET of a
     * cell), so that the outlines of neighbouring cages keep apart and off the grid lines. Same
     * order and start point.
     */
    public static ArrayList<ArrayList<PointF>> getPolygonsOutlineAlt(Collection<GenModelPosition> positions, float cellSize, PointF offset) {
        ArrayList<ArrayList<PointF>> polygons = new ArrayList<>();
        for (ArrayList<PointF> outline : getPolygonsOutline(positions, cellSize, offset)) {
            ArrayList<PointF> path = new ArrayList<>(outline);
            path.add(outline.get(0));
            path.add(outline.get(1));
            // The path runs once round and on to the second corner, so every corner has both its
            // edges: the inner side of corner i is strip point 2 * (i + 1) + 1.
            ArrayList<PointF> strip = polygonStripFromPath(path, 2.0f * OUTLINE_ALT_INSET * cellSize);
            ArrayList<PointF> polygon = new ArrayList<>(outline.size());
            polygon.add(strip.get(2 * outline.size() + 1));
            for (int i = 1; i < outline.size(); i++) {
                polygon.add(strip.get(2 * i + 1));
            }
            polygons.add(polygon);
        }
        return polygons;
    }

    /**
     * A strip of the given width along a path: for each path point two points, first the one on
     * the left of the way, then the one on the right (on screen, y down), so the strip's points
     * alternate between its two sides. For a clockwise outline the right side is the inner one.
     * At a corner the side points lie where the two edges' offset lines meet (a 90 degree corner
     * moves them by half the width along both edges); an end point uses its one edge.
     */
    public static ArrayList<PointF> polygonStripFromPath(ArrayList<PointF> path, float width) {
        ArrayList<PointF> strip = new ArrayList<>(path.size() * 2);
        final float half = width / 2.0f;
        for (int i = 0; i < path.size(); i++) {
            PointF p = path.get(i);
            PointF nIn = i > 0 ? edgeNormal(path.get(i - 1), p) : null;
            PointF nOut = i < path.size() - 1 ? edgeNormal(p, path.get(i + 1)) : null;
            if (nIn == null) nIn = nOut;
            if (nOut == null) nOut = nIn;
            float nx = 0.0f, ny = 0.0f;
            if (nIn != null) {
                nx = nIn.x + nOut.x;
                ny = nIn.y + nOut.y;
                float len = (float) Math.hypot(nx, ny);
                if (len < 1e-6f) {
                    // the path turns back on itself: offset along the incoming edge's normal
                    nx = nIn.x;
                    ny = nIn.y;
                } else {
                    // miter: the offset lines of both edges meet at half / cos(angle / 2)
                    float cos = (nx * nIn.x + ny * nIn.y) / len;
                    nx = nx / len / cos;
                    ny = ny / len / cos;
                }
            }
            strip.add(new PointF(p.x + nx * half, p.y + ny * half));
            strip.add(new PointF(p.x - nx * half, p.y - ny * half));
        }
        return strip;
    }

    /**
     * The unit normal on the left of the way from a to b (on screen, y down), or null for a
     * zero-length edge.
     */
    private static PointF edgeNormal(PointF a, PointF b) {
        float dx = b.x - a.x, dy = b.y - a.y;
        float len = (float) Math.hypot(dx, dy);
        if (len < 1e-6f)
            return null;
        return new PointF(dy / len, -dx / len);
    }

    /**
     * The outline corners (row, col) of a set of cells, one list per closed polygon, without
     * straight-through points.
     */
    private static ArrayList<ArrayList<int[]>> outlineCorners(Collection<GenModelPosition> positions) {
        // GenModelPosition has no equals: the same cell may come twice, as two objects
        HashMap<String, GenModelPosition> cells = new HashMap<>();
        for (GenModelPosition position : positions) {
            cells.put(position.mapKey(), position);
        }

        // Directed boundary edges, clockwise round each cell (cell on the right of the way),
        // keyed by their start corner. An edge between two cells of the set is left out.
        HashMap<String, ArrayList<int[]>> edgesFrom = new HashMap<>();
        int edgesCount = 0;
        for (GenModelPosition position : cells.values()) {
            int r = position.getRow(), c = position.getCol();
            if (!cells.containsKey(position.mapKey(r - 1, c)))
                edgesCount += addEdge(edgesFrom, r, c, r, c + 1);
            if (!cells.containsKey(position.mapKey(r, c + 1)))
                edgesCount += addEdge(edgesFrom, r, c + 1, r + 1, c + 1);
            if (!cells.containsKey(position.mapKey(r + 1, c)))
                edgesCount += addEdge(edgesFrom, r + 1, c + 1, r + 1, c);
            if (!cells.containsKey(position.mapKey(r, c - 1)))
                edgesCount += addEdge(edgesFrom, r + 1, c, r, c);
        }

        ArrayList<ArrayList<int[]>> polygons = new ArrayList<>();
        while (edgesCount > 0) {
            // start at the bottom-left corner of the lowest, leftmost remaining outline: the
            // start of an upward edge with the largest row, then the smallest column
            int[] start = null;
            for (ArrayList<int[]> edges : edgesFrom.values()) {
                for (int[] edge : edges) {
                    if (edge[2] < edge[0] && (start == null || edge[0] > start[0] || (edge[0] == start[0] && edge[1] < start[1])))
                        start = edge;
                }
            }

            ArrayList<int[]> walk = new ArrayList<>();
            int[] edge = start;
            while (edge != null) {
                walk.add(new int[]{edge[0], edge[1]});
                edgesFrom.get(GenModelUtils.generateMapKey(edge[0], edge[1])).remove(edge);
                edgesCount--;
                // closed when back at the start corner
                edge = (edge[2] == start[0] && edge[3] == start[1]) ? null : nextEdge(edgesFrom, edge);
            }

            // keep the corners only (where the way turns)
            ArrayList<int[]> corners = new ArrayList<>();
            int n = walk.size();
            for (int i = 0; i < n; i++) {
                int[] prev = walk.get((i + n - 1) % n), p = walk.get(i), next = walk.get((i + 1) % n);
                int dr1 = Integer.signum(p[0] - prev[0]), dc1 = Integer.signum(p[1] - prev[1]);
                int dr2 = Integer.signum(next[0] - p[0]), dc2 = Integer.signum(next[1] - p[1]);
                if (dr1 != dr2 || dc1 != dc2)
                    corners.add(p);
            }
            polygons.add(corners);
        }
        return polygons;
    }

    private static int addEdge(HashMap<String, ArrayList<int[]>> edgesFrom, int r1, int c1, int r2, int c2) {
        String key = GenModelUtils.generateMapKey(r1, c1);
        ArrayList<int[]> edges = edgesFrom.get(key);
        if (edges == null) {
            edges = new ArrayList<>();
            edgesFrom.put(key, edges);
        }
        edges.add(new int[]{r1, c1, r2, c2});
        return 1;
    }

    /**
     * The edge that goes on from the end of this one. Where two outlines touch at a corner, the
     * sharpest right turn is taken, so each polygon closes round its own cells.
     */
    private static int[] nextEdge(HashMap<String, ArrayList<int[]>> edgesFrom, int[] edge) {
        ArrayList<int[]> edges = edgesFrom.get(GenModelUtils.generateMapKey(edge[2], edge[3]));
        if (edges == null || edges.isEmpty())
            return null;
        int dr = edge[2] - edge[0], dc = edge[3] - edge[1];
        int[] best = null;
        int bestTurn = 0;
        for (int[] next : edges) {
            int ndr = next[2] - next[0], ndc = next[3] - next[1];
            // cross > 0: a right turn on screen (y down); 0: straight on
            int cross = dc * ndr - dr * ndc;
            int turn = cross > 0 ? 2 : (cross == 0 ? 1 : 0);
            if (best == null || turn > bestTurn) {
                best = next;
                bestTurn = turn;
            }
        }
        return best;
    }

}
