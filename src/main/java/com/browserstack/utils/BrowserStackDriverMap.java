/*
 * Keeps two static maps keyed by thread id, one holding each thread's driver and one its session
 * record. Both are ConcurrentHashMaps, so any thread may add or read, a second add for the same id
 * replaces the first, and a null key or value throws NullPointerException.
 */
package com.browserstack.utils;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The drivers and session records of each thread, keyed by the thread id.
 */
public class BrowserStackDriverMap {
    private static final Map<Integer, RemoteWebDriver> browserStackDriverMap = new ConcurrentHashMap<>();
    private static final Map<Integer, TestNgCurrentRemoteWebdriver> testNgCurrentRemoteWebdriverHashMap = new ConcurrentHashMap<>();

    /**
     * Returns the live map, not a copy, so callers can remove or replace entries directly.
     */
    public static Map<Integer, RemoteWebDriver> getBrowserStackDriverMap() {
        return browserStackDriverMap;
    }

    public static void addToBrowserStackDriverMap(Integer threadId, RemoteWebDriver driver) {
        browserStackDriverMap.put(threadId, driver);
    }

    public static Map<Integer, TestNgCurrentRemoteWebdriver> getTestNgCurrentRemoteWebdriverHashMap() {
        return testNgCurrentRemoteWebdriverHashMap;
    }

    public static void addToTestNgCurrentRemoteWebdriverHashMap(Integer threadId, TestNgCurrentRemoteWebdriver session) {
        testNgCurrentRemoteWebdriverHashMap.put(threadId, session);
    }
}
