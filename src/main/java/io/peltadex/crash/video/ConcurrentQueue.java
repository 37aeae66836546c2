package io.peltadex.crash.video;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * First in, first out; pop waits for an item.
 */
public class ConcurrentQueue<T> {

    private final LinkedBlockingQueue<T> mItems = new LinkedBlockingQueue<>();

    public void push(T item) {
        mItems.add(item);
    }

    public T pop() throws InterruptedException {
        return mItems.take();
    }
}
