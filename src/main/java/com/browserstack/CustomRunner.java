/*
 * Starts one child JVM for one platform and turns its outcome into the parent's exit code. The
 * constructor only stores the child's command and the values it needs, and run() does all the
 * work. run() builds a process that shares this JVM's console, puts the platform index and any
 * non-null local identifier, build identifier and app URL into the child's environment, then
 * blocks until the child ends. A non-zero exit code, or any exception while starting or waiting,
 * is handed to the BrowserStackConfig singleton, which is the only state shared with other
 * runners.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the program again as a child JVM for one platform, and records a failing exit code so that
 * the parent exits with it.
 */
public class CustomRunner implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(CustomRunner.class);

    /**
     * The child's whole command line, java binary first, handed to ProcessBuilder as it is.
     */
    private final String[] processCommandLine;
    /**
     * Always put into the child's environment; the ProcessBuilder environment map rejects null
     * values, so a null index ends in the catch below and records exit code 1.
     */
    private final String platformIndex;
    private final String localIdentifier;
    private final String buildIdentifier;
    private final String appUrl;

    public CustomRunner(String[] processCommandLine, String platformIndex, String localIdentifier, String buildIdentifier, String appUrl) {
        this.processCommandLine = processCommandLine;
        this.platformIndex = platformIndex;
        this.localIdentifier = localIdentifier;
        this.buildIdentifier = buildIdentifier;
        this.appUrl = appUrl;
    }

    @Override
    public void run() {
        try {
            // inheritIO sends the child's output straight to this JVM's console, so no stream has
            // to be read here to keep the child from stalling.
            ProcessBuilder processBuilder = new ProcessBuilder(processCommandLine).inheritIO();
            // The child reads these by name, from its environment.
            Map<String, String> environment = processBuilder.environment();
            environment.put("platformIndex", platformIndex);
            putIfNotNull(environment, "localIdentifier", localIdentifier);
            putIfNotNull(environment, "buildIdentifier", buildIdentifier);
            putIfNotNull(environment, "appUrl", appUrl);
            // waitFor blocks the calling thread until the child exits, so platforms only run at
            // the same time if each runner has its own thread.
            int exitCode = processBuilder.start().waitFor();
            log.debug("Process for platform {} ended with exit code {}", platformIndex, exitCode);
            // A zero exit leaves the recorded code alone, so a passing platform does not clear a
            // failure recorded by another one.
            if (exitCode != 0) {
                BrowserStackConfig.getInstance().setExitCode(exitCode);
            }
        } catch (Exception e) {
            log.error("Process for platform {} failed - {}", platformIndex, e.toString());
            BrowserStackConfig.getInstance().setExitCode(1);
        }
    }

    /**
     * Optional values are left out instead of put as null, which the environment map would reject;
     * the child then finds no variable of that name at all.
     */
    private static void putIfNotNull(Map<String, String> environment, String name, String value) {
        if (value != null) {
            environment.put(name, value);
        }
    }
}
