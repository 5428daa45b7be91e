/*
 * Describes one sync request: an Android context, an optional callback and a growable list of app
 * ids that can be searched.
 */
package com.evlalor.cashew.data.dump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SyncJob {

	Context context;
	SyncCallback listener;
	List<String> appIds;

	public SyncJob(Context context, SyncCallback listener, String app_id) {
		this.context = context;
		this.listener = listener;
		appIds = new ArrayList<String>();
		appIds.add(app_id);
	}

	public SyncJob(Context context, SyncCallback listener, List<String> app_ids) {
		this.context = context;
		this.listener = listener;
		// A null list becomes an empty one; a non-null list is kept as given, so later changes to
		// it show in this job.
		appIds = (app_ids != null) ? app_ids : new ArrayList<String>();
	}

	public void addAppId(String app_id) {
		appIds.add(app_id);
	}

	public boolean containsAppId(String app_id) {
		for (String id : appIds) {
			if (id.equals(app_id))
				return true;
		}
		return false;
	}

	public void setListener(SyncCallback listener) {
		this.listener = listener;
	}

	public void clearListener() {
		this.listener = null;
	}

}
