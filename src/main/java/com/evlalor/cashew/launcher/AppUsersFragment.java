/*
 * Lists the users an application is shared with. The user can unshare a non-owner by tapping its
 * row and confirming, or share with more emails from the options menu. UsersAdapter is a
 * hand-written ListAdapter: loadUsers reads the app's users from AppCatalog in a background task,
 * optionally refreshing the user-apps file from the network first, then swaps its list and
 * notifies the registered observers. A UsersLoadListener created in onCreate drives the
 * swipe-refresh spinner and the empty-state text. The first load happens on the first onResume;
 * later loads come from a swipe refresh or from a successful remove or share.
 */
package com.evlalor.cashew.launcher;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.AppCatalog;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.launcher.apps.AppInfo;
import com.evlalor.cashew.launcher.apps.AppUser;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UiUtils;

import java.util.ArrayList;
import java.util.List;

/***
 * Displays the list of users (admins included) to which the user has shared a
 * given application.
 */
public class AppUsersFragment extends Fragment {

	/***
	 * An instance of this interface can register itself to some
	 * {@link UsersAdapter}, and receive notifications when it starts loading,
	 * and finishes loading, a list of application users.
	 */
	private static interface UsersLoadListener {
		/** Indicates that loading has just started. */
		void onLoadStarted();

		/** Indicates that loading is now finished. */
		void onLoadFinished();
	}

	/***
	 * An implementation of {@link ListAdapter} which loads a list of
	 * application users, based on either disk cache or network data. Supports
	 * reloading if the application user data changes for some reason.
	 */
	private class UsersAdapter implements ListAdapter {
		/**
		 * Filled by the ListView through registerDataSetObserver and notified only from
		 * onPostExecute in loadUsers.
		 */
		private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
		/**
		 * Starts empty, so getCount is 0 before the first load finishes. It is replaced as a
		 * whole, never edited in place.
		 */
		private List<AppUser> users = new ArrayList<AppUser>();
		private String appId;
		private UsersLoadListener loadListener;

		public UsersAdapter(String appId, UsersLoadListener loadListener) {
			this.appId = appId;
			this.loadListener = loadListener;
		}

		/***
		 * Loads application users, optionally trying to refresh network data if
		 * asked to and network is available.
		 * 
		 * @param refresh
		 *            Whether to refresh application users, if possible.
		 * 
		 * */
		public void loadUsers(final boolean refresh) {
			// Called on the caller's thread before the task starts. Every caller shown here is a
			// UI callback, so it runs on the main thread.
			this.loadListener.onLoadStarted();

			// Load application users.
			AppUtils.executeTask(new AsyncTask<Void, Void, List<AppUser>>() {
				@Override
				protected List<AppUser> doInBackground(Void... params) {
					// With refresh false, only the data already cached on disk is read.
					if (refresh) {
						boolean networkAvailable = DataManager
								.isNetworkAvailable(AppUsersFragment.this
										.getActivity());

						// If network is available, we will request a refresh of the application
						// user list, on a best effort basis (e.g. ignoring failure).
						if(networkAvailable){
							try {
								// Fetches the users URL. Only a response whose error code is -1
								// overwrites the user-apps file, and that write happens before the
								// catalog is read below.
								CacheEntry cacheEntry = DataManager.fetchEntry(DataManager.getUsersUrl());

								if (ResponseHelper.getErrorCode(cacheEntry) == -1) {
									// Refresh succeeded: update user apps file.
	                                CacheManager.putJson(CacheManager.getUserAppsPath(), cacheEntry.body);
								}
                                
							} catch(CacheException ce){
								// Consciously ignore the error, as a refresh is best effort.
							}
						}

					}

					// Reached whether the refresh succeeded, failed or was skipped; the result is
					// the users list of the app with this id.
					return AppCatalog.findApp(UsersAdapter.this.appId).users;
				}

				@Override
				protected void onPostExecute(List<AppUser> users) {
					// Tell adapter observers (including the ListView) that the data is about to change.
					for (DataSetObserver obs : observers) {
						// Observers are told the old data is invalid before the list is swapped,
						// then told it changed, so the ListView re-queries the new list.
						obs.onInvalidated();
					}
					
					// Replace list of application users.
					UsersAdapter.this.users = users;

					// Tell adapter observers (including the ListView) that the data has changed.
					for (DataSetObserver obs : observers) {
						// Runs on the main thread, the same thread the ListView reads the adapter
						// from.
						obs.onChanged();
					}

					// Transmit the event to the user load listener: we have finished loading.
					UsersAdapter.this.loadListener.onLoadFinished();
				}
			});

		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the user's id. The ListView passes it to onItemClick as its id
			// argument, and hasStableIds returning true relies on it.
			return this.users.get(position).userId;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppUser user = this.users.get(position);

			// Recycled rows are reused; a new row is inflated only when none is supplied.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(
						R.layout.launcher_app_desc_users_item, parent, false);
			}

			((TextView) convertView.findViewById(R.id.fullname))
					.setText(user.fullName);
			((TextView) convertView.findViewById(R.id.email))
					.setText(user.email);

			TextView roleView = ((TextView) convertView.findViewById(R.id.role));
			// Owner takes precedence over admin when both flags are set.
			if (user.owner) {
				roleView.setText(R.string.app_desc_users_owner);
				roleView.setVisibility(View.VISIBLE);
			} else if (user.admin) {
				roleView.setText(R.string.app_desc_users_admin);
				roleView.setVisibility(View.VISIBLE);
			} else {
				roleView.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return this.users.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			this.observers.add(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			this.observers.remove(observer);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}

	private String appId;

	private TextView noDataView = null;
	private ListView usersList = null;
	private SwipeRefreshLayout refreshLayout = null;
	private UsersAdapter adapter = null;

	/**
	 * Makes the initial load run on the first onResume only; the retained instance keeps it false
	 * across later resumes.
	 */
	private boolean pendingLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// Read once, because the retained instance keeps it until onDestroy.
		this.appId = getArguments().getString("app_id");

		this.adapter = new UsersAdapter(this.appId, new UsersLoadListener() {
			@Override
			public void onLoadStarted() {
			    // Load callbacks may arrive before onCreateView has run, so nothing is touched
			    // until refreshLayout has been set.
			    if (AppUsersFragment.this.refreshLayout != null) {
                    AppUsersFragment.this.refreshLayout.setRefreshing(true);
                    noDataView.setText(R.string.loading);
			    }
			}

			@Override
			public void onLoadFinished() {
			    if (AppUsersFragment.this.refreshLayout != null) {
			        // After loading, the empty-state text switches from the loading message to the
			        // no-share message.
			        noDataView.setText(R.string.app_desc_noshare);
			        
    			    AppUsersFragment.this.refreshLayout.setRefreshing(false);
    			    
    			    // With no users, the list is made INVISIBLE rather than GONE, and the no-data
    			    // text shows in its place.
    			    if (adapter.getCount() == 0) {
    			        noDataView.setVisibility(View.VISIBLE);
    			        usersList.setVisibility(View.INVISIBLE);
    			        
    			    } else {
    			        noDataView.setVisibility(View.INVISIBLE);
    			        usersList.setVisibility(View.VISIBLE);
    			    }
			    }
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(
				R.layout.launcher_app_desc_users, container, false);

        this.noDataView = (TextView) view.findViewById(R.id.no_data);

        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe always asks for a network refresh.
                AppUsersFragment.this.adapter.loadUsers(true);
            }
         });
        UiUtils.setRefreshColors(this.refreshLayout, null);

        this.usersList = (ListView) view.findViewById(R.id.list);
        // Decided once at view creation from the network state at that moment.
        this.usersList.setClickable(DataManager.isNetworkAvailable(getActivity()));
        this.usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, final long userId) {
                final AppInfo appInfo = AppCatalog.findApp(appId);
                // The id comes from getItemId, which returns the long userId, so it is cast back
                // to int for the lookup.
                final AppUser user = appInfo.getUserById((int) userId);

                // Owner rows ignore taps; no dialog is shown.
                if(!user.owner){
                    DialogHelper.showYesNoDialog(
                        getActivity(),
                        R.string.app_desc_unshare_confirm,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button proceeds; any other choice does
                                // nothing.
                                if(which == DialogInterface.BUTTON_POSITIVE){
                                    final String currentUserId = String.valueOf(userId);
                                    // The progress dialog is shown on the main thread before the
                                    // task starts, and onRemoveResult dismisses it in every
                                    // outcome.
                                    final ProgressDialog progressDialog = DialogHelper.showProgressDialog(getActivity(), R.string.processing);
                                    final String currentAppId = appId;

                                    AppUtils.executeTask(new AsyncTask<Void, Void, Integer>(){
                                        @SuppressLint("DefaultLocale")
                                        @Override
                                        protected Integer doInBackground(Void... params) {
                                            Integer errorCode;

                                            try {
                                                CacheEntry response = DataManager.removeUser(currentAppId, currentUserId);
												errorCode = ResponseHelper.getEffectiveErrorCode(response);
                                            } catch (CacheException cacheException) {
                                                // A thrown CacheException is mapped to 42003 when
                                                // getRecoverable is true, otherwise to 42001. These
                                                // codes go to showErrorDialog like server codes do.
                                                errorCode = cacheException.getRecoverable()
                                                    ? 42003
                                                    : 42001;
                                            }

                                            return errorCode;
                                        }

                                        @Override
                                        protected void onPostExecute(Integer errorCode) {
                                            onRemoveResult(errorCode);
                                        }

                                        protected void onRemoveResult(Integer errorCode) {
                                            progressDialog.dismiss();

                                            // -1 is the success code, so the list is reloaded with
                                            // a network refresh.
                                            if (errorCode == -1) {
                                                AppUsersFragment.this.adapter.loadUsers(true);

                                            } else {
                                                ResponseHelper.showErrorDialog(getActivity(), errorCode, null);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    );
                }
            }
        });
        
        this.usersList.setAdapter(this.adapter);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (pendingLoad) {
			this.adapter.loadUsers(false);
			this.pendingLoad = false;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		this.noDataView = null;
		this.refreshLayout = null;
		this.usersList = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		this.appId = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Added with id Menu.FIRST, which onOptionsItemSelected matches. Despite the variable
		// name, this is the share action.
		MenuItem refreshItem = menu.add(0, Menu.FIRST, Menu.NONE,
				R.string.menu_share);
		refreshItem.setIcon(R.drawable.ic_menu_share_dark);
		// Alpha 160 out of 255 dims the icon.
		refreshItem.getIcon().setAlpha(160);
		refreshItem.setTitle(R.string.menu_share);

		MenuItemCompat.setShowAsAction(refreshItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		// Enabled only if the network was available when the menu was built.
		refreshItem.setEnabled(DataManager.isNetworkAvailable(getActivity()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		switch (item.getItemId()) {
		case Menu.FIRST:

			DialogHelper.showEmailShareDialog(getActivity(),
					new DialogHelper.EmailSelectionListener() {
						@Override
						public void onEmailsSelected(final List<String> emails,
								final String message) {
							// The progress dialog stays up until onShareResult dismisses it,
							// whatever the result.
							final ProgressDialog progressDialog = DialogHelper
									.showProgressDialog(getActivity(),
											R.string.processing);

							// Captured so the background task uses the app id as it was when the
							// emails were selected.
							final String currentAppId = appId;

							AppUtils.executeTask(new AsyncTask<Void, Void, Integer>() {
										@SuppressLint("DefaultLocale")
										@Override
										protected Integer doInBackground(Void... params) {
											Integer errorCode;

											try {
                                                CacheEntry response = DataManager.shareApp(currentAppId, emails, message);
												errorCode = ResponseHelper.getEffectiveErrorCode(response);
											} catch (CacheException cacheException) {
												errorCode = cacheException
														.getRecoverable() ? 42003
														: 42001;
											}

											return errorCode;
										}

										@Override
										protected void onPostExecute(Integer errorCode) {
											onShareResult(errorCode);
										}
											
										protected void onShareResult(Integer errorCode) {
											progressDialog.dismiss();

											// On success the list is reloaded from the network so
											// the new users appear.
											if (errorCode == -1) {
											    AppUsersFragment.this.adapter.loadUsers(true);

											} else {
												ResponseHelper.showErrorDialog(getActivity(), errorCode, null);
											}
										}
									}
							);
						}
					}, true
			);

			break;

		default:
			// Other items return false so they are handled elsewhere.
			retValue = false;

			break;
		}

		return retValue;
	}	
}
