/*
 * Lifecycle notifications for a sync: start, success, error or cancellation.
 */
package com.evlalor.cashew.data.dump;

public interface SyncCallback {

	void onStart();
	
	void onSuccess();

	void onError();

	void onCancel();

}
