/*
 * A growable array of primitive longs that avoids boxing; add appends and grows the backing array
 * by half when it is full, clear only resets the length so the storage is reused, and get is
 * bounded by the logical length rather than the capacity.
 */
package com.splunk.journal;

public class PrimitiveLongList {
	private long[] data = new long[30];
	private int endPos = 0;
	
	public void expand() {
		// Grows by half, 30 to 45; the +1 floor ensures growth when half the length rounds to
		// nothing, e.g. 1 to 2.
		int len = (int) Math.max(1.5 * data.length, data.length + 1);
		long[] replacement = new long[len];
		System.arraycopy(data, 0, replacement, 0, data.length);
		data = replacement;
	}
	
	public void add(long val) {
		if (endPos == data.length) {
			expand();
		}
		
		data[endPos++] = val;
	}
	
	public void clear() {
		// Old values stay in the array but become unreachable through get.
		endPos = 0;
	}
	
	public int length() {
		return endPos;
	}
	
	public long get(int pos) {
		// Positions at or beyond the logical length are rejected even when the backing array is
		// larger.
		if (pos >= endPos) {
			throw new IndexOutOfBoundsException("Length is " + endPos + ", but attempt to access position " + pos);
		}
		return data[pos];
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{PrimitiveLongList: [");
		
		boolean first = true;
		for (int i = 0; i < endPos; i++) {
			if (first) {
				first = false;
			} else {
				builder.append(", ");
			}
			
			builder.append(data[i]);
		}
		
		builder.append("]");
		
		return builder.toString();
	}
}
