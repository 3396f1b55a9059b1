/*
 * Checks how BrowserStackConfig reads browserstack.yml. Each test writes the file into a temporary
 * directory that serves as both working and home directory, clears the singleton and loads afresh.
 * The config reads system properties and also sets some of them, so every test saves all
 * properties first and restores them afterwards. The cases cover known keys, placeholders, the
 * build-name counter cache, app options, proxy URLs and unreadable files.
 */
package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserStackConfigTest {
    @TempDir
    Path dir;
    Properties saved;

    @BeforeEach
    void setUp() {
        // A clone is kept because the tests add BROWSERSTACK_* and proxy properties that must not
        // leak into later tests; System.setProperties puts the copy back.
        saved = (Properties) System.getProperties().clone();
        // The YAML file and the .browserstack build-name cache are both read and written under
        // this temporary directory.
        System.setProperty("user.dir", dir.toString());
        System.setProperty("user.home", dir.toString());
        UtilityMethods.setBrowserstackEnabled(true);
    }

    @AfterEach
    void tearDown() {
        System.setProperties(saved);
    }

    /**
     * Clears the private static instance by reflection so that getInstance parses the newly
     * written file instead of returning an earlier config.
     */
    BrowserStackConfig load(String yaml) throws Exception {
        Files.write(dir.resolve("browserstack.yml"), yaml.getBytes(StandardCharsets.UTF_8));
        Field instance = BrowserStackConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return BrowserStackConfig.getInstance();
    }

    @Test
    void readsEveryKnownKeyAndKeepsTheRestAsCapabilities() throws Exception {
        // Known keys go to their getters and the rest stay as capabilities. CUSTOM_TAG_1 becomes
        // an observability tag while CUSTOM_TAG_X is dropped, and framework junit reads back as
        // junit5.
        BrowserStackConfig config = load("userName: alice\naccessKey: key1\nlocal: true\nlocalOptions:\n  forceLocal: true\n"
                + "useW3C: false\nplatforms:\n  - os: Windows\n    osVersion: 11\n    browserName: chrome\n    deviceName: pixel\n"
                + "parallelsPerPlatform: 3\nframework: junit\nbuildIdentifier: fixed\ntestObservability: false\n"
                + "browserstackAutomation: false\nCUSTOM_TAG_1: nightly\nCUSTOM_TAG_X: dropped\nlogLevel: debug\nprojectName: p1\n");
        assertEquals("alice", config.getUserName());
        assertEquals("key1", config.getAccessKey());
        assertTrue(config.getBrowserstackLocal());
        // forceLocal is returned under the key force-local, and a local identifier is generated
        // even though none was given.
        assertEquals("true", config.getBrowserStackLocalOptions().get("force-local"));
        assertTrue(config.getBrowserStackLocalOptions().get("localIdentifier").length() > 0);
        assertFalse(config.getUseW3C());
        Platform platform = config.getPlatforms().get(0);
        assertEquals("Windows", platform.getOs());
        assertEquals("11", platform.getOsVersion());
        assertEquals("chrome", platform.getBrowser());
        assertEquals("pixel", platform.getCapabilities().get("deviceName"));
        assertEquals(3, config.getNumberOfParallels());
        assertEquals("junit5", config.getFramework());
        assertFalse(config.isTestOpsSession());
        // browserstackAutomation: false reads back through shouldPatch.
        assertFalse(config.shouldPatch());
        assertEquals("nightly", config.getObservabilityCustomTags().get(0));
        assertEquals("debug", config.getLogLevel());
        assertEquals("p1", config.getCapabilities().get("projectName"));
        assertFalse(config.getCapabilities().containsKey("CUSTOM_TAG_X"));
        assertFalse(config.getCapabilities().containsKey("userName"));
    }

    @Test
    void placeholdersTakeTheEnvironmentOrSystemValues() throws Exception {
        System.setProperty("BROWSERSTACK_USERNAME", "bob");
        System.setProperty("BROWSERSTACK_ACCESS_KEY", "key2");
        System.setProperty("BROWSERSTACK_LOCAL", "true");
        System.setProperty("BROWSERSTACK_LOCAL_IDENTIFIER", "tunnel-7");
        // YOUR_USERNAME and the literal BROWSERSTACK_ACCESS_KEY are placeholders, replaced by the
        // matching properties; the local flag and identifier also come from properties, though the
        // file sets neither.
        BrowserStackConfig config = load("userName: YOUR_USERNAME\naccessKey: BROWSERSTACK_ACCESS_KEY\n");
        assertEquals("bob", config.getUserName());
        assertEquals("key2", config.getAccessKey());
        assertTrue(config.getBrowserstackLocal());
        assertEquals("tunnel-7", config.getBrowserStackLocalOptions().get("localIdentifier"));
    }

    @Test
    void buildIdentifierCountsPerBuildNameAndExpandsTheDate() throws Exception {
        // Each load of the same buildName raises its counter, so b1 gives 1 and then 2, while a
        // new name starts at 1. The counts persist in the JSON cache.
        assertEquals("1", load("buildName: b1\n").getBuildIdentifier());
        assertEquals("2", load("buildName: b1\n").getBuildIdentifier());
        assertEquals("1", load("buildName: other\n").getBuildIdentifier());
        assertTrue(new String(Files.readAllBytes(dir.resolve(".browserstack/.build-name-cache.json")), StandardCharsets.UTF_8)
                .contains("\"b1\":{\"identifier\":2}"));
        // On this third b1 load, ${BUILD_NUMBER} becomes 3 and ${DATE_TIME} becomes text shaped
        // like two digits, a three-letter word and hh:mm.
        assertTrue(load("buildName: b1\nbuildIdentifier: '#${BUILD_NUMBER}-${DATE_TIME}'\n").getBuildIdentifier()
                .matches("#3-\\d\\d-\\w{3}-\\d\\d:\\d\\d"));
        // A buildIdentifier system property overrides the counter.
        System.setProperty("buildIdentifier", "from-parent");
        assertEquals("from-parent", load("buildName: b1\n").getBuildIdentifier());
        // With this property set, the build name comes from it instead of the file, and the
        // identifier reads back as the text null.
        System.setProperty("BROWSERSTACK_BUILD_NAME", "env-build");
        BrowserStackConfig config = load("buildName: b1\n");
        assertEquals("env-build", config.getCapabilities().get("buildName"));
        assertEquals("null", config.getBuildIdentifier());
    }

    @Test
    void appStringOrObjectBecomesTheAppOption() throws Exception {
        // A string app passes through unchanged. An object with path gives that path as app,
        // records path under appIdentifier and keeps extra keys, and shareable_id alone becomes
        // the app.
        assertEquals("bs://abc", load("app: bs://abc\n").getAppOptions().get("app"));
        BrowserStackConfig config = load("app:\n  path: ./a.apk\n  custom_id: mine\n");
        assertEquals("./a.apk", config.getAppOptions().get("app"));
        assertEquals("path", config.getAppOptions().get("appIdentifier"));
        assertEquals("mine", config.getAppOptions().get("custom_id"));
        assertEquals("shared", load("app:\n  shareable_id: shared\n").getAppOptions().get("app"));
    }

    @Test
    void proxyUrlSetsTheJvmProxyProperties() throws Exception {
        // The user part splits at its first colon and the host starts after the last @, so the
        // password p@ss survives. Host, port, user and password go to the https.proxy* properties.
        load("httpsProxy: https://user:p@ss@proxy.example:3128\n");
        assertEquals("proxy.example", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("https.proxyPort"));
        assertEquals("user", System.getProperty("https.proxyUser"));
        assertEquals("p@ss", System.getProperty("https.proxyPassword"));
        // A URL without user info sets only host and port.
        load("httpProxy: http://plain:8080\n");
        assertEquals("plain", System.getProperty("http.proxyHost"));
        assertNull(System.getProperty("http.proxyUser"));
    }

    @Test
    void malformedOrEmptyFileLeavesTheDefaults() throws Exception {
        // Empty text, a top-level list and broken YAML all leave no user name, no capabilities and
        // useW3C true.
        for (String yaml : new String[] {"", "- just\n- a list\n", "userName: [unclosed\n"}) {
            BrowserStackConfig config = load(yaml);
            assertNull(config.getUserName());
            assertTrue(config.getCapabilities().isEmpty());
            assertTrue(config.getUseW3C());
        }
    }
}
