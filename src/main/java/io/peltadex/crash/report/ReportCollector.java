/*
 * Buffers crash reports as one JSON object per line in a file under the solid directory, and later
 * drains that file into a single bulk ReportSender. collect sets mCollecting, reads and deletes
 * the file into mCollections, then builds the sender and clears the list under the list's lock.
 * While mCollecting is set, every saveReport overload adds to mCollections instead of touching the
 * file. Otherwise, writers take turns on the file through the mSaving flag, waiting and notifying
 * on its monitor. createInstance must run once before getInstance will return the shared
 * collector.
 */
package io.peltadex.crash.report;

import io.peltadex.crash.R;
import io.peltadex.crash.SolidClient;
import io.peltadex.crash.exceptions.SolidException;
import io.peltadex.crash.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportCollector {
    /**
     * Volatile so the unlocked first check in createInstance sees a fully constructed collector.
     */
    private static volatile ReportCollector sInstance;
    public static class CollectorInitializeError extends SolidException {
        public CollectorInitializeError(String message) {
            super(message);
        }
    }
    /**
     * Double-checked creation: only the first successful call builds the collector from its
     * client, and later calls return that same instance whatever client they pass.
     */
    public static ReportCollector createInstance(SolidClient client) throws CollectorInitializeError {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (ReportCollector.class) {
            if (sInstance == null) {
                sInstance = new ReportCollector(client);
            }
            return sInstance;
        }
    }
    /**
     * Throws until createInstance has completed at least once.
     */
    public static ReportCollector getInstance(SolidClient client) throws CollectorInitializeError {
        if (sInstance == null) {
            throw new CollectorInitializeError("ReportCollector not initialized");
        }
        return sInstance;
    }

    private final SolidClient   mClient;
    /**
     * True while collect is reading the file; saveReport then routes reports into mCollections so
     * the file is not appended while it is read and deleted.
     */
    private AtomicBoolean       mCollecting     = new AtomicBoolean(false);
    /**
     * True while one thread appends to the report file; other savers block on this object's
     * monitor until it is cleared.
     */
    private AtomicBoolean       mSaving         = new AtomicBoolean(false);
    /**
     * Guarded by its own monitor; holds reports read from the file plus any saved during the
     * collect pass.
     */
    private List<JSONObject>    mCollections    = new ArrayList<JSONObject>();
    private ReportCollector(SolidClient client) { mClient = client; }

    public ReportSender collect(String apiKey) {
        // Returns null with no directory or no file, so a caller gets no sender when nothing is
        // buffered.
        File solidDir = FileUtils.getSolidDir(mClient.getApplication(), true);
        if (solidDir == null) {
            return null;
        }
        String  reportSaveFilename  = mClient.getString(R.string.solid_external_file_key__unresolved_reports);
        File    reportSaveFile      = new File(solidDir, reportSaveFilename);
        if (!reportSaveFile.exists()) {
            return null;
        }
        // getAndSet allows one collect pass at a time; a concurrent call returns null and its
        // reports are picked up by the running pass.
        if (mCollecting.getAndSet(true)) {
            return null;
        }

        try {
            FileReader reader = new FileReader(reportSaveFile);
            try {
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                // Lines that are not valid JSON are skipped, and since the file is deleted
                // afterwards they are dropped.
                while ((line = bufferedReader.readLine()) != null) {
                    try {
                        JSONObject item = new JSONObject(line);
                        synchronized (mCollections) {
                            mCollections.add(item);
                        }
                    } catch (JSONException e) { }
                }
            } finally {
                reader.close();
            }
            // Reached only after the whole file was read; on an IOException the file is kept,
            // while lines already read stay in mCollections.
            reportSaveFile.delete();
        } catch (IOException e) {
            // noop
        }

        ReportSender sender = null;
        // saveReport adds under the same lock, so nothing lands between create and clear, or
        // after the flag is cleared.
        synchronized (mCollections) {
            if (mCollections.size() > 0) {
                try {
                    // For example, three lines in the file plus one report saved during the read
                    // give a bulk sender of four objects; if create throws, the list is not
                    // cleared and those reports wait for the next collect.
                    sender = ReportSender.create(mClient, mCollections, apiKey);
                    mCollections.clear();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mCollecting.set(false);
        }
        // Null when nothing was collected.
        return sender;
    }
    public void saveReport(ReportableItem item) throws IOException, JSONException {
        saveReport(item.getData());
    }
    /**
     * The flag check shares the lock with collect's create-and-clear, so a report is either added
     * before the clear and sent, or written to the file after the flag is cleared.
     */
    public void saveReport(JSONObject item) throws IOException {

        synchronized (mCollections) {
            if (mCollecting.get()) {
                mCollections.add(item);
                return;
            }
        }

        File solidDir = FileUtils.getSolidDir(mClient.getApplication(), true);
        if (solidDir == null) {
            return;
        }

        // Fast path: when no one is writing, getAndSet takes ownership without locking.
        if (mSaving.getAndSet(true)) {
            try {
                // The flag is tested under the monitor that the writer notifies on, so a notify
                // cannot fall between the test and the wait.
                synchronized (mSaving) {
                    // Loops because notify wakes one waiter, which must itself flip the flag from
                    // false to true before it may write.
                    while (mSaving.getAndSet(true)) {
                        mSaving.wait();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Thrown before the try below, so the finally does not clear a flag this thread
                // never acquired.
                throw new InterruptedIOException("interrupted before the report was saved");
            }
        }

        try {
            String  reportSaveFilename  = mClient.getString(R.string.solid_external_file_key__unresolved_reports);
            File    reportSaveFile      = new File(solidDir, reportSaveFilename);
            if (!reportSaveFile.exists()) {
                reportSaveFile.createNewFile();
            }
            FileWriter writer = new FileWriter(reportSaveFile, true);
            try {
                writer.write(item.toString());
                // one report per line, as read back by collect()
                writer.write("\n");
                writer.flush();
            } finally {
                writer.close();
            }
        } finally {
            // Cleared even when the write fails, so waiting threads are not left blocked.
            mSaving.set(false);
            synchronized (mSaving) {
                mSaving.notify();
            }
        }
    }
    /**
     * Same protocol for a batch; if element i is not an object, elements before it have already
     * been added or written when the JSONException leaves.
     */
    public void saveReport(JSONArray items) throws IOException, JSONException {

        synchronized (mCollections) {
            if (mCollecting.get()) {
                for (int i=0; i<items.length(); ++i) {
                    JSONObject item = items.getJSONObject(i);
                    mCollections.add(item);
                }
                return;
            }
        }

        File solidDir = FileUtils.getSolidDir(mClient.getApplication(), true);
        if (solidDir == null) {
            return;
        }

        if (mSaving.getAndSet(true)) {
            try {
                synchronized (mSaving) {
                    while (mSaving.getAndSet(true)) {
                        mSaving.wait();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted before the report was saved");
            }
        }

        try {
            String  reportSaveFilename  = mClient.getString(R.string.solid_external_file_key__unresolved_reports);
            File    reportSaveFile      = new File(solidDir, reportSaveFilename);
            if (!reportSaveFile.exists()) {
                reportSaveFile.createNewFile();
            }
            FileWriter writer = new FileWriter(reportSaveFile, true);
            try {
                for (int i=0; i<items.length(); ++i) {
                    JSONObject item = items.getJSONObject(i);
                    writer.write(item.toString());
                    writer.write("\n");
                }
                writer.flush();
            } finally {
                writer.close();
            }
        } finally {
            mSaving.set(false);
            synchronized (mSaving) {
                mSaving.notify();
            }
        }
    }
}
