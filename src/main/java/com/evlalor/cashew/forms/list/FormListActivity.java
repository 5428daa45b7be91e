/*
 * Hosts the form list fragment for the tab named by the "kwTabKey" intent extra and styles the
 * screen for that tab. It adds an overflow entry that opens the list of call-stack errors.
 * Activity results are handed on to the fragment. The entry is shown only when the app config has
 * forms, and enabled only when the call stack holds error calls for the current app key.
 */
package com.evlalor.cashew.forms.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.BaseAppActivity;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.forms.callstack.Call;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.forms.callstack.CallStackErrorsListActivity;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.AppUtils;

import java.util.List;

import org.json.JSONException;

public class FormListActivity extends BaseAppActivity {
    private String tabKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs only when AppUtils reports the activity alive; otherwise the layout, tabKey
        // and styling are all skipped.
        if (AppUtils.isActivityAlive(this)) {
            setContentView(R.layout.form_list_activity);
            tabKey = getIntent().getStringExtra("kwTabKey");
            // The fragment comes from the layout. Turning on its options menu lets it add its own
            // items next to this activity's items.
            FormListFragment formListView = (FormListFragment) getSupportFragmentManager().findFragmentById(R.id.form_list_fragment);
            if (formListView != null) {
                formListView.setHasOptionsMenu(true);
            }

            refreshNavBar();
            applyTableViewStyle(tabKey);

            // A styling failure on the empty-list label is logged and does not stop the activity
            // from starting.
            try {
                TextView emptyListText = (TextView) findViewById(R.id.empty_list);
                CellStyles.applyTitleStyle(emptyListText, tabKey);
            } catch (JSONException e) {
                e.printStackTrace();
                com.crash.reporting.ErrorReporter.logException(e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the fragment, which acts on request codes 20 and 21.
        FormListFragment listFragment = (FormListFragment) getSupportFragmentManager().findFragmentById(R.id.form_list_fragment);
        listFragment.onActivityResult(requestCode, resultCode, data);
    }

    private MenuItem callstackErrorsItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Id 101 is the value matched in onOptionsItemSelected. The order value 101 places the
        // item after items with lower order.
        callstackErrorsItem = menu.add(Menu.NONE, 101, 101, R.string.menu_callstack_errors);
        MenuItemCompat.setShowAsAction(callstackErrorsItem, MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);

        // If either the config or the call-stack instance is missing, the item is hidden and
        // disabled.
        if (AppGlobals.appConfig != null) {
            CallStack stack = CallStack.getInstance();
            if (stack != null) {
                List<Call> errorCalls = stack.getErrorCalls(AppGlobals.appConfig.getAppKey());
                // Visibility depends only on hasForms. The item is enabled only when at least one
                // error call exists for this app key.
                callstackErrorsItem.setVisible(AppGlobals.appConfig.hasForms());
                callstackErrorsItem.setEnabled(errorCalls.size() > 0);
            } else {
                callstackErrorsItem.setVisible(false);
                callstackErrorsItem.setEnabled(false);
            }
        } else {

            callstackErrorsItem.setVisible(false);
            callstackErrorsItem.setEnabled(false);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance at the item. Only an unhandled item reaches the
        // switch, and unknown ids return false so other handlers can take them.
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case 101:
                    Intent listIntent = new Intent(FormListActivity.this, CallStackErrorsListActivity.class);
                    // The tab key goes along so the error list opens for the same tab.
                    listIntent.putExtra("kwTabKey", tabKey);
                    startActivity(listIntent);
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean usesAppIcon() {
        return true;
    }

    @Override
    protected String getTabKey() {
        return tabKey;
    }
}
