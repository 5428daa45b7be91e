package com.evlalor.cashew.launcher;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.ResponseHelper;

/** View application description then manage it: clear cache, remove,
 * list users, launch.
 */
public class AppDescriptionActivity extends AbstractLauncherActivity {

	/** Application identifier. */
	private String appId = null;

	/** Description fragment, also used to clear cache. */
	private AppDescFragment descFragment = null;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AppUtils.isActivityAlive(this)) {
			return;
		}
		setContentView(R.layout.launcher_app_desc_container);

		// appId may be null when the intent has no "app_id" extra; it is passed on to the
		// fragments and the tasks unchanged.
		appId = getIntent().getStringExtra("app_id");

		// Update the action bar style and add an action to return to the
		// previous activity.
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_actionbar);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(0);

		// Show the application description fragment, unless it was restored with the activity.
		descFragment = (AppDescFragment) getSupportFragmentManager().findFragmentByTag("desc");
		if (descFragment != null) {
			return;
		}
		Bundle params = new Bundle();
		params.putString("app_id", appId);
		descFragment = new AppDescFragment();
		descFragment.setArguments(params);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, descFragment, "desc");
		// The first fragment is put on the back stack too, so a count of 1 in onBackPressed means
		// only the description is showing.
		fragmentTransaction.addToBackStack("desc");
		fragmentTransaction.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		appId = null;
	}

	/** 'Open' button has been pressed, so the selected application
	 * should be launched.
	 * 
	 * @param v The view where the user pressed the button.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onClick_launch(View v) {
		// The task is final so the cancel listener can cancel it even before it starts running.
		final LaunchAppTask task = new LaunchAppTask();
		final LaunchAppTask.LaunchParams launchParams = new LaunchAppTask.LaunchParams();
		launchParams.appId = appId;
		launchParams.progressDialog = DialogHelper.showCancelableProgressDialog(
				this, R.string.loading, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Cancelling clears launchParams.activity so the task no longer holds a
						// reference to this activity.
						task.cancel(true);
						launchParams.progressDialog.cancel();
						launchParams.activity = null;
					}
				});
		// The activity is set after the progress dialog is created and before the task runs, so
		// the task never starts without it.
		launchParams.activity = this;
		AppUtils.executeTask(task, new LaunchAppTask.LaunchParams[]{launchParams});
	}
	
	/** 'Clear cache' button has been pressed.
	 * 
	 * @see AppDescFragment#onClick_clearCache(View)
	 * 
	 * @param v The view where the user pressed the button.
	 */
	public void onClick_clearCache(View v) {
		// The click is forwarded because the layout's onClick handler is looked up on the
		// activity, not the fragment.
		descFragment.onClick_clearCache(v);
	}
	
	/** 'Remove application' button has been pressed.
	 * Ask the user to confirm the removal.
	 *
	 * @param v The view where the user pressed the button.
	 */
	public void onClick_remove(View v) {
		DialogHelper.showYesNoDialog(
				this,
				R.string.app_desc_unshare_self,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog, int which) {
						// Any button other than the positive one closes the dialog and sends
						// nothing.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// "Yes", remove.
							final ProgressDialog progressDialog = DialogHelper.showProgressDialog(
									AppDescriptionActivity.this, R.string.processing);

							// Send the remove request to the server.
							AsyncTask<Void, Void, Integer> reauthTask =
									new AsyncTask<Void, Void, Integer>() {
										// appId is copied when the task is built because onDestroy
										// sets the activity's field to null before the task may
										// run.
										String appId = AppDescriptionActivity.this.appId;

										@Override
										protected Integer doInBackground(Void... params) {
											return requestRemove(params);
										}

										@Override
										protected void onPostExecute(Integer errorCode) {
											handleRemoveResult(errorCode);
										}

										@SuppressLint("DefaultLocale")
										protected Integer requestRemove(Void... params) {
											// Try to unshare the application.
											Integer errorCode;
											try {
												// The null second argument is passed to unshareApp
												// as shown; this request removes the application for
												// the current user.
												CacheEntry entry = DataManager.unshareApp(appId, null);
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

										protected void handleRemoveResult(Integer errorCode) {
											progressDialog.dismiss();
											if (errorCode == -1) {
												// RESULT_OK tells the caller the application was
												// removed; back navigation reports RESULT_CANCELED
												// instead.
												setResult(Activity.RESULT_OK);
												finish();
											} else {
												ResponseHelper.showErrorDialog(AppDescriptionActivity.this, errorCode, null);
											}
										}
									};
							AppUtils.executeTask(reauthTask);
						}
					}
				}
		);
	}

	/** 'Users' button has been pressed.
	 * Show the users of the application.
	 * 
	 * @param v The view where the user pressed the button.
	 */
	public void onClick_users(View v) {
		Bundle params = new Bundle();
		params.putString("app_id", appId);
		AppUsersFragment usersFragment = new AppUsersFragment();
		usersFragment.setArguments(params);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, usersFragment);
		fragmentTransaction.addToBackStack("users");
		fragmentTransaction.commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The Up button behaves like Back, so from the users list it returns to the
			// description.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// At one entry or fewer the description is on screen, so back closes the activity rather
		// than popping to an empty container.
		if (fragmentManager.getBackStackEntryCount() <= 1) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			fragmentManager.popBackStack();
		}
	}
}
