/*
 * Loads one form's definition and its list-screen configuration, each from the local cache or from
 * the remote service depending on the offline setting and network state, then builds filtered
 * lists of the form's instances. ensureLoaded must run before getInstances, syncInstances or the
 * getters, because list building reads formData and formListConfig. getInstances reads instances
 * from the local Couchbase store, while syncInstances first fetches them from the service, saves
 * them locally, then reads them back through getInstances. Each list puts pending save calls from
 * the call stack ahead of stored instances, then applies filters, counts the result and refreshes
 * stale reference labels, saving changed instances back to the store. Where a cache error or
 * missing data causes a failure, the CodedException carries 42003 if the error is recoverable and
 * 42001 otherwise.
 */
package com.evlalor.cashew.forms.list.store;

import android.annotation.SuppressLint;
import android.content.Context;

import com.crash.reporting.ErrorReporter;
import com.couchbase.lite.CouchbaseLiteException;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;
import com.evlalor.cashew.error.CodedException;
import com.evlalor.cashew.forms.FormManager;
import com.evlalor.cashew.forms.callstack.Call;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.forms.callstack.SaveFormCall;
import com.evlalor.cashew.forms.list.FormListConfig;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.JsonMapHelper;
import com.evlalor.cashew.tool.PerformanceTimer;
import com.evlalor.cashew.tool.ResponseHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormListDataStore {
	/**
	 * Local document store from CouchbaseManager.getInstance(). It holds the form definition and
	 * the instances, and mergePendingCallStacks and indexByUuid also read pending and referenced
	 * documents through it.
	 */
	private CouchbaseManager	localStore;
	/**
	 * Null until loadListConfig succeeds. computeLabels and indexByUuid dereference it without a
	 * check, so a list must only be built after ensureLoaded.
	 */
	private FormListConfig	formListConfig;
	/**
	 * Form definition, null until loadFormData succeeds. loadListConfig and the owner-viewable
	 * checks read it.
	 */
	private Map<String, Object>	formData;
	/**
	 * Read once from the app config at construction. When true, cached data is used without
	 * contacting the service.
	 */
	private boolean	offlineEnabled;

	private String accountKey;
	private String formId;
    private String formKey;
	private String parentKey;
	private String parentField;

	/**
	 * Only stores identifiers, and nothing is loaded until ensureLoaded. parentKey and parentField
	 * restrict instances to one parent only when both are non-null.
	 */
	public FormListDataStore(String accountKey,
                             String formKey,
                             String formId,
                             String parentKey,
                             String parentField) {
		this.accountKey = accountKey;
		this.formKey = formKey;
		this.formId = formId;
		this.parentKey = parentKey;
		this.parentField = parentField;

		this.offlineEnabled = AppGlobals.appConfig.isOffline();

		this.localStore = CouchbaseManager.getInstance();
	}

	/**
	 * Loads each missing piece once. Form data comes first because loadListConfig looks up list
	 * fields in this.formData. A failed load leaves its field null, so a later call retries it.
	 */
	public void ensureLoaded(Context context) throws CodedException {
		if (this.formData == null) {
			this.loadFormData(context);
		}
		if (this.formListConfig == null) {
			this.loadListConfig(context);
		}
	}

	/**
	 * Uses the cached copy under DocumentKeys.formKey(formId) when offline mode is on and that
	 * copy exists. Otherwise it tries the service and falls back to the cache, and it throws 42001
	 * when neither source gives data.
	 */
	private void loadFormData(Context context) throws CodedException {
		CacheEntry entry = null;
		Map<String, Object> formData = null;

		String docKey = DocumentKeys.formKey(this.formId);
		formData = this.localStore.getDocument(docKey);

		// get data from remote service if either data is not cached or
		// offline is not enabled
		if (!this.offlineEnabled || formData == null) {
			// Without network the cached copy, possibly null, is kept, and the null check below
			// decides the outcome.
			if (!DataManager.isOnline(context)) {
				// no network, use what we've got in the cache...
			} else {
				try {
					entry = DataManager.fetchForm(this.accountKey, this.formId);

					int errorCode = ResponseHelper.getErrorCode(entry);
					// A 304 or an error response keeps the cached copy when there is one. Only a
					// fresh successful response replaces it.
					if (entry.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED || errorCode != -1) {
						if (formData == null) {
							// nothing usable from the server and nothing cached
							if (entry.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
								entry.clear();
							}
							throw new CodedException(errorCode);
						}
					} else {
						// replace what we've got in the cache...
						formData = (Map<String, Object>)entry.headers.get("resultSet");
						// A failed local save is reported but not thrown, and the fetched data is
						// still used for this store.
						try {
							this.localStore.saveDocument(docKey, formData);
						} catch (CouchbaseLiteException e) {
							entry.clear();
							e.printStackTrace();
							ErrorReporter.report(e);
						}
					}
				} catch (CacheException e) {
					// A fetch failure is only fatal when there is no cached copy to fall back on.
					if (formData == null) {
						int errorCode = e.getRecoverable() ? 42003 : 42001;
						throw new CodedException(errorCode);
					}
				}
			}
		}

		if (formData == null) {
			throw new CodedException(42001);
		}

		this.formData = formData;
	}

	/**
	 * recoverable decides which code a failure reports. Every path sets it to false except a
	 * CacheException, whose own flag is kept, so only that path can lead to 42003.
	 */
	private void loadListConfig(Context context) throws CodedException {
		boolean recoverable = true;
		JSONObject listConfData = null;

		String confPath = CacheManager.getFormItemConfPath(this.accountKey, this.formKey);
		boolean isInCache = CacheManager.contains(confPath);

		// get data from remote service if either data is not cached or
		// offline is not enabled
		if (!this.offlineEnabled || !isInCache) {
			if (!DataManager.isOnline(context)) {
				// no network, what we've got in the cache will be used...
				recoverable = false;
			} else {
				try {
					CacheEntry entry = DataManager.fetchFormListConfig(this.accountKey, this.formKey);

					int errorCode = ResponseHelper.getErrorCode(entry);
					// Only a fresh successful body is written to the file cache and used directly.
					// A 304 or an error leaves listConfData null, so the cached copy is read
					// below.
					if (errorCode == -1 && entry.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
						CacheManager.putJson(confPath, entry.body);
						listConfData = entry.body;
					}
					recoverable = false;
				} catch (CacheException e) {
					recoverable = e.getRecoverable();
				}
			}
		} else {
			recoverable = false;
		}

		// if we have data in the cache, then use it. Worst case is it's outdated
		if (listConfData == null && isInCache) {
			listConfData = CacheManager.getJson(confPath);
		}

		// hasError stays true when there is no data, when the resultSet has no entry for formId,
		// or when the JSON is malformed.
		boolean hasError = true;
		if (listConfData != null) {
			try {
				JSONObject listConfResultSet = listConfData.getJSONObject("resultSet");
				// The resultSet is keyed by form id. optJSONObject returns null for a form without
				// list configuration, which ends in the exception below.
				JSONObject formListConf = listConfResultSet.optJSONObject(this.formId);

				if (formListConf != null) {
					FormListConfig conf = new FormListConfig();
					// -1 marks an unset field id throughout. The create and map buttons default to
					// shown, and filters default to off.
					conf.quickAccessFormId = formListConf.optInt("quick_access_form_id", -1);
					conf.quickAccessFieldId = formListConf.optInt("quick_access_field_id", -1);
					conf.quickAccessSectionId = formListConf.optInt("quick_access_section_id", -1);
					conf.listField1Id = formListConf.optInt("list_field1_id", -1);
					conf.listField2Id = formListConf.optInt("list_field2_id", -1);
					conf.listField3Id = formListConf.optInt("list_field3_id", -1);
					conf.listPictureFieldId = formListConf.optInt("list_picture_field_id", -1);
					conf.hasFilters = formListConf.optBoolean("has_filters");
					conf.createButton = formListConf.optBoolean("create_button", true);
					conf.mapButton = formListConf.optBoolean("map_button", true);

					// Labels
					Map<Integer, List<Integer>> fieldMap = new HashMap<Integer, List<Integer>>();
					// Map keys merge duplicates. With list fields 5, -1 and -1 the map holds only
					// 5 and -1, and -1 is skipped below.
					fieldMap.put(conf.listField1Id, new ArrayList<Integer>());
					fieldMap.put(conf.listField2Id, new ArrayList<Integer>());
					fieldMap.put(conf.listField3Id, new ArrayList<Integer>());

					for (int fieldId :  fieldMap.keySet()) {
						if (fieldId != -1) {
							Map<String, Object> source = FormManager.findFieldById(this.formData, fieldId);

							// Only fields with a source_form_id reference other instances. Their
							// source_fields_id strings are turned into ints, so ["12","14"]
							// becomes [12, 14] under the list field id.
							if (source != null && JsonMapHelper.getIntOrDefault("source_form_id", source, -1) != -1) {
								List<String> sources = (List<String>)source.get("source_fields_id");
								if (sources != null) {
									List<Integer> sourceIds = fieldMap.get(fieldId);
									for (String id : sources) {
										sourceIds.add(Integer.valueOf(id));
									}
									// Only fields with sources end up in sourceFieldIds, and
									// computeLabels iterates exactly that map.
									conf.sourceFieldIds.put(fieldId, sourceIds);
								}
							}
						}
					}

					this.formListConfig = conf;
					hasError = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ErrorReporter.report(e);
			}
		}

		if (hasError) {
			throw new CodedException(recoverable ? 42003 : 42001);
		}
	}

	/**
	 * Reads instances only from the local store, never from the service, then builds the filtered,
	 * labelled result. It returns null through buildResult when rows are null or the app config is
	 * missing.
	 */
	public ListResult getInstances(Context context, JSONArray filters) throws CodedException {
		try {
			List<Map<String, Object>> rows = null;

			String limitToStorageKey = null;
			// For example, parentKey p1 and parentField notes give the storage key p1/notes.
			if (this.parentKey != null && this.parentField != null) {
				limitToStorageKey = this.parentKey + "/" + this.parentField;
			}
			// For owner-viewable forms, only the current user's instances are listed.
			if (FormManager.isOwnerViewable(this.formData)) {
				rows = this.localStore.getFormInstancesByUser(this.formId, limitToStorageKey, DataManager.getUserId());
			} else {
				rows = this.localStore.getFormInstances(this.formId, limitToStorageKey);
			}

			return buildResult(context, rows, filters);
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
			ErrorReporter.report(e);
			throw new CodedException(42001);
		}
	}

	/**
	 * Returns null on 304, so the caller keeps its current list. Otherwise the fetched instances
	 * are saved locally and the result is rebuilt from the local store, so pending calls and
	 * labels are merged the same way as in getInstances.
	 */
	public ListResult syncInstances(Context context, JSONArray filters) throws CodedException {
		try {
            final String userId = FormManager.isOwnerViewable(this.formData) ? DataManager.getUserId() : null;
            final CacheEntry entry = DataManager.fetchFormInstances(this.accountKey, this.formId, this.parentKey, this.parentField, 0, 1000, userId);

			int errorCode = ResponseHelper.getErrorCode(entry);
			// The 304 check comes before the error code, so a not-modified reply is never reported
			// as an error.
			if (entry.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				return null;
			} else if (errorCode != -1) {
				throw new CodedException(errorCode);
			} else {
				List<Map<String, Object>> rows = JsonMapHelper.getMapList("resultSet/instances", entry.headers);

				// Save rows to local store
				try {
					this.localStore.saveFormInstances(this.formId, rows);
				} catch (CouchbaseLiteException e) {
					entry.clear();
					e.printStackTrace();
					ErrorReporter.report(e);
					throw new CodedException(42001);
				}

				return this.getInstances(context, filters);
			}
		} catch (CacheException e) {
			int errorCode = e.getRecoverable() ? 42003 : 42001;
			throw new CodedException(errorCode);
		}
	}

    @SuppressLint("UseSparseArrays")
	private ListResult buildResult(Context context, List<Map<String, Object>> instances, JSONArray filters)  {
		// Null input or a missing app config yields null rather than an empty result.
		if (instances == null || AppGlobals.appConfig == null) {
            return null;
		}

        // The steps run in order: merge, filter, count, label. The counts come from the filtered
        // list, but labels are computed over all merged instances.
        final List<Map<String, Object>> instancesPlusCallstack = this.mergePendingCallStacks(context, instances);

        final ListResult result = new ListResult();
		result.instances = instancesPlusCallstack;
		FormListDataStore.filterInstances(result, filters);
		// totalCount is the filtered count, and callstackCount counts the filtered instances that
		// carry a callstack key.
		result.totalCount = result.filteredInstances.size();
		for (Map<String, Object> instance : result.filteredInstances) {
			if (instance.containsKey("callstack")) {
				result.callstackCount++;
			}
		}

		computeLabels(result);

		return result;
	}

    // Adds SaveForm calls data to a list of SaveForm documents
    private List<Map<String, Object>>
    mergePendingCallStacks(Context context, List<Map<String, Object>> savedInstances) {
        final PerformanceTimer timer = new PerformanceTimer("FormListDataStore", "addCallStackInstances");

        // init and start callstack if needed
        final CallStack callstack = CallStack.getInstance();
        // Without a call stack the stored list is returned unchanged. Otherwise the stack is
        // started if needed so its save calls can be searched.
        if(callstack == null) {
            timer.finishWithNote(PerformanceTimer.Result.FAILED, "CallStack instance is null");
            return savedInstances;
        }
        if (!callstack.isRunning()) {
            callstack.start(context);
        }
        final String userId = FormManager.isOwnerViewable(this.formData) ? DataManager.getUserId() : null;
        // Calls are narrowed by the same owner-viewable user filter as the stored instances.
        final List<SaveFormCall> saveCalls = callstack.findSaveFormCalls(accountKey, userId, formId, parentKey, parentField);
        if(saveCalls.size() <= 0) {
            timer.finish(PerformanceTimer.Result.OK);
            return savedInstances;
        }

        final List<Map<String, Object>> instancesPlusCallstack = new ArrayList<>();
        final List<String> addedUuids = new ArrayList<>();

        // For each call from the callstack ...
        for(int i=saveCalls.size()-1; i>=0; i--) {
            // Calls are walked from last to first. The merged list therefore starts with pending
            // instances in the reverse of the stack's order, followed by the stored instances.
            final SaveFormCall saveCall = saveCalls.get(i);

            // ... skip finished calls
            if(saveCall.state == Call.CallState.DONE)
                continue;

            // ... get document
            final Map<String,Object> unsavedInstance = CouchbaseManager.getInstance().getDocument(saveCall.getStorageKey());
            // A call whose document is missing locally is skipped and does not hide the stored
            // copy.
            if(unsavedInstance == null)
                continue;

            // Conflict marking runs before sync_state is written, so a call just marked conflicted
            // shows that state in the list.
            this.markConflictedCall(saveCall, savedInstances);

            // ... populate document with sync_state
            unsavedInstance.put("sync_state", saveCall.state.getIntegerValue());

            // ... store document in the list
            instancesPlusCallstack.add(unsavedInstance);
            addedUuids.add(saveCall.uuid);
        }

        // Don't show both savedInstance and unsavedInstance on the list,
        // the unsaved instance takes priority
        for(Map<String, Object> savedInstance : savedInstances) {
            // A stored instance is dropped when its uuid matches an added pending call, found by a
            // linear scan over addedUuids.
            final String savedInstanceId = (String)savedInstance.get("uuid");

            boolean idIsInForms = false;
            for (String addedUuid : addedUuids) {
                if(addedUuid.equals(savedInstanceId)) {
                    idIsInForms = true;
                    break;
                }
            }

            if(!idIsInForms){
                instancesPlusCallstack.add(savedInstance);
            }
        }

        timer.finish(PerformanceTimer.Result.OK);
        return instancesPlusCallstack;

    }

	/**
	 * Each value of a source field is treated as the uuid of a referenced instance. When that
	 * instance is found and the label key built from its source fields is not current, a
	 * LabelEntry is queued and applied. Changed items are saved back, and a save failure is
	 * reported and noted in the timer but not thrown.
	 */
	private void computeLabels(ListResult result) {
		Boolean hasLabelsToCompute = false;
        if (this.formListConfig.sourceFieldIds != null && this.formListConfig.sourceFieldIds.keySet().size() > 0) {
			hasLabelsToCompute = true;
		}

		if (!hasLabelsToCompute) {
			return;
		}

		final PerformanceTimer timer = new PerformanceTimer("FormListDataStore", "computeLabels");

		// All referenced uuids are fetched in one batch before the loop.
		final HashMap<String, Map<String, Object>> refs = indexByUuid(result.instances);

		List<Map<String, Object>> toSave = new ArrayList<Map<String, Object>>();
		for (final Map<String, Object> item : result.instances) {
			for (int i : this.formListConfig.sourceFieldIds.keySet()) {
				List<Integer> ref = this.formListConfig.sourceFieldIds.get(i);
				if (ref.size() == 0) {
					continue;
				}
				List<String> itemValues = FormManager.getFieldValues(item, i);
				List<LabelEntry> modified = new ArrayList<LabelEntry>();

				for (int j = 0; j < itemValues.size(); j++) {
					// A uuid missing from refs, or one whose fetch failed, maps to null, and its
					// label is left as it is.
					final Map<String, Object> sourceRef = refs.get(itemValues.get(j));
					if (sourceRef != null) {
						final String aggregated = FormManager.buildCacheKey(sourceRef, ref);
						// An entry is queued only when isLabelCurrent reports a mismatch, so items
						// whose labels are all current are not saved.
						if (!FormManager.isLabelCurrent(item, i, j, aggregated)) {
							LabelEntry m = new LabelEntry();
							m.index = j;
							m.value = FormManager.joinValues(sourceRef, ref);
							m.label = aggregated;
							modified.add(m);
						}
					}
				}

				if (modified.size() > 0) {
					FormManager.applyLabels(item, i, modified);
					// An item changed in several fields is added once.
					if (toSave.isEmpty() || toSave.get(toSave.size() - 1) != item) {
						toSave.add(item);
					}
				}
			}
		}

		try {
			if (toSave.size() > 0) {
				this.localStore.saveFormInstances(this.formId, toSave);
			}
			timer.finishWithNote(PerformanceTimer.Result.OK, String.format("saved %d instances", toSave.size()));
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
			ErrorReporter.report(e);
			String msg = String.format("failed to save %d instances", toSave.size());
			timer.finishWithNote(PerformanceTimer.Result.FAILED, msg);
		}
	}

	/**
	 * Works in two passes. First every value of every source field, across all instances, becomes
	 * a key mapped to null. Then those keys are fetched from the store in one call, and each
	 * returned document is stored under its own uuid, so keys that are not returned stay null.
	 */
	private HashMap<String, Map<String, Object>> indexByUuid(List<Map<String, Object>> instances) {
        final CouchbaseManager couch = CouchbaseManager.getInstance();

        HashMap<String, Map<String, Object>> refs = new HashMap<String, Map<String, Object>>();

        if (instances.size() == 0) {
			return refs;
		}

		for (final Map<String, Object> item : instances) {
			for (final int i : this.formListConfig.sourceFieldIds.keySet()) {
				final List<String> instanceUuids = FormManager.getFieldValues(item, i);
				for (final String instanceUuid : instanceUuids) {
					refs.put(instanceUuid, null);
				}
			}
		}

		final String[] refUuids = new String[refs.keySet().size()];
		refs.keySet().toArray(refUuids);

		if (refUuids.length == 0) {
			return refs;
		}

		final List<String> uuidList = new ArrayList<String>(Arrays.asList(refUuids));

		try {
			List<Map<String, Object>> fetchedList = couch.getDocuments(uuidList);
			for (Map<String, Object> doc : fetchedList) {
				refs.put((String)doc.get("uuid"), doc);
			}
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
			ErrorReporter.report(e);
			// On failure the referenced uuids stay mapped to null, so no labels are computed from
			// them.
		}
		return refs;
	}

	/**
	 * Describes a change to one value of a field: index is its position in the field's value list,
	 * value is the joined source values, and label is the key checked by isLabelCurrent.
	 */
	public class LabelEntry {
		public int index;
		public String value;
		public String label;
	}

    /**
     * Only pending calls can become conflicted. For example, a call made at 10:00 whose stored
     * instance has modified_date 10:05 UTC becomes CONFLICTED, while an equal, earlier or
     * unparsable date leaves it as it is.
     */
    private void markConflictedCall(SaveFormCall saveCall, List<Map<String, Object>> savedInstances) {
        if(saveCall.state == Call.CallState.CONFLICTED || saveCall.state == Call.CallState.DONE) {
            return;
        }

        // The state is changed on the call object itself, and the first conflicting match ends the
        // scan.
        for(Map savedInstance : savedInstances) {
            if(savedInstance != null && savedInstance.get("uuid").equals(saveCall.uuid)) {
                // conflicted when the saved instance was modified after the call was made
                final Date modifiedDate = AppUtils.parseUtcIso((String)savedInstance.get("modified_date"));
                if(modifiedDate != null && modifiedDate.after(saveCall.date)) {
                    saveCall.state = Call.CallState.CONFLICTED;
                    return;
                }
            }
        }
    }

	/**
	 * A null filter array keeps every instance. Filters are OR-ed: an instance is kept if any
	 * filter matches a substring of any value of its field, and it is added only once, however
	 * many filters match. On bad filter JSON all instances are kept and false is
	 * returned.
	 */
	public static boolean filterInstances(ListResult result, JSONArray filters) {
		if (filters == null) {
			result.filteredInstances = result.instances;
            return true;
		}
	
		PerformanceTimer timer = new PerformanceTimer("FormListDataStore", "filterInstances");
		try {
			// An empty filter array keeps nothing, since an instance is added only when some
			// filter matches.
			List<Map<String, Object>> filteredInstances = new ArrayList<Map<String, Object>>();

			for (int i=0; i<result.instances.size(); i++) {
				Map<String, Object> instance = result.instances.get(i);

				filterLoop:
				for (int j=0; j<filters.length(); j++) {
					// Each filter needs form_field_id and value, and a missing key throws
					// JSONException, which discards the partial result. Matching is a
					// case-sensitive substring test, so ab matches cabin but not CAB.
					JSONObject filter = filters.getJSONObject(j);
					int fieldId = filter.getInt("form_field_id");
					String searchValue = filter.getString("value");

					List<String> vals = FormManager.getFieldValues(instance, fieldId);
					for (String val : vals) {
						if (val.contains(searchValue)) {
							filteredInstances.add(instance);
							break filterLoop;
						}
					}
				}
			}

			timer.finish(PerformanceTimer.Result.OK);
			result.filteredInstances = filteredInstances;
            return true;
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.report(e);
			timer.finish(PerformanceTimer.Result.FAILED);
			result.filteredInstances = result.instances;
            return false;
		}
	}

	/**
	 * Null until ensureLoaded has loaded the configuration.
	 */
	public FormListConfig getFormListConfig() {
		return this.formListConfig;
	}

	public Map<String, Object> getFormData() {
		return this.formData;
	}
}
