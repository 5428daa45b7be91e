/*
 * Checked cache-failure exception that can wrap another exception as its cause; the no-argument
 * form is never recoverable.
 */
package com.evlalor.cashew.data;

public class CacheException extends Exception {

	private boolean recoverable = false;
	
	public CacheException() {
		super();
	}
	
	public CacheException(Exception e, boolean recoverable) {
		super();
		// The cause is set here because super() leaves it unset.
		this.initCause(e);
		this.recoverable = recoverable;
	}
	// Whether the failure can be recovered from.
	public boolean getRecoverable() {
		return this.recoverable;
	}
	
}
