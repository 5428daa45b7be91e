package com.evlalor.cashew.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DeviceManager;
import com.evlalor.cashew.tool.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static front of the web service: connectivity, the login session (kept in preferences), the
 * HTTP validators of each cache key (kept in CacheManager.getHttpDataPath()), and every call the
 * app makes. Answers come back as CacheEntry: "body" mode parses the JSON into entry.body, "map"
 * mode parses it with Jackson into entry.headers. A network failure throws a recoverable
 * CacheException, an unreadable answer a non-recoverable one.
 */
public class DataManager {

	public enum DownloadResult {
		Succeed,
		NotModified,
		Failed
	}

	/**
	 * Told the length of a download once it starts, then the number of bytes received so far.
	 */
	public static abstract class ProgressListener {

		public void onProgress(int bytesSoFar) {
		}

		public void onTotal(int total) {
		}

		public void onContentLength(int length) {
			onTotal(length);
		}
	}

	// Web-service paths, relative to AppGlobals.packageSettings.getWebserviceUrl()
	public static final String PATH_CONTENT = "content";
	private static final String PATH_PACKAGE = "package";
	private static final String PATH_STATUS = "status";
	private static final String PATH_APP = "app";
	private static final String PATH_HIERARCHY = "hierarchy";
	private static final String PATH_FORM = "form";
	private static final String PATH_FORM_ITEM = "form_item";
	private static final String PATH_FORM_INSTANCES = "form_instances";
	private static final String PATH_FORM_INSTANCE = "form_instance";
	private static final String PATH_FORM_INSTANCE_EMAIL = "form_instance/email";
	private static final String PATH_FORM_FILE = "form_file";
	private static final String PATH_MISSING_FILES = "form_files/missing";
	private static final String PATH_CONTEST = "contest";
	private static final String PATH_LOGIN = "login";
	private static final String PATH_LOGOUT = "logout";
	private static final String PATH_SIGNUP = "signup";
	private static final String PATH_PASSWORD = "password";
	private static final String PATH_EMAIL = "email";
	private static final String PATH_PASSWORD_RESET = "password/reset";
	private static final String PATH_USER_APPS = "user_apps";
	private static final String PATH_DEMO_APPS = "demo_apps";
	private static final String PATH_APP_SHARE = "app/share";
	private static final String PATH_APP_UNSHARE = "app/unshare";
	private static final String PATH_APP_REMOVE_USER = "app/remove_user";
	private static final String PATH_DEVICE = "device";
	private static final String PATH_TRACKING = "tracking";
	private static final String PATH_PUSH_ENABLE = "push/enable";
	private static final String PATH_PUSH_DISABLE = "push/disable";

	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private static final String SESSION_PREFS = "session";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PASSWORD = "password_md5";

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

	/**
	 * How a call uses the validators of its cache key. CACHED_COPY and DATABASE_COPY send the
	 * stored etag (CACHED_COPY only while the caller's copy at the cache key exists) and store
	 * the new validators of a good answer. DEFERRED sends the etag and keeps the new validators
	 * in the entry's snapshot, to be stored by its restore(). PROBE only asks.
	 */
	private enum Validation {
		NONE,
		CACHED_COPY,
		DATABASE_COPY,
		DEFERRED,
		PROBE
	}

	private static Context appContext = null;
	private static volatile String deviceId = null;

	private static volatile String authToken = null;
	private static volatile String userId = null;
	private static volatile String userName = null;
	private static volatile String userEmail = null;
	private static volatile String passwordMd5 = null;

	/**
	 * {"validators": {cacheKey: {etag, age, expires, url}}, "lastSync": {appId: ms}}
	 */
	private static final Object httpDataLock = new Object();
	private static JSONObject httpData = null;
	private static boolean httpDataFromDisk = false;

	// Lifecycle

	public static void init(Context context) {
		appContext = context.getApplicationContext();
		SharedPreferences prefs = sessionPrefs(appContext);
		authToken = prefs.getString(KEY_TOKEN, null);
		userId = prefs.getString(KEY_USER_ID, null);
		userName = prefs.getString(KEY_USER_NAME, null);
		userEmail = prefs.getString(KEY_EMAIL, null);
		passwordMd5 = prefs.getString(KEY_PASSWORD, null);
		synchronized (httpDataLock) {
			httpData = null;
			httpData();
		}
	}

	/**
	 * Ends the session: token, user id, name, e-mail and password hash are forgotten.
	 */
	public static void clear(Context context) {
		sessionPrefs(context).edit().clear().apply();
		authToken = null;
		userId = null;
		userName = null;
		userEmail = null;
		passwordMd5 = null;
	}

	/**
	 * Writes the validators and lets them be read again on next use; the session stays.
	 */
	public static void clear() {
		synchronized (httpDataLock) {
			commit();
			httpData = null;
		}
	}

	public static void shutdown() {
		clear();
	}

	/**
	 * Forgets the validators and last sync of one app (cache keys under "/&lt;appId&gt;/"), or of all
	 * when appId is null, so that nothing answers 304 for data that is gone.
	 */
	public static void clearAppData(String appId) {
		synchronized (httpDataLock) {
			if (appId == null) {
				httpData = new JSONObject();
			} else {
				String prefix = CacheManager.getDirectoryPath(appId);
				JSONObject validators = section("validators");
				Iterator<?> keys = validators.keys();
				while (keys.hasNext()) {
					if (((String) keys.next()).startsWith(prefix)) {
						keys.remove();
					}
				}
				section("lastSync").remove(appId);
			}
			commit();
		}
	}

	// Connectivity

	public static boolean isOnline(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkAvailable(Context context) {
		return isOnline(context);
	}

	public static boolean isConnected(Context context) {
		return isOnline(context);
	}

	public static boolean hasConnectivity(Context context) {
		return isOnline(context);
	}

	public static boolean checkConnection(Context context) {
		return isOnline(context);
	}

	// Session

	public static void saveSession(Context context, String accessToken, String userId, String userName, String email, String passwordMd5) {
		sessionPrefs(context).edit()
				.putString(KEY_TOKEN, accessToken)
				.putString(KEY_USER_ID, userId)
				.putString(KEY_USER_NAME, userName)
				.putString(KEY_EMAIL, email)
				.putString(KEY_PASSWORD, passwordMd5)
				.apply();
		DataManager.authToken = accessToken;
		DataManager.userId = userId;
		DataManager.userName = userName;
		DataManager.userEmail = email;
		DataManager.passwordMd5 = passwordMd5;
	}

	/**
	 * The session's e-mail, once the user has changed it.
	 */
	public static void setCurrentUser(Context context, String email) {
		sessionPrefs(context).edit().putString(KEY_EMAIL, email).apply();
		DataManager.userEmail = email;
	}

	public static boolean isLoggedIn() {
		return !TextUtils.isEmpty(authToken);
	}

	public static boolean isUserLoggedIn() {
		return isLoggedIn();
	}

	public static boolean hasUser() {
		return isLoggedIn();
	}

	/**
	 * The logged-in user's (numeric) id, or "" when logged out.
	 */
	public static String getUserId() {
		String id = getCurrentUserId();
		return id == null ? "" : id;
	}

	/**
	 * The logged-in user's id, or null.
	 */
	public static String getCurrentUserId() {
		return isLoggedIn() ? userId : null;
	}

	/**
	 * The logged-in user's e-mail, or null.
	 */
	public static String getCurrentUser() {
		return isLoggedIn() ? userEmail : null;
	}

	public static String getUserName() {
		return isLoggedIn() ? userName : null;
	}

	public static String getUserKey() {
		return getAuthToken();
	}

	public static String getAuthToken() {
		return isLoggedIn() ? authToken : null;
	}

	public static boolean isPasswordSet(Context context) {
		return !TextUtils.isEmpty(passwordMd5);
	}

	public static boolean checkPassword(Context context, String password) {
		return isPasswordSet(context) && passwordMd5.equals(AppUtils.md5Hex(password));
	}

	/**
	 * Push settings can be changed once the device is registered with the web service, which
	 * is what carries them.
	 */
	public static boolean isPushAllowed(Context context) {
		return DeviceManager.getInstance(context).isRegistered();
	}

	public static boolean isPushFeatureEnabled() {
		return AppGlobals.packageSettings != null && !TextUtils.isEmpty(AppGlobals.packageSettings.gcmSenderId);
	}

	// Validators (read and written by CacheEntry)

	public static String getEtag(String cacheKey) {
		synchronized (httpDataLock) {
			JSONObject validator = validator(cacheKey, false);
			return validator == null ? "" : validator.optString("etag", "");
		}
	}

	public static long getAge(String cacheKey) {
		synchronized (httpDataLock) {
			JSONObject validator = validator(cacheKey, false);
			return validator == null ? 0 : validator.optLong("age", 0);
		}
	}

	public static Date getExpires(String cacheKey) {
		synchronized (httpDataLock) {
			JSONObject validator = validator(cacheKey, false);
			long expires = validator == null ? 0 : validator.optLong("expires", 0);
			return expires > 0 ? new Date(expires) : null;
		}
	}

	public static void setEtag(String cacheKey, String etag, String url) {
		synchronized (httpDataLock) {
			JSONObject validator = validator(cacheKey, true);
			if (validator == null) {
				return;
			}
			String value = etag == null ? "" : etag;
			// A new etag for an app's hierarchy is stored once all of the app was synced
			if (value.length() > 0 && !value.equals(validator.optString("etag", "")) && cacheKey.endsWith("/" + PATH_HIERARCHY + ".json")) {
				markSynced(cacheKey.substring(1, cacheKey.indexOf('/', 1)));
			}
			put(validator, "etag", value);
			if (url != null) {
				put(validator, "url", url);
			}
		}
	}

	public static void setAge(String cacheKey, long age, String url) {
		synchronized (httpDataLock) {
			JSONObject validator = validator(cacheKey, true);
			if (validator != null) {
				put(validator, "age", age);
				if (url != null) {
					put(validator, "url", url);
				}
			}
		}
	}

	public static void setExpires(String cacheKey, Date expires) {
		synchronized (httpDataLock) {
			JSONObject validator = validator(cacheKey, true);
			if (validator != null) {
				put(validator, "expires", expires == null ? 0 : expires.getTime());
			}
		}
	}

	public static void commit() {
		synchronized (httpDataLock) {
			if (httpData != null && CacheManager.isReady()) {
				CacheManager.putString(CacheManager.getHttpDataPath(), httpData.toString());
			}
		}
	}

	// Dates and flags

	public static String todayString() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/**
	 * The last time the app was fully synced, or null.
	 */
	public static Date getLastSyncDate(String appId) {
		synchronized (httpDataLock) {
			long time = (appId == null) ? 0 : section("lastSync").optLong(appId, 0);
			return time > 0 ? new Date(time) : null;
		}
	}

	public static Date parseDate(String appKey) {
		return getLastSyncDate(appKey);
	}

	/**
	 * The web service sets no reset flags, so no form is ever reset at launch.
	 */
	public static boolean isFormReset(String appKey, String formId) {
		return false;
	}

	public static boolean isFormResetForUser(String appKey, String formId, String userId) {
		return false;
	}

	public static void resetForms() {
	}

	/**
	 * Nothing reads which instances were opened, so nothing is recorded.
	 */
	public static void markFormUsed(String appKey, String instanceId) {
	}

	/**
	 * The directory the cache (and so an offline dump) lives in.
	 */
	public static String getStorage() {
		return CacheManager.getFile("/").getAbsolutePath();
	}

	/**
	 * True when the app was dumped into this storage and its hierarchy has not changed since.
	 */
	public static boolean isDumpAvailable(String appId, String storage) throws CacheException {
		return storage != null && new File(storage).isDirectory() && isUpToDate(appId, getCurrentUserId());
	}

	/**
	 * True when the last dump of the app is current (the hierarchy answers 304). Stores nothing.
	 */
	public static boolean isUpToDate(String appId, String userId) throws CacheException {
		String cacheKey = hierarchyKey(appId);
		if (getEtag(cacheKey).length() == 0) {
			return false;
		}
		CacheEntry entry = send("GET", webservice(PATH_HIERARCHY), params("app_id", appId), null, null, cacheKey, Validation.PROBE, false);
		return entry.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED;
	}

	// Package, app and launcher

	public static CacheEntry fetchPackageInfo() throws CacheException, JSONException {
		return get(PATH_PACKAGE, params("package_name", AppGlobals.packageName), null, Validation.NONE, false);
	}

	public static CacheEntry fetchStatus(String appName) throws CacheException {
		return get(PATH_STATUS, params("app", appName), null, Validation.NONE, false);
	}

	public static CacheEntry fetchAppConfig(String appId, boolean launcher) throws CacheException {
		return get(PATH_APP, params("app_id", appId, "launcher", launcher ? "1" : "0"), CacheManager.getAppConfPath(appId), Validation.CACHED_COPY, false);
	}

	public static CacheEntry fetchAppConf(String appId, boolean launcher) throws CacheException {
		return fetchAppConfig(appId, launcher);
	}

	public static CacheEntry fetchDefaultAppConfig() throws CacheException {
		return fetchAppConfig(AppGlobals.packageSettings.appId, true);
	}

	/**
	 * The app's hierarchy for an offline dump. The new validators are kept in the entry's
	 * snapshot: the dump stores them (restore()) only once every part of the app is saved.
	 * authToken is the session's token, which every request carries.
	 */
	public static CacheEntry fetchAppHierarchy(String appId, String authToken) throws CacheException {
		CacheEntry entry = get(PATH_HIERARCHY, params("app_id", appId), hierarchyKey(appId), Validation.DEFERRED, false);
		if (entry.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
			synchronized (httpDataLock) {
				markSynced(appId);
				commit();
			}
		}
		return entry;
	}

	// Accounts

	public static CacheEntry login(String email, String password) throws CacheException {
		String clientId = AppGlobals.packageSettings.oauthClientId;
		return post(PATH_LOGIN, params("email", email, "password", password, "client_id", clientId));
	}

	public static CacheEntry logout() throws CacheException {
		return post(PATH_LOGOUT, params());
	}

	public static CacheEntry signup(String email, String password) throws CacheException {
		return post(PATH_SIGNUP, params("email", email, "password", password));
	}

	public static CacheEntry changePassword(String oldPassword, String newPassword) throws CacheException {
		return post(PATH_PASSWORD, params("old_password", oldPassword, "new_password", newPassword));
	}

	public static CacheEntry changeEmail(String password, String newEmail) throws CacheException {
		return post(PATH_EMAIL, params("password", password, "email", newEmail));
	}

	public static CacheEntry requestPasswordReset(String email) throws CacheException {
		return post(PATH_PASSWORD_RESET, params("email", email));
	}

	// App catalogue and sharing

	/**
	 * The user's apps; userKey is the session's token, which every request carries.
	 */
	public static CacheEntry getUserApps(String userKey) throws CacheException {
		return get(PATH_USER_APPS, params(), CacheManager.getUserAppsPath(), Validation.CACHED_COPY, false);
	}

	public static String getUsersUrl() {
		return webservice(PATH_USER_APPS);
	}

	/**
	 * A plain GET of a web-service url (common parameters added).
	 */
	public static CacheEntry fetchEntry(String url) throws CacheException {
		return send("GET", url, params(), null, null, null, Validation.NONE, false);
	}

	public static CacheEntry getDemoApps(String packageName) throws CacheException {
		return get(PATH_DEMO_APPS, params("package_name", packageName), CacheManager.getDemoAppsPath(), Validation.CACHED_COPY, false);
	}

	public static CacheEntry fetchDemoApps(String packageName) throws CacheException {
		return getDemoApps(packageName);
	}

	public static CacheEntry shareApp(String appId, List<String> emails, String message) throws CacheException {
		return post(PATH_APP_SHARE, params("app_id", appId, "emails", TextUtils.join(",", emails), "message", message));
	}

	/**
	 * Removes the app for the given user, or for the current user when userId is null.
	 */
	public static CacheEntry unshareApp(String appId, String userId) throws CacheException {
		return post(PATH_APP_UNSHARE, params("app_id", appId, "user_id", userId == null ? "" : userId));
	}

	public static CacheEntry removeUser(String appId, String userId) throws CacheException {
		return post(PATH_APP_REMOVE_USER, params("app_id", appId, "user_id", userId));
	}

	// Device and push

	public static CacheEntry sendDeviceInfo(DeviceInfo info) throws CacheException {
		return post(PATH_DEVICE, params(
				"appId", info.appId,
				"osVersion", info.osVersion,
				"osName", info.osName,
				"platform", info.platform,
				"deviceModel", info.deviceModel,
				"deviceId", info.deviceId,
				"screenWidth", String.valueOf(info.screenWidth),
				"screenHeight", String.valueOf(info.screenHeight),
				"actionBarHeightPortrait", String.valueOf(info.actionBarHeightPortrait),
				"actionBarHeightLandscape", String.valueOf(info.actionBarHeightLandscape),
				"isTablet", info.isTablet ? "1" : "0"));
	}

	/**
	 * A null tag is the launcher's own setting.
	 */
	public static CacheEntry sendTracking(String tag, boolean value) throws CacheException {
		return post(PATH_TRACKING, params("tag", tag == null ? "" : tag, "value", value ? "1" : "0"));
	}

	public static CacheEntry enableTracking(String registrationId) throws CacheException {
		return post(PATH_PUSH_ENABLE, params("registration_id", registrationId));
	}

	public static CacheEntry disableTracking(String registrationId) throws CacheException {
		return post(PATH_PUSH_DISABLE, params("registration_id", registrationId));
	}

	// Forms

	/**
	 * The form definition (map mode); the caller keeps it in the database.
	 */
	public static CacheEntry fetchFormConf(String appId, String formId) throws CacheException {
		Map<String, String> params = params("app_id", appId, "form_id", formId);
		return getMapped(PATH_FORM, appId, params);
	}

	public static CacheEntry fetchFormData(String appId, String formId) throws CacheException {
		return fetchFormConf(appId, formId);
	}

	public static CacheEntry fetchForm(String appId, String formId) throws CacheException {
		return fetchFormConf(appId, formId);
	}

	/**
	 * The list and confirmation settings of a form item, cached by the callers at
	 * getFormItemConfPath.
	 */
	public static CacheEntry fetchFormItem(String appId, String itemId) throws CacheException {
		return get(PATH_FORM_ITEM, params("app_id", appId, "item_id", itemId), CacheManager.getFormItemConfPath(appId, itemId), Validation.CACHED_COPY, false);
	}

	public static CacheEntry fetchConfirmation(String appId, String itemId) throws CacheException {
		return fetchFormItem(appId, itemId);
	}

	public static CacheEntry fetchFormListConfig(String appId, String itemId) throws CacheException {
		return fetchFormItem(appId, itemId);
	}

	/**
	 * A page of a form's instances (map mode). A non-null owner asks for the current user's
	 * instances only.
	 */
	public static CacheEntry fetchFormInstances(String appId, String formId, String parent, String parentField, int offset, int limit, String owner) throws CacheException {
		Map<String, String> params = params("app_id", appId, "form_id", formId, "parent", parent, "parent_field", parentField,
				"offset", String.valueOf(offset), "limit", String.valueOf(limit), "owner_only", owner != null ? "1" : null);
		return getMapped(PATH_FORM_INSTANCES, appId, params);
	}

	public static CacheEntry fetchInstance(String appId, String uuid) throws CacheException {
		Map<String, String> params = params("app_id", appId, "uuid", uuid);
		return getMapped(PATH_FORM_INSTANCE, appId, params);
	}

	/**
	 * Sends an instance (map mode); the answer is the stored instance, or error 107 when the
	 * server holds a newer one.
	 */
	public static CacheEntry uploadForm(JSONObject instance, String parentUuid, String parentSectionId, String parentSectionIndex, String parentFieldId) throws CacheException {
		String url = webservice(PATH_FORM_INSTANCE) + "?" + query(params("parent_uuid", parentUuid, "parent_section_id", parentSectionId,
				"parent_section_index", parentSectionIndex, "parent_field_id", parentFieldId));
		byte[] json = utf8(instance.toString());
		return send("POST", url, params(), "application/json; charset=utf-8", new BytesBody(json), null, Validation.NONE, true);
	}

	/**
	 * Sends the file of a form field.
	 */
	public static CacheEntry uploadFile(String path, String dateIso, String fileUuid, String instanceUuid, String sectionId, String sectionIndex, String fieldId) throws CacheException {
		Map<String, String> fields = params("date", dateIso, "uuid", fileUuid, "instance_uuid", instanceUuid,
				"form_section_id", sectionId, "form_section_index", sectionIndex, "form_field_id", fieldId);
		MultipartBody body = new MultipartBody(fields, new File(path));
		return send("POST", webservice(PATH_FORM_FILE), params(), body.contentType(), body, null, Validation.NONE, false);
	}

	/**
	 * Sends a contest photo; the answer holds the url of the stored photo.
	 */
	public static CacheEntry uploadFile(String appKey, String contestId, File file) throws CacheException {
		MultipartBody body = new MultipartBody(params("app_id", appKey, "contest_id", contestId), file);
		return send("POST", webservice(PATH_CONTEST), params(), body.contentType(), body, null, Validation.NONE, false);
	}

	public static CacheEntry fetchMissingFiles() throws CacheException {
		return get(PATH_MISSING_FILES, params(), null, Validation.NONE, false);
	}

	public static CacheEntry sendFormEmail(String instanceUuid, List<String> emails) throws CacheException {
		return post(PATH_FORM_INSTANCE_EMAIL, params("uuid", instanceUuid, "emails", TextUtils.join(",", emails)));
	}

	// Downloads to a cache key

	/**
	 * Downloads url into the cache at cacheKey (conditionally, unless force, when the file is
	 * there). The scope is the app or base url the key belongs to.
	 */
	public static DownloadResult download(String url, String cacheKey, ProgressListener listener, String scope, boolean force) throws CacheException {
		return downloadTo(url, null, cacheKey, listener, !force, false);
	}

	public static DownloadResult downloadFile(String url, String cacheKey, ProgressListener listener, String scope, boolean force) throws CacheException {
		return download(url, cacheKey, listener, scope, force);
	}

	/**
	 * Downloads the file of a form field into the temporary copy of cacheKey, with its MD5 next
	 * to it. A first download is committed at once; a newer copy of a file already there is left
	 * for the caller to commit, since the file there may hold local edits.
	 */
	public static DownloadResult download(String appId, String fileUuid, String cacheKey, ProgressListener listener) throws CacheException {
		return downloadTo(webservice(PATH_FORM_FILE), params("app_id", appId, "uuid", fileUuid), cacheKey, listener, true, true);
	}

	public static DownloadResult updateFormKey(String appId, String fileUuid, String cacheKey, ProgressListener listener) throws CacheException {
		return download(appId, fileUuid, cacheKey, listener);
	}

	/**
	 * Downloads an image into the cache at cacheKey and returns it decoded, or null.
	 */
	public static android.graphics.Bitmap downloadBitmap(String url, String cacheKey, String scope) throws CacheException {
		download(url, cacheKey, null, scope, false);
		return CacheManager.getBitmap(cacheKey);
	}

	// JSON of a tt:// link

	public static CacheEntry loadItem(String appKey, String link) throws CacheException {
		return fetchContent(appKey, link, true);
	}

	public static CacheEntry fetchJson(String appKey, String link) throws CacheException {
		return fetchContent(appKey, link, true);
	}

	public static CacheEntry downloadJson(String appKey, String link) throws CacheException {
		return fetchContent(appKey, link, true);
	}

	public static CacheEntry getCacheEntry(String appKey, String link) throws CacheException {
		return fetchContent(appKey, link, true);
	}

	/**
	 * Unconditional: its caller stores whatever body comes back.
	 */
	public static CacheEntry loadEntry(String appKey, String link) throws CacheException {
		return fetchContent(appKey, link, false);
	}

	/**
	 * The JSON a link names (an http(s) url is fetched as it is), under the cache key
	 * getJsonPath(appKey, link) where its callers keep it. Conditional only when asked.
	 */
	private static CacheEntry fetchContent(String appKey, String link, boolean conditional) throws CacheException {
		String url = UrlUtils.isTtLink(link) ? UrlUtils.buildContentUrl(appKey, link) : link;
		if (url == null) {
			throw new CacheException(new MalformedURLException(link), false);
		}
		return send("GET", url, params(), null, null, CacheManager.getJsonPath(appKey, link),
				conditional ? Validation.CACHED_COPY : Validation.NONE, false);
	}

	// HTTP

	private static CacheEntry get(String path, Map<String, String> params, String cacheKey, Validation validation, boolean mapMode) throws CacheException {
		return send("GET", webservice(path), params, null, null, cacheKey, validation, mapMode);
	}

	/**
	 * A map-mode GET whose answer the caller keeps in the database, cached at the json path of
	 * its full url.
	 */
	private static CacheEntry getMapped(String path, String appId, Map<String, String> params) throws CacheException {
		return get(path, params, CacheManager.getJsonPath(appId, webservice(path) + "?" + query(params)), Validation.DATABASE_COPY, true);
	}

	/**
	 * A form-encoded POST, body mode, no validators.
	 */
	private static CacheEntry post(String path, Map<String, String> params) throws CacheException {
		Map<String, String> all = commonParams();
		all.putAll(params);
		return send("POST", webservice(path), null, "application/x-www-form-urlencoded; charset=utf-8", new BytesBody(utf8(query(all))), null, Validation.NONE, false);
	}

	/**
	 * Sends one request. params go in the query, after the common parameters when url is on the
	 * web service (null: none); entry.url is url with params only.
	 */
	private static CacheEntry send(String method, String url, Map<String, String> params, String contentType, Body body,
			String cacheKey, Validation validation, boolean mapMode) throws CacheException {
		CacheEntry entry = new CacheEntry();
		entry.url = withQuery(url, params);
		entry.cacheKey = cacheKey;
		if (cacheKey != null) {
			entry.load();
		}

		String text;
		HttpURLConnection connection = null;
		try {
			connection = open(method, params == null ? url : withQuery(withCommonParams(url), params));
			if (sendsEtag(entry, validation)) {
				connection.setRequestProperty("If-None-Match", entry.etag);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				connection.setFixedLengthStreamingMode(body.length());
				OutputStream out = connection.getOutputStream();
				try {
					body.writeTo(out);
				} finally {
					out.close();
				}
			}
			entry.statusCode = connection.getResponseCode();
			entry.contentType = connection.getContentType();
			if (entry.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				return entry;
			}
			text = readText(connection);
			if (entry.statusCode == HttpURLConnection.HTTP_OK) {
				readValidators(entry, connection);
			}
		} catch (IOException e) {
			throw new CacheException(e, true);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		try {
			if (mapMode) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = MAPPER.readValue(text, Map.class);
				entry.headers = map;
			} else {
				entry.body = new JSONObject(text);
			}
		} catch (IOException | JSONException e) {
			// An unreadable error page is a server failure, worth trying again later
			if (entry.statusCode >= 300) {
				throw new CacheException(new IOException("HTTP " + entry.statusCode), true);
			}
			throw new CacheException(e, false);
		}

		if (cacheKey != null && entry.statusCode == HttpURLConnection.HTTP_OK) {
			if (validation == Validation.CACHED_COPY || validation == Validation.DATABASE_COPY) {
				entry.persistIfValid();
			} else if (validation == Validation.DEFERRED) {
				entry.snapshot();
				entry.load();
			}
		}
		return entry;
	}

	/**
	 * Streams url (query params added when given) into the temporary copy of cacheKey, then
	 * commits it, or with withMd5 also writes its MD5 and commits only a first download.
	 */
	private static DownloadResult downloadTo(String url, Map<String, String> params, String cacheKey, ProgressListener listener,
			boolean conditional, boolean withMd5) throws CacheException {
		CacheEntry entry = new CacheEntry();
		entry.url = withQuery(url, params);
		entry.cacheKey = cacheKey;
		entry.load();
		String tmpKey = CacheManager.getTmpPath(cacheKey);
		MessageDigest digest = withMd5 ? DigestUtils.getMd5Digest() : null;

		HttpURLConnection connection = null;
		try {
			connection = open("GET", params == null ? url : withQuery(withCommonParams(url), params));
			if (conditional && sendsEtag(entry, Validation.CACHED_COPY)) {
				connection.setRequestProperty("If-None-Match", entry.etag);
			}
			entry.statusCode = connection.getResponseCode();
			if (entry.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				return DownloadResult.NotModified;
			}
			if (entry.statusCode != HttpURLConnection.HTTP_OK) {
				return DownloadResult.Failed;
			}
			readValidators(entry, connection);
			if (listener != null) {
				listener.onContentLength(connection.getContentLength());
			}

			OutputStream out = CacheManager.openOutputStream(tmpKey);
			if (out == null) {
				throw new IOException("cannot write " + tmpKey);
			}
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				int total = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedIOException("download cancelled");
					}
					out.write(buffer, 0, n);
					if (digest != null) {
						digest.update(buffer, 0, n);
					}
					total += n;
					if (listener != null) {
						listener.onProgress(total);
					}
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			CacheManager.removeEverywhere(tmpKey);
			throw new CacheException(e, true);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (withMd5) {
			writeText(CacheManager.getMd5Path(tmpKey), Hex.encodeHexString(digest.digest()));
		}
		if (!withMd5 || !CacheManager.isOnDisk(cacheKey)) {
			CacheManager.commitTmp(cacheKey);
		}
		entry.save();
		return DownloadResult.Succeed;
	}

	private static HttpURLConnection open(String method, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		connection.setUseCaches(false);
		return connection;
	}

	/**
	 * The stored etag goes out only for the url it was given for and, for a cached copy, while
	 * that copy exists.
	 */
	private static boolean sendsEtag(CacheEntry entry, Validation validation) {
		if (validation == Validation.NONE || entry.cacheKey == null || entry.etag == null || entry.etag.length() == 0) {
			return false;
		}
		synchronized (httpDataLock) {
			JSONObject validator = validator(entry.cacheKey, false);
			if (validator == null || !entry.url.equals(validator.optString("url", entry.url))) {
				return false;
			}
		}
		return validation != Validation.CACHED_COPY || (CacheManager.isReady() && CacheManager.contains(entry.cacheKey));
	}

	private static void readValidators(CacheEntry entry, HttpURLConnection connection) {
		String etag = connection.getHeaderField("ETag");
		entry.etag = (etag == null) ? "" : etag;
		entry.age = 0;
		String cacheControl = connection.getHeaderField("Cache-Control");
		Matcher matcher = (cacheControl == null) ? null : MAX_AGE.matcher(cacheControl);
		if (matcher != null && matcher.find()) {
			entry.age = Long.parseLong(matcher.group(1));
		} else if (connection.getHeaderField("Age") != null) {
			try {
				entry.age = Long.parseLong(connection.getHeaderField("Age").trim());
			} catch (NumberFormatException ignored) {
			}
		}
		long expires = connection.getExpiration();
		entry.expires = expires > 0 ? new Date(expires) : null;
	}

	private static String readText(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			AppUtils.copy(in, bytes);
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static void writeText(String cacheKey, String text) throws CacheException {
		OutputStream out = CacheManager.openOutputStream(cacheKey);
		try {
			if (out == null) {
				throw new IOException("cannot write " + cacheKey);
			}
			try {
				out.write(utf8(text == null ? "" : text));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new CacheException(e, true);
		}
	}

	private static String webservice(String path) {
		return AppGlobals.packageSettings.getWebserviceUrl() + path;
	}

	/**
	 * The common parameters go to web-service urls only, never to the media hosts.
	 */
	private static String withCommonParams(String url) {
		if (AppGlobals.packageSettings == null || !url.startsWith(AppGlobals.packageSettings.getWebserviceUrl())) {
			return url;
		}
		return withQuery(url, commonParams());
	}

	private static Map<String, String> commonParams() {
		if (deviceId == null && appContext != null) {
			deviceId = DeviceManager.getDeviceId(appContext);
		}
		return params("device_id", deviceId, "platform", "android", "app_version", AppGlobals.appVersion,
				"package", AppGlobals.packageName, "access_token", getAuthToken());
	}

	/**
	 * An ordered map of the given key-value pairs, leaving out null values.
	 */
	private static Map<String, String> params(String... keysAndValues) {
		Map<String, String> params = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) {
				params.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		return params;
	}

	private static String withQuery(String url, Map<String, String> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + query(params);
	}

	private static String query(Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return query.toString();
	}

	private static byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SharedPreferences sessionPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
	}

	// Stored validators; callers hold httpDataLock

	private static String hierarchyKey(String appId) {
		return CacheManager.getDirectoryPath(appId) + PATH_HIERARCHY + ".json";
	}

	private static void markSynced(String appId) {
		put(section("lastSync"), appId, System.currentTimeMillis());
	}

	/**
	 * The stored data, read from the cache once it is ready.
	 */
	private static JSONObject httpData() {
		if (httpData == null || (!httpDataFromDisk && CacheManager.isReady())) {
			httpDataFromDisk = CacheManager.isReady();
			JSONObject stored = httpDataFromDisk ? CacheManager.getJson(CacheManager.getHttpDataPath()) : null;
			httpData = (stored != null) ? stored : new JSONObject();
		}
		return httpData;
	}

	private static JSONObject section(String name) {
		JSONObject data = httpData();
		JSONObject section = data.optJSONObject(name);
		if (section == null) {
			section = new JSONObject();
			put(data, name, section);
		}
		return section;
	}

	private static JSONObject validator(String cacheKey, boolean create) {
		if (cacheKey == null) {
			return null;
		}
		JSONObject validators = section("validators");
		JSONObject validator = validators.optJSONObject(cacheKey);
		if (validator == null && create) {
			validator = new JSONObject();
			put(validators, cacheKey, validator);
		}
		return validator;
	}

	private static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	// Request bodies

	private interface Body {
		long length();

		void writeTo(OutputStream out) throws IOException;
	}

	private static class BytesBody implements Body {
		private final byte[] bytes;

		BytesBody(byte[] bytes) {
			this.bytes = bytes;
		}

		public long length() {
			return bytes.length;
		}

		public void writeTo(OutputStream out) throws IOException {
			out.write(bytes);
		}
	}

	/**
	 * multipart/form-data: the fields, then the file as part "file".
	 */
	private static class MultipartBody implements Body {
		private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		private final byte[] head;
		private final byte[] tail;
		private final File file;

		MultipartBody(Map<String, String> fields, File file) {
			this.file = file;
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				text.append("--").append(boundary).append("\r\n")
						.append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n")
						.append(field.getValue()).append("\r\n");
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			text.append("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n")
					.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append("\r\n\r\n");
			head = utf8(text.toString());
			tail = utf8("\r\n--" + boundary + "--\r\n");
		}

		String contentType() {
			return "multipart/form-data; boundary=" + boundary;
		}

		public long length() {
			return head.length + file.length() + tail.length;
		}

		public void writeTo(OutputStream out) throws IOException {
			out.write(head);
			InputStream in = new FileInputStream(file);
			try {
				AppUtils.copy(in, out);
			} finally {
				in.close();
			}
			out.write(tail);
		}
	}
}
