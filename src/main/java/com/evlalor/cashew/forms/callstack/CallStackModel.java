/*
 * Holds the call stack's waiting and failed calls, each in a map from a key to a list of calls,
 * and counts them per map or together.
 */
package com.evlalor.cashew.forms.callstack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallStackModel {
    /**
     * Calls waiting to be executed, grouped by key
     */
    public Map<String, List<Call>> calls;

    /**
     * Calls that failed, grouped by key
     */
    public Map<String, List<Call>> errorCalls;

    public CallStackModel() {
        calls = new HashMap<String, List<Call>>();
        errorCalls = new HashMap<String, List<Call>>();
    }

    /**
     * Replaces any map left null with an empty one, so the size methods can iterate without
     * failing.
     */
    public void ensureInitialized() {
        if (calls == null) calls = new HashMap<String, List<Call>>();
        if (errorCalls == null) errorCalls = new HashMap<String, List<Call>>();
    }

    /**
     * Sums the list sizes over all keys; for example lists of 2 and 1 calls give 3, and an empty
     * map gives 0.
     */
    public int getCallsSize() {
        int size = 0;

        for (List<Call> it : calls.values()) {
            size += it.size();
        }

        return size;
    }

    public int getErrorCallsSize() {
        int size = 0;

        for (List<Call> it : errorCalls.values()) {
            size += it.size();
        }

        return size;
    }

    public int getTotalSize() {
        return getCallsSize() + getErrorCallsSize();
    }
}
