/*
 * Models one form section whose definition can repeat as several instances, each built with its
 * own field objects from the same field definitions. The constructor reads the visibility
 * condition and the field definitions, then seeds one unsaved instance with id -1. The first
 * loadSectionInstance call drops that placeholder and inserts instances built from stored data,
 * filling their fields as it goes. render inflates one view per instance and stores it on the
 * instance, so updateVisibility can later show or hide it. Mode changes, validation, reset and
 * serialization each walk every field of every instance in list order.
 */
package com.evlalor.cashew.forms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.forms.FormManager.FormMode;
import com.evlalor.cashew.forms.fields.FormField;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.JsonMapHelper;
import com.evlalor.cashew.tool.UiUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSection {

    private FormPageFragment form;
    private int id;
    private String name;
    private FormMode mode;
    private List<SectionInstance> sections;
    private String designKey;
    private JSONArray fieldDefinitions;
    /**
     * Holds -1 when the section has no condition, which is what hasCondition tests.
     */
    protected int conditionedByFieldId;
    /**
     * Option texts that make the section visible; empty when neither condition key is set.
     */
    protected List<String> conditionValues;
    /**
     * Applied to each instance view on render and rewritten by updateVisibility, so a visibility
     * chosen before rendering still takes effect.
     */
    protected boolean visible = true;
    /**
     * Set on the first loadSectionInstance, so the placeholder instance is cleared once and later
     * loads add to the loaded instances.
     */
    private boolean initialized = false;

    public FormSection(FormPageFragment form, JSONObject obj, String designKey) throws JSONException {

        this.form = form;
        id = obj.getInt("id");
        name = obj.getString("name");

        conditionedByFieldId = obj.optInt("conditioned_by_field_id", -1);
        conditionValues = new ArrayList<String>();
        // The array key wins when both keys are present; a single value becomes a one-element
        // list.
        if (obj.isNull("conditioned_by_field_values") == false) {
            JSONArray values = obj.getJSONArray("conditioned_by_field_values");
            for (int i = 0; i < values.length(); i++) {
                conditionValues.add(values.getString(i));
            }
        }
        else if (obj.isNull("conditioned_by_field_value") == false) {
            conditionValues.add(obj.getString("conditioned_by_field_value"));
        }

        // getJSONArray throws when "fields" is absent, so construction fails with a JSONException.
        fieldDefinitions = obj.getJSONArray("fields");

        sections = new ArrayList<SectionInstance>();
        this.designKey = designKey;
        // mode is still null here, so the default instance's fields get setMode(null) until
        // setMode is called. A failure is logged and leaves the section with no instances instead
        // of aborting construction.
        try {
            sections.add(createSection(-1));
        }
        catch (JSONException e) {
            e.printStackTrace();
            com.crash.reporting.ErrorReporter.logException(e);
        }
    }

    public FormPageFragment getPage() {
        return form;
    }

    /**
     * index is a position in sections, and List.add throws IndexOutOfBoundsException when it
     * exceeds the current size, so instances must be loaded from 0 upward. force is passed through
     * to each field's updateValues.
     */
    public void loadSectionInstance(int index, Map<String, Object> obj, boolean force) throws JSONException {
        if(!initialized) {
            sections.clear();
            initialized = true;
        }

        int sectionId;
        SectionInstance section;
        FormField field;
        List<Map<String, Object>> values;
        Map<String, Object> values1;

        // The stored id becomes the instance id that findSection matches and toMapList writes
        // back.
        sectionId = JsonMapHelper.getInt("id", obj);
        section = createSection(sectionId);

        sections.add(index, section);

        values = JsonMapHelper.getMapList("fieldInstances", obj);
        for (int i = 0; i < values.size(); i++) {
            values1 = values.get(i);
            // Stored field values whose form_field_id matches no field in the new instance are
            // skipped.
            field = findField(section, JsonMapHelper.getInt("form_field_id", values1));
            if (field != null) field.updateValues(values1, force);
        }
    }

    /**
     * Called with -1 for the unsaved default instance and with the stored id when loading; every
     * call asks FormField.create for a fresh set of fields.
     */
    private SectionInstance createSection(int id) throws JSONException
    {
        FormField field;
        List<FormField> fields = new ArrayList<FormField>();

        for (int j = 0; j < fieldDefinitions.length(); j++) {
            // Definitions for which create returns null are left out, so the field list can be
            // shorter than the definition array.
            field = FormField.create(fieldDefinitions.getJSONObject(j), designKey);
            if(field != null) {
                field.setMode(mode);
                fields.add(field);
            }
        }

        // Each field reports to the instance that owns it, not to the section.
        SectionInstance section = new SectionInstance(this, id, fields);
        for (FormField field1 : fields) {
            field1.setListener(section);
        }

        return section;
    }

    /**
     * Linear search returning the first field with the id, or null.
     */
    private FormField findField(SectionInstance section, int fieldId)
    {
        for(FormField field : section.getFields()) {
            if(field.getId() == fieldId) return field;
        }
        return null;
    }

    private FormField findField(int sectionId, int fieldId)
    {
        return findField(findSection(sectionId), fieldId);
    }

    /**
     * Returns the first instance with the id, or null; if several unsaved instances share -1, the
     * first one wins.
     */
    private SectionInstance findSection(int sectionId)
    {
        SectionInstance result = null;

        for(SectionInstance section : sections) {
            if(section.getId() == sectionId) { result = section; break; }
        }

        return result;
    }

    /**
     * Appends one form_section view per instance to container in list order, and each repeats the
     * shared section name.
     */
    public void render(ViewGroup container) {
        boolean hasTitle;
        View view;
        TextView textView;
        ViewGroup section;
        boolean isFirstField;

        Context context = container.getContext();
        for(SectionInstance instance : sections) {
            // A blank or whitespace-only name hides the title view.
            hasTitle = name.trim().equals("") == false;
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.form_section, container, false);

            textView = (TextView) view.findViewById(R.id.section_name);
            if (hasTitle) {
                textView.setText(name);

            } else textView.setVisibility(View.GONE);

            container.addView(view);

            section = (ViewGroup) view.findViewById(R.id.section_container);

            styleSectionName(view);

            isFirstField = true;

            for (FormField field1 : instance.getFields()) {
                // In FILTER mode non-filterable fields are not drawn, and isFirstField stays true
                // until a field is drawn.
                if ((mode == FormMode.FILTER) && (field1.isFilterable() == false)) continue;
                // The first drawn field receives hasTitle and every later one receives true; for
                // an untitled section that gives false, then true, true.
                field1.render(section, isFirstField ? hasTitle : true);
                isFirstField = false;
            }

            // Stored so updateVisibility can toggle this view after rendering.
            instance.setView(view);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void styleSectionName(View sectionView) {
        try {
            TextView name = (TextView)sectionView.findViewById(R.id.section_name);
            CellStyles.applyDetailsStyle(name, designKey, true, true);
            // Converts the current pixel size with pxToDp and adds 7, so a converted 14 becomes
            // 21.
            name.setTextSize(UiUtils.pxToDp((int)name.getTextSize()) + 7);
        } catch (JSONException e) {
            e.printStackTrace();
            com.crash.reporting.ErrorReporter.logException(e);
        }
    }

    public void setMode(FormMode mode) {
        this.mode = mode;
        for(SectionInstance instance : sections) {
            for (FormField field : instance.getFields()) field.setMode(mode);
        }
    }

    /**
     * Starts true and ANDs in each result, with validate called first so every field is still
     * validated after one fails; the result is true only when all fields pass, and true when there
     * are none.
     */
    public boolean isComplete() {
        boolean isRequiredFieldMissing = true;
        for(SectionInstance instance : sections) {
            for (FormField field : instance.getFields()) {
                isRequiredFieldMissing = (field.validate() && isRequiredFieldMissing);
            }
        }
        return isRequiredFieldMissing;
    }

    /**
     * Appends failing fields to the caller's list without clearing it.
     */
    public void collectIncompleteFields(List<FormField> fields) {
        for(SectionInstance instance : sections) {
            for(FormField field : instance.getFields()) { if(field.validate() == false) { fields.add(field); } }
        }
    }

    public void resetFields() {
        for(SectionInstance instance : sections) {
            for(FormField field : instance.getFields()) field.refresh();
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Returns true at the first filterable field in any instance, false when there is none.
     */
    public boolean hasVisibleField() {
        for(SectionInstance instance : sections) {
            for(FormField field : instance.getFields()) { if(field.isFilterable() == false) continue; return true; }
        }
        return false;
    }

    public boolean hasCondition() {
        return conditionedByFieldId != -1;
    }

    public int getConditionedByFieldId() {
        return conditionedByFieldId;
    }

    /**
     * Visible when any option text exactly equals any condition value; with values ["Yes"] and
     * options "No", "Yes" it is visible, while an empty options list hides the section.
     */
    public void updateVisibility(List<FieldOption> options) {
        boolean visible = false;
        for(FieldOption opt : options) {
            for(String value : conditionValues) { if(opt.getText().equals(value)) { visible = true; break; } }
            if(visible) break;
        }

        // Stored for later renders; instances not yet rendered have a null view and are skipped.
        this.visible = visible;
        for(SectionInstance instance : sections) {
            View view = instance.getView();
            if(view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * True when any counted field has changes; in FILTER mode only filterable fields count.
     */
    public boolean hasDataFields() {
        boolean result = false;
        for(SectionInstance instance : sections) {
            for(FormField field : instance.getFields()) {
                if((mode == FormMode.FILTER) && (field.isFilterable() == false))
                    continue;
                if(field.hasChanges()) result = true;
            }
        }

        return result;
    }

    /**
     * Appends one map per instance to result; ordering is the list position as a string, so the
     * second instance gets "1".
     */
    public void toMapList(List<Map<String, Object>> result)
            throws JSONException {

        SectionInstance instance;
        List<Map<String, Object>> fieldList;

        Map<String, Object> map;
        for(int i = 0; i < sections.size(); i++) {
            instance = sections.get(i);
            fieldList = new ArrayList<Map<String, Object>>();

            for(FormField field : instance.getFields()) fieldList.add(field.toMap());
            map = new LinkedHashMap<String, Object>();
            // Unsaved instances send a null id.
            if(instance.getId() == -1) map.put("id", null);
            else map.put("id", String.valueOf(instance.getId()));

            map.put("form_section_id", String.valueOf(id));
            map.put("ordering", String.valueOf(i));
            map.put("fieldInstances", fieldList);
            result.add(map);
        }
    }

    /**
     * Only filterable fields contribute, each appending its own JSON objects to result.
     */
    public void collectJson(List<JSONObject> result) throws JSONException {

        for(SectionInstance instance : sections) {
            for(FormField field : instance.getFields()) {
                if(field.isFilterable()) field.toJson(result);
            }
        }
    }

    /**
     * Returns the live list, so callers' changes affect this section.
     */
    public List<SectionInstance> getSections() {
        return sections;
    }
}
