/*
 * Provides a two-level cache for bitmaps, text and JSON, with small in-memory LRU caches in front
 * of a disk store, plus helpers that build disk paths and wipe cached data. putBitmap, putString
 * and putJson write the memory tier and then the disk tier. getBitmap, getBitmapSized, getString
 * and getJson check memory first, fall back to disk, and copy a disk hit back into memory. JSON
 * shares the string memory cache: it is stored as text and parsed again on each read. All state
 * lives in static fields set up by init, and many methods use those fields without null checks, so
 * init must have succeeded first. clearCache chains confirmation and password dialogs before
 * wiping a cache directory on a background task.
 */
package com.evlalor.cashew.data.cache;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.InputType;
import android.text.TextUtils;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.AppCatalog;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.tool.AnalyticsTracker;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.PerformanceTimer;
import com.evlalor.cashew.tool.UiUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {

    /**
     * Set true by init only when the disk cache opened; isReady also requires that the disk cache
     * still reports itself available.
     */
    private static boolean initialized = false;
    private static DiskCache diskCache;
    /**
     * Bitmap memory tier, sized in kilobytes. Keys are the same strings as on disk, or the
     * per-size variant keys built in getBitmapSized.
     */
    private static LruCache<String, Bitmap> bitmapMemoryCache;
    /**
     * Holds plain strings and JSON text together, so a JSON value and a string stored under the
     * same key overwrite each other in memory.
     */
    private static LruCache<String, String> stringMemoryCache;

    /**
     * Initialise le gestionnaire de cache.
     */
    public static void init(Context context) {

        // Guarded by isReady, so a second call after a successful start does nothing. A call made
        // after the disk became unavailable rebuilds both memory caches from empty.
        if (!isReady()) {

            // Memory cache pour les bitmaps
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L * 0.05F); // 5% du tas total (en Ko)
            // The limit is in kilobytes to match sizeOf. With a 64 MB heap, 65536 KB times 0.05
            // gives 3276 KB for bitmaps.
            bitmapMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                // LruCache calls sizeOf on each put to charge the entry against the limit;
                // returning kilobytes keeps the units consistent with cacheSize.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmapSizeKb(key, bitmap);
                }

                @SuppressLint("NewApi")
                protected int bitmapSizeKb(String key, Bitmap bitmap) {
                    // getByteCount exists from API 12; older devices get the same figure from row
                    // bytes times height. A 100x100 ARGB_8888 bitmap is 40000 bytes, counted as 39
                    // KB.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        return bitmap.getByteCount() / 1024;
                    } else {
                        return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
                    }
                }
            };

            // Memory cache pour les Strings/JSON
            cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L * 0.02F); // 2% du tas total (en Ko)
            // With the same 64 MB heap, the string limit is 1310 KB (65536 times 0.02, truncated).
            stringMemoryCache = new LruCache<String, String>(cacheSize) {
                @Override
                protected int sizeOf(String key, String value) {
                    return stringSizeKb(key, value);
                }

                protected int stringSizeKb(String key, String str) {
                    // Size is the byte length in the platform default charset divided by 1024 with
                    // truncation. A 3000-byte value counts as 2, and any value under 1024 bytes
                    // counts as 0.
                    return str.getBytes().length / 1024;
                }
            };

            // Cache disque
            diskCache = DiskCache.open(context);

            // Initialise les repertoires
            if (diskCache != null) {
                // Only a successfully opened disk cache marks the manager initialised; the memory
                // caches are created either way.
                CacheManager.initialized = true;
                // Removes anything left under /tmp/ from an earlier run, then the directory is
                // recreated empty. clearDirectory also evicts both memory caches, which were just
                // created.
                clearDirectory(getTmpDirectory()); // Supprime le contenu du directory tmp (au cas ou)
                getFile(getTmpDirectory()).mkdirs(); // Cree le directory tmp
            } else {
                CacheManager.initialized = false;
            }

        }

    }

    /**
     * Renvoie si le gestionnaire de cache est initialise.
     */
    public static boolean isReady() {
        // All three conditions must hold. isAvailable is asked on every call, so readiness can
        // drop after init.
        return initialized && diskCache != null && diskCache.isAvailable();
    }

    /**
     * Renvoie l'espace de stockage dispo de l'appareil (en Mo), ou -1 si inconnu.
     */
    public static int getFreeSpaceMb() {
        if (diskCache != null) {
            File dir = diskCache.getRootDir();
            if (dir != null) {
                // 1048576 is the number of bytes per megabyte, and the division is done on longs;
                // for example, 2097152000 free bytes gives 2000.
                return Math.round(dir.getFreeSpace() / 1048576L); // octets => Mo => Arrondi
            }
        }
        // -1 means the disk cache or its root directory is missing.
        return -1;
    }

    /**
     * Ajoute un bitmap au cache (memoire + stockage).
     *
     * @param key    Identifiant du bitmap. Doit etre unique sur elle-meme.
     * @param bitmap Le bitmap a ajouter
     */
    public static void putBitmap(String key, Bitmap bitmap) {
        // Memory first, then disk. A disk IOException is logged and not rethrown, so the memory
        // copy still serves reads.
        putBitmapInMemory(key, bitmap);
        putBitmapOnDisk(key, bitmap);
    }

    /**
     * Ajoute un bitmap au cache memoire.
     *
     * @param key    Identifiant du bitmap. Doit etre unique sur elle-meme.
     * @param bitmap Le bitmap a ajouter
     */
    private static void putBitmapInMemory(String key, Bitmap bitmap) {
        PerformanceTimer timer = new PerformanceTimer("Storage", "addBitmapToMemoryCache", key);
        if (key != null && bitmap != null) {
            if (bitmapMemoryCache != null) {
                // Writes lock on the cache object itself; the same lock guards removals and
                // evictAll elsewhere in this class.
                synchronized (bitmapMemoryCache) {
                    bitmapMemoryCache.put(key, bitmap);
                }
                timer.finish(PerformanceTimer.Result.OK);
            } else {
                timer.finish(PerformanceTimer.Result.FAILED);
            }
        } else {
            timer.finish(PerformanceTimer.Result.FAILED);
        }
    }

    /**
     * Ajoute un bitmap au stockage disque.
     *
     * @param key    Identifiant du fichier
     * @param bitmap Bitmap a ajouter
     */
    public static void putBitmapOnDisk(String key, Bitmap bitmap) {
        PerformanceTimer timer = new PerformanceTimer("Storage", "addBitmapToDiskStorage", key);
        if (key != null && bitmap != null) {
            try {
                // A null disk cache skips the write. An IOException is reported to ErrorReporter
                // and swallowed, so callers never see a disk failure.
                if (diskCache != null) diskCache.putBitmap(key, bitmap);
                timer.finish(PerformanceTimer.Result.OK);
            } catch (IOException e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
                timer.finish(PerformanceTimer.Result.FAILED);
            }
        }
    }

    /**
     * Retourne un bitmap du cache, si elle existe (memoire ou disque).
     *
     * @param key Identifiant du fichier
     * @return Le bitmap en cache ou null
     */
    public static Bitmap getBitmap(String key) {
        // Read-through: a disk hit is copied into the memory cache, so the next call for this key
        // is served from memory.
        Bitmap bitmap = getBitmapFromMemory(key);
        if (bitmap == null) {
            // Passes -1 for both minimum dimensions, unlike getBitmapSized, and the result is
            // cached under the plain key.
            bitmap = getBitmapFromDisk(key, -1, -1);
            if (bitmap != null) putBitmapInMemory(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Retourne un bitmap possedant les dimensions passees en parametres.
     *
     * @param key  Identifiant du fichier
     */
    public static Bitmap getBitmapSized(String key, int minW, int minH) {
        // Memory entries are keyed per requested size: key "/res/5" with 200 and 100 becomes
        // "/res/5_200x100". Each size is therefore cached separately in memory.
        String extendedKey = key + "_" + minW + "x" + minH;

        // Fichier memoire?
        Bitmap bitmap = getBitmapFromMemory(extendedKey);

        // Fichier disque?
        if (bitmap == null) {

            // The disk tier is read with the plain key plus the minimum dimensions; the result is
            // memoised in memory under the extended key only.
            bitmap = getBitmapFromDisk(key, minW, minH);
            if (bitmap != null) {
                putBitmapInMemory(extendedKey, bitmap);
            }

        }

        return bitmap;
    }

    public static Bitmap getBitmapFromMemory(String key) {
        PerformanceTimer timer = new PerformanceTimer("Storage", "getBitmapFromMemoryCache", key);
        // A miss records NOTFOUND and a missing cache records FAILED; both return null.
        if (bitmapMemoryCache != null) {
            Bitmap bitmap = bitmapMemoryCache.get(key);
            if (bitmap != null) {
                timer.finish(PerformanceTimer.Result.OK);
            } else {
                timer.finish(PerformanceTimer.Result.NOTFOUND);
            }
            return bitmap;
        } else {
            timer.finish(PerformanceTimer.Result.FAILED);
            return null;
        }
    }

    private static Bitmap getBitmapFromDisk(String key, int minW, int minH) {
        PerformanceTimer timer = new PerformanceTimer("Storage", "getBitmapFromDiskCache", key);
        if (diskCache != null) {
            Bitmap bitmap = diskCache.getBitmap(key, minW, minH);
            if (bitmap != null) {
                timer.finish(PerformanceTimer.Result.OK);
            } else {
                timer.finish(PerformanceTimer.Result.NOTFOUND);
            }
            return bitmap;
        } else {
            timer.finish(PerformanceTimer.Result.FAILED);
            return null;
        }
    }

    /**
     * Removes the exact key from the bitmap memory cache only; the disk copy stays.
     * bitmapMemoryCache is used without a null check, so init must have run.
     */
    public static void removeBitmap(String key, boolean cleanMemory) {
        // Fichier memoire?
        bitmapMemoryCache.remove(key);

        // Supprime les variantes (par exemple avec params width & height)
        if (cleanMemory) {
            // snapshot returns a copy, so removing entries while iterating is allowed. Every key
            // starting with key is dropped, which covers sized variants such as key_200x100.
            for (String keyInCache : bitmapMemoryCache.snapshot().keySet()) {
                if (keyInCache.startsWith(key)) bitmapMemoryCache.remove(keyInCache);
            }
        }
    }

    public static void removeSizedBitmap(String key, int minW, int minH) {
        // Builds the same extended key as getBitmapSized, so only that one sized memory entry is
        // dropped; disk is untouched.
        key += "_" + minW + "x" + minH;

        // Fichier memoire?
        bitmapMemoryCache.remove(key);
    }

    /**
     * Ajoute un texte au cache (memoire + stockage).
     *
     * @param key   Identifiant du texte. Doit etre unique sur elle-meme.
     * @param value Le texte a ajouter
     */
    public static void putString(String key, String value) {
        // Same order as putBitmap: memory, then disk.
        putStringInMemory(key, value); // Memoire
        putStringOnDisk(key, value); // Disque
    }

    /**
     * Ajoute un texte au cache memoire.
     *
     * @param key   Identifiant du texte. Doit etre unique sur elle-meme.
     * @param value Le texte a ajouter
     */
    private static void putStringInMemory(String key, String value) {
        PerformanceTimer timer = new PerformanceTimer("Storage", "addStringToMemoryCache", key);
        if (key != null && value != null) {
            if (stringMemoryCache != null) {
                synchronized (stringMemoryCache) {
                    stringMemoryCache.put(key, value);
                }
                timer.finish(PerformanceTimer.Result.OK);
            } else {
                timer.finish(PerformanceTimer.Result.FAILED);
            }
        } else {
            timer.finish(PerformanceTimer.Result.FAILED);
        }
    }

    /**
     * Ajoute un texte au stockage disque.
     *
     * @param key   Identifiant du texte. Doit etre unique sur elle-meme.
     * @param value Le texte a ajouter
     */
    private static void putStringOnDisk(String key, String value) {
        PerformanceTimer timer = new PerformanceTimer("Storage", "addStringToDiskCache", key);
        if (key != null && value != null) {
            try {
                // Disk errors are reported and swallowed, so the memory copy written just before
                // still serves reads.
                if (diskCache != null) diskCache.putString(key, value);
                timer.finish(PerformanceTimer.Result.OK);
            } catch (IOException e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
                timer.finish(PerformanceTimer.Result.FAILED);
            }
        }
    }

    /**
     * Retourne un texte du cache, si elle existe (memoire ou disque).
     *
     * @param key Identifiant du fichier
     * @return Le texte en cache ou null
     */
    public static String getString(String key) {
        // A key cached through putJson is found here too, as its text, because JSON shares the
        // string cache; a disk hit is promoted to memory.
        String value = getStringFromMemory(key);
        if (value == null) {
            value = getStringFromDisk(key);
            if (value != null) putStringInMemory(key, value);
        }
        return value;
    }

    private static String getStringFromMemory(String key) {
        PerformanceTimer timer = new PerformanceTimer("Storage", "getStringFromMemoryCache", key);
        if (stringMemoryCache != null) {
            String value = stringMemoryCache.get(key);
            if (value != null) {
                timer.finish(PerformanceTimer.Result.OK);
            } else {
                timer.finish(PerformanceTimer.Result.NOTFOUND);
            }
            return value;
        } else {
            timer.finish(PerformanceTimer.Result.FAILED);
            return null;
        }
    }

    private static String getStringFromDisk(String key) {
        PerformanceTimer timer = new PerformanceTimer("Storage", "getStringFromDiskStorage", key);
        try {
            if (diskCache != null) {
                String value = diskCache.getString(key);
                if (value != null) {
                    timer.finish(PerformanceTimer.Result.OK);
                    return value;
                } else {
                    timer.finish(PerformanceTimer.Result.NOTFOUND);
                    return null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
        }
        // Reached when the disk cache is null or getString threw; both cases report FAILED and
        // return null.
        timer.finish(PerformanceTimer.Result.FAILED);
        return null;
    }

    /**
     * Ajoute un JSON au cache (memoire + stockage).
     *
     * @param key  Identifiant du JSON. Doit etre unique sur elle-meme.
     * @param json Le JSON a ajouter
     */
    public static void putJson(String key, JSONObject json) {
        // The JSON is serialised with toString for both tiers, so it lands in the same stores that
        // putString uses.
        putJsonInMemory(key, json); // Memoire
        putJsonOnDisk(key, json); // Disque
    }

    /**
     * Ajoute un JSON au cache memoire.
     *
     * @param key  Identifiant du JSON. Doit etre unique sur elle-meme.
     * @param json Le JSON a ajouter
     */
    private static void putJsonInMemory(String key, JSONObject json) {
        PerformanceTimer timer = new PerformanceTimer("Storage", "addJsonToMemoryCache", key);
        if (key != null && json != null) {
            // Stored as text; the JSONObject itself is not kept, so later changes to the caller's
            // object do not reach the cache.
            putStringInMemory(key, json.toString());
            timer.finish(PerformanceTimer.Result.OK);
        } else {
            timer.finish(PerformanceTimer.Result.FAILED);
        }
    }

    /**
     * Ajoute un JSON au stockage disque.
     *
     * @param key  Identifiant du JSON. Doit etre unique sur elle-meme.
     * @param json Le JSON a ajouter
     */
    private static void putJsonOnDisk(String key, JSONObject json) {
        PerformanceTimer timer = new PerformanceTimer("Storage", "addJsonToDiskStorage", key);
        if (key != null && json != null) {
            putStringOnDisk(key, json.toString());
            timer.finish(PerformanceTimer.Result.OK);
        } else {
            timer.finish(PerformanceTimer.Result.FAILED);
        }
    }

    /**
     * Retourne un JSON du cache, si elle existe (memoire ou disque).
     *
     * @param key Identifiant du fichier
     * @return Le JSON en cache ou null
     */
    public static JSONObject getJson(String key) {
        JSONObject json = getJsonFromMemory(key);
        if (json == null) {
            json = getJsonFromDisk(key);
            // putJsonInMemory serialises the parsed object back to text for the memory tier.
            if (json != null) putJsonInMemory(key, json);
        }
        return json;
    }

    private static JSONObject getJsonFromMemory(String key) {
        PerformanceTimer timer = new PerformanceTimer("Storage", "getJsonFromMemoryCache", key);
        try {
            String string = getStringFromMemory(key);
            if (string != null) {
                // Each read parses a new JSONObject, so every caller gets its own copy and edits
                // do not touch the cache.
                JSONObject json = new JSONObject(string);
                timer.finish(PerformanceTimer.Result.OK);
                return json;
            } else {
                timer.finish(PerformanceTimer.Result.NOTFOUND);
                return null;
            }
        } catch (JSONException e) {
            // Text that is not valid JSON is reported and treated as a miss, so getJson goes on to
            // try the disk copy.
            e.printStackTrace();
            ErrorReporter.logException(e);
            timer.finish(PerformanceTimer.Result.FAILED);
            return null;
        }
    }

    private static JSONObject getJsonFromDisk(String key) {
        PerformanceTimer timer = new PerformanceTimer("Storage", "getJsonFromDiskStorage", key);
        try {
            String string = getStringFromDisk(key);
            if (string != null) {
                JSONObject json = new JSONObject(string);
                timer.finish(PerformanceTimer.Result.OK);
                return json;
            } else {
                timer.finish(PerformanceTimer.Result.NOTFOUND);
                return null;
            }
        } catch (JSONException e) {
            // Invalid JSON on disk is reported and returns null; the file itself is not removed.
            e.printStackTrace();
            ErrorReporter.logException(e);
            timer.finish(PerformanceTimer.Result.FAILED);
            return null;
        }
    }

    /**
     * Ajoute un drawable en cache (pour y avoir acces rapidement).
     *
     * @param res   Les ressources de l'application
     * @param resId Identifiant de la ressource drawable
     */
    public static void cacheDrawable(Resources res, int resId) {
        // The key is "/res/" plus the id, so resource 42 becomes "/res/42".
        String key = resourceKey(resId);

        // Drawable deja en cache?
        if (!contains(key)) {

            // Drawable => Bitmap
            BitmapDrawable drawable = (BitmapDrawable) res.getDrawable(resId);
            // getDrawable's result is cast to BitmapDrawable, so a drawable of another type throws
            // ClassCastException. The scaled bitmap is stored in both tiers only if it is
            // non-null.
            Bitmap bitmap = UiUtils.scaleToScreen(drawable.getBitmap());

            if (bitmap != null) putBitmap(key, bitmap);
        }
    }

    public static Bitmap getBitmapByResource(int resId) {
        String key = resourceKey(resId);

        // Bitmap dispo?
        if (contains(key)) {
            // contains can be true because of the string cache alone; getBitmap then returns null
            // if no bitmap exists for the key.
            return getBitmap(key);
        }

        return null;
    }

    public static String resourceKey(int resId) {
        return "/res/" + resId;
    }

    public static String getDirectoryPath(String userId) {
        // getDirectoryPath("42") gives "/42/"; this class also calls it with "common" and with the
        // value passed to clearUserCache.
        return "/" + userId + "/";
    }

    public static String getWebviewDirectoryPath(String userId) {
        return "/" + userId + "/webview/";
    }

    public static String getFilePath(String appId, String url) {
        // A null appId maps to the shared "common" directory. The URL is hashed to hex MD5, so any
        // URL becomes a fixed-length file name.
        if (appId == null) appId = "common";
        return "/" + appId + "/" + AppUtils.md5Hex(url);
    }

    public static String getPdfPath(String appId, String url) {
        if (appId == null) appId = "common";
        return "/" + appId + "/" + AppUtils.md5Hex(url) + ".pdf";
    }

    public static String getAssetPath(String appId, String md5, String extension) {
        // Assets always live under /common/: ("42", "ab12", "png") gives "/common/42/ab12.png".
        // Unlike the other helpers, appId is not defaulted here.
        return "/common/" + appId + "/" + md5 + "." + extension;
    }

    public static String getMd5Path(String path) {
        // Companion checksum path: "/42/x.json" becomes "/42/x.json.md5".
        return path + ".md5";
    }

    public static String getJsonPath(String appId, String url) {
        if (appId == null) appId = "common";
        return "/" + appId + "/" + AppUtils.md5Hex(url) + ".json";
    }

    public static String getAppConfPath(String appId) {
        if (appId == null) appId = "common";
        return "/" + appId + "/" + "appConf.json";
    }

    public static String getHttpDataPath() {
        return "/common/httpData.json";
    }

    public static String getPushSettingsPath() {
        return "/common/pushSettings.json";
    }

    public static String getUserAppsPath() {
        String userEmail = DataManager.getCurrentUser();
        if (userEmail == null) userEmail = "";
        // With no current user the path becomes "/common/_userApps.json"; otherwise each user gets
        // a separate file.
        return "/common/" + userEmail + "_userApps.json";
    }

    public static String getDemoAppsPath() {
        return "/common/demoApps.json";
    }

    public static String getUserAppsLastConnectionsPath() {
        return "/common/userAppsLastConnections.json";
    }

    public static String getTmpDirectory() {
        return "/tmp/";
    }

    public static String getTmpPath(String path) {
        // Temporary sibling of a path; commitTmp moves it onto the real path.
        return path + ".tmp";
    }

    public static String getFormItemConfPath(String appId, String itemId) {
        return "/" + appId + "/formItemConf_" + itemId + ".json";
    }

    public static boolean contains(String key) {
        return isInMemory(key) || isOnDisk(key);
    }

    public static boolean isInMemory(String key) {
        // True if either memory cache holds the key. LruCache.get also marks a found entry as
        // recently used. Both caches must exist, so init must have run.
        return !(bitmapMemoryCache.get(key) == null && stringMemoryCache.get(key) == null);
    }

    public static boolean isOnDisk(String key) {
        // Delegates straight to the disk cache without a null check.
        return diskCache.exists(key);
    }

    /**
     * Supprime une entree des caches memoire et du stockage disque.
     */
    public static void removeEverywhere(String key) {
        // Both memory tiers drop the key before the disk entry is removed.
        synchronized (bitmapMemoryCache) {
            bitmapMemoryCache.remove(key);
        }
        synchronized (stringMemoryCache) {
            stringMemoryCache.remove(key);
        }
        diskCache.remove(key);
    }

    /**
     * Retire l'ancienne entree des caches memoire et renomme le fichier disque.
     */
    public static void replaceEntry(String oldKey, String newKey) {
        // Only oldKey is evicted from memory and nothing is cached under newKey, so the next read
        // of newKey loads the renamed file from disk.
        synchronized (bitmapMemoryCache) {
            bitmapMemoryCache.remove(oldKey);
        }
        synchronized (stringMemoryCache) {
            stringMemoryCache.remove(oldKey);
        }
        diskCache.rename(oldKey, newKey);
    }

    public static File getFile(String path) {
        return diskCache.getFile(path);
    }

    public static BufferedOutputStream openOutputStream(String key) {
        return diskCache.openOutputStream(key);
    }

    public static long getSize(String key) {
        // The key is treated as a directory name: getSize("42") measures "/42/".
        return diskCache.getSize(getDirectoryPath(key));
    }

    public static void clearDirectory(String directoryPath) {
        synchronized (bitmapMemoryCache) {
            // Both memory caches are emptied entirely, not just the entries under directoryPath,
            // so any later read goes back to disk.
            bitmapMemoryCache.evictAll();
        }
        synchronized (stringMemoryCache) {
            stringMemoryCache.evictAll();
        }
        diskCache.removeTree(directoryPath);
    }

    public static void clearUserCache(String userEmail) {
        // Steps run in order: DataManager and Couchbase data for the user, then queued calls, then
        // both memory caches, then the disk directories.
        DataManager.clearAppData(userEmail);

        CouchbaseManager.getInstance().importFormData(userEmail);

        // Efface la call stack
        CallStack callStack = CallStack.getInstance();
        if (callStack != null) {
            callStack.clearCalls(userEmail);
        }

        // Clear les caches memoire
        synchronized (bitmapMemoryCache) {
            bitmapMemoryCache.evictAll();
        }
        synchronized (stringMemoryCache) {
            stringMemoryCache.evictAll();
        }

        // Clear les repertoires de cache disque
        if (userEmail == null) {
            File rootDir = diskCache.getRootDir();
            // A null argument clears every top-level directory whose name is all digits;
            // directories such as /common/ and /tmp/ are kept.
            for (File file : rootDir.listFiles()) {
                String appId = file.getName();
                if (TextUtils.isDigitsOnly(appId)) {
                    diskCache.removeTree(getDirectoryPath(appId));
                }
            }
        } else {
            // A named directory is deleted and then recreated empty at once.
            String cacheDirectory = getDirectoryPath(userEmail);
            diskCache.removeTree(cacheDirectory);
            getFile(cacheDirectory).mkdirs();
        }
    }

    public static void clearAll() {
        // Memory only: disk entries stay and are reloaded on the next read.
        bitmapMemoryCache.evictAll();
        stringMemoryCache.evictAll();
    }

    public static void removeFiles(List<String> filePaths) {
        // Paths are relative to "/common/", so "a/b.pdf" removes "/common/a/b.pdf".
        String userDir = getDirectoryPath("common");
        for (String filePath : filePaths) {
            diskCache.removeTree(userDir + filePath);
        }
    }

    public static void commitTmp(String newPath) {
        // Equivalent avec l'operation POSIX rename()

        String tmpPath = getTmpPath(newPath);
        // For newPath "/42/x.json": the tmp path is "/42/x.json.tmp", the md5 path is
        // "/42/x.json.md5", and the tmp md5 path is "/42/x.json.tmp.md5".
        String md5Path = newPath + ".md5";
        String tmpMd5Path = tmpPath + ".md5";

        // Without a tmp entry nothing happens and the current content is kept. contains also
        // checks memory, so an entry held only in memory counts.
        if (contains(tmpPath)) {

            // Fichier de contenu
            removeEverywhere(newPath);
            // The old entry is removed first so the rename target is free.
            replaceEntry(tmpPath, newPath);

            // Fichier MD5
            if (contains(tmpMd5Path)) {
                // The MD5 file is moved only if a tmp MD5 exists; otherwise the old MD5 stays
                // beside the new content.
                removeEverywhere(md5Path);
                replaceEntry(tmpMd5Path, md5Path);
            }

        }
    }

    /**
     * The chain is a yes/no confirmation, then an extra warning if the call stack holds pending
     * calls, then checkPasswordAndClear. A negative answer at any dialog stops the flow, and the
     * callback is never called.
     */
    public static void clearCache(final Context context, final String appId, final ClearCallback callback) {

        // Confirme qu'on vide bien le cache
        DialogHelper.showYesNoDialog(context, R.string.settings_general_clearcache_conf, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {

                    CallStack callStack = CallStack.getInstance();
                    // A null call stack is treated like an empty one and skips the warning.
                    if (callStack != null && !callStack.isEmpty()) {

                        DialogHelper.showConfirmDialog(context, R.string.menu_logout_confirm_callstack, R.string.menu_logout_confirm_ok, R.string.menu_logout_confirm_ko, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    checkPasswordAndClear(context, appId, callback);
                                }

                            }

                        });

                    } else { // Pas de callstack, on continue
                        checkPasswordAndClear(context, appId, callback);
                    }

                }

            }

        });

    }

    private static void checkPasswordAndClear(final Context context, final String appId, final ClearCallback callback) {

        // Pas de password defini, on informe l'utilisateur
        if (!DataManager.isPasswordSet(context)) {
            // Without a password set, nothing is cleared and the callback is not called.
            DialogHelper.showTitledInfoDialog(context, R.string.settings_general_clearcache_password_title, R.string.settings_general_clearcache_password_unset, null);
        } else {

            // Demande et verifie le password
            DialogHelper.showInputDialog(context, R.string.settings_general_clearcache_password_title, R.string.settings_general_clearcache_password_text, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, new DialogHelper.InputCallback() {

                // Receives the entered text. A wrong password shows an error and ends the flow
                // without calling the callback.
                @Override
                public void onInput(String text) {

                    // Password ok
                    if (DataManager.checkPassword(context, text)) {

                        // Progress dialog
                        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(context, R.string.loading);

                        // Lance le vidage de cache
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                            // Runs on a background thread. appId is passed as the directory name,
                            // so a null appId clears every all-digit directory.
                            @Override
                            protected Void doInBackground(Void... params) {

                                // Clear le cache
                                clearUserCache(appId);

                                // Logguage
                                if (!AppUtils.isAnyBlank(appId)) {
                                    String appName = AppCatalog.getAppName(context, appId);
                                    // The event value is appId read as a long; this runs only
                                    // after the blank check.
                                    AnalyticsTracker.sendLauncherEvent("ClearCache", appName, Long.parseLong(appId));
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                // onPostExecute runs on the UI thread once clearing ends; the
                                // progress dialog is dismissed before the callback fires.
                                progressDialog.dismiss();
                                callback.onComplete();
                            }
                        };
                        // AppUtils.executeTask starts the task; onPostExecute follows
                        // doInBackground.
                        AppUtils.executeTask(task);

                    } else {
                        DialogHelper.showErrorDialog(context, R.string.settings_general_clearcache_password_failed);
                    }

                }

            });

        }

    }

    /**
     * Called only after a successful clear, from onPostExecute.
     */
    public interface ClearCallback {
        void onComplete();
    }

}
