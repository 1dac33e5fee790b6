/*
 * Wraps a message string so that toString returns exactly that text.
 */
package com.jalravo.mplab.modules.rtos;

class ErrorString {
	public String str = "";
	
	ErrorString(String s) {
		this.str = s;
	}

	public String toString() { return str; }
}
