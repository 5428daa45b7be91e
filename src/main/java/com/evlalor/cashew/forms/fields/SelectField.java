/*
 * Shows a dropdown field with two modes chosen by sourceFormId. With -1, the options come from
 * valuesById, with a blank "" entry first. Otherwise, each entry is a document row for an instance
 * of another form, with a null entry first, and the value is stored as a ConditionalFieldOption
 * with the instance uuid, label and description. launchCapture builds the adapter, and
 * onValuesLoaded attaches it; until then a one-entry "loading" adapter is shown. In VIEW mode a
 * plain text view replaces the spinner. Every spinner selection commits, and a parent change
 * refilters the linked entries and clears the value.
 */
package com.evlalor.cashew.forms.fields;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;
import com.evlalor.cashew.forms.ConditionalFieldOption;
import com.evlalor.cashew.forms.FieldOption;
import com.evlalor.cashew.forms.FormManager;
import com.evlalor.cashew.forms.FormManager.FormMode;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectField extends CaptureLaunchField {
	
	/**
	 * Shown in place of the spinner in VIEW mode.
	 */
	private TextView valueText;
	private Spinner spinner = null;
	private ImageButton scanButton;
	private SpinnerAdapter adapter;
	
	public SelectField(JSONObject fieldSchema, String itemKey) throws JSONException {
		super(fieldSchema, itemKey);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void inflateInto(ViewGroup pageContainer) {
		Context context = pageContainer.getContext();

		// inflate supporting views
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container = li.inflate(R.layout.form_field_select, pageContainer, false);
		valueText = (TextView) container.findViewById(R.id.value);
		spinner = (Spinner) container.findViewById(R.id.spinner);
		// The adapter already exists when launchCapture ran before the views were inflated.
		if (adapter != null) {
			spinner.setAdapter(adapter);
		} else {
			// options not loaded yet
			List<String> loading;
			loading = new ArrayList<String>();
			loading.add(context.getString(R.string.loading));
			// Placeholder adapter; onValuesLoaded replaces it once views exist.
			spinner.setAdapter(new StyledStringAdapter(itemKey, context, loading));
		}
		scanButton = (ImageButton) container.findViewById(R.id.scan_button);
		scanButton.setTag(this);
		
		pageContainer.addView(container);
		
		// apply styles
		try {
			CellStyles.applyDetailsStyle(valueText, itemKey);
			UiUtils.applyNavBarStyle(itemKey, scanButton);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.logException(e);
		}

		// Every selection event commits, and collectChanges reports nothing unless modified is
		// set.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> spinnerView, View itemView, int pos, long id) {
				commitChanges();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
			
		});
	}

	@Override
	protected void updateButtons() {
		spinner.setVisibility((mode == FormMode.VIEW) ? View.GONE : View.VISIBLE);
		valueText.setVisibility((mode == FormMode.VIEW) ? View.VISIBLE : View.GONE);
		// The scan button needs capture allowed, a match field configured, and an editable mode.
		scanButton.setVisibility((allowCapture && (sourceFormMatchFieldId != -1) &&
				(mode != FormMode.VIEW)) ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void populateViews() {
		if ((spinner == null) || (valueText == null)) {
			return;
		}
		// In VIEW mode the method continues without an adapter, so the stored key or "loading" can
		// still be shown as text.
		if ((adapter == null) && (mode != FormMode.VIEW)) {
			return;
		}

		FieldOption selectValue = null;
		if (currentValues.size() > 0) {
			selectValue = currentValues.get(0);
		}
		if (selectValue != null) {
			if (sourceFormId == -1) {
				int idx = indexOfValue(selectValue.getText());
				if (idx != -1) {
					// position 0 of the adapter is the blank entry
					spinner.setSelection(idx + 1);
					valueText.setText(selectValue.getText());
				}
			} else {
				// In linked mode without an adapter, the text comes from the stored key when the
				// value is a ConditionalFieldOption.
				if (adapter == null) {
					if (selectValue instanceof ConditionalFieldOption) {
						ConditionalFieldOption cfv = (ConditionalFieldOption) selectValue;
						valueText.setText(cfv.getKey());
					} else {
						valueText.setText(R.string.loading);
					}
				} else {
					SelectFieldAdapter a = (SelectFieldAdapter) adapter;
					// In linked mode a value's text holds the instance uuid, which the adapter
					// maps to a position and a label.
					int idx = a.indexOfUuid(selectValue.getText());
					String text = a.getLabel(selectValue.getText());
					spinner.setSelection(idx);
					valueText.setText(text);
				}
			}
		} else {
			// With no value, the blank entry at position 0 is selected and the text is cleared.
			spinner.setSelection(0);
			valueText.setText("");
		}
	}
	
	@Override
	public boolean collectChanges() {
		if (!modified) {
			return false;
		}
		
		Iterator<Integer> ids = getValueIds();
		List<FieldOption> newValues = new ArrayList<FieldOption>();
		
		if (spinner != null) {
			Object item = spinner.getSelectedItem();
			// the blank entry at position 0 is no value
			if (item != null && !"".equals(item)) {
				FieldOption f;
				if (sourceFormId == -1) {
					String value = item.toString();
					f = new FieldOption(this, 
							ids.hasNext() ? ids.next() : -1, value);
				} else {
					// value is uuid of the instance
					// text is instance name
					String uuid = ((Map<String, String>) item).get("uuid");
					String text = ((SelectFieldAdapter)adapter).getLabel(uuid);
					String key = ((SelectFieldAdapter)adapter).getDescription(uuid);
					f = new ConditionalFieldOption(this, 
							ids.hasNext() ? ids.next() : -1, 
							uuid, text, key);
				}
				newValues.add(f);
			}
		}
		
		return replaceValues(newValues);
	}
	
	@Override
	public void onParentValuesChanged(List<FieldOption> newValues) {
		// Static options ignore parent changes. Linked entries are filtered by the parent's new
		// values, and the current value is cleared.
		if ((sourceFormId != -1) && (adapter != null)) {
			((SelectFieldAdapter)adapter).filterAsync(linkedSourceFieldId, newValues);
			currentValues.clear();
			refresh();
		}
	}

	@Override
	public void launchCapture(Context context) {
		if (sourceFormId != -1) {
			try {
				CouchbaseManager db = CouchbaseManager.getInstance();
				String formId = Integer.toString(sourceFormId);
				List<Map<String, Object>> data;
				Map<String, Object> formSchema = db.getDocument(DocumentKeys.formKey(formId));
				// With no form schema there are no rows, and only the blank entry is listed.
				if (formSchema == null) {
					// form schema not available yet
					data = new ArrayList<Map<String,Object>>();
				} else if (FormManager.isOwnerViewable(formSchema)) {
					data = db.getFormInstancesByUser(formId, null, DataManager.getUserId());
				} else {
					data = db.getFormInstances(formId, (String) null);
				}
				// The null row is the blank entry, so adapter positions match spinner positions.
				data.add(0, (Map<String, Object>)null);
				adapter = new SelectFieldAdapter(itemKey, data, sourceFieldIds, 
						orderingFieldId, orderingDesc);
			} catch (CouchbaseLiteException e) {
				e.printStackTrace();
				ErrorReporter.logException(e);
			}
		} else {
			ArrayList<String> vals = new ArrayList<String>(this.valuesById.values());
			// The blank entry goes first, matching the idx + 1 offset in populateViews.
			vals.add(0, "");
			StyledStringAdapter a = new StyledStringAdapter(itemKey, context, vals);
			adapter= a;
		}
	}

	@Override
	public void onValuesLoaded() {
		// If the views do not exist yet, inflateInto picks up the adapter later.
		if (viewInflated) {
			spinner.setAdapter(adapter);
		}
		super.onValuesLoaded();
	}

	@Override
	public int getRowIndex(ImageButton v) {
		// A select holds a single value, so the row is always 0.
		return 0;
	}

	@Override
	public boolean applyValue(int fieldId, final String val) {
		if ((sourceFormMatchFieldId == -1) || (adapter == null)) {
			return false;
		}
		// The spinner selection is posted to the spinner's UI thread, so true means a match was
		// found, not that it is already selected.
		final int position = ((SelectFieldAdapter)adapter).findPositionOfValue(sourceFormMatchFieldId, val);
		if (position != -1) {
			final Spinner spinnerRef = spinner;
			spinnerRef.post(new Runnable() {

				@Override
				public void run() {
					spinnerRef.setSelection(position);
				}
				
			});
			return true;
		}
		return false;
	}

	@Override
	public String getValueAt(int index) {
		if (spinner != null) {
			int position = spinner.getSelectedItemPosition();
			// -1 means nothing is selected, and gives an empty value.
			if (position == -1) {
				return "";
			}
			// In linked mode with a match field, the value is the first non-empty list from a
			// linked StringListField. Failing that, it is the selected row's values for the match
			// field, and otherwise "".
			if ((sourceFormId != -1) && (sourceFormMatchFieldId != -1)) {
				List<FormField> subfields = getLinkedFields();
				for (FormField field : subfields) {
					if (field instanceof StringListField) {
						List<String> values = ((StringListField)field).getValueList();
						if ((values != null) && !values.isEmpty()) {
							return values.get(0);
						}
					}
				}
				// check selected entry field values (the blank entry, null, has none)
				if ((adapter != null) && (adapter.getItem(position) != null)) {
					List<String> vals = 
							FormManager.getFieldValues(
									(Map<String, Object>)adapter.getItem(position),
									sourceFormMatchFieldId);
					if ((vals != null) && !vals.isEmpty()) {
						return vals.get(0);
					}
				}
				return "";
			} else {
				// In static mode the selected option's text is returned, with "" for the blank
				// entry.
				Object selected = spinner.getSelectedItem();
				return (selected != null) ? selected.toString() : "";
			}
		}
		return "";
	}

	@Override
	public int findFirstEmptyIndex() {
		// 0 when the selection is empty, otherwise -1
		if (spinner != null) {
			Object item = spinner.getSelectedItem();
			// Whitespace-only text counts as empty, as does the null blank entry in linked mode.
			if ((item == null) || item.toString().trim().equals("")) {
				return 0;
			}
		}
		return -1;
	}

}
