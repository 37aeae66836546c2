package io.peltadex.crash.utils;

import android.util.Log;

import io.peltadex.crash.SolidConstants;

public class DebugUtils {

    public static DebugLogger createDebugLogger(String tag, boolean verbose) {
        return new DebugLogger(tag, verbose);
    }

    /**
     * d() logs for a verbose class, or for every class in a DEBUG build; e() logs unless the SDK's
     * errors are muted.
     */
    public static class DebugLogger {
        private final String mTag;
        private final boolean mVerbose;

        public DebugLogger(String tag, boolean verbose) {
            mTag = tag;
            mVerbose = verbose;
        }

        public void d(String msg) {
            if (mVerbose || SolidConstants.DEBUG) {
                Log.d(mTag, msg);
            }
        }

        public void e(String msg) {
            if (!SolidConstants.MUTE_SOLID_ERROR) {
                Log.e(mTag, msg);
            }
        }
    }
}
