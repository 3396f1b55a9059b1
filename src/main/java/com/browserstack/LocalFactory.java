package com.browserstack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the local tunnel binary once per JVM and stops it when the JVM exits. The binary is taken
 * from the binarypath option, or else found on the PATH.
 */
public class LocalFactory {
    private static final Logger log = LoggerFactory.getLogger(LocalFactory.class);
    private static final String BINARY_NAME = "BrowserStackLocal";

    private static LocalFactory instance;

    private final Process process;
    private final String localIdentifier;

    private LocalFactory(HashMap<String, String> options) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(options.getOrDefault("binarypath", BINARY_NAME));
        // Each option is handed on as --name value; "true" is a bare flag and "false" is left out.
        for (Map.Entry<String, String> option : options.entrySet()) {
            if (option.getKey().equals("binarypath") || "false".equalsIgnoreCase(option.getValue())) {
                continue;
            }
            command.add("--" + option.getKey());
            if (!"true".equalsIgnoreCase(option.getValue())) {
                command.add(option.getValue());
            }
        }
        this.localIdentifier = options.get("localIdentifier");
        this.process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder printed = new StringBuilder();
        String line;
        while ((line = output.readLine()) != null) {
            printed.append(line).append('\n');
            if (line.contains("Connected")) {
                break;
            }
        }
        if (line == null) {
            process.destroy();
            throw new Exception("BrowserStack Local did not connect: " + printed.toString().trim());
        }
        log.info("BrowserStack Local started: {}", line);
        Thread drain = new Thread(() -> {
            try {
                while (output.readLine() != null) {
                    // the rest of the binary's output is dropped
                }
            } catch (Exception ignored) { }
        });
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
    }

    /**
     * Starts the binary with the options; on failure the error is logged and thrown.
     */
    public static synchronized void createInstance(HashMap<String, String> options) throws Exception {
        if (instance == null) {
            try {
                instance = new LocalFactory(options);
            } catch (Exception e) {
                log.error("Could not start BrowserStack Local - {}", e.getMessage());
                throw e;
            }
        }
    }

    public static LocalFactory getInstance() {
        return instance;
    }

    public String getLocalIdentifier() {
        return localIdentifier;
    }

    private void stop() {
        process.destroy();
        log.debug("BrowserStack Local stopped");
    }
}
