package com.jalravo.mplab.modules.rtos;

import javax.swing.table.DefaultTableModel;

/** Read-only table model; columns of CellValue cells sort by their sort value */
class DataTableModel extends DefaultTableModel {

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	@Override
	public Class<?> getColumnClass(int column) {
		if(getRowCount() > 0 && getValueAt(0, column) instanceof CellValue<?>) {
			return CellValue.class;
		}
		return Object.class;
	}
}
