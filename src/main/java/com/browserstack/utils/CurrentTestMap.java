package com.browserstack.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The test-run id of the test running on each thread, and of the last one that finished there.
 */
public class CurrentTestMap {
    private static final Map<Integer, String> currentTestMap = new ConcurrentHashMap<>();
    private static final Map<Integer, String> lastTestMap = new ConcurrentHashMap<>();

    public static Map<Integer, String> getCurrentTestMap() {
        return currentTestMap;
    }

    public static Map<Integer, String> getLastTestMap() {
        return lastTestMap;
    }

    /**
     * The thread's current id, if any, becomes its last one.
     */
    public static void removeFromCurrentTestMap(Integer threadId) {
        String testRunId = currentTestMap.remove(threadId);
        if (testRunId != null) {
            lastTestMap.put(threadId, testRunId);
        }
    }
}
