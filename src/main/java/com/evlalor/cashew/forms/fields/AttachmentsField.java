/*
 * Keeps a field's file attachments in step with their row views and with the field's stored
 * values. Files come in through addFile, which copies the file into the cache off the UI thread
 * and returns a pending attachment, and then through showAttachment on the UI thread, which lists
 * it, adds a row and commits. viewCount records how many leading attachments have rows, so removal
 * and button updates touch only rows that exist, and populateViews rebuilds rows only when they no
 * longer match the list. updateValues loads attachments from "valueInstances", collectChanges
 * turns them back into options, and toMap writes each label back as "filename".
 */
package com.evlalor.cashew.forms.fields;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.forms.ConditionalFieldOption;
import com.evlalor.cashew.forms.FieldOption;
import com.evlalor.cashew.forms.FormManager.FormMode;
import com.evlalor.cashew.forms.SectionInstance;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.JsonMapHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the fields whose values are files. Each value is the uuid of a file kept in the cache
 * under CacheManager.getAssetPath(instance uuid, file uuid, extension), and its "filename" is
 * written next to it in valueInstances.
 */
public abstract class AttachmentsField extends FormField {

    /**
     * Index i here matches row i, but only the first viewCount entries have rows.
     */
    protected List<Attachment> attachments = new ArrayList<Attachment>();
    protected ImageButton addButton;
    private String dataKey;
    private int viewCount = 0; // rows created for the attachments, in list order
    private boolean stale = false; // the attachments were replaced since the rows were created

    public AttachmentsField(JSONObject json, String itemKey) throws JSONException {
        super(json, itemKey);
    }

    public abstract void createView(Context context, Attachment attachment);

    protected abstract void createViews(Context context, List<Attachment> attachments);

    protected abstract void removeView(int position);

    protected abstract void setViewEditable(int position, boolean editable);

    protected abstract void clearViews();

    protected void updateButtons() {
        // The add button shows only in INSERT or EDIT mode.
        boolean editing = (mode == FormMode.INSERT) || (mode == FormMode.EDIT);
        if (addButton != null)
            addButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        // Bounded by viewCount so attachments listed while no container existed, and so without a
        // row, are skipped.
        for (int i = 0; i < Math.min(viewCount, attachments.size()); i++) {
            // In APPEND mode the saved files stay, only the new ones can be removed
            boolean locked = (editable == Editable2.APPEND) && !attachments.get(i).pending;
            setViewEditable(i, editing && !locked);
        }
    }

    public void removeAttachment(int position) {
        // Out-of-range positions are ignored without committing.
        if (position < 0 || position >= attachments.size())
            return;
        attachments.remove(position);
        // Only attachments below viewCount have a row, so a higher position changes the list
        // alone.
        if (position < viewCount) {
            removeView(position);
            viewCount--;
        }
        commitChanges();
    }

    /**
     * Later attachments take this uuid from dataKey; existing ones are rewritten, which makes
     * getCachePath resolve them under the new uuid without moving any file.
     */
    public void setDataKey(String instanceUuid) {
        dataKey = instanceUuid;
        String rowId = getXPath();
        for (Attachment attachment : attachments) {
            attachment.instanceUuid = instanceUuid;
            attachment.fieldXPath = rowId;
        }
    }

    public boolean hasPending() {
        for (Attachment attachment : attachments)
            if (attachment.pending)
                return true;
        return false;
    }

    public void discardPending() {
        // Deletes the cached copies of pending files but keeps them in the list with pending still
        // set.
        for (Attachment attachment : attachments)
            if (attachment.pending)
                CacheManager.removeEverywhere(getCachePath(attachment));
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void markSaved() {
        for (Attachment attachment : attachments)
            attachment.pending = false;
    }

    public Attachment findAttachment(String uuid) {
        // An attachment with a null uuid never matches; the first match wins.
        for (Attachment attachment : attachments)
            if (attachment.uuid != null && attachment.uuid.equals(uuid))
                return attachment;
        return null;
    }

    /**
     * Copies the file (a path, or a content:// Uri string) into the cache and returns a pending
     * attachment for it, or null when it cannot be read. Runs off the UI thread.
     */
    public Attachment addFile(Context context, String path) {
        Attachment attachment = new Attachment();
        // The uppercase random uuid is both the stored value text and part of the cache path.
        attachment.uuid = UUID.randomUUID().toString().toUpperCase();
        // Null until setDataKey runs, in which case isComplete() is false.
        attachment.instanceUuid = dataKey;
        attachment.fieldXPath = getXPath();
        attachment.pending = true;
        InputStream in = null;
        OutputStream out = null;
        try {
            Uri uri = Uri.parse(path);
            // Any other string goes to the file branch; a plain path such as "/sdcard/a.jpg" has
            // no scheme.
            if ("content".equals(uri.getScheme())) {
                attachment.fileName = queryDisplayName(context, uri);
                in = context.getContentResolver().openInputStream(uri);
            } else {
                File file = new File(path);
                attachment.fileName = file.getName();
                in = new FileInputStream(file);
            }
            // openInputStream may return null, and then no attachment is made.
            if (in == null)
                return null;
            // The cache path takes the extension from fileName, so the name must be set first.
            out = CacheManager.openOutputStream(getCachePath(attachment));
            if (out == null)
                return null;
            AppUtils.copy(in, out);
            return attachment;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread with an attachment returned by addFile.
     */
    public void showAttachment(Activity activity, Attachment attachment) {
        attachments.add(attachment);
        // Without a container no row is made and viewCount stays behind, so the next populateViews
        // sees the mismatch and rebuilds.
        if (container != null) {
            createView(activity, attachment);
            viewCount++;
        }
        updateButtons();
        commitChanges();
    }

    @Override
    public void populateViews() {
        if (container == null)
            return;
        // Rows that already show these files are kept: a picture pager rebuilt while its page is
        // being created would start a fragment transaction inside the running one.
        if (stale || viewCount != attachments.size()) {
            clearViews();
            viewCount = 0;
            createViews(container.getContext(), attachments);
            viewCount = attachments.size();
            stale = false;
        }
        updateButtons();
    }

    @Override
    public boolean collectChanges() {
        // Each attachment becomes an option with its uuid as text and its file name as label.
        List<FieldOption> options = new ArrayList<FieldOption>();
        for (Attachment attachment : attachments) {
            // a file keeps the id of its stored value
            int id = -1;
            // The last stored value with the same uuid gives the id; a newly added file keeps -1.
            for (FieldOption value : values)
                if (value.getText().equals(attachment.uuid))
                    id = value.getIndex();
            options.add(new ConditionalFieldOption(this, id, attachment.uuid, attachment.fileName));
        }
        return replaceValues(options);
    }

    @Override
    public void updateValues(Map<String, Object> json, boolean restore) throws JSONException {
        super.updateValues(json, restore);
        values.clear();
        currentValues.clear();
        attachments.clear();
        // Counts may match while the files differ, so the next populateViews must rebuild.
        stale = true;
        for (Map<String, Object> valueJson : JsonMapHelper.getMapList("valueInstances", json)) {
            Attachment attachment = new Attachment();
            attachment.uuid = (String) valueJson.get("value");
            attachment.fileName = (String) valueJson.get("filename");
            attachment.instanceUuid = dataKey;
            attachment.fieldXPath = getXPath();
            // restored files may not have reached the server yet
            attachment.pending = restore;
            FieldOption value = new ConditionalFieldOption(this, JsonMapHelper.getInt("id", valueJson),
                    attachment.uuid, attachment.fileName);
            if (!restore)
                values.add(value);
            currentValues.add(value);
            attachments.add(attachment);
        }
    }

    @Override
    public Map<String, Object> toMap() throws JSONException {
        Map<String, Object> result = super.toMap();
        // the file name is stored as "filename", not as a label
        for (Map<String, Object> value : (List<Map<String, Object>>) result.get("valueInstances"))
            if (value.containsKey("label"))
                value.put("filename", value.remove("label"));
        return result;
    }

    private String getCachePath(Attachment attachment) {
        // The path depends on instance uuid, file uuid and the extension of fileName, so changing
        // any of them points at a different file.
        return CacheManager.getAssetPath(attachment.instanceUuid, attachment.uuid,
                AppUtils.getUrlExtension(attachment.fileName));
    }

    // "sectionId-instanceIndex-fieldId", as FormManager.getFieldPath builds it
    private String getXPath() {
        SectionInstance instance = getSectionInstance();
        if (instance == null)
            return null;
        return instance.getSection().getId() + "-" + instance.getSection().getSections().indexOf(instance) + "-" + fieldId;
    }

    /**
     * Takes the display name from the first row, falling back to the Uri's last path segment when
     * the cursor is null or empty or the name is null.
     */
    private static String queryDisplayName(Context context, Uri uri) {
        String name = null;
        android.database.Cursor cursor = context.getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                name = cursor.getString(0);
            cursor.close();
        }
        return (name != null) ? name : uri.getLastPathSegment();
    }

    public static class Attachment {
        public String fieldXPath;    // "sectionId-instanceIndex-fieldId"
        public String fileName;
        public String uuid;
        public String instanceUuid;
        public boolean pending; // not yet queued for upload

        public Attachment() {
        }

        /**
         * Fails before setDataKey or while the field has no section instance, since instanceUuid
         * or fieldXPath is then null.
         */
        public boolean isComplete() {
            return (fieldXPath != null) && (fileName != null) && (uuid != null) && (instanceUuid != null);
        }
    }
}
