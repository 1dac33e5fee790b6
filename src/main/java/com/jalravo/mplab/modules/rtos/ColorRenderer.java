/*
 * Colors ErrorString cells red by setting the foreground before handing each cell to the standard
 * table renderer.
 */
package com.jalravo.mplab.modules.rtos;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Paints the kernel error rows (ErrorString cells) red */
class ColorRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// One renderer paints every cell, so null must reset the table's default color, or red
		// would carry over to later cells.
		setForeground(value instanceof ErrorString ? Color.RED : null);
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
