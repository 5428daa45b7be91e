/*
 * Shows a single-choice field as a RadioGroup with one RadioButton per option. Each button's tag
 * records whether the current click changed its check. The check listener sets the tag to true,
 * and the click listener clears the group when the tag is not true. A click on an already checked
 * button therefore unchecks it, and every click then commits. populateViews checks the button for
 * the first current value, and collectChanges reads the first checked button back into a value.
 */
package com.evlalor.cashew.forms.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.forms.FieldOption;
import com.evlalor.cashew.forms.FormManager.FormMode;
import com.evlalor.cashew.item.CellStyles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioField extends FormField {

	private RadioGroup radioGroup = null;

	
	public RadioField(JSONObject fieldSchema, String itemKey) throws JSONException {
		super(fieldSchema, itemKey);
	}
	
	@Override
	public void inflateInto(ViewGroup pageContainer) {
		Context context = pageContainer.getContext();
		
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container = li.inflate(R.layout.form_field_radio, pageContainer, false);
		
		radioGroup = (RadioGroup) container.findViewById(R.id.radiogroup);
		
		// Buttons are added in valuesById iteration order, and getButtonFor finds a child by the
		// position that indexOfValue returns.
		for (String value : valuesById.values()) {
			CompoundButton.OnCheckedChangeListener rocl = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Also runs when a button is unchecked; the click listener below then resets
					// the tag.
					buttonView.setTag(true);
				}
				
			};
			
			View.OnClickListener ocl = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Object checked = v.getTag();
					// On a real check, the check listener runs before this click listener and sets
					// the tag to true. A null or false tag means the button was already checked,
					// so the click clears the group.
					if ((checked == null) || !(Boolean)checked) {
						radioGroup.clearCheck();
					}
					// Reset so the next click on this button is judged on its own.
					v.setTag(false);
					commitChanges();
				}
				
			};
			
			RadioButton rb = new RadioButton(context);
			rb.setOnCheckedChangeListener(rocl);
			rb.setOnClickListener(ocl);
			rb.setText(value);
			radioGroup.addView(rb);
		}
		
		pageContainer.addView(container);
		
		try {
			// Styles are applied after the buttons are added. A style failure is logged and leaves
			// the rest unstyled.
			for (int i=0; i<radioGroup.getChildCount(); i++) {
				RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
				CellStyles.applyDetailsStyle(rb, itemKey, true, true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.logException(e);
		}
	}
	
	@Override
	public void onParentValuesChanged(List<FieldOption> newValues) {
		
	}

	@Override
	protected void updateButtons() {
		// Buttons are disabled only in VIEW mode.
		boolean enabled = (mode != FormMode.VIEW);
		
		for (int i=0; i<radioGroup.getChildCount(); i++) {
			RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
			rb.setEnabled(enabled);
		}
		
	}
	
	@Override
	public void populateViews() {
		radioGroup.clearCheck();
		if (currentValues.size() > 0) {
			RadioButton rb = getButtonFor(currentValues.get(0).getText());
			if (rb != null) {
				rb.setChecked(true);
				// A false tag makes the next click on this button uncheck it.
				rb.setTag(false);
			}
		} else {
			for (int i=0; i<radioGroup.getChildCount(); i++) {
				RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
				rb.setChecked(false);
				// A null tag counts the same as false in the click listener.
				rb.setTag(null);
			}
		}
	}
	
	@Override
	public boolean collectChanges() {
		// Existing value ids are reused in order, and -1 is used when none are left.
		Iterator<Integer> ids = getValueIds();
		List<FieldOption> newValues = new ArrayList<FieldOption>();
		
		if (radioGroup != null) {
			for (int i=0; i<radioGroup.getChildCount(); i++) {
				RadioButton button = (RadioButton) radioGroup.getChildAt(i);
				if (button.isChecked()) {
					String value = button.getText().toString();
					newValues.add(new FieldOption(this, 
							ids.hasNext() ? ids.next() : -1, value));
					// Only the first checked button counts.
					break;
				}
			}
		}
		
		return replaceValues(newValues);
	}
	
	private RadioButton getButtonFor(String text) {
		int i = indexOfValue(text);
		// If indexOfValue gives -1, getChildAt returns null, and populateViews then checks
		// nothing.
		RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
		return rb;
	}
}
