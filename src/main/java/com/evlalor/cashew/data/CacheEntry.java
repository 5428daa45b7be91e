package com.evlalor.cashew.data;

import com.evlalor.cashew.tool.ResponseHelper;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Holds one response plus its cache headers; cacheKey must be set before load, save, clear or
 * restore.
 */
public class CacheEntry {
	
	// Raw response data
	public String url = null;
	public String cacheKey = null;
	public JSONObject body = null;
	public Map<String, Object> headers = null;
	public String contentType = null;
	public Header[] responseHeaders = null;
	
	// Properties for HTTP response
	public int statusCode = -1;
	public String etag = "";
	public long age = 0;
	public Date expires = null;
	
	public String savedEtag = null;
	public long savedAge = -1;
	public Date savedExpires = null;
	
	public CacheEntry() {}
	
	/**
	 * Persists the caching variables unless the response was a 304 or
	 * carries an error code.
	 */
	public void persistIfValid() {
		// A 304 keeps the stored validators unchanged, so they are not overwritten here.
		if (statusCode != HttpURLConnection.HTTP_NOT_MODIFIED && ResponseHelper.getErrorCode(this) == -1) {
			save();
		}
	}
	
	/**
	 * Loads the stored caching variables into internal caching controllers
	 */
	public void load() {
		this.etag = DataManager.getEtag(cacheKey);
		this.age = DataManager.getAge(cacheKey);
		this.expires = DataManager.getExpires(cacheKey);
	}

	/**
	 * Saves internal caching values. Call {@link #restore} to restore these values
	 * again. Use this when you do not want these values to persist right away but
	 * you want them to be restored later on.
	 */
	public void snapshot() {
		this.savedEtag = this.etag;
		this.savedAge = this.age;
		this.savedExpires = this.expires;
	}
	
	/**
	 * Wipes the stored caching variables.
	 */
	public void clear() {
		// Blank etag, zero age and null expiry reset the stored values.
		DataManager.setEtag(cacheKey, "", url);
		DataManager.setAge(cacheKey, 0, url);
		DataManager.setExpires(cacheKey, null);
		DataManager.commit();
	}
	
	/**
	 * Persists internally stored caching variables
	 */
	public void save() {

		DataManager.setEtag(cacheKey, etag, url);
		DataManager.setAge(cacheKey, age, url);
		DataManager.setExpires(cacheKey, expires);
		DataManager.commit();
	}
	
	/**
	 * Restores saved internal caching variables, previously stored by a call to {@link #snapshot}.
	 */
	public void restore() {
		// Restore the caching variables from before
		if (savedEtag != null && !savedEtag.trim().equals("")) {
			DataManager.setEtag(cacheKey, savedEtag, url);
		}

		if (savedAge != -1) {
			DataManager.setAge(cacheKey, savedAge, url);
		}

		DataManager.setExpires(cacheKey, savedExpires);
		DataManager.commit();
	}
}
