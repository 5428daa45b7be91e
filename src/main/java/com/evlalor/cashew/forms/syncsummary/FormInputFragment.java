/*
 * Sync summary list for the INPUT form source; all behaviour comes from SyncSummaryListFragment.
 */
package com.evlalor.cashew.forms.syncsummary;

import com.evlalor.cashew.forms.stats.FormStats;

public class FormInputFragment extends SyncSummaryListFragment {

    public FormInputFragment() {
        super(FormStats.FormSource.INPUT);
    }
}
