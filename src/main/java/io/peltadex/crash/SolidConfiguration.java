package io.peltadex.crash;

import android.content.Intent;

/**
 * Switches of the SDK, handed to SolidClient.init. DEFAUlT holds the defaults below.
 */
public class SolidConfiguration {

    public static final SolidConfiguration DEFAUlT = new SolidConfiguration();

    public boolean useNetworkStateMonitor = true;

    public boolean useDetailNetworkStateMonitor = false;

    /**
     * Started instead of handing the crash on to the previous handler, when set.
     */
    public Intent customCrashNotifyIntent = null;

    public boolean useAnr = false;

    /**
     * Milliseconds the main thread may stay blocked before it counts as an ANR.
     */
    public long anrTimeout = 5000;

    public boolean useVideo = false;

    /**
     * Frames a second of the screen video; must be above 0.
     */
    public int videoFrame = 2;

    /**
     * Milliseconds between two checks of the network and the device.
     */
    public long actionLogWatchInterval = 5000;

    public boolean uploadVideoOnlyWifi = false;
}
