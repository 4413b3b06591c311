package com.valvodex.generic.model;

import java.util.ArrayList;

/**
 * Helpers for sparse lists (indexed by cell or island number, with gaps held as null) and map keys.
 */
public class GenModelUtils {

	/**
	 * Returns the element at index, or null when the index lies outside the list.
	 */
	public static <T> T safeArrayListGet(ArrayList<T> list, int index) {
		if (index < 0 || index >= list.size())
			return null;
		return list.get(index);
	}

	/**
	 * Sets the element at index, first growing the list with nulls when it is too short.
	 */
	public static <T> void safeArrayListInsert(ArrayList<T> list, T value, int index) {
		while (list.size() <= index)
			list.add(null);
		list.set(index, value);
	}

	/**
	 * Builds a "a,b" key, for example "3,7", the same form as GenModelPosition.mapKey.
	 */
	public static String generateMapKey(int a, int b) {
		return a + "," + b;
	}
}
