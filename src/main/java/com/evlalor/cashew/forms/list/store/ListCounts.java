/*
 * Plain holder for a list's total and pending-call counts, filled in by ListResult.getCounts.
 */
package com.evlalor.cashew.forms.list.store;

public class ListCounts {
	public int total;
	public int callstackCount = 0;
}
