package com.evlalor.cashew.forms;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.forms.fields.FormField;
import com.evlalor.cashew.tool.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom Fragment used to display the pages loaded in the form view pager.
 */
public class FormPageFragment extends Fragment {
	/* Properties */
	public FormManager getForm() {
		return form;
	}
	
	
	public void setForm(FormManager form) {
		this.form = form;
	}
	
	
	/* Methods */
	public void setPagerListener(FormPagerAdapter listener) {
    	this.pagerListener = listener;
    }
	
	
	/**
	 * Loads the page content from the fragment arguments (JSON data string).
	 * @param context context used to get the default page title
	 */
	public void loadFromArguments(Context context) {
    	//	Parse JSON content
    	try {
    		//	Get the section key value
    		this.designKey = this.getArguments().getString("designKey");
    		
    		//	Get the page content from the argument data string
    		String jsonString = this.getArguments().getString("json");
    		JSONObject json;
		
    		json = new JSONObject(jsonString);
    		
    		// A JSON null name falls back to the localized default page title.
    		this.title = json.isNull("name") ? context.getString(R.string.form_default_page_title) : json.optString("name");
    	
			//	Create all fields in sections
			JSONObject jsonSection;
			
			this.sections = new ArrayList<FormSection>();
			JSONArray jsonSections = json.optJSONArray("sections");
				
			if(jsonSections != null) {
				for(int i = 0; i < jsonSections.length(); ++i) {
					jsonSection = jsonSections.getJSONObject(i);
					
					FormSection layout = new FormSection(this, jsonSection, this.designKey);
					this.sections.add(layout);
				}
			}
			
			//	Visibility condition
			this.conditionFieldId = json.optInt("conditioned_by_field_id", -1);
			
			//	Required values
			this.conditionValues = new ArrayList<String>();
			
			// A list of values takes precedence over the single-value key, and with neither key
			// present the list stays empty, so updateCondition never shows the page.
			if(!json.isNull("conditioned_by_field_values")) {
				//	Add all values required to show
				JSONArray jsonValues = json.getJSONArray("conditioned_by_field_values");
				
				for(int valueId = 0; valueId < jsonValues.length(); ++valueId) {
					this.conditionValues.add(jsonValues.getString(valueId));
				}
			} else if(!json.isNull("conditioned_by_field_value")) {
				//	Add only one value required to show
				this.conditionValues.add(json.getString("conditioned_by_field_value"));
			}
    		
			this.loaded = true;
		} catch (JSONException e) {
			e.printStackTrace();
			com.crash.reporting.ErrorReporter.logException(e);
		}
   }
	
	
	public String getTitle() {
    	return this.title;
    }
	
	
	public List<FormSection> getSections() {
		return this.sections;
	}
	
	
	public void setMode(FormManager.FormMode mode) {
		this.mode = mode;
		
		for(FormSection layout : this.sections) {
			layout.setMode(mode);
		}
	}
	
	
	public boolean allSectionsValid() {
		boolean result = true;
		
		for(FormSection layout : this.sections) {
			// Calls isComplete on every section rather than stopping at the first failure.
			result = (layout.isComplete()) && result;
		}
		
		return result;
	}
	
	
	public void collectFields(List<FormField> fields) {
		for(FormSection layout : this.sections) {
			layout.collectIncompleteFields(fields);
		}
	}
	
	
	public void clearValues() {
		for(FormSection layout : this.sections) {
			for(SectionInstance instance : layout.getSections()) {
				for(FormField field : instance.getFields()) {
					field.replaceValues(new ArrayList<FieldOption>());
				}
			}
			layout.resetFields();
		}
	}
	
	
	public void refreshSections() {
		if(this.mode != FormManager.FormMode.FILTER && sections != null) {
			for(FormSection layout : this.sections) {
				layout.resetFields();
			}
		}
	}
	
	
	public FormSection findSectionById(int sectionId) {
		FormSection result = null;
		
		Iterator<FormSection> it = this.sections.iterator();
		while(it.hasNext()) {
			FormSection layout = it.next();
			if(layout.getId() == sectionId) {
				result = layout;
				break;
			}
		}
		
		return result;
	}
	
	
	public boolean hasVisibleSection() {
		//	Find if the page is visible or not based on the existence of a visible field in one of its sections
		boolean visibleSection = false;
		
		for(FormSection section : this.sections) {
			if(section.hasVisibleField() == true) {
				visibleSection = true;
				break;
			}
		}
		
		return visibleSection;
	}
	
	public boolean isShown() {
		return shown;
	}
	
	
	public boolean hasCondition() {
		return (conditionFieldId != -1);
	}
	
	
	public int getConditionFieldId() {
		return conditionFieldId;
	}
	
	
	public void updateCondition(List<FieldOption> values) {
		//	Check if the page will be shown or not based on the current field values
		boolean pageShown = false;
		
		//	Check each page-defined value with all values provided to show the page
		outer_loop:
		for(FieldOption option : values) {
			for(String conditionValue : this.conditionValues) {
				// The page is shown if any selected option's text equals any condition value
				// exactly (case-sensitive), and an empty selection hides it.
				if(option.getText().equals(conditionValue)) {
					pageShown = true;
					break outer_loop;
				}
			}
		}
		
		// The pager is notified only on an actual change, so repeated identical updates do not
		// trigger a page refresh.
		if(shown != pageShown) {
			shown = pageShown;
		
			//	Notify the pager so it refreshes its pages
			if(this.pagerListener != null) {
				this.pagerListener.refreshPages();
			}
		}
	}
	
	
	public boolean hasEditedValues() {
		//	Check if page sections have been edited or not
		boolean hasDataFields = false;
		
		for(FormSection layout : this.sections) {
			hasDataFields = (layout.hasDataFields()) || hasDataFields;
		}
		
		return hasDataFields;
	}
	
	
	/**
	 * Collects values from each form field and convert it to a JSON object
	 * under a Map structure.
	 * @param fieldValues container list for all JSON objects generated by this view structure
	 */
	public void collectValues(List<Map<String, Object>> fieldValues) throws JSONException {
		for(FormSection section : this.sections) {
			section.toMapList(fieldValues);
		}
	}
	
	
	/**
	 * Collects values from each form field and convert it to a JSON object.
	 * @param fieldValues container list for all JSON objects generated by this view structure
	 */
	public void collectJson(List<JSONObject> fieldValues) throws JSONException {
		for(FormSection section : this.sections) {
			if(section.hasVisibleField()) {
				section.collectJson(fieldValues);
			}
		}
	}
	
	
	public void scrollToFirstField() {
		List<FormField> fieldList = new ArrayList<FormField>();
		
		//	Find first field
		this.collectFields(fieldList);
		
		if(fieldList.size() > 0) {
			FormField firstField = fieldList.get(0);
			
			if(this.viewCreated == true) {
				//	Scroll so that first field is visible in the ScrollView
				int fieldPosition = firstField.getTop() - UiUtils.dpToPx(15);
				scrollView.smoothScrollTo(0, Math.max(fieldPosition, 0));
			}
		}
	}
	
	
	/* Pager fragment methods */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(this.loaded == false) this.loadFromArguments(getActivity());         
    }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scrollView = (ScrollView)inflater.inflate(R.layout.form_page, container, false);
		
		ViewGroup viewGroup = (ViewGroup)scrollView.findViewById(R.id.page_container);
		// The fields fill their views again below; the views' own saved states, kept under ids
		// that repeat from field to field, must not be restored over them.
		viewGroup.setSaveFromParentEnabled(false);
	
		//	Add all sections to the layout if not in filter mode,
		//	or if the section is visible otherwise
		for(FormSection section : this.sections) {
			// Outside FILTER mode every section is rendered, including ones without visible
			// fields.
			if(this.mode != FormManager.FormMode.FILTER || section.hasVisibleField() == true) {
				section.render(viewGroup);
			}
		}
		
		//	Scroll view to position
		scrollView.scrollTo(0, scrollPosition);
		
		this.viewCreated = true;
		// In modes other than FILTER, this resets the fields after they are rendered.
		this.refreshSections();
		
		return scrollView;
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// The result is discarded; only the sections' hasDataFields calls take effect.
		hasEditedValues();
		scrollPosition = scrollView.getScrollY();
	}
	
	
	/* Fields */
	private String title;
	private String designKey;
	private List<FormSection> sections;
	protected int conditionFieldId;
	protected List<String> conditionValues;
	protected boolean shown = true;
	private FormManager.FormMode mode;
	private FormPagerAdapter pagerListener = null;
	private FormManager form;
	private int scrollPosition = 0;
	private ScrollView scrollView;
	private boolean loaded = false;
	private boolean viewCreated = false;
}
