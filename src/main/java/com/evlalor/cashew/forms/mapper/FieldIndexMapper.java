/*
 * Couchbase Lite map function that indexes one form's field values. For each document whose
 * form_id equals formId, it emits every non-blank value FormManager.getFieldValues returns for
 * sourceId, trimmed, as a key with a null value.
 */
package com.evlalor.cashew.forms.mapper;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.evlalor.cashew.forms.FormManager;
import com.evlalor.cashew.tool.JsonMapHelper;

import java.util.List;
import java.util.Map;

public class FieldIndexMapper implements Mapper {

    private int formId;
    private int sourceId;

    public FieldIndexMapper(int formId, int sourceId) {
        this.formId = formId;
        this.sourceId = sourceId;
    }

    @Override
    public void map(Map<String, Object> map, Emitter emitter) {
        // Documents without form_id are skipped before getInt reads it.
        if(map.containsKey("form_id") == false) return;
        if(JsonMapHelper.getInt("form_id", map) != formId) return;

        List<String> values = FormManager.getFieldValues(map, sourceId);
        // Values are trimmed before emitting, so "A " and "A" give the same key; null, empty and
        // blank values are skipped.
        for(String value : values) if(value != null && value.trim().equals("") == false) emitter.emit(value.trim(), null);
    }
}
