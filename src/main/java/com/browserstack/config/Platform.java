/*
 * Holds one platform entry as plain fields filled through its setters, plus a free-form
 * capabilities map. setPlatformString derives a single space-separated label from the five
 * descriptive fields and stores it; nothing else writes that label.
 */
package com.browserstack.config;

import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One entry of the platforms list in browserstack.yml.
 */
public class Platform {
    private String os;
    private String osVersion;
    private String browser;
    private String browserVersion;
    private String device;
    /**
     * Only setPlatformString writes this, and the setters do not refresh it, so it reflects the
     * fields as they were at that call.
     */
    private String platformString;
    /**
     * The setter stores the caller's map itself, so later changes to that map show through
     * getCapabilities.
     */
    private HashMap<String, Object> capabilities;

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getBrowserVersion() {
        return browserVersion;
    }

    public void setBrowserVersion(String browserVersion) {
        this.browserVersion = browserVersion;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public HashMap<String, Object> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(HashMap<String, Object> capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Joins the fields that are set, for example "Windows 11 chrome latest".
     */
    public void setPlatformString() {
        // Null fields are skipped: os "Windows", browser "chrome" and the rest null give "Windows
        // chrome"; all five null give an empty string.
        this.platformString = Stream.of(os, osVersion, browser, browserVersion, device)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" "));
    }
}
