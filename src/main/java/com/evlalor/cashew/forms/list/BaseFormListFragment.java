/*
 * Shared base for form-list tabs: reads the tab key, URL and parent-instance values from the
 * fragment arguments or the activity intent, and derives the form name and version from the URL.
 * It adds the common options menu and helpers that open a form or a list activity. Subclasses
 * depend on onCreate having set these fields before they build their own state, and on the filter
 * item and openForm starting activities with request codes 20 and 21. A call-stack listener, when
 * set, is registered for the current account only while the fragment is resumed.
 */
package com.evlalor.cashew.forms.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.fragment.BaseTabFragment;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.forms.FormActivity;
import com.evlalor.cashew.forms.callstack.CallStack;

public abstract class BaseFormListFragment extends BaseTabFragment {

    /**
     * Nothing in this class assigns it; while it is null the resume and pause hooks skip the call
     * stack.
     */
    protected com.evlalor.cashew.forms.callstack.CallStack.Listener callStackListener;

    protected String formName;
    protected String formVersion;
    protected String parentInstanceUuid;
    protected String parentInstanceXPath;

    /**
     * Set true in onCreate; subclasses read it in onResume to start the first load and then clear
     * it.
     */
    protected boolean pendingReload;

    protected MenuItem addItem = null;
    protected MenuItem refreshItem = null;
    protected MenuItem filterItem = null;
    protected MenuItem removeFiltersItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Falls back to the hosting activity's intent extras when the fragment has no arguments;
        // the same keys are read either way.
        if (args == null) {
            args = getActivity().getIntent().getExtras();
        }
        tabKey = args.getString("kwTabKey");
        url = args.getString("kwUrl");
        parentInstanceUuid = args.getString("parentFormInstanceUuid");
        parentInstanceXPath = args.getString("parentFormInstanceXPath");

        // The url has the form tt://<type>/<formName>/<formVersion>
        String[] urlSplit = url.split("/");
        formName = urlSplit[3];
        formVersion = urlSplit[4];

        pendingReload = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register the listener on the call stack
        if (callStackListener != null) {
            CallStack callStack = CallStack.getInstance();
            if (callStack != null) {
                String accountKey = AppGlobals.appConfig.getAppKey();
                callStack.addListener(accountKey, callStackListener);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remove the related entry when the view is no more active
        if (callStackListener != null) {
            CallStack callStack = CallStack.getInstance();
            if (callStack != null && AppGlobals.appConfig != null) {
                String accountKey = AppGlobals.appConfig.getAppKey();
                callStack.removeListener(accountKey, callStackListener);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                openForm(null, false, null);
                return true;
            case 2:
                Intent intent = new Intent(getActivity(), FormActivity.class);
                // Opens the form in filter mode by appending "/filter"; the result returns with
                // request code 20 and carries the filters extra.
                intent.putExtra("kwUrl", "tt://form/" + formName + "/" + formVersion + "/filter");
                intent.putExtra("kwTabKey", tabKey);
                getActivity().startActivityForResult(intent, 20);
                return true;

            // Home of the action bar goes back
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Add icon
        addItem = menu.add(Menu.NONE, 0, Menu.NONE, R.string.action_add);
        addItem.setIcon(R.drawable.ic_menu_new);
        MenuItemCompat.setShowAsAction(addItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        filterItem = menu.add(Menu.NONE, 2, Menu.NONE, R.string.action_filter);
        filterItem.setIcon(R.drawable.ic_menu_search);
        MenuItemCompat.setShowAsAction(filterItem, MenuItem.SHOW_AS_ACTION_NEVER);

        removeFiltersItem = menu.add(Menu.NONE, 3, Menu.NONE, R.string.action_remove_filters);
        MenuItemCompat.setShowAsAction(removeFiltersItem, MenuItem.SHOW_AS_ACTION_NEVER);

        refreshItem = menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_refresh);
        refreshItem.setIcon(R.drawable.ic_menu_refresh);
        MenuItemCompat.setShowAsAction(refreshItem, MenuItem.SHOW_AS_ACTION_NEVER);
    }

    /**
     * Call the form activity, in either the create or update mode
     */
    public void openForm(String formInstanceUuid, boolean callstackVersion, String scannedValue) {
        String formUrl = "tt://form/" + formName + "/" + formVersion;
        if (formInstanceUuid != null) {
            formUrl = formUrl + "/" + formInstanceUuid;
        }
        Intent intent = new Intent(getActivity().getApplicationContext(), FormActivity.class);
        intent.putExtra("kwUrl", formUrl);
        intent.putExtra("kwTabKey", tabKey);
        intent.putExtra("parentFormInstanceUuid", parentInstanceUuid);
        intent.putExtra("parentFormInstanceXPath", parentInstanceXPath);
        intent.putExtra("callstackVersion", callstackVersion);
        intent.putExtra("scannedValue", scannedValue);
        // Provide the form with a call back
        getActivity().startActivityForResult(intent, 21);
    }

    protected void openList(boolean isMap) {
        // The URL type and the activity class are both chosen from isMap, so the opened list is
        // the map or the plain variant consistently.
        String formUrl = "tt://" + (isMap ? "formMapList" : "formList") + "/" + formName + "/" + formVersion;

        Context context = getActivity();

        // Determine the activity to use depending on the kind of result expected for this URL
        Class<?> activityClass = isMap ? FormMapListActivity.class : FormListActivity.class;

        Intent intent = new Intent(context, activityClass);
        intent.putExtra("kwUrl", formUrl);
        intent.putExtra("kwTabKey", tabKey);

        // Forward parent instance info
        intent.putExtra("parentFormInstanceUuid", parentInstanceUuid);
        intent.putExtra("parentFormInstanceXPath", parentInstanceXPath);

        if (context != null) {
            context.startActivity(intent);
        }

    }

    /**
     * Required by subclasses; FormMapListFragment implements it as a no-op.
     */
    abstract protected void onVisibilityChanged(boolean isVisibleToUser);

}
