/*
 * Queued upload of a form instance that is saved locally in a document of its own for this call.
 * execute reads that document from Couchbase, converts it into a JSONObject and uploads it with
 * its parent link. On success it replaces the local copy with the server's version. getXPathLink
 * returns the parent link as one string.
 */
package com.evlalor.cashew.forms.callstack;

import com.couchbase.lite.CouchbaseLiteException;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.tool.JsonMapHelper;
import com.evlalor.cashew.tool.ResponseHelper;
import com.crash.reporting.ErrorReporter;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Save form call
 */
public class SaveFormCall extends Call {

    /**
     * UUID of the parent form instance
     */
    public String parentUuid = null;

    /**
     * Section ID of the parent form instance
     */
    public String parentSectionId = null;

    /**
     * Section index of the parent form instance
     */
    public String parentSectionIndex = null;

    /**
     * Field ID of the parent form instance
     */
    public String parentFieldId = null;

    /**
     * Name of the form, used for display only
     */
    public String formName;

    /**
     * Item ID
     */
    public String itemId;

    public SaveFormCall() {
        super(CallType.SaveFormCall);
    }

    @Override
    public CacheEntry execute() throws CacheException {
        // The same key names the temporary document read here and deleted after a successful
        // upload.
        String storageKey = this.getStorageKey();

        // Get document from DB
        CouchbaseManager couchbase = CouchbaseManager.getInstance();
        Map<String, Object> docData = couchbase.getDocument(storageKey);

        // Convert map into JSON object
        ObjectMapper mapper = new ObjectMapper();
        // Jackson writes the map to a string, which org.json then parses. Any failure is logged
        // with the document and returns null, so nothing is uploaded.
        JSONObject json;
        try {
            // Serialization can fail, so it is kept inside the try block
            String str = mapper.writeValueAsString(docData);
            // have code first serialize to a JSON string explicit then deserialize to JSONObject
            json = new JSONObject(str);
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            ErrorReporter.log("document: " + docData);
            // The second write only adds the raw string to the log when parsing, not writing, was
            // what failed; a write failure is ignored here.
            try {
                // try to explicitly serialize the object to get more information
                String str = mapper.writeValueAsString(docData);
                ErrorReporter.log("string: " + str);
            } catch (IOException ignored) {}
            ErrorReporter.logException(ex);
            return null;
        }

        // Upload to API
        CacheEntry entry = DataManager.uploadForm(
                json,
                this.parentUuid,
                this.parentSectionId,
                this.parentSectionIndex,
                this.parentFieldId
        );

        // An error code of -1 counts as success; any other code returns the entry as is and leaves
        // the temporary document in place.
        if (ResponseHelper.getErrorCode(entry) == -1) {
            // Copy new document from server response into the App db
            try {
                // The server's instance comes from the "resultSet" map in the entry headers and is
                // saved before the temporary document is deleted, so a failed save keeps the
                // temporary copy.
                Map<String, Object> resultSet = JsonMapHelper.getNestedMap("resultSet", entry.headers);
                couchbase.saveFormInstance(resultSet);

                // Delete temp document
                couchbase.deleteDocument(storageKey);
            } catch (CouchbaseLiteException e) {
                // A database failure is logged, and the entry is still returned as received.
                e.printStackTrace();
                ErrorReporter.logException(e);
            }
        }

        return entry;
    }

    /**
     * The data of a form call is its temporary document in the local store, not a cached file.
     */
    @Override
    public void deleteFile() {
        try {
            CouchbaseManager.getInstance().deleteDocument(getStorageKey());
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
        }
    }

    @Override
    public String getStorageKey() {
        // The call UUID plus a fixed suffix; for example "abc" becomes "abc_callstack".
        return this.uuid + "_callstack";
    }

    /**
     * @return the combination "parent section ID-index-field ID".
     * Useful to link sections together, uniquely identify child field
     * within a parent, etc.
     */
    public String getXPathLink() {
        // Joins the three parent fields with dashes; for example section "s1", index "0" and field
        // "f2" give "s1-0-f2", and unset fields appear as "null".
        return parentSectionId + "-" + parentSectionIndex + "-" + parentFieldId;
    }


}
