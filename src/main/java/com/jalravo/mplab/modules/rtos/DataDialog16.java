package com.jalravo.mplab.modules.rtos;

import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Shows a message's bytes as a hex dump, 16 bytes a row, each row led by its offset */
class DataDialog16 extends JDialog {

	DataDialog16(JFrame parent, boolean modal, byte[] content) {
		super(parent, modal);
		StringBuilder dump = new StringBuilder();
		for(int i = 0;i < content.length;i++) {
			if(i % 16 == 0) {
				dump.append(i == 0 ? "" : "\n").append(String.format("%04x:", i));
			}
			dump.append(String.format(" %02x", content[i]));
		}
		JTextArea text = new JTextArea(dump.toString());
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		add(new JScrollPane(text));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}
}
