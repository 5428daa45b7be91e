/*
 * Shows a single page fragment, chosen from the "url" and "tabKey" intent extras, with the nav bar
 * of that tab, and returns to the previous screen when the home button is pressed.
 */
package com.evlalor.cashew.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.fragment.BaseTabFragment;
import com.evlalor.cashew.activity.fragment.FragmentFactory;
import com.evlalor.cashew.item.ItemOpener;
import com.evlalor.cashew.tool.AppUtils;

public class CashewModalActivity extends BaseAppActivity {

	private String pageUrl;
	private String tabKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base onCreate may already have called finish(); setup continues only while the
		// activity is reported alive.
		if (!AppUtils.isActivityAlive(this))
			return;

		setContentView(R.layout.stack_fragment);

		pageUrl = getIntent().getStringExtra("url");
		tabKey = getIntent().getStringExtra("tabKey");
		
		// The fragment type comes from the item type code of the page URL.
		BaseTabFragment fragment = FragmentFactory.createFragment(tabKey, pageUrl, ItemOpener.itemTypeCode(pageUrl));
		fragment.setHasOptionsMenu(true);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, fragment);
		transaction.commit();

		// Runs after setContentView so the action bar styling reflects this tab.
		refreshNavBar();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home: {
			onBackPressed();
			result = true;
			break;
		}
		default:
			// Other items return false so fragments that enabled the options menu can handle them.
			result = false;
			break;
		}
		
		return result;
	}

	@Override
	protected String getTabKey() {
		return tabKey;
	};

	@Override
	protected boolean usesAppIcon() {
		return false;
	}

}
