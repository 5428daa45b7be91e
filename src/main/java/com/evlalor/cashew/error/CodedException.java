/*
 * Checked exception that carries only an integer code, read back through getCode.
 */
package com.evlalor.cashew.error;

public class CodedException extends Exception {
	
	private int code;
	
	public CodedException(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}

}
