/*
 * Shows a picture attachment field as a swipeable pager with an "n / total" label and a remove
 * button. The constructor reads the size, quality and gallery options from the schema. The
 * attachment hooks add pages to the PictureAdapter or replace it, and each hook then calls
 * updateViews. updateViews refreshes the label, the remove button and the visibility of the pager,
 * in that order. Removing a page or clearing the field sets a new adapter instead of relying on
 * notify, so the pager rebuilds its pages.
 */
package com.evlalor.cashew.forms.fields;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.forms.FieldOption;
import com.evlalor.cashew.forms.FormActivity;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.UiUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureField extends AttachmentsField {

	private ImageButton removeButton;
	private TextView pictureIndex;
	private ViewPager pager;
	private PictureAdapter adapter;
	private int maxSize;
	private int quality;
	protected boolean allowGallery;
	
	public PictureField(JSONObject fieldSchema, String itemKey) throws JSONException {
		super(fieldSchema, itemKey);
		
		// Each option falls back to a default when its key is missing: -1 for size, 80 for
		// quality, true for gallery.
		maxSize = fieldSchema.optInt("picture_max_size", -1);
		quality = fieldSchema.optInt("picture_quality", 80);
		allowGallery = fieldSchema.optBoolean("picture_allow_gallery", true);
	}

	public int getMaxSize() {
		return maxSize;
	}

	public int getQuality() {
		return quality;
	}
	
	public boolean isAllowGallery() {
		return allowGallery;
	}

	@Override
	public void inflateInto(ViewGroup pageContainer) {
		// The context must be a FormActivity, because the pager's fragments are managed by its
		// support fragment manager.
		final FormActivity a = (FormActivity) pageContainer.getContext();
		
		LayoutInflater li = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container = li.inflate(R.layout.form_field_picture, pageContainer, false);
		// The adapter starts empty and is filled later by createView or createViews.
		adapter = new PictureAdapter(a.getSupportFragmentManager());
		pager = (ViewPager) container.findViewById(R.id.pager);
		// each picture field's pages go to its own pager, not to the first one with this id
		pager.setId(View.generateViewId());
		pager.setAdapter(adapter);
		
		pictureIndex = (TextView) container.findViewById(R.id.picture_index);
		addButton = (ImageButton) container.findViewById(R.id.button_add);
		addButton.setTag(this);
		removeButton = (ImageButton) container.findViewById(R.id.button_remove);

		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View vw) {
				// The page index is read before the removal. If the removed page was the last one,
				// the view steps back one: with 3 pictures on index 2, the count drops to 2, 2 <=
				// 2, so index 1 is shown.
				int idx = pager.getCurrentItem();
				removeAttachment(idx);
				if (adapter.getCount() <= idx) {
					idx--;
				}
				pager.setCurrentItem(idx, true);
				updateViews();
				// The form uploads only after the views show the shorter list.
				getSectionInstance().getSection().getPage().getForm().uploadAsync();
			}
			
		});
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				// Pages can change while the adapter is being swapped, so a missing adapter skips
				// the refresh.
				if (adapter != null) {
					updateViews();
				}
			}

			@Override
			public void onPageScrolled(int pos, float offset, int posOffsetPx) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
			
		});
		
		UiUtils.applyNavBarStyle(itemKey, addButton);
		UiUtils.applyNavBarStyle(itemKey, removeButton);
		
		try {
			// A styling failure is logged, and the field is still added to the page.
			CellStyles.applyDetailsStyle(pictureIndex, itemKey, true, true);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.logException(e);
		}
		
		pageContainer.addView(container);
	}
	
	@Override
	protected void clearViews() {
		if (adapter != null) {
			// The pager is detached before the swap. The new empty adapter on the same manager
			// drops every page.
			pager.setAdapter(null);
			adapter = new PictureAdapter(adapter.getFragmentManager());
			pager.setAdapter(adapter);
		}
	}

	@Override
	public void createView(Context activity, Attachment a) {
		if (adapter != null) {
			adapter.addItem(a);
			if (pager != null) {
				// Moves to the page that was just appended.
				pager.setCurrentItem(adapter.getCount() - 1, true);
			}
		}
		updateViews();
	}

	@Override
	protected void createViews(Context context, List<Attachment> atts) {
		if (adapter != null) {
			adapter.addItems(atts);
		}
		updateViews();
	}

	@Override
	protected void removeView(int index) {
		if (adapter != null) {
			adapter.removeItem(index);
			// The adapter is swapped after the removal so every page is rebuilt from the shorter
			// shared lists. Notifying alone would leave the existing fragments at their old,
			// shifted positions.
			pager.setAdapter(null);
			FragmentManager manager = adapter.getFragmentManager();
			List<Attachment> items = adapter.getItems();
			List<Boolean> selected = adapter.getSelectedFlags();
			adapter = new PictureAdapter(manager, items, selected);
			pager.setAdapter(adapter);
		}
		updateViews();
	}

	@Override
	protected void setViewEditable(int index, boolean selected) {
		if (adapter != null) {
			// The editable state is stored as the page's selected flag, and updateRemoveButton
			// reads that flag.
			adapter.setItemSelected(index, selected);
		}
	}

	@Override
	public void onParentValuesChanged(List<FieldOption> newValues) {}

	@Override
	protected void updateButtons() {
		super.updateButtons();
		
		updateViews();
	}

	public void refreshByUuid(String uuid) {
		if (adapter != null) {
			adapter.reloadByUuid(uuid);
		}
	}
	
	private void updateViews() {
		updateIndexText();
		updateRemoveButton();
		updateVisibility();
	}
	
	private void updateVisibility() {
		// The pager and label are shown only when at least one page exists.
		boolean show = adapter != null && (adapter.getCount() > 0);
		if (pager != null) {
			pager.setVisibility(show ? View.VISIBLE : View.GONE);
			// Without pictures the remove button is hidden too; otherwise updateRemoveButton decides.
			if (!show) removeButton.setVisibility(View.GONE);
			pictureIndex.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	private void updateIndexText() {
		if (pager != null && adapter != null) {
			if (adapter.getCount() > 0) {
				int idx = pager.getCurrentItem();
				// The total comes from the base field's attachments list, not from the adapter
				// count. On the first of three pages the label reads "1 / 3".
				pictureIndex.setText("" + (idx + 1) + " / " + attachments.size());
			}
		}
	}

	private void updateRemoveButton() {
		if (pager != null && adapter != null) {
			int idx = pager.getCurrentItem();
			// When the pager has no current page the index is -1, and the button is hidden.
			if (idx != -1) {
				boolean selected = adapter.isItemSelected(idx);
				removeButton.setVisibility(selected ? View.VISIBLE : View.GONE);
			} else {
				removeButton.setVisibility(View.GONE);
			}
		}
	}

}
