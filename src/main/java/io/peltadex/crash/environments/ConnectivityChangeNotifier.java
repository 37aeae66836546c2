/*
 * Tracks in one process-wide instance whether Wi-Fi and mobile networks are connected, as a bit
 * mask, and notifies registered observers. updateNetworkState rebuilds the mask from a
 * ConnectivityManager snapshot and compares it with the mask from before, then calls
 * SimpleObservers with connected, disconnected or type-changed. The nested Receiver refreshes the
 * state on each broadcast and hands the latest NetworkInfo list to every Observer, whether or not
 * the mask changed. getInstance also refreshes state when the instance already exists, so any
 * caller of it may trigger SimpleObserver callbacks.
 */
package io.peltadex.crash.environments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import io.peltadex.crash.utils.DebugUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConnectivityChangeNotifier {
    private static final String TAG = ConnectivityChangeNotifier.class.getSimpleName();
    private static final boolean VERBOSE = false;
    private static final DebugUtils.DebugLogger sLogger = DebugUtils.createDebugLogger(TAG, VERBOSE);

    private static ConnectivityChangeNotifier sInstance;

    /**
     * The context is used only when the instance is first created, to look up the connectivity
     * service; later contexts are ignored.
     */
    public static ConnectivityChangeNotifier getInstance(Context context) {
        if (sInstance != null) {
            // Only an existing instance is refreshed here; a new one refreshes in its constructor.
            sInstance.updateNetworkState();
            return sInstance;
        }
        synchronized (ConnectivityChangeNotifier.class) {
            if (sInstance == null) {
                sInstance = new ConnectivityChangeNotifier(context);
            }
            return sInstance;
        }
    }

    public interface Observer {
        void onNetworkStateChanged(List<NetworkInfo> netInfo);
    }

    /**
     * Called only when the connect mask changes, not on every broadcast.
     */
    public interface SimpleObserver {
        void onInternetConnected(boolean isWifi);

        void onInternetDisconnected();

        void onInternetConnectTypeChanged(boolean isWifi);
    }

    private ConnectivityManager mConnManager;
    // Synchronized lists, so the copies taken to notify them hold their locks as well.
    private List<SimpleObserver> mSimpleObservers = Collections.synchronizedList(new ArrayList<SimpleObserver>());
    private List<Observer> mObservers = Collections.synchronizedList(new ArrayList<Observer>());
    private List<NetworkInfo> mLastNetworkInfos = new ArrayList<>();

    /**
     * The flags combine in mConnectState, so 3 means both Wi-Fi and mobile are connected.
     */
    public static final int STATE_WIFI = 0x01;
    public static final int STATE_MOBILE = 0x02;

    private int mConnectState;

    private ConnectivityChangeNotifier(Context context) {
        mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        updateNetworkState();
    }

    public boolean addObserver(Observer ob) {
        synchronized (mObservers) {
            return mObservers.add(ob);
        }
    }

    public boolean removeObserver(Observer ob) {
        synchronized (mObservers) {
            return mObservers.remove(ob);
        }
    }

    public boolean addSimpleObserver(SimpleObserver ob) {
        synchronized (mSimpleObservers) {
            return mSimpleObservers.add(ob);
        }
    }

    public boolean removeSimpleObserver(SimpleObserver ob) {
        synchronized (mSimpleObservers) {
            return mSimpleObservers.remove(ob);
        }
    }

    public synchronized boolean isConnected() {
        return this.mConnectState > 0;
    }

    public synchronized boolean isWifiConnected() {
        return (this.mConnectState & STATE_WIFI) > 0;
    }

    public synchronized boolean isMobileConnected() {
        return (this.mConnectState & STATE_MOBILE) > 0;
    }

    /**
     * Returns the live list, which the next update clears and refills, not a snapshot.
     */
    public synchronized List<NetworkInfo> getLastNetworkInfoList() {
        return mLastNetworkInfos;
    }

    private synchronized int getConnectState() {
        return this.mConnectState;
    }

    private void notifyConnected(boolean isWifi) {
        sLogger.d("notify internet connected");
        // Iterating a copy lets an observer add or remove observers during its callback without
        // breaking the loop.
        for (SimpleObserver ob : new ArrayList<>(mSimpleObservers)) {
            ob.onInternetConnected(isWifi);
        }
    }

    private void notifyDisconnected() {
        sLogger.d("notify internet disconnected");

        for (SimpleObserver ob : new ArrayList<>(mSimpleObservers)) {
            ob.onInternetDisconnected();
        }
    }

    private void notifyConnectTypeChanged() {
        sLogger.d("notify internet connect type changed");
        for (SimpleObserver ob : new ArrayList<>(mSimpleObservers)) {
            ob.onInternetConnectTypeChanged(isWifiConnected());
        }
    }

    /**
     * The bit is added or removed only when its state actually changes, so repeated calls keep the
     * mask within 0 to 3.
     */
    private synchronized void setMobileConnected(boolean connected) {
        boolean isMobilePrevConnected = isMobileConnected();
        if (isMobilePrevConnected && !connected) {
            this.mConnectState -= STATE_MOBILE;
        } else if (!isMobilePrevConnected && connected) {
            this.mConnectState += STATE_MOBILE;
        }
    }

    private synchronized void setWifiConnected(boolean connected) {
        boolean isWifiPrevConnected = isWifiConnected();
        if (isWifiPrevConnected && !connected) {
            this.mConnectState -= STATE_WIFI;
        } else if (!isWifiPrevConnected && connected) {
            this.mConnectState += STATE_WIFI;
        }
    }

    /**
     * A type missing from the result counts as disconnected, so an empty result means no network.
     * When several networks share a type, the last one processed sets that flag.
     */
    private synchronized void updateNetworkState() {
        List<NetworkInfo> netInfos = new ArrayList<>();
        // From Lollipop, networks are enumerated as Network objects; earlier versions use
        // getAllNetworkInfo; null results and null entries are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = mConnManager.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    NetworkInfo info = mConnManager.getNetworkInfo(network);
                    if (info != null) {
                        netInfos.add(info);
                    }
                }
            }
        } else {
            NetworkInfo[] infos = mConnManager.getAllNetworkInfo();
            if (infos != null) {
                netInfos.addAll(Arrays.asList(infos));
            }
        }

        // The previous mask is saved before the flags are cleared, so the comparison below can
        // find the change.
        int prevConnectedState = getConnectState();
        // Clearing and rebuilding happen under this object's lock, so the synchronized getters
        // never see the interim zero state.
        setWifiConnected(false);
        setMobileConnected(false);
        mLastNetworkInfos.clear();
        for (NetworkInfo netInfo : netInfos) {
            switch (netInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    setWifiConnected(netInfo.isConnected());
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    setMobileConnected(netInfo.isConnected());
                    break;
                default:
                    break;
            }

            // Every info is kept for Observers, including types other than Wi-Fi and mobile.
            mLastNetworkInfos.add(netInfo);
        }
        int currConnectedState = getConnectState();
        // Going from 1 (Wi-Fi) to 2 (mobile) or from 1 to 3 reports a type change, from 0 to 3
        // reports connected with isWifi true, and from 2 to 0 reports disconnected; these
        // callbacks run while this object's lock is held.
        if (prevConnectedState != currConnectedState) {
            if (currConnectedState == 0) { // disconnect
                notifyDisconnected();
            } else if (prevConnectedState == 0) { // connected
                notifyConnected(isWifiConnected());
            } else { // connect state changed
                notifyConnectTypeChanged();
            }
        }
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityChangeNotifier manager = ConnectivityChangeNotifier.getInstance(context);
            // getInstance has already refreshed an existing instance, so this second update
            // usually finds no change and sends no duplicate SimpleObserver callbacks.
            manager.updateNetworkState();
            for (Observer ob : new ArrayList<>(manager.mObservers)) {
                ob.onNetworkStateChanged(manager.getLastNetworkInfoList());
            }
        }
    }
}
