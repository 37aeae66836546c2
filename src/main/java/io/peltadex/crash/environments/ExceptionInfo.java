/*
 * Collects the stack of the failing thread and of every other live thread into a list, then writes
 * that list out as a JSON array. The crashed thread's entry carries the throwable's class, message
 * and nested cause chain, while the other entries carry only a thread name and frames. After the
 * list is built it is sorted once: the crashed entry first, then the main thread, then the rest by
 * name, and toJSONArray keeps that order.
 */
package io.peltadex.crash.environments;

import android.os.Looper;

import io.peltadex.crash.AnrWatchDog;
import io.peltadex.crash.SolidClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionInfo {
    public static ExceptionInfo create(SolidClient client, Thread thread, Throwable e) {
        return new ExceptionInfo(client, thread, e);
    }

    private List<StackTraceInfo> mAllStacktraces = new ArrayList<>();

    private ExceptionInfo(SolidClient client, Thread thread, Throwable e) {
        final String crucialClassName = e.getClass().getName();
        final String crucialMessage = e.getMessage();
        StackTraceElement[] crucialStacktrace = e.getStackTrace();

        // For an ANR, or when no thread is given, the main thread and its current stack replace
        // the throwable's own trace, while class name, message and cause still come from the
        // throwable.
        if (e instanceof AnrWatchDog.AnrException || thread == null) {
            thread = Looper.getMainLooper().getThread();
            crucialStacktrace = thread.getStackTrace();
        }

        final StackTraceInfo crucialInfo = new StackTraceInfo(thread.getName(), crucialClassName, crucialMessage, e.getCause(), crucialStacktrace);

        mAllStacktraces.add(crucialInfo);


        Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
        for (Thread t : all.keySet()) {
            // The crashed thread is already in the list, so it is skipped to avoid a duplicate
            // entry.
            if (t == thread) continue;

            StackTraceElement[] stackTraceElements = t.getStackTrace();

            // Threads with no frames are left out of the report.
            if (stackTraceElements == null || stackTraceElements.length == 0) {
                continue;
            }

            mAllStacktraces.add(new StackTraceInfo(t.getName(), stackTraceElements));
        }

        final String mainThreadName = Looper.getMainLooper().getThread().getName();

        // With entries crash, "main", "Binder:1" and "AsyncTask #1", the order becomes crash,
        // "main", "AsyncTask #1", "Binder:1"; entries with equal names compare equal and, since
        // Collections.sort is stable, keep their gathered order.
        Collections.sort(mAllStacktraces, new Comparator<StackTraceInfo>() {
            @Override
            public int compare(StackTraceInfo lhs, StackTraceInfo rhs) {
                if (lhs == rhs) {
                    return 0;
                } else if (rhs == crucialInfo) {
                    return 1;
                } else if (lhs == crucialInfo) {
                    return -1;
                } else if (lhs.name.equals(rhs.name)) {
                    return 0;
                } else if (rhs.name.equals(mainThreadName)) {
                    return 1;
                } else if (lhs.name.equals(mainThreadName)) {
                    return -1;
                }
                return lhs.name.compareTo(rhs.name);
            }
        });
    }

    public JSONArray toJSONArray() {
        JSONArray array = new JSONArray();
        for (StackTraceInfo info : mAllStacktraces) {
            array.put(info.toJSONObject());
        }
        return array;
    }

    private static class StackTraceInfo {
        private String name;
        private String className;
        private String message;
        private StackTraceInfo innerError;
        private List<StackTraceItem> stacktrace = new ArrayList<>();

        public StackTraceInfo(String name, StackTraceElement[] items) {
            this(name, null, null, items);
        }

        public StackTraceInfo(String name, String className, String message, StackTraceElement[] items) {
            this(name, className, message, null, items);
        }

        /**
         * Each cause in the chain is nested recursively as innerError, and each nested entry keeps
         * the same thread name.
         */
        public StackTraceInfo(String name, String className, String message, Throwable throwable, StackTraceElement[] items) {
            this.name = name;
            this.className = className;
            this.message = message;
            if (throwable != null) {
                this.innerError = new StackTraceInfo(name, throwable.getClass().getName(), throwable.getMessage(), throwable.getCause(), throwable.getStackTrace());
            }
            for (StackTraceElement item : items) {
                stacktrace.add(new StackTraceItem(item));
            }
        }

        public JSONObject toJSONObject() {
            try {
                JSONArray stacktraceArray = new JSONArray();
                for (StackTraceItem item : stacktrace) {
                    stacktraceArray.put(item.toJSONObject());
                }
                // org.json drops keys whose value is null, so entries for other threads have no
                // class_name or message.
                JSONObject obj = new JSONObject()
                        .put("name", name)
                        .put("class_name", className)
                        .put("message", message)
                        .put("stacktrace", stacktraceArray);

                if (innerError != null) {
                    obj.put("inner_error", innerError.toJSONObject());
                }
                return obj;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    private static class StackTraceItem {
        private final String className;
        private final String fileName;
        private final String methodName;
        private final int lineNumber;

        public StackTraceItem(StackTraceElement el) {
            this.className = el.getClassName();
            // getFileName can return null, and file_name is then left out of the JSON.
            this.fileName = el.getFileName();
            this.lineNumber = el.getLineNumber();
            this.methodName = el.getMethodName();
        }

        public JSONObject toJSONObject() throws JSONException {
            return new JSONObject()
                    .put("class_name", className)
                    .put("file_name", fileName)
                    .put("method_name", methodName)
                    .put("line_number", lineNumber);
        }
    }
}
