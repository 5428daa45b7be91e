/*
 * Builds one form field from its JSON definition (label, type, defaults, validation limits, option
 * table, condition and link settings) and gives every field type a shared render, validate and
 * serialize path. The static factory picks a subclass by type id. render inflates a shared frame,
 * lets the subclass fill it through inflateInto, then calls updateButtons. Two value lists are
 * kept: values holds what was loaded and currentValues what is being edited. A subclass's
 * collectChanges feeds new values to replaceValues, which compares them with the loaded list, and
 * notifyDependents then pushes currentValues to dependent fields, sections, page fragments and
 * linked fields.
 */
package com.evlalor.cashew.forms.fields;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.forms.ConditionalFieldOption;
import com.evlalor.cashew.forms.FieldOption;
import com.evlalor.cashew.forms.FormManager.FormMode;
import com.evlalor.cashew.forms.FormPageFragment;
import com.evlalor.cashew.forms.FormSection;
import com.evlalor.cashew.forms.SectionInstance;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.JsonMapHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FormField {

    protected int fieldId; // id of the form field, not of its value instance
    protected String itemKey;
    protected String text;
    protected String textShort;
    protected FieldType type;
    protected String defaultValue;
    /**
     * Null when the definition has no default option id; otherwise the key used to look up the
     * default text in valuesById.
     */
    protected Integer defaultValueId;
    protected boolean required;
    /**
     * The one Matcher is reused by resetting it on each value in validate rather than compiling
     * the pattern again.
     */
    protected Matcher pattern; // null if no pattern
    /**
     * With maxValue, the Double.MIN_VALUE and Double.MAX_VALUE fallbacks act as "no limit" markers
     * and are tested by exact equality in validate and in its error message.
     */
    protected double minValue;
    protected double maxValue;
    protected int keyboardType;
    /**
     * Insertion order follows the JSON "values" array, so indexOfValue returns a position in that
     * order, not an option id.
     */
    protected LinkedHashMap<Integer, String> valuesById;
    protected boolean multiValue;
    protected boolean filterable;
    /**
     * The loaded values, or the single default option on a new field; collectChanges and
     * replaceValues compare against this list, and getValueIds takes the ids from it.
     */
    protected List<FieldOption> values;
    protected List<FieldOption> currentValues; // empty if not visible
    protected boolean enabled = true;

    /**
     * Holds -1 when the field has no source form; a set id turns off the pattern check in
     * validate.
     */
    protected int sourceFormId;
    protected List<Integer> sourceFieldIds;
    protected int orderingFieldId;
    protected boolean orderingDesc;

    /**
     * Holds -1 for an unconditioned field; any other id makes the constructor start the field
     * hidden.
     */
    protected int conditionFieldId;
    protected List<String> conditionValues;
    /**
     * These four lists are filled through the add methods and read by notifyDependents; clearLinks
     * empties only linkedFields and dependentFields.
     */
    protected List<FormField> dependentFields;
    protected List<FormSection> changeListeners;
    protected List<FormPageFragment> valueListeners;
    protected int linkedParentFieldId;
    protected int linkedSourceFieldId;
    protected List<FormField> linkedFields;

    // local data
    protected int valueId = -1;
    protected View rootView;
    protected View container;
    protected TextView labelView = null;
    protected TextView errorView;
    protected FormMode mode = FormMode.INSERT;
    /**
     * Set even when the field is disabled and no views were inflated, which makes hasChanges call
     * collectChanges.
     */
    protected boolean rendered = false;
    protected boolean visible = true;
    /**
     * Once validate has run, a later first render validates again so the error text reappears on
     * the rebuilt views.
     */
    protected boolean validated = false;
    protected Editable2 editable = Editable2.TRUE;
    protected SectionInstance listener = null;
    protected String errorMessage;


    /**
     * The numbers are the form_field_type_id values used by the JSON definitions and written back
     * by toMap.
     */
    public enum FieldType {
        Text(1),
        TextArea(2),
        Date(3),
        Radio(4),
        CheckBox(5),
        Select(6),
        Picture(7),
        File(8),
        SubForm(9),
        Time(10),
        DateTime(11),
        Hidden(12),
        Signature(13);

        private int id;

        private FieldType(int id) {
            this.id = id;
        }

        /**
         * Linear scan over the constants; an id with no constant, such as 0 or 14, yields null,
         * which makes create return null.
         */
        public static FieldType fromId(int id) {
            FieldType result = null;
            for (FieldType type : FieldType.values()) {
                if (type.getId() == id) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        public int getId() {
            return id;
        }

    };

    public enum Editable2 {
        TRUE("true"),
        FALSE("false"),
        APPEND("append");

        private String value;

        private Editable2(String value) {
            this.value = value;
        }

        /**
         * Exact, case-sensitive match on the string; null or any unknown string falls back to
         * FALSE, so only "true" and "append" keep editing allowed.
         */
        public static Editable2 fromValue(String value) {
            Editable2 result = FALSE;
            for (Editable2 type : Editable2.values()) {
                if (type.getValue().equals(value)) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        public String getValue() {
            return value;
        }

    };

    public enum ValidationResult {
        VALID,
        INVALID,
        INVALID_RANGE,
        MISSING
    }

    ;

    /**
     * Keys read with getX (id, text, text_short, form_field_type_id, required, multi_value,
     * filterable) must be present or a JSONException is thrown; the rest are optional and read
     * with optX or guarded by isNull.
     */
    public FormField(JSONObject json, String itemKey) throws JSONException {
        this.itemKey = itemKey;

        fieldId = json.getInt("id");
        text = json.getString("text");
        textShort = json.getString("text_short");
        type = FieldType.fromId(json.getInt("form_field_type_id"));
        if (!json.isNull("default_value"))
            defaultValue = json.getString("default_value");
        else
            defaultValue = null;
        if (!json.isNull("default_field_value_id"))
            defaultValueId = json.getInt("default_field_value_id");
        else
            defaultValueId = null;
        required = json.getBoolean("required");
        // A null, blank or uncompilable expression leaves pattern null, so validate skips the
        // pattern check rather than failing.
        if (!(json.isNull("regexp")) && !(AppUtils.isAnyBlank(new String[]{json.getString("regexp")}))) {
            try {
                pattern = Pattern.compile(json.getString("regexp")).matcher("");
            } catch (PatternSyntaxException e) {
                pattern = null;
            }
        } else
            pattern = null;
        // For example, a definition with maxValue 10 and no minValue checks only the upper bound.
        minValue = json.optDouble("minValue", Double.MIN_VALUE);
        maxValue = json.optDouble("maxValue", Double.MAX_VALUE);
        // Layout 2 gives a number keyboard, 3 a decimal number keyboard, and 1 or any other value
        // plain text.
        keyboardType = KeyboardLayouts.toInputType(json.optInt("keyboard_layout", 1));
        valuesById = new LinkedHashMap<Integer, String>();
        if (!json.isNull("values")) {
            JSONArray valuesJson = json.getJSONArray("values");
            for (int i = 0; i < valuesJson.length(); i++) {
                JSONObject valueJson = valuesJson.getJSONObject(i);
                valuesById.put(valueJson.getInt("id"), valueJson.getString("value"));
            }
        }
        multiValue = json.getBoolean("multi_value");
        filterable = json.getBoolean("filterable");
        values = new ArrayList<FieldOption>();
        // Default text wins over a default option id; if the id is not in valuesById the lookup
        // yields null and the option is built with that null text.
        if (defaultValue != null) {
            values.add(new FieldOption(this, defaultValue));
        } else if (defaultValueId != null) {
            values.add(new FieldOption(this, valuesById.get(defaultValueId)));
        }
        currentValues = new ArrayList<FieldOption>();
        // currentValues starts with the same option objects as values, so a new field begins with
        // no difference between loaded and edited values.
        currentValues.addAll(values);
        sourceFormId = json.optInt("source_form_id", -1);
        sourceFieldIds = new ArrayList<>();
        if (!json.isNull("source_fields_id")) {
            JSONArray jsonIds = json.optJSONArray("source_fields_id");
            for (int i = 0; i < jsonIds.length(); i++) {
                sourceFieldIds.add(jsonIds.optInt(i));
            }
        }
        orderingFieldId = json.optInt("source_ordering_field_id", -1);
        orderingDesc = json.optBoolean("source_ordering_desc", false);
        conditionFieldId = json.optInt("conditioned_by_field_id", -1);
        conditionValues = new ArrayList<String>();
        // The list key takes precedence; the single-value key is read only when the list is null
        // or absent.
        if (!json.isNull("conditioned_by_field_values")) {
            // supports multiple condition values
            JSONArray valuesJson = json.getJSONArray("conditioned_by_field_values");
            for (int i = 0; i < valuesJson.length(); i++)
                conditionValues.add(valuesJson.getString(i));
        } else if (!json.isNull("conditioned_by_field_value")) {
            // single condition value
            conditionValues.add(json.getString("conditioned_by_field_value"));
        }
        dependentFields = new ArrayList<>();
        changeListeners = new ArrayList<>();
        valueListeners = new ArrayList<>();
        linkedParentFieldId = json.optInt("linked_parent_field_id", -1);
        linkedSourceFieldId = json.optInt("linked_source_field_id", -1);
        linkedFields = new ArrayList<>();
        // A conditioned field stays hidden until updateVisibility receives a matching value from
        // the field it depends on.
        if (conditionFieldId != -1)
            visible = false;
        editable = Editable2.fromValue(json.optString("editable", "true"));
        errorMessage = json.optString("error_message", null);
    }

    // creates the field implementation matching the field type, or null for unknown types
    public static FormField create(JSONObject json, String itemKey) throws JSONException {
        FormField field = null;
        FieldType fieldType = FieldType.fromId(json.optInt("form_field_type_id"));
        if (fieldType != null) {
            switch (fieldType) {
                case CheckBox:
                    field = new CheckBoxField(json, itemKey);
                    break;
                case Date:
                    field = new DateField(json, itemKey);
                    break;
                case File:
                    field = new AttachmentField(json, itemKey);
                    break;
                case Picture:
                    field = new PictureField(json, itemKey);
                    break;
                case Radio:
                    field = new RadioField(json, itemKey);
                    break;
                case Select:
                    // Select is the only type whose class also depends on multi_value; Hidden is
                    // built without the item key.
                    field = json.optBoolean("multi_value") ? new MultiSelectField(json, itemKey) : new SelectField(json, itemKey);
                    break;
                case Text:
                    field = new MultiValueField2(json, itemKey);
                    break;
                case TextArea:
                    field = new MultiLineTextField(json, itemKey);
                    break;
                case SubForm:
                    field = new SubFormField(json, itemKey);
                    break;
                case Time:
                    field = new TimeField(json, itemKey);
                    break;
                case DateTime:
                    field = new DateTimeField(json, itemKey);
                    break;
                case Hidden:
                    field = new StringListField(json);
                    break;
                case Signature:
                    field = new ReadOnlyField(json, itemKey);
                    break;
                default:
                    break;
            }
        }
        return field;
    }

    public SectionInstance getSectionInstance() {
        return listener;
    }

    public void setListener(SectionInstance listener) {
        this.listener = listener;
    }

    public abstract void inflateInto(ViewGroup container);

    /**
     * restore true refills only currentValues and leaves values empty, so a later replaceValues
     * sees every restored value as a change; entries with a "label" key become
     * ConditionalFieldOption.
     */
    public void updateValues(Map<String, Object> json, boolean restore) throws JSONException {
        valueId = JsonMapHelper.getInt("id", json);
        values.clear();
        currentValues.clear();
        for (Map<String, Object> valueJson : JsonMapHelper.getMapList("valueInstances", json)) {
            FieldOption value;
            if (!valueJson.containsKey("label"))
                value = new FieldOption(this, JsonMapHelper.getInt("id", valueJson), (String) valueJson.get("value"));
            else
                value = new ConditionalFieldOption(this,
                        JsonMapHelper.getInt("id", valueJson),
                        (String) valueJson.get("value"),
                        (String) valueJson.get("label"),
                        (String) valueJson.get("label_version"));
            if (!restore)
                values.add(value);
            currentValues.add(value);
        }
    }

    protected abstract void updateButtons();

    /**
     * A disabled field is marked rendered without any views. The first enabled call inflates the
     * frame; later calls only move the existing rootView into the new container and refresh the
     * buttons.
     */
    public void render(ViewGroup container, boolean divider) {
        if (!enabled) {
            rendered = true;
            return;
        }

        if (!rendered) {
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.form_field, container, false);

            labelView = (TextView) rootView.findViewById(R.id.field_name);
            // The required marker is left off in FILTER mode, where a field may stay empty.
            if ((mode != FormMode.FILTER) && required)
                labelView.setText(text + " *");
            else
                labelView.setText(text);
            // A blank label removes the label row entirely instead of showing empty space.
            if (text.trim().equals(""))
                labelView.setVisibility(View.GONE);

            errorView = (TextView) rootView.findViewById(R.id.field_error);
            if (!divider)
                rootView.findViewById(R.id.divider).setVisibility(View.GONE);

            // inflate implementation
            inflateInto((ViewGroup) rootView.findViewById(R.id.field_container));

            applyErrorStyle();

            // Runs after inflateInto so errorView exists for the posted error update.
            if (validated)
                validate();
            if (!visible)
                rootView.setVisibility(View.GONE);
        }
        // A View can have only one parent, so rootView is detached from its previous container
        // before addView, which would throw otherwise.
        ViewGroup existingParent = (ViewGroup) rootView.getParent();
        if (existingParent != null) {
            existingParent.removeView(rootView);
        }
        container.addView(rootView);
        rendered = true;
        // Called last so the subclass sees rendered set and its views in place.
        updateButtons();
    }

    /**
     * Styling errors are logged and swallowed, so a bad style entry leaves default styling instead
     * of stopping the render.
     */
    private void applyErrorStyle() {
        // initialize errorview styles
        if (enabled) {
            try {
                CellStyles.applyTitleStyle(labelView, itemKey, true, true);
                CellStyles.applyDetailsStyle(errorView, itemKey, true, true);
                // explicitly override color for error to prevent it from being cancelled out
                errorView.setTextColor(Color.RED);
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
            }
        }
    }

    public abstract void populateViews();

    /**
     * Maps the definition's keyboard_layout code to an Android InputType value.
     */
    public static class KeyboardLayouts {
        public static int toInputType(int id) {
            switch (id) {
                case 2:
                    return InputType.TYPE_CLASS_NUMBER;
                case 3:
                    return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                default:
                    return InputType.TYPE_CLASS_TEXT;
            }
        }
    }

    public abstract boolean collectChanges();

    /**
     * A field that was never rendered has no views to read, so it reports no changes.
     */
    public boolean hasChanges() {
        if (rendered)
            return collectChanges();
        else
            return false;
    }

    public void refresh() {
        populateViews();
        notifyDependents();
    }

    public void addDependentField(FormField field) {
        dependentFields.add(field);
    }

    public void addChangeListener(FormSection section) {
        changeListeners.add(section);
    }

    public void addValueListener(FormPageFragment fragment) {
        valueListeners.add(fragment);
    }

    public void addLinkedField(FormField field) {
        linkedFields.add(field);
    }

    public abstract void onParentValuesChanged(List<FieldOption> values);

    public List<FormField> getLinkedFields() {
        return linkedFields;
    }

    public void clearLinks() {
        linkedFields.clear();
        dependentFields.clear();
    }

    /**
     * The boolean from hasChanges is dropped; the call is made for collectChanges updating
     * currentValues before listeners receive them.
     */
    public void commitChanges() {
        hasChanges();
        notifyDependents();
    }

    /**
     * Every listener gets the same currentValues list: dependent fields and sections first, then
     * page fragments, then linked fields.
     */
    public void notifyDependents() {
        for (FormField field : dependentFields)
            field.updateVisibility(currentValues);
        for (FormSection section : changeListeners)
            section.updateVisibility(currentValues);
        for (FormPageFragment listener : valueListeners)
            listener.updateCondition(currentValues);
        for (FormField field : linkedFields)
            field.onParentValuesChanged(currentValues);
    }

    /**
     * Visible when any incoming option text exactly equals any condition value, e.g. conditions
     * ["Yes"] and values ["No", "Yes"] show the field, while an empty list hides it. Hiding swaps
     * currentValues for a new empty list and leaves values untouched.
     */
    public void updateVisibility(List<FieldOption> values) {
        boolean visible = false;
        for (FieldOption value : values) {
            boolean found = false;
            for (String dependentValue : conditionValues) {
                if (value.getText().equals(dependentValue)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                visible = true;
                break;
            }
        }
        this.visible = visible;
        if (!visible) {
            // clear values
            currentValues = new ArrayList<FieldOption>();
            if (rendered)
                populateViews();
        }
        if (rootView != null)
            rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * editable FALSE turns EDIT into VIEW; TRUE and APPEND keep the requested mode, and INSERT and
     * FILTER are never changed.
     */
    public void setMode(FormMode mode) {
        if ((editable == Editable2.FALSE) &&
                (mode == FormMode.EDIT)) {
            this.mode = FormMode.VIEW;
        } else
            this.mode = mode;
        if (rendered)
            updateButtons();
    }

    ;

    /**
     * Hidden fields always pass and leave errorView unchanged. Otherwise each current value is
     * checked in order and the first pattern or range failure stops the loop; the result is
     * returned at once while the error text is updated later on the view's queue.
     */
    public boolean validate() {
        boolean result = true;
        validated = true;
        if (visible) {
            ValidationResult validation = ValidationResult.VALID;
            // Required with no values at all is MISSING; values of only spaces are caught after
            // the loop through found.
            if (required && currentValues.size() == 0) // at least one value required
                validation = ValidationResult.MISSING;
            else if (required || ((pattern != null) && (sourceFormId == -1)) ||
                    (minValue != Double.MIN_VALUE) || (maxValue != Double.MAX_VALUE)) {
                // found records whether a required field holds any non-blank value; e.g. required
                // with [" "] ends as MISSING.
                boolean found = false;
                for (FieldOption value : currentValues) {
                    String valueText = value.getText();
                    if (required && !valueText.trim().equals(""))
                        found = true;
                    // Values of fields filled from a source form are not pattern-checked.
                    if ((pattern != null) &&
                            (sourceFormId == -1) && // no validation in source forms
                            !pattern.reset(valueText).matches()) {
                        validation = ValidationResult.INVALID;
                        break;
                    }
                    // Only text that AppUtils.isDouble accepts is range-checked; e.g. min 1, max
                    // 10 and "12" gives INVALID_RANGE.
                    if (((minValue != Double.MIN_VALUE) || (maxValue != Double.MAX_VALUE)) &&
                            AppUtils.isDouble(valueText)) {
                        double numericValue = Double.parseDouble(valueText);
                        if (((minValue != Double.MIN_VALUE) && (minValue > numericValue)) || maxValue < numericValue) {
                            validation = ValidationResult.INVALID_RANGE;
                            break;
                        }
                    }
                }
                // A pattern or range failure takes precedence over a missing value.
                if ((validation == ValidationResult.VALID) && required && !found)
                    validation = ValidationResult.MISSING;
            }
            if (errorView != null) {
                final ValidationResult vr = validation;
                // Posting defers the text and visibility change to the view's message queue; the
                // Runnable reads errorMessage and the limits when it runs.
                errorView.post(new Runnable() {
                    @Override
                    public void run() {

                        TextView view = errorView;
                        double minV = minValue;
                        double maxV = maxValue;
                        view.setVisibility((vr == ValidationResult.VALID) ? View.GONE : View.VISIBLE);
                        switch (vr) {
                            case INVALID:
                                // A definition's error_message replaces the default text only for
                                // pattern failures.
                                if (AppUtils.isAnyBlank(new String[]{errorMessage}))
                                    view.setText(R.string.form_field_invalid_input);
                                else
                                    view.setText(errorMessage);
                                break;
                            case MISSING:
                                view.setText(R.string.form_field_missing_input);
                                break;
                            case INVALID_RANGE:
                                Resources resources = view.getContext().getResources();
                                // The message names both limits, only the minimum, or only the
                                // maximum, depending on which differ from their no-limit markers.
                                if ((minV != Double.MIN_VALUE) && (maxV != Double.MAX_VALUE)) {
                                    view.setText(resources.getString(R.string.form_field_invalid_range, (Object) minV, (Object) maxV));
                                } else if (minV != Double.MIN_VALUE) {
                                    view.setText(resources.getString(R.string.form_field_invalid_range_min, (Object) minV));
                                } else {
                                    view.setText(resources.getString(R.string.form_field_invalid_range_max, (Object) maxV));
                                }
                                break;
                        }
                    }
                });
            }
            if (validation != ValidationResult.VALID)
                result = false;
        }
        return result;
    }

    public int getId() {
        return fieldId;
    }

    public int getSourceFormId() {
        return sourceFormId;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public int getKeyboardType() {
        return keyboardType;
    }

    public List<FieldOption> getValues() {
        return currentValues;
    }

    public boolean isFilterable() {
        return filterable;
    }

    public boolean hasCondition() {
        return conditionFieldId != -1;
    }

    public int getConditionFieldId() {
        return conditionFieldId;
    }

    public boolean hasLinkedParent() {
        return linkedParentFieldId != -1;
    }

    public int getLinkedParentFieldId() {
        return linkedParentFieldId;
    }

    /**
     * Builds the save payload from currentValues: option index -1 and a value instance id still at
     * -1 are written as null, ids and type are strings, and ordering is each value's list
     * position.
     */
    public Map<String, Object> toMap() throws JSONException {
        List<Map<String, Object>> values = new ArrayList<>();
        for (int i = 0; i < currentValues.size(); i++) {
            FieldOption currentValue = currentValues.get(i);
            Map<String, Object> value = new LinkedHashMap<String, Object>();
            if (currentValue.getIndex() == -1)
                value.put("id", null);
            else
                value.put("id", String.valueOf(currentValue.getIndex()));
            value.put("value", currentValue.getText());
            // Only conditional options carry a label, and label_version only when it has an extra.
            if (currentValue instanceof ConditionalFieldOption) {
                ConditionalFieldOption cValue = (ConditionalFieldOption) currentValue;
                value.put("label", cValue.getKey());
                if (cValue.hasExtra())
                    value.put("label_version", cValue.getExtra());
            }
            value.put("ordering", String.valueOf(i));
            values.add(value);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (valueId == -1)
            result.put("id", null);
        else
            result.put("id", String.valueOf(valueId));
        result.put("form_field_id", String.valueOf(fieldId));
        result.put("text_short", textShort);
        result.put("form_field_type_id", String.valueOf(type.getId()));
        result.put("valueInstances", values);
        return result;
    }

    /**
     * Appends one object per non-empty current value, so an empty string never reaches the array.
     */
    public void toJson(List<JSONObject> array) throws JSONException {
        for (FieldOption currentValue : currentValues) {
            if (currentValue.getText().length() != 0) {
                JSONObject value = new JSONObject();
                value.put("form_field_id", fieldId);
                value.put("value", currentValue.getText());
                array.add(value);
            }
        }
    }

    /**
     * currentValues is replaced even when nothing differs. The result compares texts in order with
     * the loaded values, not the earlier currentValues; e.g. loaded ["a", "b"] and new ["b", "a"]
     * count as a change.
     */
    public boolean replaceValues(List<FieldOption> values) {
        currentValues = values;
        int count = this.values.size();
        if (currentValues.size() == count) {
            for (int i = 0; i < count; i++)
                if (!this.values.get(i).getText().equals(currentValues.get(i).getText()))
                    return true;
            return false;
        } else
            return true;
    }

    /**
     * Ids come from the loaded values, in order, including -1 for options that were never saved.
     */
    public Iterator<Integer> getValueIds() {
        List<Integer> valueIds = new ArrayList<>();
        for (FieldOption value : values) {
            valueIds.add(value.getIndex());
        }
        return valueIds.iterator();
    }

    /**
     * rootView is set only by the first enabled render, so this needs render to have run first.
     */
    public int getTop() {
        return rootView.getTop();
    }

    /**
     * Returns the position of the first equal text in valuesById order, or -1; e.g. {7: "Red", 9:
     * "Blue"} with "Blue" gives 1, not 9.
     */
    protected int indexOfValue(String key) {
        String[] values = valuesById.values().toArray(new String[valuesById.size()]);
        int result = -1;
        for (int i = 0, count = values.length; i < count; i++)
            if (values[i].equals(key)) {
                result = i;
                break;
            }
        return result;
    }

}
