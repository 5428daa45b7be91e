/*
 * Backs a picture pager with three lists that are kept index-aligned: attachments, one selected
 * flag per attachment, and page fragments. Fragment slots stay null until the pager first asks for
 * that position. Add and remove calls change all three lists at the same index and then notify the
 * pager. The three-argument constructor keeps the caller's item and flag list references and
 * starts with no fragments, so a replacement adapter rebuilds every page from the same data.
 */
package com.evlalor.cashew.forms.fields;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PictureAdapter extends FragmentStatePagerAdapter {

	/**
	 * Kept so that a replacement adapter can be built on the same manager through
	 * getFragmentManager.
	 */
	private FragmentManager fragmentManager;
	private List<PictureFragment> fragments;
	private List<AttachmentsField.Attachment> items;
	private List<Boolean> selected;
	
	public PictureAdapter(FragmentManager fm) {
		super(fm);
		fragmentManager = fm;
		fragments = new ArrayList<PictureFragment>();
		items = new ArrayList<AttachmentsField.Attachment>();
		selected = new ArrayList<Boolean>();
	}
	
	public PictureAdapter(FragmentManager fm, List<AttachmentsField.Attachment> items, List<Boolean> selected) {
		super(fm);
		fragmentManager = fm;
		// Stored by reference, so later add and remove calls here also change the caller's lists.
		this.items = items;
		this.selected = selected;
		fragments = new ArrayList<PictureFragment>();
		// One empty slot per item keeps fragment positions aligned with item positions.
		for (int i=0; i<items.size(); i++) {
			fragments.add(null);
		}
	}

	@Override
	public Fragment getItem(int index) {
		// A position past the last item returns null and creates nothing.
		if (index >= items.size()) {
			return null;
		}
		
		PictureFragment f = fragments.get(index);
		// Created on first request and cached, so later calls for the same position return the
		// same fragment.
		if (f == null) {
			f = new PictureFragment();
			f.setItem(items.get(index));
			fragments.set(index, f);
		}
		return f;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	public void addItem(AttachmentsField.Attachment a) {
		fragments.add(null);
		items.add(a);
		// New attachments start selected, so their remove button is shown.
		selected.add(true);
		notifyDataSetChanged();
	}
	
	public void addItems(List<AttachmentsField.Attachment> atts) {
		items.addAll(atts);
		for (int i=0; i<atts.size(); i++) {
			fragments.add(null);
			selected.add(true);
		}
		notifyDataSetChanged();
	}
	
	public void removeItem(int index) {
		if (index < items.size()) {
			// The same index is removed from all three lists, so every later entry moves down one
			// position.
			items.remove(index);
			selected.remove(index);
			fragments.remove(index);
			notifyDataSetChanged();	
		}
	}
	
	public void reloadByUuid(String uuid) {
		// Only fragments that already exist reload; an empty slot loads its image when its
		// fragment is first created.
		for (PictureFragment f : fragments) {
			if (f != null) {
				if (f.getFileUuid().equals(uuid)) {
					f.loadImage();
				}
			}
		}
	}

	public void setItemSelected(int index, boolean value) {
		// An index past the end is ignored here, and isItemSelected returns false for it.
		if (index < selected.size()) {
			selected.set(index, value);
		}
	}
	
	public boolean isItemSelected(int index) {
		if (index < selected.size()) {
			return selected.get(index);			
		}
		return false;
	}
	
	public FragmentManager getFragmentManager() {
		return fragmentManager;
	}
	
	public List<AttachmentsField.Attachment> getItems() {
		return items;
	}
	
	public List<Boolean> getSelectedFlags() {
		return selected;
	}

}
