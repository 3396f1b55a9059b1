package com.browserstack.config;

import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The session of one thread: its driver, its name, and the status to send before quit.
 */
public class TestNgCurrentRemoteWebdriver {
    private final RemoteWebDriver remoteWebDriver;
    private final Integer threadId;
    private final String sessionId;
    private String sessionName;
    private String sessionStatus;
    private final List<String> sessionErrorMessages;

    /**
     * The only constructor: the code injected into RemoteWebDriver calls it with six arguments.
     */
    public TestNgCurrentRemoteWebdriver(RemoteWebDriver remoteWebDriver, Integer threadId, String sessionId,
                                        String sessionName, String sessionStatus, List<String> sessionErrorMessages) {
        this.remoteWebDriver = remoteWebDriver;
        this.threadId = threadId;
        this.sessionId = sessionId;
        this.sessionName = sessionName;
        this.sessionStatus = sessionStatus;
        this.sessionErrorMessages = sessionErrorMessages != null ? sessionErrorMessages : new ArrayList<>();
    }

    public RemoteWebDriver getRemoteWebDriver() {
        return remoteWebDriver;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public void addSessionErrorMessage(String message) {
        sessionErrorMessages.add(message);
    }

    /**
     * Runs just before quit: a recorded status is sent with the collected error messages as its
     * reason. Without a status nothing is sent.
     */
    public void updateStatus() {
        if (sessionStatus != null) {
            UtilityMethods.markSessionStatus(sessionStatus, String.join(", ", sessionErrorMessages), remoteWebDriver);
        }
    }
}
