package com.valvodex.sudoku.format;

import com.valvodex.generic.format.GenFormatObject;
import com.valvodex.generic.model.GenModelBlocksMap;

import org.xml.sax.Attributes;

import java.util.ArrayList;

/**
 * A block of the puzzle data: &lt;block type="sum" sum="15" cells="3,4,13"/&gt;, or for a chain
 * &lt;block type="chain" cells="3,4,5" edges="3-4,4-5"/&gt;. The type is one of SudModelBoard's
 * SUD_BLOCK_* values; cells keep their listed order. A sum block's total is read by the engine.
 */
public class SudFormatBlock extends GenFormatObject implements GenModelBlocksMap.Block {
	private String type = "";
	private ArrayList<Integer> cells = new ArrayList<Integer>();
	private ArrayList<String> edges = new ArrayList<String>();

	@Override
	public void startParse(Attributes attributes) {
		super.startParse(attributes);
		type = attributes.getValue("type");
		String cellsStr = attributes.getValue("cells");
		if (cellsStr != null)
			cells = SudFormatData.parseValues(cellsStr);
		String edgesStr = attributes.getValue("edges");
		if (edgesStr != null && !edgesStr.trim().isEmpty())
			for (String edge : edgesStr.split(","))
				edges.add(edge.trim());
	}

	public String getType() {
		return type;
	}

	public ArrayList<Integer> getCells() {
		return cells;
	}

	public ArrayList<String> getEdges() {
		return edges;
	}
}
