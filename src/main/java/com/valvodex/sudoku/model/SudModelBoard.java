/*
 * Builds a Sudoku board model from parsed puzzle data and a save. init first fills the initial,
 * current and solution value arrays and records hints, cell placement and special cells, then
 * registers the puzzle's blocks and chain links. Values are Integers: 0 means empty and negative
 * numbers mark given hints. cellsPerValue groups cell indices by absolute value and is rebuilt
 * whenever the solved count is recalculated.
 */
package com.valvodex.sudoku.model;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatSave;
import com.valvodex.generic.model.GenModelBlocksMap;
import com.valvodex.generic.model.GenModelBoard;
import com.valvodex.generic.model.GenModelBridgesMap;
import com.valvodex.generic.model.GenModelUtils;
import com.valvodex.sudoku.format.SudFormatBlock;
import com.valvodex.sudoku.format.SudFormatData;
import com.valvodex.sudoku.format.SudFormatSave;
import com.valvodex.sudoku.format.SudFormatSpecialCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SudModelBoard extends GenModelBoard<Integer> {
	public final static String SUD_VARIANT_CLASSIC = "0";
	public final static String SUD_VARIANT_MINI = "1";
	public final static String SUD_VARIANT_MEGA = "2";
	public final static String SUD_VARIANT_IRREGULAR = "3";
	public final static String SUD_VARIANT_DIAGONAL = "4";
	public final static String SUD_VARIANT_MULTI = "5";
	public final static String SUD_VARIANT_SUM = "6";
	public final static String SUD_VARIANT_ODDEVEN = "7";
	public final static String SUD_VARIANT_PICTURE = "8";
	public final static String SUD_VARIANT_CHAIN = "9";
	
	public final static String SUD_BLOCK_ROW = "row";
	public final static String SUD_BLOCK_COL = "column";
	public final static String SUD_BLOCK_BOX = "box";
	public final static String SUD_BLOCK_DIAGONAL = "diagonal"; 
	public final static String SUD_BLOCK_SUM = "sum";
	public final static String SUD_BLOCK_CHAIN = "chain";
	
	/**
	 * One more than the largest absolute source value, so values 0 through valuesCount-1 index
	 * cellsPerValue.
	 */
	private int valuesCount;
	private int hintsCount;

	private HashMap<Integer, String> specialCells;
	/**
	 * Per cell index, the cell sets of every block containing that cell; a cell in three blocks
	 * holds three sets.
	 */
	private ArrayList<ArrayList<HashSet<Integer>>> cellsBlocks;
	
	private GenModelBlocksMap<SudFormatBlock> blocksMap;
	private GenModelBridgesMap bridgesMap;
	
	ArrayList<HashSet<Integer>> cellsPerValue; // value, cells
	ArrayList<HashSet<Integer>> cellsPerValueSolution; // value, cells
	
	@Override
	public void init(GenFormatData data,
			GenFormatSave save) {
		super.init(data, save);

		cellsBlocks = new ArrayList<ArrayList<HashSet<Integer>>>();
		specialCells = new HashMap<Integer, String>();
		blocksMap = new GenModelBlocksMap<SudFormatBlock>();
		bridgesMap = new GenModelBridgesMap();
		
		// Created before initCells because initCells ends by calling calculateSolvedCellsCount,
		// which fills these sets.
		cellsPerValue = new ArrayList<HashSet<Integer>>();
		valuesCount = 0;
		hintsCount = 0;
		
		initCells(data, save);
		initBlocks(data);

	}

	@Override
	public Integer emptyValue() {
		return 0;
	}

	public int getValuesCount() {
		return valuesCount;
	}
	
	public GenModelBlocksMap<SudFormatBlock> getBlocksMap() {
		return blocksMap;
	}
	
	private void initCells(GenFormatData data,
			GenFormatSave save) {
		
		SudFormatData sudData = (SudFormatData)data;
		SudFormatSave sudSave = (SudFormatSave)save;
		
		// With missing data or save the board keeps its empty collections and zero counts.
		if (sudData == null || sudSave == null)
			return;
		
		cellsSolutionArray.addAll(sudData.getSource());
		
		// negative source values are the given hints
	    for(Integer num : sudData.getSource()) {
			// E.g. a source whose values reach 9, or hints reach -9, gives valuesCount 10, leaving
			// bucket 0 for empty cells.
			valuesCount = Math.max(valuesCount, Math.abs(num) + 1);
	    	if (num < 0) {
	    		cellsInitialArray.add(num);
	            ++hintsCount;
	        }
	        else {
	        	cellsInitialArray.add(emptyValue());
	        }
	    }

	    // Precedence: a solved save shows the solution, a non-empty saved grid is restored,
	    // otherwise play starts from the hints.
	    if (sudSave.isSolved())	    
	    	cellsCurrentArray.addAll(cellsSolutionArray);
	    else if(sudSave.getSource().size()>0)
	    	cellsCurrentArray.addAll(sudSave.getSource());
	    else
	    	cellsCurrentArray.addAll(cellsInitialArray);

	    for(int i=0; i<valuesCount; i++) {
	    	cellsPerValue.add(new HashSet<Integer>());
	    }
	    
	    for(int i=0; i<sudData.getHeight(); ++i) {
			ArrayList<Integer> placementRow = sudData.getPlacement().get(i);

	        for(int j=0; j<sudData.getWidth(); ++j) {
	    			// Passes the placement entry at row i, column j along with those coordinates.
	    			setCellIndex(placementRow.get(j), i, j);
	        }
	    }

		// A later entry with the same index replaces the earlier type.
		for (SudFormatSpecialCell formatSpecialCell : sudData.getSpecialCells())
			specialCells.put(formatSpecialCell.getIndex(), formatSpecialCell.getType());
		
	    calculateSolvedCellsCount();
		
	}

	private void initBlocks(GenFormatData data) {

		SudFormatData sudData = (SudFormatData)data;
		
		if (sudData == null)
			return;

		for (SudFormatBlock block : sudData.getBlocks()) {
			// One set per block, shared by reference across all its cells' entries in cellsBlocks.
			HashSet<Integer> cellmap = new HashSet<Integer>();
			cellmap.addAll(block.getCells());

		    for(int ncell : block.getCells()) {

		    	if (GenModelUtils.safeArrayListGet(cellsBlocks, ncell) == null) {
		    		GenModelUtils.safeArrayListInsert(cellsBlocks, new ArrayList<HashSet<Integer>>(), ncell);
		    	}
		    	
	            cellsBlocks.get(ncell).add(cellmap);
		    }
		    addBlock(blocksMap, block);

			// chain edges are given as "first-second" cell indices
			if (block.getType().equals(SudModelBoard.SUD_BLOCK_CHAIN))
				for (String edge : block.getEdges()) {
					// E.g. edge "3-12" links cell 3 to cell 12.
					String[] valuesStr = edge.split("-");
					int c1 = Integer.parseInt(valuesStr[0]);
					int c2 = Integer.parseInt(valuesStr[1]);
					addBridge(bridgesMap, c1 , c2);
				}
						
		}
		
	}

	@Override
	protected void calculateSolvedCellsCount() {
		super.calculateSolvedCellsCount();
		// Buckets are cleared and refilled rather than recreated, so their count stays
		// valuesCount.
		for(HashSet<Integer> hs : cellsPerValue)
			hs.clear();
		for (int i = 0; i < cellsCurrentArray.size(); ++i) {
			// The absolute value puts a hint of -5 into the same bucket as a placed 5.
			int val = Math.abs(cellsCurrentArray.get(i));
			cellsPerValue.get(val).add(i);
		}
	}

	/**
	 * Exposes only the special cells' indices, as a live view of the map's keys; their types stay
	 * internal.
	 */
	public Set<Integer> getSpecialCells() {
		return specialCells.keySet();
	}

}
