/*
 * Sync summary list for the DATA_SOURCE form source; all behaviour comes from
 * SyncSummaryListFragment.
 */
package com.evlalor.cashew.forms.syncsummary;

import com.evlalor.cashew.forms.stats.FormStats;

public class FormDataSourceFragment extends SyncSummaryListFragment {

    public FormDataSourceFragment() {
        super(FormStats.FormSource.DATA_SOURCE);
    }

}
