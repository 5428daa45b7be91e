/*
 * Measures wall-clock milliseconds from construction to finish or finishWithNote, then writes one
 * debug log line with the tag, method name, parameters, elapsed time and result label. A null tag,
 * method name or parameter string falls back to a fixed default.
 */
package com.evlalor.cashew.tool;

import android.util.Log;

public class PerformanceTimer {

    private String tag;
    private String methodName;
    private String params;
    private long startTime;
    private long endTime;

    public PerformanceTimer(String tag, String methodName, String params) {

        if (tag != null) {
            this.tag = tag;
        } else {
            this.tag = "DEBUGGER";
        }
        if (methodName != null) {
            this.methodName = methodName;
        } else {
            this.methodName = "Undefined Method";
        }
        if (params != null) {
            this.params = params;
        } else {
            this.params = "";
        }

        // The start time is taken at construction, so the timer should be created just before the
        // work it measures.
        startTime = System.currentTimeMillis();
    }

    public PerformanceTimer(String tag, String methodName) {
        this(tag, methodName, null);
    }


    public void finish(Result result) {
        finishWithNote(result, "");
    }

    public void finishWithNote(Result result, String note) {
        endTime = System.currentTimeMillis();
        // A non-empty note is wrapped in parentheses. For example, a null tag, name "load", params
        // "id=3", 42 ms, OK and note "cache" logs under DEBUGGER as "load(id=3): 42ms - Ok
        // (cache)". A null note prints as "null".
        if (note != null && !note.equals("")) {
            note = "(" + note + ")";
        }
        // Each call recomputes from the same start, so finishing twice logs two cumulative
        // durations.
        Log.d(tag, methodName + "(" + params + "): " + (endTime - startTime) + "ms - " + result.getLabel() + " " + note);

    }


    public static enum Result {
        OK("Ok"),
        FAILED("Failed"),
        NOTFOUND("Not Found");

        private String label;

        private Result(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }


}
