/*
 * Shows the login form, fills it from device accounts and from the last attempt kept in default
 * shared preferences, and runs the login on a background task. One text watcher keeps the login
 * button enabled only while both fields hold non-blank text. The keyboard Go/Enter action and
 * fillAndLogin both lead to attemptLogin, which starts LoginTask with an AppLaunchState carrying
 * the credentials and a progress dialog. LoginTask stores the attempt, calls DataManager.login,
 * saves the session on success and returns -1 or an error code. showLoginResult then opens the
 * user apps or shows an error dialog.
 */
package com.evlalor.cashew.launcher;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.push.PushPreferences;
import com.evlalor.cashew.tool.AnalyticsTracker;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.ResponseHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Fragment responsible for logging the user in.
 */
public class LoginFragment extends Fragment {

    private Button signupButton;
    private Button loginButton;
    private EditText usernameField;
    private EditText passwordField;

    /**
     * Root of the inflated layout; it stays null until onCreateView runs, and
     * restorePreviousCredentials checks it before touching the fields.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, while its views are rebuilt in
        // onCreateView each time.
        setRetainInstance(true);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.launcher_login, container, false);
        loginButton = (Button) rootView.findViewById(R.id.login);
        signupButton = (Button) rootView.findViewById(R.id.signup);
        usernameField = (EditText) rootView.findViewById(R.id.EditText_username);
        passwordField = (EditText) rootView.findViewById(R.id.EditText_password);

        // Sign-up is shown only when a cached config exists and allows account creation; with no
        // config the button is hidden.
        boolean canSign = AppGlobals.cachedAppConfig!=null && AppGlobals.cachedAppConfig.isCreateAccountEnabled();
        signupButton.setVisibility(canSign ? View.VISIBLE : View.GONE);

        loginButton.setTypeface(LauncherActivity.regularTypeface);
        usernameField.setTypeface(LauncherActivity.regularTypeface);
        passwordField.setTypeface(LauncherActivity.regularTypeface);

        final Button signupButton = (Button)rootView.findViewById(R.id.signup);
        signupButton.setTypeface(LauncherActivity.regularTypeface);

        TextView tv = ((TextView)rootView.findViewById(R.id.forgot_password));
        // Unlike sign-up, the forgot-password link stays visible when no config is cached, and is
        // hidden only when a config disables password change.
        if(AppGlobals.cachedAppConfig!=null && !AppGlobals.cachedAppConfig.isChangePasswordEnabled())
            tv.setVisibility(View.GONE);
        else
            tv.setTypeface(LauncherActivity.regularTypeface);

        // The username view in launcher_login must be an AutoCompleteTextView, or this cast throws
        // ClassCastException.
        AutoCompleteTextView textView = (AutoCompleteTextView) usernameField;
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        Set<String> emailSet = new HashSet<String>();
        Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$",
                Pattern.CASE_INSENSITIVE);
        for (Account account : accounts)
            if (emailPattern.matcher(account.name).matches())
                emailSet.add(account.name);
        ArrayAdapter<String> autoAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(emailSet));
        textView.setAdapter(autoAdapter);

        // One watcher serves both fields, so any edit rechecks them together; only onTextChanged
        // acts.
        TextWatcher credentialsWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginButton.setEnabled(areFieldsFilled());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Don't care
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Don't care
            }
        };
        usernameField.addTextChangedListener(credentialsWatcher);
        passwordField.addTextChangedListener(credentialsWatcher);

        passwordField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // && binds tighter than ||, so this fires on the Go action or on a
                        // key-down Enter. The event is null for most soft keyboard actions, hence
                        // the null check.
                        if (actionId == EditorInfo.IME_ACTION_GO
                                || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            InputMethodManager imm = (InputMethodManager) getActivity()
                                    .getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    passwordField.getApplicationWindowToken(), 0);
                            attemptLogin();
                        }
                        // Returning true consumes every editor action on this field, including
                        // ones that didn't start a login.
                        return true;
                    }
                });

        // Runs after the watchers are attached, so restored text also updates the button.
        restorePreviousCredentials();

        return rootView;
    }

    /**
     * Blank-only input counts as empty: "  " trims to "", so the button stays disabled. Returns
     * false before the views exist.
     */
    private boolean areFieldsFilled(){
        if(passwordField == null || usernameField == null)
            return false;
        String pass = passwordField.getText().toString().trim();
        String user = usernameField.getText().toString().trim();
        return !pass.equals("") && !user.equals("");
    }

    /**
     * Fills the username and password and attempts to log the user in.
     */
    public void fillAndLogin(String username, String password) {
        // setText fires the watcher; attemptLogin still rechecks the fields and does nothing if
        // either is blank.
        usernameField.setText(username);
        passwordField.setText(password);
        attemptLogin();
    }

    /**
     * Attempt to login using credentials in the forms, if they are valid.
     */
    public void attemptLogin() {
        // The fields are checked trimmed, but the untrimmed text is sent, so surrounding spaces
        // reach DataManager.login.
        if (areFieldsFilled()) {
            hideKeyboard();

            AppLaunchState loginDetails = new AppLaunchState();
            loginDetails.password = passwordField.getText().toString();
            loginDetails.email = usernameField.getText().toString();
            // The dialog travels with the credentials so the task can cancel it when it finishes.
            loginDetails.dialog = DialogHelper.showProgressDialog(getActivity(), R.string.loading);
            AppUtils.executeTask(new LoginTask(), new AppLaunchState[]{loginDetails});
        }
    }

    /**
     * Asynchronous task responsible for providing the user with a login action.
     * The result is a single error code, or -1 on success.
     */
    private class LoginTask extends AsyncTask<AppLaunchState, Void, Integer> {

        /**
         * Set in doInBackground and read in onPostExecute to reach the dialog; AsyncTask orders
         * these steps, so the UI thread sees the value.
         */
        private AppLaunchState credentials;
        /**
         * Captured when the task is built on the UI thread, so the background work uses the
         * application context rather than the fragment. Building the task while detached would
         * throw NullPointerException.
         */
        private final Context applicationContext = getActivity().getApplicationContext();

        @Override
        protected Integer doInBackground(AppLaunchState... params) {
            return login(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showLoginResult(result);
        }

        /**
         * Performs the login with the given credentials.
         */
        protected Integer login(AppLaunchState... params) {
            int errorCode;
            try {
                Context appContext = applicationContext;

                credentials = params[0];

                // Save the value of this attempt, for displaying it on next run
                SharedPreferences defaultPreferences =
                        PreferenceManager.getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor preferenceEdit = defaultPreferences.edit();

                // Stored before the network call, so even a failed attempt is offered again by
                // restorePreviousCredentials. The password is kept only when
                // packageSettings.isDebug is set.
                preferenceEdit.putString("login_previousEmail", credentials.email);
                if (AppGlobals.packageSettings.isDebug)
                    preferenceEdit.putString("login_previousPassword", credentials.password);
                preferenceEdit.apply();

                CacheEntry cacheEntry = DataManager.login(
                        credentials.email, credentials.password);
                // ResponseHelper returns -1 when the response carried no error; any other code is
                // returned unchanged.
                errorCode = ResponseHelper.getErrorCode(cacheEntry);

                // -1 means no error
                if (errorCode == -1) {
                    JSONObject result = cacheEntry.body.optJSONObject("resultSet");
                    // A response without access_token counts as a failure and gets code 42001.
                    boolean loggedIn = result.has("access_token");

                    if (loggedIn) {

                        String loggedInUserId = result.optString("user_id", null);
                        String loggedInUserName = result.optString("fullname", null);
                        String accessToken = result.optString("access_token");

                        // The session is saved and the call stack reset only for a non-empty
                        // token.
                        if (accessToken != null && !accessToken.equals("")) {
                            // The session stores an MD5 hex digest of the password, not the
                            // password itself.
                            DataManager.saveSession(appContext, accessToken, loggedInUserId,
                                    loggedInUserName, credentials.email, AppUtils.md5Hex(credentials.password));
                            // The call stack is built again, now with the user's own queue.
                            CallStack.shutdown();
                        }
                    } else {
                        errorCode = 42001;
                    }
                }
            } catch (CacheException e) {
                // Failures map to codes in this order: no network gives 42002, otherwise a
                // recoverable CacheException gives 42003, otherwise 42001.
                if (!DataManager.isNetworkAvailable(applicationContext))
                    errorCode = 42002;
                else if (e.getRecoverable())
                    errorCode = 42003;
                else
                    errorCode = 42001;
            }
            return errorCode;
        }

        /**
         * Displays the result of the login attempt.
         */
        protected void showLoginResult(Integer result) {
            LauncherActivity ownerActivity = (LauncherActivity)getActivity();
            // Does nothing when the activity is no longer alive, since both the dialog cancel and
            // the navigation need it.
            if (AppUtils.isActivityAlive(ownerActivity)) {
                if (DialogHelper.isDialogUsable(credentials.dialog))
                    credentials.dialog.cancel();

                if (result == -1) {
                    AnalyticsTracker.sendTimedEvent("LogIn");

                    final Context appContext = ownerActivity.getApplicationContext();
                    // Push preferences sync on a separate task, keeping that work off the UI
                    // thread; it holds only the application context.
                    AppUtils.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            PushPreferences.syncToRemote(appContext);
                            return null;
                        }
                    });
                    // Navigation happens at once, without waiting for the push sync.
                    ownerActivity.showUserApps();
                } else {
                    // The error code selects the message; no click listener is attached.
                    ResponseHelper.showErrorDialog(ownerActivity, result, (DialogInterface.OnClickListener) null);
                }
            }
        }
    }

    /**
     * Clear focus from the inputs.
     */
    public void clearInputFocus() {
        // Guarded only by getActivity(); it assumes onCreateView has already set the fields.
        if(getActivity()!=null) {
            passwordField.clearFocus();
            usernameField.clearFocus();
        }
    }

    public void hideKeyboard() {
        LauncherActivity ownerActivity = (LauncherActivity)getActivity();
        if (ownerActivity != null) {
            InputMethodManager inputManager = (InputMethodManager)ownerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            inputManager.hideSoftInputFromWindow(passwordField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Can be called before the view exists; the rootView check makes that a no-op.
     */
    public void restorePreviousCredentials() {
        if (rootView == null)
            return;

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences((LauncherActivity) getActivity());
        String previousEmail = defaultPreferences.getString("login_previousEmail", "");
        String previousPass = defaultPreferences.getString("login_previousPassword", "");

        // Only empty fields are filled, so text already typed is kept. The saved password is
        // restored only when packageSettings.isDebug is set, which matches where login() stores
        // it.
        if (usernameField.getText().toString().equals(""))
            usernameField.setText(previousEmail);
        if (AppGlobals.packageSettings.isDebug)
            if (passwordField.getText().toString().equals(""))
                passwordField.setText(previousPass);
        // Sets the button state directly, since nothing may have been written to the fields.
        loginButton.setEnabled(areFieldsFilled());
    }
}
