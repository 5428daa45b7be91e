package com.evlalor.cashew.forms;

import com.evlalor.cashew.forms.fields.FormField;

/**
 * Used as multi-valued fields options.
 */
public class FieldOption {
	/* Properties */
	private String text;
	/**
	 * Position of the option within its field, or -1 when the field gives its options no index.
	 */
	private int index;

	
	/* Constructor */
	/**
	 * Constructor used for fields that have no option index
	 * @param field	field the current option is part of
	 * @param text 	text of the current option
	 */
	public FieldOption(FormField field, String text) {
		this.field = field;
		// -1 marks an option without an index, so getIndex returns -1 for every option built
		// through this constructor.
		this.index = -1;
		this.text = text;
	}
	
	
	/**
	 * Constructor used for fields that have an option index
	 * @param field	field the current option is part of
	 * @param index	index of the current option
	 * @param text 	text of the current option
	 */
	public FieldOption(FormField field, int index, String text) {
		this.field = field;
		this.index = index;
		this.text = text;
	}
	
	
	/* Properties methods */
	public int getIndex() {
		return index;
	}


	public String getText() {
		return text;
	}
	
	
	/* Fields */
	private FormField field;
}
