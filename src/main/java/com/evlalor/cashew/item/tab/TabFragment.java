/*
 * Base for content shown in one tab: onCreate reads the tab key and URL from the fragment
 * arguments, and once the view exists the primary panel is hidden and the secondary one shown.
 */
package com.evlalor.cashew.item.tab;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.evlalor.cashew.activity.fragment.BaseTabFragment;

/**
 * The content view to display inside one tab.
 */
public abstract class TabFragment extends BaseTabFragment {
    
	/**
	 * A subclass must assign both layouts before onViewCreated runs, because setPanelVisibility
	 * uses them without a null check.
	 */
	protected LinearLayout primaryLayout;
	protected LinearLayout secondaryLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabKey = getArguments().getString("kwTabKey");
		url = getArguments().getString("kwUrl");
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setPanelVisibility(View.GONE, View.VISIBLE);
	}
		
	public void setPanelVisibility(int primary, int secondary) {
		primaryLayout.setVisibility(primary);
		secondaryLayout.setVisibility(secondary);
	}
}
