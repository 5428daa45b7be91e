/*
 * Hosts the map list fragment from its layout for the tab named in "kwTabKey". It forwards every
 * activity result to that fragment. It also offers the call-stack error entry, visible when the
 * config has forms and enabled when error calls exist for the current app key.
 */
package com.evlalor.cashew.forms.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.BaseAppActivity;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.forms.callstack.Call;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.forms.callstack.CallStackErrorsListActivity;
import com.evlalor.cashew.tool.AppUtils;

import java.util.List;

public class FormMapListActivity extends BaseAppActivity {
    private String tabKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppUtils.isActivityAlive(this)) {

            setContentView(R.layout.form_map_list_activity);
            tabKey = getIntent().getStringExtra("kwTabKey");

            refreshNavBar();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment is found by its layout id and receives every result unchanged.
        FormMapListFragment listFragment = (FormMapListFragment) getSupportFragmentManager().findFragmentById(R.id.form_map_list_fragment);
        listFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean usesAppIcon() {
        return true;
    }

    @Override
    protected String getTabKey() {
        return tabKey;
    }

    private MenuItem callstackErrorsItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Id 101 is the value matched in onOptionsItemSelected. It is never shown as an action.
        callstackErrorsItem = menu.add(Menu.NONE, 101, 101, R.string.menu_callstack_errors);
        MenuItemCompat.setShowAsAction(callstackErrorsItem, MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);

        if (AppGlobals.appConfig != null) {
            // The item is visible when the config has forms, and enabled only with at least one
            // error call for this app key. Without a config, it is hidden and disabled.
            List<Call> errorCalls = CallStack.getInstance().getErrorCalls(AppGlobals.appConfig.getAppKey());
            callstackErrorsItem.setVisible(AppGlobals.appConfig.hasForms());
            callstackErrorsItem.setEnabled(errorCalls.size() > 0);
        } else {
            callstackErrorsItem.setVisible(false);
            callstackErrorsItem.setEnabled(false);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The superclass is not consulted. Id 101 opens the error list for this tab, and any other
        // id returns false so other handlers can take it.
        boolean itemSelected = true;
        switch (item.getItemId()) {
            case 101:
                Intent listIntent = new Intent(FormMapListActivity.this, CallStackErrorsListActivity.class);
                listIntent.putExtra("kwTabKey", tabKey);
                startActivity(listIntent);
                break;
            default:
                itemSelected = false;
                break;
        }

        return itemSelected;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
