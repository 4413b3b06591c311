package com.valvodex.generic.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The board's blocks (rows, columns, boxes, cages ...) by index, with an index of them by type.
 */
public class GenModelBlocksMap<T extends GenModelBlocksMap.Block> {

	/**
	 * What the map needs of a block read from the puzzle data.
	 */
	public interface Block {
		String getType();
		ArrayList<Integer> getCells();
	}

	private ArrayList<T> blocks = new ArrayList<T>();
	private HashMap<String, HashSet<Integer>> blocksByType = new HashMap<String, HashSet<Integer>>();

	void addBlock(T block) {
		int index = blocks.size();
		blocks.add(block);
		HashSet<Integer> indices = blocksByType.get(block.getType());
		if (indices == null) {
			indices = new HashSet<Integer>();
			blocksByType.put(block.getType(), indices);
		}
		indices.add(index);
	}

	/**
	 * Indices of the blocks of a type; empty when there is none.
	 */
	public HashSet<Integer> getBlocksByType(String type) {
		HashSet<Integer> indices = blocksByType.get(type);
		if (indices == null)
			return new HashSet<Integer>();
		return indices;
	}

	/**
	 * The block's cells in the order the puzzle data lists them.
	 */
	public ArrayList<Integer> getBlockCellsByIndex(int index) {
		return blocks.get(index).getCells();
	}
}
