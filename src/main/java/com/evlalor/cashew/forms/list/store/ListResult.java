/*
 * Holds the result of one list build: merged and filtered instances plus counts. getCounts copies
 * the counts into one reused ListCounts object and returns it.
 */
package com.evlalor.cashew.forms.list.store;

import java.util.List;
import java.util.Map;

public class ListResult {
	public List<Map<String, Object>> instances;
	public List<Map<String, Object>> filteredInstances;
	public int totalCount;
	public int callstackCount = 0;
	private ListCounts counts = new ListCounts();

	public ListCounts getCounts() {
		counts.total = totalCount;
		counts.callstackCount = callstackCount;
		return counts;
	}
}
