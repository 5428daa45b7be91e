package com.evlalor.cashew.launcher;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.tool.AnalyticsTracker;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * User signup, update account.
 */
public class AccountManagementActivity extends AbstractLauncherActivity {

	/** Signup and password update input fields. */
	private List<EditText> inputFields = new ArrayList<EditText>();

	/** Sign UP or Save button. */
	private Button confirmButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AppUtils.isActivityAlive(this)) {
			return;
		}
		// The "action" extra selects the screen: 0 sign up, 1 forgot password, 2 password update,
		// 3 email update; anything else, including a missing extra (-1), finishes at once.
		switch (getIntent().getIntExtra("action", -1)) {
		case 0:
			// Sign up.
			setContentView(R.layout.launcher_signup);
			inputFields.add((EditText) findViewById(R.id.email));
			inputFields.add((EditText) findViewById(R.id.password));
			confirmButton = (Button) findViewById(R.id.signup_confirm);
			populateEmailSuggestions((AutoCompleteTextView) findViewById(R.id.email));
			AnalyticsTracker.sendScreen("/Launcher/SignUp");
			break;
		case 1:
			// Forgot password.
			setContentView(R.layout.launcher_forgot_password);
			inputFields.add((EditText) findViewById(R.id.email));
			confirmButton = (Button) findViewById(R.id.forgot_password_confirm);
			populateEmailSuggestions((AutoCompleteTextView) findViewById(R.id.email));
			break;
		case 2:
			// Password update.
			setContentView(R.layout.launcher_password);
			inputFields.add((EditText) findViewById(R.id.old_password));
			inputFields.add((EditText) findViewById(R.id.new_password));
			confirmButton = (Button) findViewById(R.id.password_update_confirm);
			break;
		case 3:
			// Email update.
			setContentView(R.layout.launcher_email);
			inputFields.add((EditText) findViewById(R.id.email));
			inputFields.add((EditText) findViewById(R.id.password));
			confirmButton = (Button) findViewById(R.id.email_update_confirm);
			populateEmailSuggestions((AutoCompleteTextView) findViewById(R.id.email));
			break;
		default:
			finish();
			return;
		}

		// Every field in inputFields shares this watcher, so the confirm button is re-evaluated
		// after any edit in any of them.
		TextWatcher inputWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(
					CharSequence s, int start, int before, int count) {
				// Nothing to do.
			}

			@Override
			public void beforeTextChanged(
					CharSequence s, int start, int count, int after) {
				// Nothing to do.
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateConfirmButton();
			}
		};
		for (EditText input : inputFields) {
			input.addTextChangedListener(inputWatcher);
		}
		// Runs once after the fields are filled in so the button starts disabled while any field
		// is empty.
		updateConfirmButton();

		// The action bar is set up only after a layout has been chosen; the default case returns
		// before reaching this point.
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_actionbar);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(0);

		UiUtils.applyLauncherFont(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Suggests the email addresses of the device accounts. */
	private void populateEmailSuggestions(AutoCompleteTextView emailField) {
		Account[] accounts = AccountManager.get(this).getAccounts();
		// A set keeps an address that belongs to several device accounts from appearing twice in
		// the dropdown.
		Set<String> emailSet = new HashSet<String>();

		// Only account names that look like email addresses are offered; the TLD part accepts 2 to
		// 4 letters, so a name ending in ".info" matches but one ending in ".museum" does not.
		Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				emailSet.add(account.name);
			}
		}

		emailField.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				new ArrayList<String>(emailSet)));
	}

	/** Checks input and decides if the signup button is enabled or not. */
	private void updateConfirmButton() {
		// A field holding only spaces counts as empty because the text is trimmed before the
		// check; with no fields at all the button would be enabled.
		boolean allFilled = true;
		for (EditText input : inputFields) {
			if (input.getText().toString().trim().equals("")) {
				allFilled = false;
				break;
			}
		}
		confirmButton.setEnabled(allFilled);
	}

	/**
	 * Click action when user press 'Sign UP' button.
	 * Show confirmation dialog or network error dialog (no Internet connection)
	 * before sending a request to the server.
	 *
	 * @param view The view where the user pressed the button.
	 */
	public void onClickSignup(View view) {
		// Connectivity is checked before the confirmation dialog so an offline user is told at
		// once and no request is started.
		if (!DataManager.isConnected(this)) {
			DialogHelper.showErrorDialog(this, R.string.error_no_connection);
			return;
		}
		// Confirm email address.
		DialogHelper.showConfirmMessageDialog(
				this,
				R.string.signup_confirm_title,
				((EditText) findViewById(R.id.email)).getText().toString(),
				R.string.signup_confirm_ok,
				R.string.signup_confirm_ko,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog progressDialog = DialogHelper.showProgressDialog(
								AccountManagementActivity.this, R.string.loading);
						// email and password are saved in fields of the task so that the success
						// handler can return the exact values that were sent.
						AppUtils.executeTask(new AsyncTask<Void, Void, Integer>() {
							private String email;
							private String password;

							@Override
							protected Integer doInBackground(Void... params) {
								return requestSignup(params);
							}

							@Override
							protected void onPostExecute(Integer errorCode) {
								handleSignupResult(errorCode);
							}

							protected Integer requestSignup(Void... params) {
								// Actual signup on an asynchronous task to avoid
								// the "Application Not Responding" error.
								Integer errorCode;
								try {
									// Get email and password.
									EditText emailInput = (EditText) AccountManagementActivity.this.findViewById(R.id.email);
									EditText passwordInput = (EditText) AccountManagementActivity.this.findViewById(R.id.password);
									email = emailInput.getText().toString();
									password = passwordInput.getText().toString();

									// Call the signup web service.
									CacheEntry entry = DataManager.signup(email, password);

									// Analyze the result that has been sent by the server.
									errorCode = ResponseHelper.getErrorCode(entry);

									// -1 from getErrorCode means the response reported no error;
									// the "success" value then splits it into -2 (account usable
									// now), -1 (email confirmation pending) or 42001.
									if (errorCode == -1) {
										// Signup succeed but maybe no signup
										// confirmation required?
										if (entry.body.optJSONObject("resultSet").optString("success").equals("YES")) {
											// Signup succeed without confirmation required.
											errorCode = -2;
										} else if (entry.body.optJSONObject("resultSet").optString("success").equals("required")) {
											// Signup succeed but need confirmation.
											errorCode = -1;
										} else {
											// Unknown error.
											errorCode = 42001;
										}
									}
								} catch (CacheException e) {
									// Specific errors, following the cache exception.
									if (e.getRecoverable()) {
										// Network error, display the "No network" message.
										errorCode = 42003;
									} else {
										// Unknown error.
										errorCode = 42001;
									}
								}

								return errorCode;
							}

							protected void handleSignupResult(Integer errorCode) {
								// Close the dialog that reports the progress and
								// analyze the result of the signup task.
								progressDialog.cancel();
								if (errorCode == -2) {
									// Notify the user the signup succeed and log in
									// automatically.
									DialogHelper.showInfoDialog(
											AccountManagementActivity.this,
											R.string.signup_succeed,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Compile the result of this activity.
													Intent result = new Intent();
													// The extras from the launching intent are reused so
													// the caller gets its own parameters back along with
													// the new email and password.
													Bundle params = getIntent().getExtras();
													params.putString("email", email);
													params.putString("password", password);
													result.putExtras(params);
													// RESULT_OK is set only on the -2 path; the
													// confirmation-pending path finishes without a
													// result, so the caller does not sign in.
													setResult(Activity.RESULT_OK, result);
													finish();
												}
											});
								} else if (errorCode == -1) {
									// "Signup succeed, now wait for its confirmation by email.
									DialogHelper.showInfoDialog(
											AccountManagementActivity.this,
											R.string.signup_succeed_confirmation_required,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
												}
											});
								} else {
									// At this step, signup failed (no Internet or unknown error).
									// Show a dialog to explain the error.
									ResponseHelper.showErrorDialog(AccountManagementActivity.this, errorCode, null);
								}
							}
						});
					}
				}
		);
	}

	/**
	 * Click action when user press 'Change password' button.
	 * Send a request to the server and display results.
	 *
	 * @param v The view where the user pressed the button.
	 */
	public void onClickChangePassword(View v) {
		if (!DataManager.isConnected(this)) {
			DialogHelper.showErrorDialog(this, R.string.error_no_connection);
			return;
		}
		// Unlike sign up and email change, the password change is sent without a confirmation
		// dialog.
		final ProgressDialog progressDialog = DialogHelper.showProgressDialog(
				AccountManagementActivity.this, R.string.loading);
		AppUtils.executeTask(new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return requestPasswordChange(params);
			}

			@Override
			protected void onPostExecute(Integer errorCode) {
				handlePasswordResult(errorCode);
			}

			protected Integer requestPasswordChange(Void... params) {
				// Actual password change on an asynchronous task to avoid
				// the "Application Not Responding" error.
				Integer errorCode;
				try {
					// Get old and new passwords.
					EditText oldPasswordInput = (EditText) AccountManagementActivity.this.findViewById(R.id.old_password);
					EditText newPasswordInput = (EditText) AccountManagementActivity.this.findViewById(R.id.new_password);

					// Call the password update web service.
					CacheEntry entry = DataManager.changePassword(oldPasswordInput.getText().toString(), newPasswordInput.getText().toString());

					// Analyze the result that has been sent by the server.
					errorCode = ResponseHelper.getEffectiveErrorCode(entry);
				} catch (CacheException e) {
					// Specific errors; follow the cache exception.
					if (e.getRecoverable()) {
						// Network error, display the "No network" message.
						errorCode = 42003;
					} else {
						// Unknown error.
						errorCode = 42001;
					}
				}

				return errorCode;
			}

			protected void handlePasswordResult(final Integer errorCode) {
				// Close the dialog that reports the progress and
				// analyze the result of the password update task.
				progressDialog.cancel();
				if (errorCode == -1) {
					// Notify the user the password update succeed.
					DialogHelper.showInfoDialog(
							AccountManagementActivity.this,
							R.string.password_update_succeed,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
				} else {
					// At this step, password update failed (credentials
					// error or unknown error). Show a dialog to explain the error.
					ResponseHelper.showErrorDialog(
							AccountManagementActivity.this,
							errorCode, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ResponseHelper.handleResponse(
									AccountManagementActivity.this,
									errorCode);
						}
					});
				}
			}
		});
	}

	/** Click action when user press 'Change email' button.
	 * Send a request to the server and display results.
	 *
	 * @param view The view where the user pressed the button.
	 */
	public void onClickChangeEmail(View view) {
		if (!DataManager.isConnected(this)) {
			DialogHelper.showErrorDialog(this, R.string.error_no_connection);
			return;
		}

		// Confirm email address.
		final String newEmail = ((EditText) findViewById(R.id.email)).getText().toString();
		DialogHelper.showConfirmMessageDialog(
				this,
				R.string.signup_confirm_title,
				newEmail,
				R.string.signup_confirm_ok,
				R.string.signup_confirm_ko,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog progressDialog = DialogHelper.showProgressDialog(
								AccountManagementActivity.this, R.string.loading);
						AppUtils.executeTask(new AsyncTask<Void, Void, Integer>() {
							@Override
							protected Integer doInBackground(Void... params) {
								return requestEmailChange(params);
							}

							@Override
							protected void onPostExecute(Integer errorCode) {
								handleEmailResult(errorCode);
							}

							protected Integer requestEmailChange(Void... params) {
								// Actual email change on an asynchronous task to avoid
								// the "Application Not Responding" error.
								Integer errorCode;
								try {
									// Call the email update web service
									// (password is needed for credentials).
									EditText passwordInput = (EditText) AccountManagementActivity.this.findViewById(R.id.password);
									CacheEntry entry = DataManager.changeEmail(passwordInput.getText().toString(), newEmail);

									// Analyze the result that has been sent by the server.
									errorCode = ResponseHelper.getEffectiveErrorCode(entry);
								} catch (CacheException e) {
									// Specific errors; follow the cache exception.
									if (e.getRecoverable()) {
										// Network error, display the "No network" message.
										errorCode = 42003;
									} else {
										// Unknown error.
										errorCode = 42001;
									}
								}

								return errorCode;
							}

							protected void handleEmailResult(final Integer errorCode) {
								// Close the dialog that reports the progress and
								// analyze the result of the email update task.
								progressDialog.cancel();
								if (errorCode == -1) {
									// The new address is the session's and the one the launcher shows.
									DataManager.setCurrentUser(AccountManagementActivity.this, newEmail);
									PreferenceManager.getDefaultSharedPreferences(AccountManagementActivity.this).edit()
											.putString("login_previousEmail", newEmail).apply();
									// Notify the user the email update succeed.
									DialogHelper.showInfoDialog(
											AccountManagementActivity.this,
											R.string.email_update_succeed,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
												}
											});
								} else {
									// At this step, email update failed (credentials
									// error or unknown error). Show a dialog to explain
									// the error.
									ResponseHelper.showErrorDialog(
											AccountManagementActivity.this,
											errorCode, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ResponseHelper.handleResponse(
													AccountManagementActivity.this,
													errorCode);
										}
									});
								}
							}
						});
					}
				});
	}

	/**
	 * Click action when user press 'Send email' button.
	 * Send a request to the server and display results.
	 *
	 * @param view The view where the user pressed the button.
	 */
	public void onClickForgotPassword(View view) {
		if (!DataManager.isConnected(this)) {
			DialogHelper.showErrorDialog(this, R.string.error_no_connection);
			return;
		}

		final ProgressDialog progressDialog = DialogHelper.showProgressDialog(
				AccountManagementActivity.this, R.string.loading);
		AppUtils.executeTask(new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return requestPasswordReset(params);
			}

			@Override
			protected void onPostExecute(Integer errorCode) {
				handleResetResult(errorCode);
			}

			protected Integer requestPasswordReset(Void... params) {
				// Password reset on an asynchronous task to avoid the
				// "Application Not Responding" error.
				Integer errorCode;
				try {
					// Get email.
					EditText emailInput = (EditText) AccountManagementActivity.this.findViewById(R.id.email);

					// Call the password reset web service.
					CacheEntry entry = DataManager.requestPasswordReset(emailInput
							.getText().toString());

					// Analyze the result that has been sent by the server.
					errorCode = ResponseHelper.getEffectiveErrorCode(entry);
				} catch (CacheException e) {
					// Specific errors; follow the cache exception.
					if (e.getRecoverable()) {
						// Network error, display the "No network" message.
						errorCode = 42003;
					} else {
						// Unknown error.
						errorCode = 42001;
					}
				}

				return errorCode;
			}

			protected void handleResetResult(Integer errorCode) {
				// Close the dialog that reports the progress and
				// analyze the result of the password reset task.
				progressDialog.cancel();
				// Only -1 counts as success; on any other code the activity stays open so the user
				// can fix the email and try again.
				if (errorCode == -1) {
					// Notify the user the password reset email has been sent.
					DialogHelper.showInfoDialog(
							AccountManagementActivity.this,
							R.string.forgot_password_succeed,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
				} else {
					// At this step, password reset failed (no Internet or unknown
					// error). Show a dialog to explain the error.
					ResponseHelper.showErrorDialog(
							AccountManagementActivity.this, errorCode, null);
				}
			}
		});
	}
}
