/*
 * Buffers events in one list that also serves as its lock, and sends them in a single POST as a
 * JSON array. Events arrive through pushToBatch, which parses each string and appends it; a push
 * that brings the list to the size limit sends at once on the caller's thread. A daemon scheduler
 * also sends every two seconds, and a shutdown hook sends what is left when the JVM exits. Each
 * send copies and clears the list under the lock and makes the HTTP call outside it, so pushes are
 * not held up by the network.
 */
package com.browserstack.utils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

/**
 * Collects observability events and sends them as one JSON array to the collector's batch
 * endpoint: when the batch is full, every few seconds, and once more when the JVM exits.
 */
public class RequestBatcher {
    /**
     * Checked after each push: with 999 queued, a pushed array of 5 events reaches 1004, and all
     * 1004 go out in one request.
     */
    private static final int BATCH_SIZE = 1000;
    private static final long INTERVAL_SECONDS = 2;
    private static final String BATCH_URL = "https://collector-observability.browserstack.com/api/v1/batch";

    private static RequestBatcher instance;

    private final String authHeader;
    private final OkHttpClient client;
    private final List<Object> batch = new ArrayList<>();

    private RequestBatcher(String authHeader, OkHttpClient client) {
        this.authHeader = authHeader;
        this.client = client;
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "browserstack-request-batcher");
            thread.setDaemon(true);
            return thread;
        });
        // scheduleWithFixedDelay counts the two seconds from the end of the previous send, so a
        // slow request stretches the gap between sends.
        scheduler.scheduleWithFixedDelay(this::sendBatch, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
        // The scheduler's thread is a daemon and does not keep the JVM alive, so this hook is what
        // sends the events still queued at exit.
        Runtime.getRuntime().addShutdownHook(new Thread(this::sendBatch));
    }

    /**
     * Synchronized so only one instance is made; the first caller's header and client are kept and
     * later arguments are ignored.
     */
    public static synchronized RequestBatcher checkAndGetInstance(String authHeader, OkHttpClient client) {
        if (instance == null) {
            instance = new RequestBatcher(authHeader, client);
        }
        return instance;
    }

    /**
     * Takes one event, or a JSON array of events.
     */
    public void pushToBatch(String event) {
        boolean full;
        synchronized (batch) {
            try {
                Object parsed = new JSONParser().parse(event);
                // json-simple's JSONArray is a List, so a pushed array adds its elements one by
                // one rather than as one nested event.
                if (parsed instanceof List) {
                    batch.addAll((List<?>) parsed);
                } else {
                    batch.add(parsed);
                }
            } catch (Exception e) {
                // A string that does not parse is dropped and only logged at debug level; the size
                // check below still runs.
                LogReportingAPI.observabilityDebug("[" + Instant.now() + "][ OBSERVABILITY ] Event not batched, it is no JSON : " + e, false);
            }
            // The decision is taken under the lock but the send happens after leaving it, so
            // sendBatch can take the same lock itself.
            full = batch.size() >= BATCH_SIZE;
        }
        if (full) {
            sendBatch();
        }
    }

    private void sendBatch() {
        JSONArray events = new JSONArray();
        // Copy and clear happen together under the lock, so an event goes into at most one request
        // even when a timed send and a size-triggered send overlap.
        synchronized (batch) {
            if (batch.isEmpty()) {
                // With nothing queued no request is made, so idle timer ticks cost no network
                // call.
                return;
            }
            events.addAll(batch);
            batch.clear();
        }
        Request request = new Request.Builder()
                .url(BATCH_URL)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), events.toJSONString()))
                .addHeader("Content-Type", "application/json")
                .addHeader("X-BSTACK-TESTOPS", "true")
                .addHeader("Authorization", authHeader)
                .addHeader("Accept", "application/json")
                .build();
        // try-with-resources closes the response; on any status code or exception the events are
        // not put back, and the outcome is only logged.
        try (Response response = client.newCall(request).execute()) {
            LogReportingAPI.observabilityDebug("[" + Instant.now() + "][ OBSERVABILITY ] Batch of " + events.size() + " events sent: " + response.code(), false);
        } catch (Exception e) {
            LogReportingAPI.observabilityDebug("[" + Instant.now() + "][ OBSERVABILITY ] EXCEPTION IN BATCH REQUEST TO TEST OBSERVABILITY : " + e, false);
        }
    }
}
