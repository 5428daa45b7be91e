/*
 * Shows one attachment's image as a pager page. The attachment is set through setItem before the
 * fragment is shown. It is saved under fixed keys in onSaveInstanceState and rebuilt from those
 * keys in onCreate. onCreateView inflates the page and starts loadImage, which runs only while the
 * attachment is complete and the views exist. onDestroyView removes the shown bitmap from the
 * cache and recycles it before dropping the view references.
 */
package com.evlalor.cashew.forms.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.forms.ImageLoadTask;
import com.evlalor.cashew.tool.AppUtils;

public class PictureFragment extends Fragment {

	/**
	 * Null until setItem is called or a complete attachment is restored.
	 */
	private AttachmentsField.Attachment item = null;
	private ImageView imageView;
	private ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState.
			item = new AttachmentsField.Attachment();
			item.fieldXPath = savedInstanceState.getString("fieldXPath");
			item.fileName = savedInstanceState.getString("filename");
			item.uuid = savedInstanceState.getString("fileUuid");
			item.instanceUuid = savedInstanceState.getString("instanceUuid");
			item.pending = savedInstanceState.getBoolean("isNew");
			if (!item.isComplete()) {
				// An incomplete restored attachment is dropped, so loadImage does nothing for this
				// page.
				item = null;
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View v = inflater.inflate(R.layout.form_field_picture_fragment, container, false);
		// Both the page and the image view carry the attachment as their tag.
		v.setTag(item);
		imageView = (ImageView) v.findViewById(R.id.picture);
		progressBar = (ProgressBar) v.findViewById(R.id.progress);
		imageView.setTag(item);
		// Loading starts here because the image view and progress bar have only just been created.
		loadImage();
		return v;
	}

	@Override
	public void onDestroyView() {
		if (imageView != null) {
			Drawable d = imageView.getDrawable();
			if (d != null) {
				Bitmap b = ((BitmapDrawable)d).getBitmap();
				if (b != null) {
					// The cache entry is keyed by the asset path, with the view's width used for
					// both dimensions. The bitmap is recycled after the entry is removed.
					int maxDim = imageView.getWidth();
					String path = CacheManager.getAssetPath(item.instanceUuid, item.uuid, 
							AppUtils.getUrlExtension(item.fileName));
					CacheManager.removeSizedBitmap(path, maxDim, maxDim);
					b.recycle();
				}
			}
		}
		
		// With the views cleared, loadImage does nothing until the next onCreateView.
		imageView = null;
		progressBar = null;
		
		super.onDestroyView();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// An incomplete or missing attachment writes nothing, so onCreate restores no item.
		if ((item != null) && item.isComplete()) {
			outState.putString("fieldXPath", item.fieldXPath);
			outState.putString("filename", item.fileName);
			outState.putString("fileUuid", item.uuid);
			outState.putString("instanceUuid", item.instanceUuid);
			outState.putBoolean("isNew", item.pending);
		}
		super.onSaveInstanceState(outState);
	}

	public void setItem(AttachmentsField.Attachment item) {
		this.item = item;
	}

	public String getFileUuid() {
		// Returns null when no attachment is set.
		return item != null ? item.uuid : null;
	}

	public void loadImage() {
		// Requires a complete attachment and live views; otherwise the call is skipped silently.
		if ((item != null) && item.isComplete() && (imageView != null) && (progressBar != null)) {
			ImageLoadTask t = new ImageLoadTask(item.instanceUuid, item.fileName, item.uuid, 
					imageView, progressBar);
			AppUtils.executeTask(t);
		}

	}
}
