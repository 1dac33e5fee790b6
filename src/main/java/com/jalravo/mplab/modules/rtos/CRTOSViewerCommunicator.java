/*
 * Wraps a Swing project tree and a data table so callers can fill, clear and reshape the table and
 * read or set the tree selection. The constructor installs a fresh DataTableModel with a
 * TableRowSorter over it, an optional leaf icon and a mouse listener. A double-click on a row
 * whose first cell is a CellValue wrapping a SharedData.MessageInfo opens a DataDialog16 on that
 * message's content bytes. Row and column edits go straight to the shared model. View rows are
 * converted to model rows because the sorter can reorder them.
 */
package com.jalravo.mplab.modules.rtos;

import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class CRTOSViewerCommunicator {

	private JTree jProjectTree;
	private JTable jTable;
	private DataTableModel tabModel;
	private ColorRenderer colorRender = null;
	private TableRowSorter<DataTableModel> sorter;
	
	public CRTOSViewerCommunicator(JTree pjProjectTree,JTable pjTable, URL imgURL){
		jProjectTree = pjProjectTree;
		jTable = pjTable;
		tabModel = new DataTableModel();
		// The model is installed before the sorter is built, so the sorter wraps the same model
		// the table displays.
		jTable.setModel(tabModel);

		// The renderer is only created here; columns get it only when refreshColor runs, so
		// columns added later need another refreshColor call.
		colorRender = new ColorRenderer();
 
        ImageIcon leafIcon = createImageIcon(imgURL);
        if (leafIcon != null) {
            DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
            renderer.setLeafIcon(leafIcon);
            jProjectTree.setCellRenderer(renderer);
        } 
        else {
            System.err.println("Leaf icon missing; using default.");
        }
        
        jTable.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent me) {
                Point p = me.getPoint();
                int row = jTable.rowAtPoint(p);
                // getClickCount counts presses in a quick series, so only the second press of a
                // double-click opens the dialog.
                if(me.getClickCount() == 2) rowDoubleClicked(row);
            }
        });
        
        sorter = new TableRowSorter<DataTableModel>(tabModel);
        jTable.setRowSorter(sorter);
	}

	private void rowDoubleClicked(int table_row) {
		// Sorting reorders view rows, so the view index must be mapped to the model index; after a
		// descending sort, view row 0 can be model row 3.
		int model_row = this.jTable.convertRowIndexToModel(table_row);
		Object obj = this.jTable.getModel().getValueAt(model_row,0);
		
		if(obj instanceof CellValue<?>) {
			CellValue<?> cv = (CellValue<?>)obj;
			if(cv.display instanceof SharedData.MessageInfo) {
				SharedData.MessageInfo mi = (SharedData.MessageInfo)cv.display;
				// This hidden frame only owns the dialog and supplies its title; the listener
				// below disposes it when the dialog closes, so it does not outlive the dialog.
				JFrame jf = new JFrame();
				jf.setLocationByPlatform(true);
				jf.setLocationRelativeTo(this.jTable);
				jf.setTitle(String.format("Data for Message at %s",mi.address));
				DataDialog16 dialog = new DataDialog16(jf,false,mi.content);
				dialog.setTitle(jf.getTitle());
				dialog.setLocationRelativeTo(this.jTable);
				dialog.addWindowListener(new WindowAdapter() {
					@Override public void windowClosed(WindowEvent we) { jf.dispose(); }
				});
				dialog.setVisible(true);
			}
		}
	}
	
	/** Returns an ImageIcon, or null if the URL was null. */
	protected static ImageIcon createImageIcon(URL imgURL){
	    if (imgURL != null) {
	        return new ImageIcon(imgURL);
	    } 
	    else {
	        System.err.println("Couldn't find file: ");
	        return null;
        }
	}
	
	/**
	 * Gets the Selected Item name in the JTree Structure, 
	 * if nothing is selected or selection is null; it just returns empty String
	 */
	public String GetSelectedTreeItem() {
		// getLastSelectedPathComponent gives null when nothing is selected; the cast requires
		// every tree node to be a DefaultMutableTreeNode.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)jProjectTree.getLastSelectedPathComponent();

		if (node == null) {
			return "";
		}

		Object nodeInfo = node.getUserObject();
		return nodeInfo.toString();
	} 	
	
	public boolean selectRootNode() {
		if(jProjectTree != null){
			Object rootNode = jProjectTree.getModel().getRoot();
			// A path of just the root selects only the root node and replaces any earlier
			// selection.
			TreePath tr = new TreePath(rootNode);
			jProjectTree.setSelectionPath(tr);
			
			return true;
		}
		return false;		
	}

	public void addRows(Object[] rowValue) {
		// Rows whose length differs from the column count are dropped silently; a 3-value row sent
		// to a 4-column table is ignored.
		if(rowValue.length == jTable.getColumnCount()) {
			tabModel.addRow(rowValue);
		}
	}
	
	public void removeAllRows()
	{
		try {
			if (this.jTable.getRowCount() > 0) {
				// Rows are removed from the last one down so that indices still to be visited stay
				// valid; any exception is swallowed and leaves the rows removed so far.
				for (int c = this.jTable.getRowCount() - 1; c >= 0; c--) {
					tabModel.removeRow(c);
				}
				tabModel.setRowCount(0);
			}
		}
		catch (Exception e) {
		}
	}
	
	public void removeAllErrors()
	{
		try {
			if(jTable.getRowCount() > 0 ) {
				for(int c = jTable.getRowCount()-1;c >= 0;c--) {
					// Only rows whose first model cell is an ErrorString are removed; walking
					// backwards keeps the remaining indices correct after each removal.
					if(jTable.getModel().getValueAt(c,0) instanceof ErrorString) {
						tabModel.removeRow(c);
					}
				}
			}
		}
		catch(Exception e) {}		
	}

	public void addColumns(String[]colName) {
		for(int i = 0;i < colName.length;i++) {
			tabModel.addColumn(colName[i]);
		}
	}

	public void removeAllColumns() {
		try {
			if (this.jTable.getColumnCount() > 0) {
				// View columns go last to first, then the model's data and column count are reset
				// so the next addColumns starts from an empty model.
				for (int c = this.jTable.getColumnCount() - 1; c >= 0; c--) {
					TableColumn tcol = this.jTable.getColumnModel().getColumn(c);
					this.jTable.removeColumn(tcol);
				}
				tabModel.getDataVector().removeAllElements();
				tabModel.setColumnCount(0);
				this.jTable.removeAll();
				this.jTable.revalidate();
   			}
		}
		catch(Exception e) {}
	}

	public void setSortable(boolean []columns) {
		// Flags apply only when there is exactly one per column; otherwise no sortable setting
		// changes.
		if(columns.length == jTable.getColumnCount()) {
			for(int i = 0;i < columns.length;i++) {
				sorter.setSortable(i,columns[i]);
			}
		}
	}
	
	public void refreshColor() {		
		if(colorRender != null){
			for(int i = 0; i < jTable.getColumnCount(); i++){					
				jTable.getColumn(jTable.getColumnName(i)).setCellRenderer(colorRender);
			}			
		}
	}	
}
