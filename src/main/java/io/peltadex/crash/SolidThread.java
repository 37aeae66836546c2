package io.peltadex.crash;

/**
 * Base class of the SDK's worker threads, so each of them carries a name.
 */
public class SolidThread extends Thread {

    public SolidThread(String name) {
        super(name);
    }

    public SolidThread(Runnable runnable, String name) {
        super(runnable, name);
    }
}
