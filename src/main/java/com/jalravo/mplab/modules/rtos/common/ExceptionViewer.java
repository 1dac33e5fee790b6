/*
 * Shows an exception's stack trace under a heading in a scrollable modal error dialog.
 * Constructing the object does all the work.
 */
package com.jalravo.mplab.modules.rtos.common;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ExceptionViewer {

	public ExceptionViewer(String title, String heading, Exception e){
		
		StringWriter sw = null;
		
		// get the exception string
        sw = new StringWriter();
        // Captures the trace as text instead of printing it to standard error.
        e.printStackTrace(new PrintWriter(sw));
		String s = sw.toString();
		
        // put the text in the scroll pane
	    JTextArea ta = new JTextArea(heading + "\n\n" + s);
	    JScrollPane sp = new JScrollPane(ta);
	    // Long trace lines stay unwrapped and scroll sideways instead.
	    ta.setLineWrap(false);
	    sp.setPreferredSize(new Dimension(500, 500));	    
	    JOptionPane.showMessageDialog(null, sp, title, JOptionPane.ERROR_MESSAGE);
	}	
}
