/*
 * Keeps the bridges placed between islands on a grid board and answers lookups by island pair, by
 * island, by cell and by crossing. addBridge is the only writer. It hands out indices 0, 1, 2 and
 * so on in call order, and fills the pair-key map, the start and end lists, the per-island sets
 * and the per-cell sets together, adding crossing pairs as it walks the cells. The getters only
 * read these structures. The set getters return the stored set itself when one exists, or else a
 * new empty one.
 */
package com.valvodex.generic.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class GenModelBridgesMap {
	/**
	 * Next free bridge index; it also bounds the valid range for getBridgeStart and getBridgeEnd.
	 */
	int bridgesCount = 0;
	ArrayList<HashSet<Integer>> islandsBridgeArray;
	HashMap<String, Integer> bridges;
	/**
	 * Maps a cell key to the indices of every bridge covering that cell, endpoints included.
	 */
	HashMap<String, HashSet<Integer>> bridgesPositionsMap;

	ArrayList<Integer> bridgesStartArray;
	ArrayList<Integer> bridgesEndArray;
	ArrayList<HashSet<Integer>> bridgesCrossingArray;

	public GenModelBridgesMap() {
		bridgesCount = 0;

		islandsBridgeArray = new ArrayList<HashSet<Integer>>();
		bridges = new HashMap<String, Integer>();
		bridgesPositionsMap = new HashMap<String, HashSet<Integer>>();
	
		bridgesStartArray = new ArrayList<Integer>();
		bridgesEndArray = new ArrayList<Integer>();
		bridgesCrossingArray = new ArrayList<HashSet<Integer>>();
	}
	
	public int getBridgesCount() {
		return bridgesCount;
	}
	
	public int addBridge(int ib1, int ib2, final GenModelBoard gameBoard) {
		int nl = bridgesCount;
		int ibMin = Math.min(ib1, ib2);
		int ibMax = Math.max(ib1, ib2);
		// The key puts the smaller island first, so (5,2) and (2,5) name the same bridge; adding a
		// pair twice points the key at the newer index.
		String mk = GenModelUtils.generateMapKey(ibMin, ibMax);
		bridges.put(mk, nl);
		
		// Both lists hold exactly bridgesCount entries at this point, so inserting at nl appends.
		bridgesStartArray.add(nl, ibMin);
		bridgesEndArray.add(nl, ibMax);
	
		if(GenModelUtils.safeArrayListGet(islandsBridgeArray, ib1) == null) {
			GenModelUtils.safeArrayListInsert(islandsBridgeArray, new HashSet<Integer>(), ib1);
		}
		if(GenModelUtils.safeArrayListGet(islandsBridgeArray, ib2) == null) {
			GenModelUtils.safeArrayListInsert(islandsBridgeArray, new HashSet<Integer>(), ib2);
		}
		islandsBridgeArray.get(ib1).add(nl);
		islandsBridgeArray.get(ib2).add(nl);
		
		GenModelPosition ibc1 = gameBoard.getCellPosition(ib1);
		GenModelPosition ibc2 = gameBoard.getCellPosition(ib2);		
		int ibr0 = Math.min(ibc1.getRow(), ibc2.getRow());
		int ibr1 = Math.max(ibc1.getRow(), ibc2.getRow());
		int ibc0 = Math.min(ibc1.getCol(), ibc2.getCol());
		int ibc1i = Math.max(ibc1.getCol(), ibc2.getCol());
	
		// Only a horizontal or vertical bridge marks cells; any other pair still gets an index but
		// no cells or crossings.
		if(ibr0 == ibr1) {
			for(int ibc = ibc0; ibc <= ibc1i; ibc ++) {
				mk = GenModelUtils.generateMapKey(ibr0, ibc);
				if(!bridgesPositionsMap.containsKey(mk)) {
					bridgesPositionsMap.put(mk, new HashSet<Integer>());
				}
				HashSet<Integer> hs = bridgesPositionsMap.get(mk);
				hs.add(nl);
	
				// A crossing is recorded only when exactly this bridge and one other occupy a cell
				// strictly between the new bridge's ends; for islands at (2,1) and (2,5) that
				// means columns 2 to 4.
				if(hs.size() == 2 && ibc >ibc0 && ibc < ibc1i) {
					Integer[] folks = hs.toArray( new Integer[2] );
					addCrossingBridge(folks[0], folks[1]);
				}
			}
		}
		else if(ibc0 == ibc1i) {
			for(int ibr = ibr0; ibr <= ibr1; ibr ++) {
				mk = GenModelUtils.generateMapKey(ibr, ibc0);
				if(!bridgesPositionsMap.containsKey(mk)) {
					bridgesPositionsMap.put(mk, new HashSet<Integer>());
				}
				HashSet<Integer> hs = bridgesPositionsMap.get(mk);
				hs.add(nl);
	
				if(hs.size() == 2 && ibr > ibr0 && ibr < ibr1) {
					Integer[] folks = hs.toArray( new Integer[2] );
					addCrossingBridge(folks[0], folks[1]);
				}
			}
		}
		bridgesCount ++;
	
		return nl;
	}

	void addCrossingBridge(int b1, int b2) {
		if(GenModelUtils.safeArrayListGet(bridgesCrossingArray, b1) == null) {
			GenModelUtils.safeArrayListInsert(bridgesCrossingArray, new HashSet<Integer>(), b1);
		}
		if(GenModelUtils.safeArrayListGet(bridgesCrossingArray, b2) == null) {
			GenModelUtils.safeArrayListInsert(bridgesCrossingArray, new HashSet<Integer>(), b2);
		}
		bridgesCrossingArray.get(b1).add(b2);
		bridgesCrossingArray.get(b2).add(b1);
	}

	public int getBridgeIndex(int ib1, int ib2) {
		String mk = GenModelUtils.generateMapKey(Math.min(ib1, ib2), Math.max(ib1, ib2));
		Integer b = bridges.get(mk);
		if(b == null) return -1;
		return b;
	}
	
	/**
	 * Returns the first bridge at the cell that touches island i1, in HashSet iteration order, or
	 * -1 if none does.
	 */
	public int getBridgeIndex(int i1, GenModelPosition ibp1) {
		HashSet<Integer> ibrp = getBridgesAt(ibp1);
		for (Integer b : ibrp) {
			if(getBridgeStart(b) == i1 || getBridgeEnd(b) == i1) {
				return b;
			}
		}
		return -1;
	}
	
	public int getBridgeStart(int index) {
		if(index < 0 || index >= bridgesCount) return -1;
		return bridgesStartArray.get(index);
	}
	
	public int getBridgeEnd(int index) {
		if(index < 0 || index >= bridgesCount) return -1;
		return bridgesEndArray.get(index);
	}

	HashSet<Integer> getIslandBridges(int island) {
		HashSet<Integer> bridges = GenModelUtils.safeArrayListGet(islandsBridgeArray, island);
		if(bridges == null) return new HashSet<Integer>();
		return bridges;
	}

	HashSet<Integer> getBridgesAt(GenModelPosition ibp1) {
		return this.getBridgesAt(ibp1.getRow(), ibp1.getCol());
	}

	HashSet<Integer> getBridgesAt(int row, int col) {
		String mk = GenModelUtils.generateMapKey(row, col);
		HashSet<Integer> bridgesPoint = bridgesPositionsMap.get(mk);
		if(bridgesPoint == null) return new HashSet<Integer>();
		return bridgesPoint;
	}

	public HashSet<Integer> getBridgeCrossings(int bridge) {
		HashSet<Integer> bridgeCrossings = GenModelUtils.safeArrayListGet(bridgesCrossingArray, bridge);
		if(bridgeCrossings == null) return new HashSet<Integer>();
		return bridgeCrossings;
	}
}
