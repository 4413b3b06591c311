/*
 * Stores a row and column with no setters and builds their string key; nullPosition holds
 * Integer.MIN_VALUE in both.
 */
package com.valvodex.generic.model;

public class GenModelPosition {
	private int row;
	private int col;
	public static GenModelPosition nullPosition = new GenModelPosition(Integer.MIN_VALUE, Integer.MIN_VALUE);
	public GenModelPosition(int r, int c) {
		this.row = r;
		this.col = c;
	}
	
	public String mapKey() {
		return mapKey(this.row, this.col);
	}

	public String mapKey(int r, int c) {
		// Row 3, column 7 gives "3,7".
		return String.format("%d,%d", r, c);
	}

	public int getCol() {
		return col;
	}

	public int getRow() {
		return row;
	}
}
