/*
 * Stores bitmaps, strings and raw byte streams as files under one root directory, addressed by
 * keys that resolvePath joins onto that root. A synchronized, access-ordered map remembers which
 * path each key was last stored at or found at. Lookups that miss the map resolve the key, check
 * the disk, and record the path when the file exists. Most public methods hold the map's lock for
 * their whole body, so one instance's writes, reads and deletions run one at a time. Instances
 * come only from open, which returns null unless the chosen storage directory is a writable
 * directory.
 */
package com.evlalor.cashew.data.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.crash.reporting.ErrorReporter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class DiskCache {

    // Key -> absolute file path, in access order
    private final Map<String, String> pathIndex = Collections.synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true));

    private final File rootDir;
    private int quality = 100;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    /**
     * Shared by every getBitmap call, which overwrites inSampleSize each time; that works only
     * because those calls run under the pathIndex lock.
     */
    private BitmapFactory.Options decodeOptions;

    private DiskCache(File rootDir) {
        this.rootDir = rootDir;

        // inScaled false keeps decoded pixel sizes free of density scaling, and the 16 KB temp
        // buffer is reused across decodes.
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inScaled = false;
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
        decodeOptions.inSampleSize = 1;
        decodeOptions.inTempStorage = new byte[16 * 1024];
    }

    /**
     * Callers must handle null, which is returned when the directory from getStorageDir is
     * missing, is not a directory, or cannot be written.
     */
    public static DiskCache open(Context context) {
        File dir = DiskCache.getStorageDir(context);

        String log = "openStorage(" + dir.getAbsolutePath() + ")";

        boolean directory = dir.isDirectory();

        boolean canWrite = dir.canWrite();

        if (!directory || !canWrite) {
            if (!directory) Log.d("DiskStorage", log + " -> not a directory");
            if (!canWrite) Log.d("DiskStorage", log + " -> can write");
            return null;
        }

        return new DiskCache(dir);
    }

    /**
     * A missing path gives 0; directories are summed depth-first over plain file lengths.
     */
    public static long getDirectorySize(File directory) {
        long size = 0;
        if (directory.exists()) {
            // listFiles() returns null on an I/O error or when given a plain file; a plain file
            // counts its own length.
            File[] files = directory.listFiles();
            if (files == null) {
                return directory.isFile() ? directory.length() : 0;
            }

            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    size += getDirectorySize(files[i]);
                } else {
                    size += files[i].length();
                }
            }
        }
        return size;
    }

    /**
     * Prefers the app's external files directory, creating it if needed, and falls back to
     * internal storage when external storage is absent, missing or not writable.
     */
    public static File getStorageDir(Context context) {
        File rootDir = context.getExternalFilesDir(null);
        if (rootDir != null) {
            rootDir.mkdirs();
        }
        if (rootDir == null || !rootDir.exists() || !rootDir.canWrite()) {
            rootDir = context.getFilesDir();
        }

        if (rootDir != null && !rootDir.exists()) {
            rootDir.mkdir();
        }

        return rootDir;
    }

    /**
     * Checks the disk again on each call, unlike open, which checks only once.
     */
    public boolean isAvailable() {
        return rootDir.exists() && rootDir.isDirectory() && rootDir.canWrite();
    }

    public File getRootDir() {
        return rootDir;
    }

    /**
     * Returns a File whether or not it exists, and does not record a resolved path in the index.
     */
    public File getFile(String key) {
        synchronized (pathIndex) {
            return pathIndex.containsKey(key)
                    ? new File(pathIndex.get(key))
                    : new File(resolvePath(key));
        }
    }

    /**
     * The index is updated only when compress reports success; an IOException leaves it unchanged.
     */
    public void putBitmap(String key, Bitmap data) throws IOException {
        synchronized (pathIndex) {
            String path = resolvePath(key);
            if (writeBitmap(data, path)) {
                putPath(key, path);
            }
        }
    }

    public void putString(String key, String data) throws IOException {
        synchronized (pathIndex) {
            String path = resolvePath(key);
            if (writeString(data, path)) {
                putPath(key, path);
            }
        }
    }

    private void putPath(String key, String path) {
        pathIndex.put(key, path);
    }

    /**
     * The key is indexed as soon as the stream opens, before any bytes are written; the caller
     * owns the stream and must close it. Returns null if the file cannot be created.
     */
    public BufferedOutputStream openOutputStream(String key) {
        synchronized (pathIndex) {
            try {
                String path = resolvePath(key);
                File file = new File(path);
                file.getParentFile().mkdirs();
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                putPath(key, path);
                return out;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
            }

            return null;
        }
    }

    /**
     * Passing -1 for either size decodes at full size. Example: a 1000x800 file requested at
     * 250x250 gives max(round(4.0), round(3.2)) = 4, so the decoder keeps every fourth pixel.
     */
    public Bitmap getBitmap(String key, int reqWidth, int reqHeight) {
        synchronized (pathIndex) {
            try {
                // An indexed path is used without checking that it still exists; a missing file
                // then makes decodeFile return null.
                String path = pathIndex.get(key);

                if (path == null) {
                    path = resolvePath(key);
                    if (new File(path).exists()) {
                        putPath(key, path);
                    } else {
                        path = null;
                    }
                }

                if (path == null) {
                    return null;
                }

                BitmapFactory.Options options;
                int inSampleSize = 1;

                // -1 for either dimension decodes at full size
                if (reqWidth != -1 && reqHeight != -1) {
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // A bounds-only pass fills outWidth and outHeight without allocating pixels.
                    BitmapFactory.decodeFile(path, options);

                    // Images smaller than the request round to 0, for example 100/250 = 0.4 rounds
                    // to 0, and BitmapFactory treats values below 1 as 1.
                    inSampleSize = Math.max(
                            Math.round((float) options.outWidth / (float) reqWidth),
                            Math.round((float) options.outHeight / (float) reqHeight));
                }

                decodeOptions.inSampleSize = inSampleSize;
                return BitmapFactory.decodeFile(path, decodeOptions);

            } catch (OutOfMemoryError e) {
                // Running out of memory while decoding returns null instead of propagating.
                e.printStackTrace();
                ErrorReporter.logException(e);
            }

            return null;
        }
    }

    /**
     * Unlike getBitmap, an indexed path is checked on disk first, and a stale entry falls through
     * to the resolved path.
     */
    public String getString(String key) throws IOException {
        synchronized (pathIndex) {
            String path = pathIndex.get(key);
            if (path != null && new File(path).exists()) {
                return readFile(path);
            } else {
                path = resolvePath(key);
                if (new File(path).exists()) {
                    putPath(key, path);
                    return readFile(path);
                }
            }

            return null;
        }
    }

    public boolean exists(String key) {
        // No method-wide lock here; each map call is synchronized on its own. A key that is
        // already indexed returns true without touching the disk.
        if (!pathIndex.containsKey(key)) {
            String path = resolvePath(key);
            if (!new File(path).exists()) {
                return false;
            } else {
                putPath(key, path);
            }
        }

        return true;
    }

    public void remove(String key) {
        synchronized (pathIndex) {
            // The indexed path takes priority, so a file found through the index is the one
            // deleted.
            String path = pathIndex.get(key);

            if (path == null) {
                path = resolvePath(key);
            }

            File file = new File(path);
            if (file.exists()) {
                // Moved to a unique name before deletion
                File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
                file.renameTo(to);
                to.delete();
            }

            // The key is dropped from the index even when no file existed.
            pathIndex.remove(key);
        }
    }

    public void rename(String oldKey, String newKey) {
        synchronized (pathIndex) {
            // Both paths come from resolvePath, not the index; the index is updated only when the
            // old file exists and the rename succeeds.
            String oldPath = resolvePath(oldKey);
            String newPath = resolvePath(newKey);

            File file = new File(oldPath);
            if (file.exists()) {
                if (file.renameTo(new File(newPath))) {
                    pathIndex.remove(oldKey);
                    pathIndex.put(newKey, newPath);
                }
            }
        }
    }

    /**
     * Close errors from the finally block propagate. With the default PNG format, quality has no
     * effect on the output.
     */
    private boolean writeBitmap(Bitmap data, String path) throws IOException, FileNotFoundException {
        File dest = new File(path);
        dest.getParentFile().mkdirs();
        OutputStream out = null;

        try {
            out = new BufferedOutputStream(new FileOutputStream(path), 8192);
            return data.compress(compressFormat, quality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Always returns true, so failures surface only as IOException. FileWriter and FileReader both
     * use the platform charset, so readFile reads back what was written.
     */
    private boolean writeString(String data, String path) throws IOException {
        File dest = new File(path);
        dest.getParentFile().mkdirs();
        FileWriter fstream = new FileWriter(dest);
        try {
            fstream.write(data);
            fstream.flush();
        } finally {
            fstream.close();
        }
        return true;
    }

    /**
     * Reads 2048-char chunks until read returns -1; an empty file yields an empty string.
     */
    private String readFile(String path) throws IOException {
        File file = new File(path);
        BufferedReader stream = new BufferedReader(new FileReader(file));

        StringBuffer content = new StringBuffer(0);
        char[] buffer = new char[2048];
        int n;

        try {
            do {
                n = stream.read(buffer);
                if (n > -1) {
                    content.append(buffer, 0, n);
                }
            } while (n > -1);
        } finally {
            stream.close();
        }
        return content.toString();
    }

    public long getSize(String key) {
        File file = new File(resolvePath(key));
        // Works for a single file too; a plain file makes listFiles() return null and its length
        // is used.
        return getDirectorySize(file);
    }

    public void removeTree(String key) {
        synchronized (pathIndex) {
            File file = new File((resolvePath(key)));
            if (file.exists()) {
                deleteRecursively(file);

                // Keys are copied to an array first so removing entries does not disturb
                // iteration. Matching is a plain string prefix, so removing "img" also drops
                // "img2/a" from the index, though its file stays on disk.
                Set<String> keys = pathIndex.keySet();
                if (keys.size() > 0) {
                    String[] keysArray = new String[keys.size()];
                    keys.toArray(keysArray);
                    for (String k : keysArray) {
                        if (k.startsWith(key)) {
                            pathIndex.remove(k);
                        }
                    }
                }
            }
        }
    }

    /**
     * Children are deleted before their parent, so each directory is empty when its own delete
     * runs. Every entry is renamed to its path plus the current milliseconds before deletion.
     */
    private void deleteRecursively(File file) {
        File[] files = file.listFiles();

        if (files != null) {
            for (File file1 : files) {
                deleteRecursively(file1);
            }
        }

        File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
        file.renameTo(to);
        to.delete();
    }

    /**
     * "a/b" and "/a/b" both resolve to root + "/a/b", but they stay separate keys in the index.
     */
    public String resolvePath(String path) {
        if (path.startsWith("/")) {
            return rootDir.getAbsolutePath() + path;
        } else {
            return rootDir.getAbsolutePath() + "/" + path;
        }
    }

}
