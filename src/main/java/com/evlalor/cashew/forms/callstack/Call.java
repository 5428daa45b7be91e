/*
 * Base type for a pending upload held by the call stack, carrying its identity, owner, start date,
 * last error and state. Subclasses supply execute, which performs the upload and returns the
 * resulting cache entry, and getStorageKey, which locates the cached data the call works on.
 * deleteFile relies on that key to remove the data once a call is dropped.
 */
package com.evlalor.cashew.forms.callstack;

import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.cache.CacheManager;

import java.util.Date;

/**
 * Generic call type
 */
public abstract class Call {

    public static enum CallType {
        SaveFormCall,
        SaveFileCall
    }

    /**
     * Each state carries a fixed integer so it can be stored as a number and read back with
     * parseInt.
     */
    public static enum CallState {
        WAITING(1),
        CONFLICTED(2),
        ERROR(3),
        DONE(4);

        private int state;

        private CallState(int state) {
            this.state = state;
        }

        public int getIntegerValue() {
            return this.state;
        }

        /**
         * Linear search over all values; for example parseInt(3) returns ERROR, and any number
         * outside 1 to 4 returns null.
         */
        public static CallState parseInt(int i) {
            for (CallState state : CallState.values()) {
                if (state.getIntegerValue() == i) {
                    return state;
                }
            }
            return null;
        }
    }


    /**
     * Call type
     */
    public CallType type;

    /**
     * Call UUID
     */
    public String uuid;

    /**
     * ID of the app to which this call belong
     */
    public String appId;

    /**
     * Instance ID to which this call belong.
     */
    public String formId;

    /**
     * User to which this call belong
     */
    public String userId;

    /**
     * Date of when this call was initiated
     */
    public Date date;

    /**
     * Last error.
     */
    public String error = null;

    /**
     * State of this call
     */
    public CallState state = CallState.WAITING;

    public Call(CallType type) {
        this.type = type;
        this.userId = null;
    }

    /**
     * Perform the call
     *
     * @return Cache entry
     */
    public abstract CacheEntry execute() throws CacheException;

    /**
     * Deletes the associated file, if any
     */
    public void deleteFile() {
        // Goes through the subclass's storage key, so it removes whatever that key names, wherever
        // the cache manager keeps it.
        CacheManager.removeEverywhere(getStorageKey());
    }

    /**
     * @return unique storage key to the cache manager
     */
    public abstract String getStorageKey();
}
