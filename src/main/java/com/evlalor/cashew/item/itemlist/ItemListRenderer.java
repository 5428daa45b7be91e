/*
 * Renders rows for item lists. It loads an item through DataManager under the app key, takes its
 * resultSet.results array as the rows, and chooses a row layout from each row's "type". Recycled
 * row views keep a holder in their tag; a holder's layoutId decides whether the view can be
 * reused, and styling is applied only when a view is first inflated. The lifecycle callbacks run
 * one non-forced refresh on the first start after creation, and turn gallery (32) or camera (31)
 * results into a cropped image. That image is uploaded on a background task, and the URL returned
 * by the server is then opened. Map fragment, action and menu hooks do nothing.
 */
package com.evlalor.cashew.item.itemlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.fragment.BaseTabFragment;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.item.AbstractListContentRenderer;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.item.ItemFragmentCallbacks;
import com.evlalor.cashew.item.ItemOpener;
import com.evlalor.cashew.item.contest.ContestFiles;
import com.evlalor.cashew.item.map.MapFragment;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListRenderer extends AbstractListContentRenderer{
	
	public ItemListRenderer(ItemListAdapter.RefreshCallback refreshCallback, LayoutInflater inflater, String tabKey, String linkId) {
		super(refreshCallback, inflater, tabKey, linkId);
		this.lifecycleCallbacks = new ItemFragmentCallbacks()
		{
			// Set on creation and cleared after the first start, so onRefresh(false) runs once per
			// fragment creation and not on every resume.
			private boolean refreshPending;
			
			@Override
			public void onFragmentCreated(BaseTabFragment fragment) 
			{
				refreshPending = true;
			}
			
			@Override
			public void onFragmentStarted(BaseTabFragment fragment) 
			{
				if (refreshPending)
				{
					listController.onRefresh(false);

					refreshPending = false;
				}
			}
			
			@Override
			public void onFragmentDestroyed(BaseTabFragment fragment) 
			{
			}
			
			@Override
			public void onFragmentViewCreated(BaseTabFragment fragment, View view, Bundle savedInstanceState) 
			{
			}
			
			@Override
			public void onFragmentActivityResult(BaseTabFragment fragment, int requestCode, int resultCode, Intent data) 
			{
				// The fragment's activity serves as the context for dialogs, the cache copy and
				// the upload.
				final Context context = fragment.getActivity();
				
				switch (requestCode)
				{
					// image picked from the gallery
					case 32:
						if (resultCode == Activity.RESULT_OK)
						{
							Uri selectedImage = data.getData();
							String[] filePathColumn = {MediaStore.Images.Media.DATA};

							// A provider that returns no cursor, no row or no path shows the
							// generic error instead of uploading.
							Cursor cursor = fragment.getActivity().getContentResolver().query(selectedImage,filePathColumn, null, null, null);
							String picturePath = null;
							if (cursor != null)
							{
								if (cursor.moveToFirst())
								{
									int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
									if (columnIndex >= 0)
										picturePath = cursor.getString(columnIndex);
								}
								cursor.close();
							}
							
							if (picturePath == null)
							{
								DialogHelper.showErrorDialog(context, R.string.error_generic);
								break;
							}
							
							// The picked image is copied so the crop does not alter the original.
							File imageFile;
							try
							{
								// The copy sits in the app cache directory under the source file's
								// name; a read or write failure shows the generic error and skips
								// the upload.
								imageFile = copyToCache(context, new File(picturePath));
							}
							catch (IOException e)
							{
								DialogHelper.showErrorDialog(context, R.string.error_generic);
								break;
							}
							// deleteAfter is true, so after a successful upload the cached copy is
							// deleted and the original stays untouched.
							uploadPicture(context, imageFile, true);
						}

						break;
						
					// photo taken with the camera into the contest file
					case 31:
						if (resultCode == Activity.RESULT_OK)
						{
							// For a camera result the contest file itself is cropped, uploaded and
							// then deleted.
							File imageFile = ContestFiles.contestFile();
							uploadPicture(context, imageFile, true);
						}

						break;
				}
			}
		};
	}
	
	@Override
	public CacheEntry getItem(String uri) throws CacheException 
	{
		return DataManager.loadItem(AppGlobals.appConfig.getAppKey(), uri);
	}

	@Override
	public JSONArray getItemList(String requestUri, JSONObject item) 
	{
		if (item != null)
		{
			JSONObject resultSet = item.optJSONObject("resultSet");
			
			if (resultSet != null)
				return resultSet.optJSONArray("results");
		}
		
		return null;
	}
	
	@Override
	public View createView(JSONArray sections, View convertView, ViewGroup parent, JSONObject item) throws JSONException
	{
		// A row without "type" counts as type 2 (section). For example, type 3 gives a picture
		// row, 10 a text row and 11 a title row, and an unlisted type such as 8 falls to the base
		// title view.
		final int type = item.optInt("type", 2);
		
		switch (type)
		{
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 25:
			case 26:
				convertView = bindSectionView(convertView, parent, item);
				break;
				
			case 3:
				convertView = bindPictureView(convertView, parent, item);
				break;
				
			case 10:
				convertView = bindTextView(convertView, parent, item);
				break;
				
			case 11:
				convertView = bindTitleView(convertView, parent, item);
				break;
				
			default:
				convertView = getOrCreateTitleView(convertView, parent);
				
				break;
		}

		return convertView;
	}
	

	@Override
	public MapFragment getMapFragment() {
		return null;
	}
	
    @Override
    public void handleAction(Context context, JSONObject item) {}
    
    @Override
    public void createOptionsMenu(Menu menu, MenuInflater inflater) {}

	@Override
	public boolean onMenuItemSelected(MenuItem item) 
	{
		return false;
	}

	private View bindSectionView(View convertView, ViewGroup parent, JSONObject item) throws JSONException
	{
		SectionHolder holder;
		
		// Rows of different types share the recycled views, so a view is reused only when its
		// holder's layoutId matches this layout; otherwise a new one is inflated. This check
		// assumes every recycled view carries a BaseViewHolder tag.
		if ((convertView == null) || (((BaseViewHolder)convertView.getTag()).layoutId != R.layout.list_section))
		{
			convertView = inflater.inflate(R.layout.list_section, parent, false);

			holder = new SectionHolder();
			holder.layoutId = R.layout.list_section;
			
			holder.progress = (ProgressBar)convertView.findViewById(R.id.progress);
			holder.picture = (ImageView)convertView.findViewById(R.id.picture);
			holder.pictureBorder = (RelativeLayout)convertView.findViewById(R.id.picture_border);
			holder.pictureLayout = (LinearLayout)convertView.findViewById(R.id.picture_layout);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.text = (TextView)convertView.findViewById(R.id.text);
			holder.accessory = (ImageView)convertView.findViewById(R.id.accessory);
			
			convertView.setTag(holder);
			// Styling depends only on the tab config, so it is applied once per inflated view,
			// while the item data below is bound on every call.
			bindSectionHolder(holder);
		}
		else
			holder = (SectionHolder)convertView.getTag();
		
		bindText(holder.title, item, "title");
		bindText(holder.text, item, "txt");
		bindImage(holder.pictureLayout, holder.picture, holder.progress, item, "image", false);
		updateAccessoryVisibility(holder.accessory, item);
		
		return convertView;
	}

	private void bindSectionHolder(SectionHolder holder) throws JSONException
	{
		CellStyles.applyTitleStyle(holder.title, configName);
		CellStyles.applyDetailsStyle(holder.text, configName);
		CellStyles.applyGroupBorder(holder.pictureBorder, configName);
		CellStyles.applyAccessoryColor(holder.accessory, configName);
	}
	
	private View bindTitleView(View convertView, ViewGroup parent, JSONObject item) throws JSONException
	{
		TitleHolder holder;
		
		// The base class's unsupported-item view has the same layout with another holder.
		if ((convertView == null) || !(convertView.getTag() instanceof TitleHolder))
		{
			convertView = inflater.inflate(R.layout.list_title, parent, false);

			holder = new TitleHolder();
			holder.layoutId = R.layout.list_title;
			
			holder.title = (TextView)convertView.findViewById(R.id.title);
			
			convertView.setTag(holder);
			bindTitleHolder(holder);
		}
		else
			holder = (TitleHolder)convertView.getTag();
		
		bindFirstText(holder.title, item, new String[] { "title", "txt" });
		
		return convertView;
	}
	
	private void bindTitleHolder(TitleHolder holder) throws JSONException
	{
		// The background uses the separator color with the alpha string "80", or the nav bar tint
		// with the same alpha when the separator color is null.
		CellStyles.applyTitleStyle(holder.title, configName, true, false);
		
		final JSONObject tabConfig = AppGlobals.appConfig.getTab(configName);
		final JSONObject tableView = tabConfig.getJSONObject("kTableView");
		
		if (!tableView.isNull("kTableViewSeparatorColor"))
			holder.title.setBackgroundColor(UiUtils.colorWithAlpha(tableView.getString("kTableViewSeparatorColor"), "80"));
		else
		{
			final JSONObject styleConfig = AppGlobals.appConfig.getNavBar(configName);
			holder.title.setBackgroundColor(UiUtils.colorWithAlpha(styleConfig.getString("kNavBarTintColor"), "80"));
		}
	}
	
	private View bindTextView(View convertView, ViewGroup parent, JSONObject item) throws JSONException
	{
		TextHolder holder;

		// Same reuse rule as section rows, keyed on list_text.
		if ((convertView == null) || (((BaseViewHolder)convertView.getTag()).layoutId != R.layout.list_text))
		{
			convertView = inflater.inflate(R.layout.list_text, parent, false);

			holder = new TextHolder();
			holder.layoutId = R.layout.list_text;
			
			holder.title = (TextView)convertView.findViewById(R.id.TextView_Title);
			holder.text = (TextView)convertView.findViewById(R.id.TextView_Text);
			holder.accessory = (ImageView)convertView.findViewById(R.id.ImageView_accessory);
			
			convertView.setTag(holder);
			bindTextHolder(holder);
		}
		else
			holder = (TextHolder)convertView.getTag();

		bindText(holder.title, item, "title");
		bindHtmlText(holder.text, item, "txt", true);
		
		updateAccessoryVisibility(holder.accessory, item);

		return convertView;
	}
	
	private void bindTextHolder(TextHolder holder) throws JSONException
	{
		CellStyles.applyTitleStyle(holder.title, configName, true, false);
		CellStyles.applyDetailsStyle(holder.text, configName, true, true);
		
		// Every text row's accessory starts with the inherited placeholder bitmap.
		holder.accessory.setImageBitmap(placeholder);
	}
	
	private View bindPictureView(View convertView, ViewGroup parent, JSONObject item) throws JSONException
	{
		PictureHolder holder;

		if ((convertView == null) || (((BaseViewHolder)convertView.getTag()).layoutId != R.layout.list_picture))
		{
			LinearLayout view = (LinearLayout)inflater.inflate(R.layout.list_picture, parent, false);

			holder = new PictureHolder();
			holder.layoutId = R.layout.list_picture;
			
			holder.layout = view;
			holder.progress = (ProgressBar)view.findViewById(R.id.progress);
			holder.picture = (ImageView)view.findViewById(R.id.picture);
			holder.pictureBorder = (RelativeLayout)view.findViewById(R.id.picture_border);
			
			// With "kImageBorders" set to "YES" the caption goes in the caption view and
			// bindPictureHolder adds 10 pixels of padding on each side; any other value uses the
			// inline caption without padding.
			final JSONObject tabConfig = AppGlobals.appConfig.getTab(configName);
			String style = tabConfig.getString("kImageBorders");
		
			if (style.equals("YES"))
				holder.caption = (TextView)view.findViewById(R.id.caption);
			else
				holder.caption = (TextView)view.findViewById(R.id.inline_caption);

			holder.accessory = (ImageView)view.findViewById(R.id.accessory);
			
			view.setTag(holder);
			bindPictureHolder(holder);
			
			convertView = view;
		}
		else
			holder = (PictureHolder)convertView.getTag();
		
		bindText(holder.caption, item, "caption");
		bindImage(holder.pictureBorder, holder.picture, holder.progress, item, "image", true);
		updateAccessoryVisibility(holder.accessory, item);
		
		return convertView;
	}

	private void bindPictureHolder(PictureHolder holder) throws JSONException
	{
		final JSONObject tabConfig = AppGlobals.appConfig.getTab(configName);
		String style = tabConfig.getString("kImageBorders");
		
		if (style.equals("YES"))
			holder.layout.setPadding(10, 10, 10, 10);

		CellStyles.applyCaptionStyle(holder.caption, configName);
		CellStyles.applyGroupBorder(holder.pictureBorder, configName, true);
		
		holder.accessory.setImageBitmap(placeholder);
	}

	/**
	 * Copies source into the cache directory under the same name, replacing any cached file of
	 * that name. The nested finally blocks close both streams even when the copy throws, and the
	 * input still closes if the output cannot be opened.
	 */
	private static File copyToCache(Context context, File source) throws IOException
	{
		File copy = new File(context.getCacheDir(), source.getName());
		InputStream in = new FileInputStream(source);
		try
		{
			OutputStream out = new FileOutputStream(copy);
			try
			{
				AppUtils.copy(in, out);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		return copy;
	}

	/**
	 * The file is cropped to 640 by 480 before upload, on the calling thread. The progress dialog
	 * opens here and closes in onPostExecute, which runs on the main thread.
	 */
	private void uploadPicture(final Context context, final File file, final boolean deleteAfter)
	{
		UiUtils.saveCropped(file, 640.0F, 480.0F);
		
		final ProgressDialog dialog = DialogHelper.showProgressDialog(context, R.string.contest_uploading);
		
		final AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>()
		{
			@Override
			protected JSONObject doInBackground(Void... arg) 
			{
				JSONObject result = null;
				
				try
				{
					CacheEntry entry = DataManager.uploadFile(AppGlobals.appConfig.getAppKey(), ContestFiles.getPath(), file);
					
					// The delete comes after the upload call inside the try, so a failed upload
					// leaves the file in place.
					if (deleteAfter)
						file.delete();
					
					result = entry.body;
				}
				catch (CacheException e)
				{
				}
				
				// Null here means the upload failed, and showResult turns that into the generic
				// error.
				return result;
			}
			
			@Override
			protected void onPostExecute(JSONObject result)
			{
				showResult(result);
			}

			protected void showResult(JSONObject result)
			{
				dialog.dismiss();

				if (result == null)
					DialogHelper.showErrorDialog(context, R.string.error_generic);
				else
				{
					try 
					{
						// A reply without resultSet.url is logged and shown as the generic error;
						// otherwise the returned URL is opened in this renderer's tab.
						final JSONObject resultSet = result.getJSONObject("resultSet");
						String url = resultSet.getString("url");
						
						ItemOpener.openItem(context, configName, url);
					} 
					catch (JSONException e)
					{
						e.printStackTrace();
						com.crash.reporting.ErrorReporter.logException(e);
						DialogHelper.showErrorDialog(context, R.string.error_generic);
					}
				}
			}
		};
		
		AppUtils.executeTask(task);
	}
	
	/**
	 * Holds one section row's views; layoutId from BaseViewHolder decides reuse.
	 */
	private class SectionHolder extends BaseViewHolder
	{
		ProgressBar progress;
		ImageView picture;
		RelativeLayout pictureBorder; 
		LinearLayout pictureLayout;
		TextView title;
		TextView text;
		ImageView accessory;
	}
	
	private class TitleHolder extends BaseViewHolder
	{
		TextView title;
	}
	
	private class TextHolder extends BaseViewHolder
	{
		TextView title;
		TextView text;
		ImageView accessory;
	}
	
	private class PictureHolder extends BaseViewHolder
	{
		LinearLayout layout;
		ProgressBar progress;
		ImageView picture;
		RelativeLayout pictureBorder;
		TextView caption;
		ImageView accessory;
	}
}
