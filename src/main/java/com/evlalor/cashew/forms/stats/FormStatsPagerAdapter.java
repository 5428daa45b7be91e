/*
 * Supplies a two-page pager: position 0 shows the input form fragment and every other position the
 * data source fragment, with titles read once from string resources. Both fragments are created
 * along with the adapter, and getItem returns those same instances each time.
 */
package com.evlalor.cashew.forms.stats;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.forms.syncsummary.FormDataSourceFragment;
import com.evlalor.cashew.forms.syncsummary.FormInputFragment;

public class FormStatsPagerAdapter extends FragmentPagerAdapter {

    private FormInputFragment inputFragment = new FormInputFragment();
    private FormDataSourceFragment dataSourceFragment = new FormDataSourceFragment();
    private String inputTitle;
    private String dataSourceTitle;

    public FormStatsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.inputTitle = context.getString(R.string.form_stats_title_input);
        this.dataSourceTitle = context.getString(R.string.form_stats_title_datasource);
    }

    @Override
    public int getCount() {
        // Fixed at 2, matching the two branches in getItem and getPageTitle.
        return 2;
    }

    @Override
    public Fragment getItem(int i) {
        return i == 0 ? inputFragment : dataSourceFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? inputTitle : dataSourceTitle;
    }
}
