/*
 * Queued upload of one cached file that belongs to a form field. getStorageKey finds the cached
 * file from the form instance UUID, the call UUID and the extension of the original filename.
 * execute uploads that file together with the call date in UTC ISO form and the section and field
 * it belongs to.
 */
package com.evlalor.cashew.forms.callstack;

import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.tool.AppUtils;

/**
 * Save file call
 */
public class SaveFileCall extends Call {

    /**
     * Original filename
     */
    public String filename = null;

    /**
     * Form instance UUID
     */
    public String formUuid = null;

    /**
     * Form section ID
     */
    public String formSectionId = null;

    /**
     * Form section index
     */
    public String formSectionIndex = null;

    /**
     * Form field ID
     */
    public String formFieldId = null;

    public SaveFileCall() {
        super(CallType.SaveFileCall);
    }

    /**
     * @return file associated with this form
     */
    public String getFilePath() {
        // Resolves the storage key to the cache manager's file and returns its absolute path,
        // which both execute and the error list use.
        return CacheManager.getFile(getStorageKey()).getAbsolutePath();
    }

    @Override
    public CacheEntry execute() throws CacheException {
        return DataManager.uploadFile(
                getFilePath(),
                AppUtils.formatUtcIso(date),
                uuid,
                this.formUuid,
                this.formSectionId,
                this.formSectionIndex,
                this.formFieldId
        );
    }

    @Override
    public String getStorageKey() {
        // The cache key is based on the file stored in the cache manager
        String fileExt = AppUtils.getUrlExtension(filename);
        // Changing filename, formUuid or uuid changes this key, so they must match the values used
        // when the file was cached.
        return CacheManager.getAssetPath(formUuid, uuid, fileExt);
    }
}
