/*
 * Pairs a value to show with a separate sort key, so a table cell can display one object but order
 * by another. toString uses the display value; compareTo uses the sort key.
 */
package com.jalravo.mplab.modules.rtos;

class CellValue<T> implements Comparable<CellValue<T>> {
	public Object display;
	public Comparable<T> sort;
	
	// MessageInfo, Integer
	CellValue(Object disp,Comparable<T> sort_value) {
		this.display = disp;
		this.sort = sort_value;
	}
	
	// Integer
	CellValue(Comparable<T> disp) {
		this.display = disp;
		this.sort = disp;
	}
	
	public String toString() { return this.display.toString(); }
	
	public int compareTo(CellValue<T> rhs) {
		// Ordering looks only at the sort keys; the display objects play no part.
		return this.sort.compareTo((T)rhs.sort);
	}
}
