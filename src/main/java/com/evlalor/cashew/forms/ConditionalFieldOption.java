/*
 * Wraps a form field option in a key and an optional extra string, which callers read through the
 * getters; hasExtra negates AppUtils.isAnyBlank on a one-element array holding extra.
 */
package com.evlalor.cashew.forms;

import com.evlalor.cashew.forms.fields.FormField;
import com.evlalor.cashew.tool.AppUtils;

/**
 * FieldOption with a key and an optional extra value.
 */
public class ConditionalFieldOption extends FieldOption {
	/* Properties */
	public String getKey() {
		return key;
	}


	public String getExtra() {
		return extra;
	}
	
	
	public boolean hasExtra() {
		return !AppUtils.isAnyBlank(new String[] { this.extra });
	}

	
	/* Constructor */
	public ConditionalFieldOption(FormField field, int index, String text, String key) {
		super(field, index, text);
		this.key = key;
		// This constructor leaves extra null, so hasExtra reports on a null value here.
		this.extra = null;
	}

	
	public ConditionalFieldOption(FormField field, int index, String text, String key, String extra) {
		super(field, index, text);
		this.key = key;
		this.extra = extra;
	}

	
	/* Fields */
	private String key;
	private String extra;
}
