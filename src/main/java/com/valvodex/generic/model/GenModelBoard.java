package com.valvodex.generic.model;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatSave;

import java.util.ArrayList;

/**
 * A puzzle board: per cell its solution, initial and current value, and its position. The game's
 * board fills the value lists from the puzzle data and the save, and places each cell with
 * setCellIndex.
 */
public abstract class GenModelBoard<T> {
	protected ArrayList<T> cellsSolutionArray;
	protected ArrayList<T> cellsInitialArray;
	protected ArrayList<T> cellsCurrentArray;

	private ArrayList<GenModelPosition> cellsPositions;
	private int rowsCount;
	private int colsCount;
	private int solvedCellsCount;

	public void init(GenFormatData data, GenFormatSave save) {
		cellsSolutionArray = new ArrayList<T>();
		cellsInitialArray = new ArrayList<T>();
		cellsCurrentArray = new ArrayList<T>();
		cellsPositions = new ArrayList<GenModelPosition>();
		rowsCount = 0;
		colsCount = 0;
		solvedCellsCount = 0;
	}

	public abstract T emptyValue();

	protected void setCellIndex(int index, int row, int col) {
		GenModelUtils.safeArrayListInsert(cellsPositions, new GenModelPosition(row, col), index);
		rowsCount = Math.max(rowsCount, row + 1);
		colsCount = Math.max(colsCount, col + 1);
	}

	protected void calculateSolvedCellsCount() {
		solvedCellsCount = 0;
		for (int i = 0; i < getCellsCount(); i++) {
			if (getIsCellSolved(i))
				solvedCellsCount++;
		}
	}

	protected <B extends GenModelBlocksMap.Block> void addBlock(GenModelBlocksMap<B> blocksMap, B block) {
		blocksMap.addBlock(block);
	}

	protected void addBridge(GenModelBridgesMap bridgesMap, int cell1, int cell2) {
		bridgesMap.addBridge(cell1, cell2, this);
	}

	/**
	 * The cell's position, or GenModelPosition.nullPosition for an index the placement doesn't hold.
	 */
	public GenModelPosition getCellPosition(int index) {
		GenModelPosition position = GenModelUtils.safeArrayListGet(cellsPositions, index);
		return position == null ? GenModelPosition.nullPosition : position;
	}

	public int getCellsCount() {
		return cellsSolutionArray.size();
	}

	public int getRowsCount() {
		return rowsCount;
	}

	public int getColsCount() {
		return colsCount;
	}

	public T getCellSolution(int index) {
		return cellsSolutionArray.get(index);
	}

	public T getCellCurrent(int index) {
		return cellsCurrentArray.get(index);
	}

	/**
	 * A cell is solved when its current value equals its solution value (a given is stored alike
	 * in both).
	 */
	public boolean getIsCellSolved(int index) {
		T current = GenModelUtils.safeArrayListGet(cellsCurrentArray, index);
		return current != null && current.equals(cellsSolutionArray.get(index));
	}

	public boolean getIsSolved() {
		return getCellsCount() > 0 && solvedCellsCount == getCellsCount();
	}
}
