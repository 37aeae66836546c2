package io.peltadex.crash.utils;

import io.peltadex.crash.entities.HttpTransaction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds a transaction under its request's identifier between the HTTP stack and the network
 * that completes it.
 */
public class HttpInstantCache {

    private static final Map<String, HttpTransaction> sTransactions = new ConcurrentHashMap<>();

    public static void setTransaction(String id, HttpTransaction transaction) {
        sTransactions.put(id, transaction);
    }

    public static HttpTransaction popTransaction(String id) {
        return sTransactions.remove(id);
    }
}
