/*
 * Builds a multi-page data-entry form from a map-based form model and drives it. The constructor
 * turns each page map into a page fragment, adds an intro fragment, gives attachment fields the
 * design key, wires condition and linked-field listeners, and then pushes the form mode to every
 * fragment. Instance methods walk the pager's pages, sections, section instances and fields to
 * load saved data, validate, collect values into a map or JSON array, and find fields by id or by
 * a "section-instance-field" path. Static helpers read a form model, or a saved document's
 * sectionInstances, fieldInstances and valueInstances lists, without any fragments. A backup of
 * the current values is saved to, read from and deleted from a Couchbase document keyed by the
 * intro fragment's sectionIndex.
 */
package com.evlalor.cashew.forms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.couchbase.lite.CouchbaseLiteException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;
import com.evlalor.cashew.forms.fields.AttachmentField;
import com.evlalor.cashew.forms.fields.AttachmentsField;
import com.evlalor.cashew.forms.fields.CaptureField;
import com.evlalor.cashew.forms.fields.CaptureLaunchField;
import com.evlalor.cashew.forms.fields.FormField;
import com.evlalor.cashew.forms.fields.SubFormField;
import com.evlalor.cashew.forms.list.store.FormListDataStore.LabelEntry;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.JsonMapHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormManager {

	/**
	 * FILTER drops pages without a visible section in the constructor and never shows the intro
	 * page; INSERT fills in the intro fragment's user; VIEW and EDIT always show the intro page.
	 */
	public enum FormMode {
		INSERT, EDIT, VIEW, FILTER
	}

	public enum ViewMode {
		NONE("none"), OWNER("owner"), EVERYONE("everyone");

		private String value;

		ViewMode(String value) {
			this.value = value;
		}

		/**
		 * Matching is by exact string, so null, empty or unknown values fall back to NONE; a model
		 * without "edit_mode" reaches here as "" and yields NONE.
		 */
		public static ViewMode fromValue(String value) {
			for (ViewMode mode : ViewMode.values()) {
				if (mode.getValue().equals(value)) {
					return mode;
				}
			}
			return NONE;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * One source-form link read by getSourceLinks from a field's source_form_id and
	 * source_form_match_field_id.
	 */
	public static class FieldLink {
		public int sourceFormId;
		public int sourceMatchFieldId;

		public FieldLink(int sourceFormId, int sourceMatchFieldId) {
			this.sourceFormId = sourceFormId;
			this.sourceMatchFieldId = sourceMatchFieldId;
		}
	}

	/**
	 * Holds the intro fragment and the page fragments; every instance walk goes through
	 * getAllPages(), so a page left out of it is invisible to lookups, validation and value
	 * collection.
	 */
	private FormPagerAdapter container;

	private ViewMode editMode;
	private boolean quickInput;
	private boolean allowUnsafeSync;
	private boolean sendEmail;

	/**
	 * Null until setMode runs as the last step of the constructor.
	 */
	private FormMode mode;

	/**
	 * Step order matters: the intro fragment must exist before setFormKeys reads its uuid through
	 * getDesignKey, every page must be added before relinkFields looks up condition fields, and
	 * setMode needs both the intro and the pages. A failure to serialise a page map is thrown out
	 * of the constructor.
	 */
	public FormManager(android.support.v7.app.AppCompatActivity activity, Map<String, Object> formModel, FormMode mode,
			String designKey) throws Exception {

		ObjectMapper mapper = new ObjectMapper();

		editMode = ViewMode.fromValue(JsonMapHelper.getString("edit_mode", formModel, ""));
		quickInput = JsonMapHelper.getBoolean("quick_input", formModel, false);
		allowUnsafeSync = JsonMapHelper.getBoolean("allow_unsafe_sync", formModel, false);
		sendEmail = JsonMapHelper.getBoolean("send_email", formModel, false);

		container = new FormPagerAdapter(activity);

		// A model without "pages" leaves the pager with only the intro fragment.
		List<Map<String, Object>> pages = (List<Map<String, Object>>) formModel.get("pages");
		if (pages != null) {
			for (Map<String, Object> map : pages) {
				FormPageFragment fragment = new FormPageFragment();
				fragment.setForm(this);
				Bundle args = new Bundle();
				// Each page gets its own map as a JSON string, and loadFromArguments runs at once,
				// so its sections and fields exist before any walk below.
				String json = mapper.writeValueAsString(map);
				args.putString("json", json);
				args.putString("designKey", designKey);
				fragment.setArguments(args);
				fragment.setPagerListener(container);
				fragment.loadFromArguments(activity);
				// In FILTER mode a page with no visible section is never added, so it is skipped
				// by every later walk and by value collection.
				if (mode != FormMode.FILTER || fragment.hasVisibleSection()) {
					container.addPage(fragment);
				}
			}
		}

		openEditor(activity, designKey, mapper, formModel, mode);

		setFormKeys();

		relinkFields();

		setMode(mode);
	}

	/**
	 * Reads the same flag, with the same default of false, as the constructor, without building a
	 * form.
	 */
	public static boolean readAllowUnsafeSync(Map<String, Object> formModel) {
		return JsonMapHelper.getBoolean("allow_unsafe_sync", formModel, false);
	}

	/**
	 * Returns on the first field whose allow_capture is true. The pages, sections and fields lists
	 * must all be present, because iterating a missing one throws a NullPointerException.
	 */
	public static boolean hasCaptureField(Map<String, Object> formModel) {
		List<Map<String, Object>> pages = (List<Map<String, Object>>) formModel.get("pages");

		for (Map<String, Object> page : pages) {
			List<Map<String, Object>> sections = (List<Map<String, Object>>) page.get("sections");

			for (Map<String, Object> section : sections) {
				List<Map<String, Object>> fields = (List<Map<String, Object>>) section.get("fields");

				for (Map<String, Object> field : fields) {
					if (JsonMapHelper.getBoolean("allow_capture", field, false)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * A field without an "id" reads as -1, so asking for -1 returns the first field that has no
	 * id. For example, fields with ids 4, 9 and 9 asked for 9 give the first of the two.
	 */
	public static Map<String, Object> findFieldById(Map<String, Object> formModel, int fieldId) {
		List<Map<String, Object>> pages = (List<Map<String, Object>>) formModel.get("pages");

		for (Map<String, Object> page : pages) {
			List<Map<String, Object>> sections = (List<Map<String, Object>>) page.get("sections");

			for (Map<String, Object> section : sections) {
				List<Map<String, Object>> fields = (List<Map<String, Object>>) section.get("fields");

				for (Map<String, Object> field : fields) {
					int id = JsonMapHelper.getIntOrDefault("id", field, -1);
					if (id == fieldId) {
						return field;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Both ids default to -1 and a link is built only when neither is -1. A field with source form
	 * 5 and no match field adds nothing, while two fields naming the same pair add two equal
	 * links.
	 */
	@SuppressLint("UseSparseArrays")
	public static List<FieldLink> getSourceLinks(Map<String, Object> formModel) {
		List<FieldLink> links = new ArrayList<FormManager.FieldLink>();

		List<Map<String, Object>> pages = (List<Map<String, Object>>) formModel.get("pages");

		for (Map<String, Object> page : pages) {
			List<Map<String, Object>> sections = (List<Map<String, Object>>) page.get("sections");

			for (Map<String, Object> section : sections) {
				List<Map<String, Object>> fields = (List<Map<String, Object>>) section.get("fields");

				for (Map<String, Object> field : fields) {
					int sourceFormId = JsonMapHelper.getIntOrDefault("source_form_id", field, -1);
					int sourceMatchFieldId = JsonMapHelper.getIntOrDefault("source_form_match_field_id", field, -1);

					if (sourceFormId != -1 && sourceMatchFieldId != -1) {
						links.add(new FieldLink(sourceFormId, sourceMatchFieldId));
					}
				}
			}
		}

		return links;
	}

	/**
	 * True when use_channels is 1 or view_mode is "owner". A missing view_mode counts as
	 * "everyone", so use_channels 0 with view_mode "owner" gives true, and with no view_mode gives
	 * false.
	 */
	public static boolean isOwnerViewable(Map<String, Object> formModel) {
		boolean sessionLimited = JsonMapHelper.getIntOrDefault("use_channels", formModel, 0) == 1;
		boolean ownerViewable = JsonMapHelper.getString("view_mode", formModel, "everyone").equals("owner");
		return sessionLimited || ownerViewable;
	}

	/**
	 * Works on a saved document's sectionInstances, not on the form model. Returns the first field
	 * instance whose form_field_id equals id, or null when none does.
	 */
	public static Map<String, Object> findFieldInstance(Map<String, Object> d, int id) {
		List<Map<String, Object>> sectionInstances = (List<Map<String, Object>>) d.get("sectionInstances");
		for (Map<String, Object> sectionInstance : sectionInstances) {
			List<Map<String, Object>> fieldInstances = (List<Map<String, Object>>) sectionInstance.get("fieldInstances");

			for (Map<String, Object> fieldInstance : fieldInstances) {
				int instanceId = JsonMapHelper.getInt("form_field_id", fieldInstance);
				if (instanceId == id) {
					return fieldInstance;
				}
			}
		}
		return null;
	}

	/**
	 * Each entry's value is stored under "label" and its label under "label_version" on the value
	 * instance at entry.index. True means only that the field instance was found, even when every
	 * entry was skipped.
	 */
	public static boolean applyLabels(Map<String, Object> d, int id, List<LabelEntry> entries) {
		Map<String, Object> field = findFieldInstance(d, id);
		if (field != null) {
			List<Map<String, Object>> values = (List<Map<String, Object>>) field.get("valueInstances");
			for (LabelEntry entry : entries) {
				// Entries whose index is not below the number of values are skipped.
				if (values.size() > entry.index) {
					Map<String, Object> value = values.get(entry.index);
					value.put("label", entry.value);
					value.put("label_version", entry.label);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Only returns false when a value instance exists at level and its label or label_version is
	 * missing, blank or different from version. A missing field or a level past the end counts as
	 * current; stored version "2" against version "3" gives false.
	 */
	public static boolean isLabelCurrent(Map<String, Object> fieldInstance, int id, int level, String version) {
		Map<String, Object> field = findFieldInstance(fieldInstance, id);
		if (field != null) {
			List<Map<String, Object>> values = (List<Map<String, Object>>) field.get("valueInstances");
			if (values.size() > level) {
				Map<String, Object> value = values.get(level);
				if (!value.containsKey("label") || !value.containsKey("label_version")) {
					return false;
				} else {
					String label = (String) value.get("label");
					String oldVersion = (String) value.get("label_version");

					if (AppUtils.isAnyBlank(label, oldVersion) || !oldVersion.equals(version)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * One string per value instance, in order; an instance without "value" adds null. A missing
	 * field instance gives an empty list.
	 */
	public static List<String> getFieldValues(Map<String, Object> d, int id) {
		List<String> instanceValues = new ArrayList<String>();
		Map<String, Object> fieldInstance = findFieldInstance(d, id);
		if (fieldInstance != null) {
			List<Map<String, Object>> values = (List<Map<String, Object>>) fieldInstance.get("valueInstances");
			for (Map<String, Object> value : values) {
				instanceValues.add((String) value.get("value"));
			}
		}
		return instanceValues;
	}

	/**
	 * Unlike findFieldInstance, this keeps searching other field instances with the same id.
	 * Returns the filename of the first value equal to code, which may itself be null.
	 */
	public static String findFilenameByValue(Map<String, Object> fieldInstance, int id, String code) {
		List<Map<String, Object>> sectionInstances = (List<Map<String, Object>>) fieldInstance.get("sectionInstances");
		for (Map<String, Object> sectionInstance : sectionInstances) {
			List<Map<String, Object>> fieldInstances = (List<Map<String, Object>>) sectionInstance.get("fieldInstances");

			for (Map<String, Object> field : fieldInstances) {
				int instanceId = JsonMapHelper.getInt("form_field_id", field);
				if (instanceId == id) {
					List<Map<String, Object>> values = (List<Map<String, Object>>) field.get("valueInstances");
					for (Map<String, Object> value : values) {
						String itemValue = (String) value.get("value");
						if (itemValue != null && itemValue.equals(code)) {
							return (String) value.get("filename");
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Builds one line per value instance from its first usable key and reformats recognised time
	 * and date strings with the device locale. Returns "" when the field instance is missing or
	 * has no values.
	 */
	public static String getDisplayValue(Map<String, Object> fieldInstance, int id) {
		String result = "";

		Map<String, Object> field = FormManager.findFieldInstance(fieldInstance, id);
		if (field == null) {
			return result;
		} else {
			List<Map<String, Object>> values = (List<Map<String, Object>>) field.get("valueInstances");
			if (values.size() == 0) {
				return result;
			}

			int valueCount = values.size();
			for (int i = 0; i < valueCount; i++) {
				Map<String, Object> item = values.get(i);
				// This order gives a label priority over a filename, and a filename over the raw
				// value.
				String[] keys = new String[] { "label", "filename", "value" };

				// the first non-blank key that formats without error is used
				for (String key : keys) {
					if (item.containsKey(key)) {
						String currentResult = (String) item.get(key);
						if (currentResult != null && !currentResult.trim().equals("")) {
							try {
								// For example, "09:30" is parsed with HH:mm and re-emitted in the
								// locale's short time style.
								if (currentResult.matches("[0-9]{2}:[0-9]{2}")) {
									SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat
											.getTimeInstance();
									dateFormat.applyPattern("HH:mm");
									Date date = dateFormat.parse(currentResult);
									currentResult = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
								} else if (currentResult.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
									SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat
											.getTimeInstance();
									dateFormat.applyPattern("yyyy-MM-dd");
									Date date = dateFormat.parse(currentResult);
									currentResult = DateFormat.getDateInstance().format(date);
								} else if (currentResult.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")) {
									Date date = AppUtils.parseUtcIso(currentResult);
									currentResult = DateFormat.getDateTimeInstance().format(date);
								}

								// The separator depends only on i, so an item that adds nothing
								// still leaves the next item preceded by a newline.
								if (valueCount > 1 && i > 0) {
									result += "\n";
								}
								result += currentResult;
								// Stops at the first key that formatted; after a ParseException
								// the loop falls through to the next key of the same item.
								break;
							} catch (ParseException e) {
								e.printStackTrace();
								com.crash.reporting.ErrorReporter.logException(e);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * The map must hold sectionInstances, because getFieldValues reads them. Only the first value
	 * of each field is used, separated by spaces, and fields without values are skipped: ids [3,
	 * 7] with values ["Ann"] and ["Lee", "X"] give "Ann Lee".
	 */
	public static String joinValues(Map<String, Object> formModel, List<Integer> displayFieldIds) {
		StringBuilder sb = new StringBuilder();
		for (int id : displayFieldIds) {
			List<String> values = FormManager.getFieldValues(formModel, id);
			if (!values.isEmpty()) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(values.get(0));
			}
		}
		return sb.toString();
	}

	/**
	 * The document's modified_date in milliseconds is followed by each id, separated by spaces. A
	 * date of 1000 ms with ids [4, 9] hashes "1000 4 9", so the same ids in another order give
	 * another key.
	 */
	public static String buildCacheKey(Map<String, Object> d, List<Integer> fieldIds) {
		if (d == null || fieldIds == null || fieldIds.size() == 0) {
			return null;
		}

		// key is built from the form modified date and the field ids
		String key = Long.toString(AppUtils.parseUtcIso((String) d.get("modified_date")).getTime());
		for (int id : fieldIds) {
			key += " " + Integer.toString(id);
		}
		return AppUtils.md5Hex(key);
	}

	/**
	 * The intro fragment is built from the whole form model, not from one page.
	 */
	private void openEditor(Activity activity, String designKey, ObjectMapper mapper,
			Map<String, Object> formModel, FormMode mode) throws Exception {
		// prepare an intro page
		FormIntroFragment fragment = new FormIntroFragment();
		Bundle args = new Bundle();
		String json = mapper.writeValueAsString(formModel);
		args.putString("json", json);
		args.putString("designKey", designKey);
		fragment.setArguments(args);
		fragment.loadFromArguments(activity);

		if (mode == FormMode.INSERT) {
			if (DataManager.hasUser()) {
				// The stored user id is parsed as an int, so a non-numeric id throws
				// NumberFormatException out of the constructor.
				fragment.userId = Integer.parseInt(DataManager.getUserId());
				fragment.userName = DataManager.getUserName();
			} else {
				fragment.userId = -1;
				fragment.userName = "";
			}
		}

		// The intro page is always shown in VIEW and EDIT, shown in INSERT only when it has intro
		// content, and never shown in FILTER.
		boolean hasIntroPage = (mode == FormMode.VIEW || mode == FormMode.EDIT || (mode == FormMode.INSERT && fragment
				.hasIntroContent()));

		container.setIntroFragment(fragment, hasIntroPage);
	}

	/**
	 * The intro is loaded first. Without sectionInstances the method returns before re-keying and
	 * relinking.
	 */
	public void loadData(Map<String, Object> d, boolean loadErrors) throws JSONException {
		container.getIntroFragment().loadFromMap(d);

		List<Map<String, Object>> sectionInstances = JsonMapHelper.getMapList("sectionInstances", d);
		if (sectionInstances == null) {
			return;
		}

		for (Map<String, Object> m : sectionInstances) {
			// Each saved instance goes to the section with the same form_section_id at its
			// "ordering" index; instances of sections this form lacks are skipped.
			int index = JsonMapHelper.getInt("ordering", m);
			int sectionId = JsonMapHelper.getInt("form_section_id", m);

			FormSection section = findSectionById(sectionId);

			if (section != null) {
				section.loadSectionInstance(index, m, loadErrors);
			}
		}

		// Run again so that fields in the loaded instances get the design key and their listeners.
		setFormKeys();
		relinkFields();
	}

	/**
	 * Gives every AttachmentsField the intro fragment's uuid as its data key.
	 */
	private void setFormKeys() {
		List<FormPageFragment> pages = container.getAllPages();
		for (FormPageFragment page : pages) {
			for (FormSection section : page.getSections()) {
				for (SectionInstance instance : section.getSections()) {
					for (FormField field : instance.getFields()) {
						if (field instanceof AttachmentsField) {
							((AttachmentsField) field).setDataKey(getDesignKey());
						}
					}
				}
			}
		}
	}

	/**
	 * Links are cleared first, so calling this again after a load does not register listeners
	 * twice. Condition and parent ids that match no field are ignored. Because
	 * findFieldByIdentifier returns the first match, a condition field repeated across section
	 * instances binds to its first instance.
	 */
	private void relinkFields() {
		List<FormPageFragment> pages = container.getAllPages();

		// clean all previous listeners and dependent links
		for (FormPageFragment page : pages) {
			for (FormSection section : page.getSections()) {
				for (SectionInstance instance : section.getSections()) {
					for (FormField field : instance.getFields()) {
						field.clearLinks();
					}
				}
			}
		}

		for (FormPageFragment page : pages) {
			// add listeners and dependent links
			if (page.hasCondition()) {
				// Pages listen through addValueListener, sections through addChangeListener, and
				// fields are attached with addDependentField or addLinkedField.
				FormField pageConditionField = findFieldByIdentifier(page.getConditionFieldId());
				if (pageConditionField != null) {
					pageConditionField.addValueListener(page);
				}
			}

			for (FormSection section : page.getSections()) {
				// add listeners and dependent links
				if (section.hasCondition()) {
					FormField sectionConditionField = findFieldByIdentifier(section.getConditionedByFieldId());
					if (sectionConditionField != null) {
						sectionConditionField.addChangeListener(section);
					}
				}

				for (SectionInstance instance : section.getSections()) {
					for (FormField field : instance.getFields()) {
						if (field.hasCondition()) {
							FormField conditionField = findFieldByIdentifier(field.getConditionFieldId());
							if (conditionField != null) {
								conditionField.addDependentField(field);
							}
						}

						if (field.hasLinkedParent()) {
							FormField linkedParentField = findFieldByIdentifier(field.getLinkedParentFieldId());
							if (linkedParentField != null) {
								linkedParentField.addLinkedField(field);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the section from the first page that has that id, or null when no page does.
	 */
	private FormSection findSectionById(int id) {
		for (FormPageFragment page : container.getAllPages()) {
			FormSection section = page.findSectionById(id);
			if (section != null) {
				return section;
			}
		}
		return null;
	}

	public FormMode getMode() {
		return mode;
	}

	/**
	 * Every fragment gets the same mode, the intro first and then each page in pager order.
	 */
	public void setMode(FormMode formMode) {
		this.mode = formMode;

		container.getIntroFragment().setMode(formMode);
		for (FormPageFragment page : container.getAllPages()) {
			page.setMode(formMode);
		}
	}

	/**
	 * The page check comes before && valid, so every page is still validated after one has failed.
	 */
	public boolean isValid() {
		boolean valid = true;
		for (FormPageFragment page : container.getAllPages()) {
			valid = page.allSectionsValid() && valid;
		}
		return valid;
	}

	/**
	 * Calls refresh on every field in form order.
	 */
	public void resetFields() {
		for (FormPageFragment page : container.getAllPages()) {
			for (FormSection section : page.getSections()) {
				for (SectionInstance instance : section.getSections()) {
					for (FormField field : instance.getFields()) {
						field.refresh();
					}
				}
			}
		}
	}

	public void clearValues() {
		container.getIntroFragment().clearValues();
		for (FormPageFragment fragment : container.getAllPages()) {
			fragment.clearValues();
		}
	}

	/**
	 * Starts from the intro fragment's map and adds the values of every page under
	 * "sectionInstances", including pages with no visible section, unlike toJsonArray.
	 */
	public Map<String, Object> toMap() throws JSONException {
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		for (FormPageFragment page : container.getAllPages()) {
			page.collectValues(data);
		}

		Map<String, Object> intro = container.getIntroFragment().toMap();
		intro.put("sectionInstances", data);

		return intro;
	}

	/**
	 * Stamps the intro with the current time and keeps that stamp only when at least one page
	 * reports edited values. The loop does not break, so hasEditedValues is called on every page.
	 */
	public boolean hasExpiredFields() {
		Date savedDate = GregorianCalendar.getInstance().getTime();
		FormIntroFragment intro = container.getIntroFragment();
		// Kept before the overwrite so it can be put back below.
		Date lastSaveDatePreserve = intro.modifiedDate;
		intro.setModifiedDate(savedDate);

		boolean hasExpiredFields = false;
		for (FormPageFragment page : container.getAllPages()) {
			if (page.hasEditedValues()) {
				hasExpiredFields = true;
			}
		}

		// restore the previous modified date when no page reported changes
		if (!hasExpiredFields) {
			intro.setModifiedDate(lastSaveDatePreserve);
		}

		return hasExpiredFields;
	}

	/**
	 * Only pages with a visible section add their JSON objects, in pager order.
	 */
	public JSONArray toJsonArray() throws JSONException {
		// these result in updating modified date
		hasExpiredFields();

		ArrayList<JSONObject> data = new ArrayList<JSONObject>();

		for (FormPageFragment page : container.getAllPages()) {
			if (page.hasVisibleSection()) {
				page.collectJson(data);
			}
		}

		return new JSONArray(data);
	}

	public FormPagerAdapter getContainer() {
		return container;
	}

	public ViewMode getEditMode() {
		return editMode;
	}

	public FormIntroFragment getFormData() {
		return container.getIntroFragment();
	}

	public boolean isQuickInput() {
		return quickInput;
	}

	/**
	 * Returns the first field in form order with that id, or null.
	 */
	public FormField findFieldByIdentifier(int identifier) {
		for (FormPageFragment page : container.getAllPages()) {
			for (FormSection section : page.getSections()) {
				for (SectionInstance instance : section.getSections()) {
					for (FormField f : instance.getFields()) {
						if (f.getId() == identifier) {
							return f;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * A path such as "12-0-5" means section 12, instance 0, field 5. A malformed path, or a
	 * negative instance index, raises an exception that is logged and gives null, as does an index
	 * past the last instance.
	 */
	public FormField findFieldByPath(String path) {
		try {
			String[] parts = path.split("-");

			int sectionId = Integer.valueOf(parts[0]);
			int instanceIndex = Integer.valueOf(parts[1]);
			int fieldId = Integer.valueOf(parts[2]);

			for (FormPageFragment page : container.getAllPages()) {
				for (FormSection section : page.getSections()) {
					if (section.getId() == sectionId) {
						List<SectionInstance> instances = section.getSections();

						if (instances.size() > instanceIndex) {
							for (FormField field : instances.get(instanceIndex).getFields()) {
								if (field.getId() == fieldId) {
									return field;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			com.crash.reporting.ErrorReporter.logException(e);
		}

		return null;
	}

	/**
	 * Matches the exact object, not its id, and counts instances separately within each section. A
	 * field with id 5 in the second instance of section 12 gives "12-1-5", which findFieldByPath
	 * turns back into the same field.
	 */
	public String getFieldPath(FormField field) {
		for (FormPageFragment page : container.getAllPages()) {
			for (FormSection section : page.getSections()) {
				int instanceIndex = 0;

				for (SectionInstance instance : section.getSections()) {
					for (FormField f : instance.getFields()) {
						if (f == field) {
							return section.getId() + "-" + instanceIndex + "-" + f.getId();
						}
					}

					instanceIndex++;
				}
			}
		}

		return null;
	}

	/**
	 * Only the fields that getCaptureFields returns, that is those with pending captures, are told
	 * to discard them.
	 */
	public void clearCaptures() {
		for (AttachmentsField f : getCaptureFields()) {
			f.discardPending();
		}
	}

	/**
	 * Lists each AttachmentsField whose hasPending() is true, in form order.
	 */
	public List<AttachmentsField> getCaptureFields() {
		List<AttachmentsField> result = new ArrayList<AttachmentsField>();

		for (FormPageFragment page : container.getAllPages()) {
			for (FormSection section : page.getSections()) {
				for (SectionInstance instance : section.getSections()) {
					for (FormField fieldBase : instance.getFields()) {
						if (fieldBase instanceof AttachmentsField) {
							AttachmentsField field = (AttachmentsField) fieldBase;
							if (field.hasPending()) {
								result.add(field);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Hashtable throws a NullPointerException on a null key or value, so an option without text or
	 * a key without an extension would stop the build.
	 */
	public Hashtable<String, String> getLookupTable() {
		Hashtable<String, String> result = new Hashtable<String, String>();

		for (FormPageFragment page : container.getAllPages()) {
			for (FormSection section : page.getSections()) {
				for (SectionInstance instance : section.getSections()) {
					for (FormField formField : instance.getFields()) {
						if (formField instanceof AttachmentsField) {
							for (FieldOption option : formField.getValues()) {
								// Every option of an AttachmentsField is cast to
								// ConditionalFieldOption; the table maps the option text to the
								// extension of its key, and a later option with the same text
								// replaces the earlier one.
								ConditionalFieldOption conditionalOption = (ConditionalFieldOption) option;
								String extension = AppUtils.getUrlExtension(conditionalOption.getKey());
								result.put(conditionalOption.getText(), extension);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Every CaptureLaunchField in form order, whatever its state.
	 */
	public List<CaptureLaunchField> getAttachmentFields() {
		List<CaptureLaunchField> capturedFields = new ArrayList<CaptureLaunchField>();

		for (FormPageFragment page : container.getAllPages()) {
			for (FormSection section : page.getSections()) {
				for (SectionInstance instance : section.getSections()) {
					for (FormField field : instance.getFields()) {
						if (field instanceof CaptureLaunchField) {
							capturedFields.add((CaptureLaunchField) field);
						}
					}
				}
			}
		}

		return capturedFields;
	}

	/**
	 * Fields whose attachment id is -1 are left out; ids 12, -1 and 30 give ["12", "30"].
	 */
	public List<String> getAttachmentIds() {
		List<String> ids = new ArrayList<String>();

		for (CaptureLaunchField field : getAttachmentFields()) {
			int id = field.getAttachmentId();
			if (id != -1) {
				ids.add(Integer.toString(id));
			}
		}

		return ids;
	}

	/**
	 * Runs in form order on the calling thread: each field launches its capture and then the
	 * callback hears about that field.
	 */
	public void prepareAttachments(Context context, CaptureLaunchField.CaptureCallback callback) {
		for (CaptureLaunchField field : getAttachmentFields()) {
			field.launchCapture(context);
			callback.onCaptured(field);
		}
	}

	/**
	 * Null when no CaptureField allows capture.
	 */
	public CaptureField findPrimaryField() {
		CaptureField seedField = null;

		for (FormPageFragment page : container.getAllPages()) {
			for (FormSection section : page.getSections()) {
				for (SectionInstance instance : section.getSections()) {
					for (FormField field : instance.getFields()) {
						if (field instanceof CaptureField) {
							CaptureField captureField = (CaptureField) field;
							if (captureField.isAllowCapture()) {
								// The first capture-enabled field is kept as a fallback; a later
								// field is returned at once only when findFirstEmptyIndex() gives
								// something other than -1.
								if (seedField == null) {
									seedField = captureField;
								}
								if (captureField.findFirstEmptyIndex() != -1) {
									return captureField;
								}
							}
						}
					}
				}
			}
		}

		return seedField;
	}

	/**
	 * The uuid of the intro fragment, also used by setFormKeys as every AttachmentsField's data
	 * key.
	 */
	public String getDesignKey() {
		return container.getIntroFragment().uuid;
	}

	public boolean isAllowUnsafeSync() {
		return allowUnsafeSync;
	}

	public boolean isSendEmail() {
		return sendEmail;
	}

	/**
	 * The values are gathered by toMap inside the background task and saved with an added
	 * "callstack" flag of true. Failures are only logged.
	 */
	public void uploadAsync() {
		AppUtils.executeTask(new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					Map<String, Object> map = toMap();
					map.put("callstack", true);

					CouchbaseManager.getInstance().saveDocument(
							DocumentKeys.formBackupKey(String.valueOf(getFormData().sectionIndex)), map);
				} catch (CouchbaseLiteException | JSONException e) {
					e.printStackTrace();
					com.crash.reporting.ErrorReporter.logException(e);
				}

				return null;
			}
		});
	}

	/**
	 * Reads on the calling thread; with no stored document nothing changes. The backup is loaded
	 * with loadErrors set to true.
	 */
	public void loadFromStore() {
		CouchbaseManager instance = CouchbaseManager.getInstance();
		Map<String, Object> d = instance.getDocument(DocumentKeys.formBackupKey(String.valueOf(getFormData().sectionIndex)));
		if (d != null) {
			try {
				loadData(d, true);
			} catch (JSONException e) {
				e.printStackTrace();
				com.crash.reporting.ErrorReporter.logException(e);
			}
		}
	}

	/**
	 * The deletion is handed to AppUtils.executeTask as an AsyncTask, and a failure is only
	 * logged.
	 */
	public void deleteFromStore() {
		AppUtils.executeTask(new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					String key = DocumentKeys.formBackupKey(String.valueOf(getFormData().sectionIndex));
					CouchbaseManager instance = CouchbaseManager.getInstance();
					instance.deleteDocument(key);
				} catch (CouchbaseLiteException e) {
					e.printStackTrace();
					com.crash.reporting.ErrorReporter.logException(e);
				}

				return null;
			}
		});
	}

	/**
	 * Ends the form: the backup is deleted and location updates stop.
	 */
	public void close() {
		// The backup deletion is handed off as a task before location updates stop.
		deleteFromStore();
		getFormData().stopLocationUpdates();
	}

	/**
	 * Sets up a new instance; a backup left by an interrupted edit of this form is restored.
	 */
	public void initNew() {
		// Nothing is restored when no backup document exists for the current sectionIndex.
		loadFromStore();
	}

	/**
	 * The pages are built by the constructor; here every field tells its conditions its values,
	 * so the pages, sections and fields to show are known before the pager shows them.
	 */
	public void buildPages() {
		// Each field's notifyDependents call is made in form order, over the links set up by
		// relinkFields.
		for (FormField field : allFields()) {
			field.notifyDependents();
		}
	}

	/**
	 * Whether the form was given values, not only the defaults its fields are built with: a field
	 * given values holds other values than its stored ones.
	 */
	public boolean hasPrefilledValues() {
		// Returns on the first field whose replaceValues call returns true, so fields after it are
		// not called.
		for (FormField field : allFields()) {
			// replacing the current values with themselves changes nothing and tells whether they
			// differ from the stored ones
			if (field.replaceValues(field.getValues())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Subform ids without duplicates, in the order they first appear; null ids and fields that are
	 * not SubFormFields are skipped.
	 */
	public List<String> getSubFormIds() {
		List<String> ids = new ArrayList<String>();
		for (FormField field : allFields()) {
			String id = (field instanceof SubFormField) ? ((SubFormField) field).getSubFormId() : null;
			if (id != null && !ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * Every field of every section instance, page by page, in form order.
	 */
	private List<FormField> allFields() {
		// A new list is built on each call, so adding to or removing from it does not touch the
		// form.
		List<FormField> fields = new ArrayList<FormField>();
		for (FormPageFragment page : container.getAllPages()) {
			for (FormSection section : page.getSections()) {
				for (SectionInstance instance : section.getSections()) {
					fields.addAll(instance.getFields());
				}
			}
		}
		return fields;
	}
}
