package com.evlalor.cashew.forms.list;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List settings of one form, read by FormListDataStore from the form item config. Field ids are -1
 * when unset.
 */
public class FormListConfig {
    public int quickAccessFormId = -1;
    public int quickAccessSectionId = -1;
    public int quickAccessFieldId = -1;
    public int listField1Id = -1;
    public int listField2Id = -1;
    public int listField3Id = -1;
    public int listPictureFieldId = -1;
    public boolean hasFilters;
    public boolean createButton;
    public boolean mapButton;
    /**
     * Source field ids of the list fields that show values of another form, by list field id.
     */
    public Map<Integer, List<Integer>> sourceFieldIds = new HashMap<Integer, List<Integer>>();
}
