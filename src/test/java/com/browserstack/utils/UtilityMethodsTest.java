/*
 * Tests for version helpers, dependency lookup, the root-capability filter and per-thread report
 * names. The lookup test builds a Surefire-style booter jar in a temporary directory whose
 * manifest Class-Path lists a TestNG and a Selenium jar. It then asks the agent for versions,
 * first through the open JarFile and then by path.
 */
package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.BrowserStackJavaAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilityMethodsTest {
    @TempDir
    Path dir;

    @Test
    void versionNumberIsCutFromTheJarName() {
        // The version is the text between the last hyphen or underscore and .jar:
        // selenium-java-3.141.59.jar gives 3.141.59, lib_2.0.jar gives 2.0, and a name with
        // neither separator gives an empty string.
        assertEquals("3.141.59", UtilityMethods.getVersionNumber("/m2/selenium-java-3.141.59.jar"));
        assertEquals("4.27.0", UtilityMethods.getVersionNumber("lib/selenium-java-4.27.0.jar"));
        assertEquals("2.0", UtilityMethods.getVersionNumber("lib_2.0.jar"));
        assertEquals("", UtilityMethods.getVersionNumber("plain.jar"));
    }

    @Test
    void smallVersionIsAtMostTheBound() {
        // Small means at most the bound: 3.141.59 is below 4.0.0-alpha-1, equal versions count as
        // small, and an empty or null version is never small.
        assertTrue(UtilityMethods.isComparableVersionSmall("3.141.59", "4.0.0-alpha-1"));
        assertTrue(UtilityMethods.isComparableVersionSmall("3.6.0", "3.6.0"));
        assertFalse(UtilityMethods.isComparableVersionSmall("4.27.0", "4.0.0-alpha-1"));
        assertFalse(UtilityMethods.isComparableVersionSmall("", "3.4.0"));
        assertFalse(UtilityMethods.isComparableVersionSmall(null, "3.4.0"));
    }

    @Test
    void versionIsFoundThroughASurefireBooterManifest() throws Exception {
        File booter = dir.resolve("surefirebooter123.jar").toFile();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH,
                "file:/m2/org/testng/testng/7.5.1/testng-7.5.1.jar file:/m2/selenium-java-4.27.0.jar");
        new JarOutputStream(new FileOutputStream(booter), manifest).close();
        try (JarFile jar = new JarFile(booter)) {
            // The name is searched for among the Class-Path entries and the version is cut from
            // the matching entry: selenium-java gives 4.27.0 and the org/testng/ path gives 7.5.1.
            // With no match, the last argument comes back unchanged.
            assertEquals("4.27.0", BrowserStackJavaAgent.extractClassPathJarVersion(jar, "selenium-java", booter.getPath(), ""));
            assertEquals("7.5.1", BrowserStackJavaAgent.extractClassPathJarVersion(jar, "org/testng/", booter.getPath(), ""));
            assertEquals("kept", BrowserStackJavaAgent.extractClassPathJarVersion(jar, "java-client", booter.getPath(), "kept"));
        }
        // Given only the booter's path, the lookup opens the jar itself and reaches the same
        // version.
        assertEquals("4.27.0", BrowserStackJavaAgent.getDependencyJarVersion(booter.getPath(), "selenium-java"));
    }

    @Test
    void onlyW3cAndVendorCapabilitiesStayAtTheRoot() {
        // W3C names and vendor keys with a colon prefix stay at the root, while BrowserStack keys,
        // dotted or plain, do not.
        assertTrue(UtilityMethods.checkIfCapAllowedAtRoot("browserName"));
        assertTrue(UtilityMethods.checkIfCapAllowedAtRoot("goog:chromeOptions"));
        assertTrue(UtilityMethods.checkIfCapAllowedAtRoot("bstack:options"));
        assertFalse(UtilityMethods.checkIfCapAllowedAtRoot("buildName"));
        assertFalse(UtilityMethods.checkIfCapAllowedAtRoot("browserstack.debug"));
    }

    @Test
    void reportFileTakesTheThreadInItsOwnNameOnly() {
        // The expected suffix is a hyphen, the thread id, another hyphen and the thread name.
        String thread = "-" + Thread.currentThread().getId() + "-" + Thread.currentThread().getName();
        // The suffix goes into the file's base name just before its extension and never into the
        // directory. The formatter name, whether html, pretty or json, doesn't change where it
        // goes.
        assertEquals("reports/report" + thread + ".html", UtilityMethods.getUpdatedFileName("reports/report.html", "html"));
        assertEquals("reports/p" + thread + ".txt", UtilityMethods.getUpdatedFileName("reports/p.txt", "pretty"));
        assertEquals("reports/t" + thread + ".txt", UtilityMethods.getUpdatedFileName("reports/t.txt", "pretty"));
        assertEquals("results/s" + thread + ".json", UtilityMethods.getUpdatedFileName("results/s.json", "json"));
    }
}
