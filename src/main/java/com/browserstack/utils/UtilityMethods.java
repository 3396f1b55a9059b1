/*
 * Static helpers shared by a test agent: logging setup, version parsing from jar names and class
 * paths, and reading settings from system properties or the environment. A group of methods drives
 * a remote browser session by sending JSON commands through JavascriptExecutor, and two Cucumber
 * step listeners use them to name, annotate and set the status of the session bound to the current
 * thread. Report paths are rewritten per thread, and every rewritten name is recorded in one
 * static map shared across threads and guarded by a lock on the class. CI detection reads
 * well-known environment variables and builds a small JSON summary.
 */
package com.browserstack.utils;

import ch.qos.logback.classic.Level;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.Files;

import io.cucumber.plugin.Plugin;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.TestStepFinished;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.json.simple.JSONObject;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilityMethods {
    private static final Logger logger = LoggerFactory.getLogger(com.browserstack.config.BrowserStackConfig.class);

    /**
     * Maps an output type key such as "json" or "html" to report paths; the first entry is the
     * path as configured, and the per-thread variants follow in the order they were made.
     */
    private static HashMap<String, ArrayList<String>> reportersMap = new HashMap<>();
    /**
     * Starts false and changes only through the setter; callers may pass null, which
     * castNullToBoolean turns back into false.
     */
    private static Boolean browserstackEnabled=false;


    public static Boolean getBrowserstackEnabled() {
        return browserstackEnabled;
    }

    public static void setBrowserstackEnabled(Boolean newBrowserstackEnabled) {
        browserstackEnabled = newBrowserstackEnabled;
    }

    public static HashMap<String, ArrayList<String>> getReportersMap() {
        return reportersMap;
    }

    public static void setReportersMap(HashMap<String, ArrayList<String>> newReportersMap) {
        reportersMap = newReportersMap;
    }

    /**
     * Any value other than the four listed, including "info" or a misspelling, selects INFO; a
     * null argument throws NullPointerException from the string switch.
     */
    public static void setLoggingLevel(String loggingLevel) {
        Level level;
        switch (loggingLevel) {
            case "debug":
                level = Level.DEBUG;
                break;
            case "error":
                level = Level.ERROR;
                break;
            case "trace":
                level = Level.TRACE;
                break;
            case "warn":
                level = Level.WARN;
                break;
            default:
                level = Level.INFO;
        }
        // Setting the level on the "com.browserstack" logger also covers every child logger that
        // has no level of its own.
        ch.qos.logback.classic.Logger logger =
                (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.browserstack");
        logger.setLevel(level);
        // This message is printed only when the new level is DEBUG or TRACE.
        logger.debug("Log Level set to {}", logger.getLevel().levelStr);
    }

    /**
     * Returns "" when the name, without its last extension, has no dot. Example:
     * "selenium-java-4.8.1.jar" becomes "selenium-java-4.8.1", then "selenium-java-4" plus ".8.1".
     * The version starts after the last hyphen, so the result is "4" + ".8.1" = "4.8.1".
     */
    public static String getVersionNumber(String jarFilePath) {
        String result = "";
        File jarFile = new File(jarFilePath);
        String jarFileName = jarFile.getName().substring(0, jarFile.getName().lastIndexOf("."));
        if (jarFileName.contains(".")) {
            String tempJarFileString = jarFileName.substring(0, jarFileName.indexOf("."));
            String versionNumberString = jarFileName.substring(jarFileName.indexOf("."));
            // An underscore found later than the last hyphen moves the start instead, so "lib_3.2"
            // gives "3.2".
            int versionNumberSubstringBaseIndex = tempJarFileString.lastIndexOf("-");
            if (tempJarFileString.indexOf("_") > versionNumberSubstringBaseIndex) {
                versionNumberSubstringBaseIndex = tempJarFileString.indexOf("_");
            }
            // jarFileName.indexOf(".") equals the length of tempJarFileString, so this takes
            // everything after the separator up to the first dot.
            String jarVersionString = tempJarFileString.substring(versionNumberSubstringBaseIndex + 1, jarFileName.indexOf("."));
            result = jarVersionString + versionNumberString;
        }
        return result;
    }


    public static Boolean castNullToBoolean(Boolean value) {
        if (value == null) {
            return false;
        }
        return value;
    }

    /**
     * True only when the first version is non-null, not equal to an empty version, and lower than
     * or equal to the second. For example, "4.1" against "4.2" gives true, "4.2" against "4.2"
     * gives true, and "4.3" against "4.2" gives false.
     */
    public static Boolean isComparableVersionSmall(String versionNumber1, String versionNumber2) {
        Boolean result = false;
        if (versionNumber1 != null) {
            ComparableVersion version1 = new ComparableVersion(versionNumber1);
            result = !version1.equals(new ComparableVersion("")) && (version1.compareTo(new ComparableVersion(versionNumber2)) <= 0);
        }
        return result;
    }





    /**
     * SneakyThrows lets the IOException from opening a jar escape without a throws clause, so one
     * unreadable jar ends the whole scan.
     */
    @SneakyThrows
    public static String getJarVersion(String classPath, String dependencyName) {
        String jarVersion = "";

        // Each jar hands the current jarVersion to extractClassPathJarVersion and stores what it
        // returns, so the last jar's call decides the result; entries without a .jar extension are
        // skipped.
        for (final String jarFile : classPath.split(File.pathSeparator)) {
            String extension = Files.getFileExtension(jarFile);
            if (extension.equalsIgnoreCase("jar")) {
                JarFile classJarFile = new JarFile(jarFile);
                jarVersion = BrowserStackJavaAgent.extractClassPathJarVersion(classJarFile, dependencyName, jarFile, jarVersion);
            }
        }
        return jarVersion;
    }

    /**
     * A system property takes priority over an environment variable of the same name; when neither
     * exists the result is "" rather than null.
     */
    public static String getPropertyfromEnvOrSystem(String key) {
        String value = System.getProperty(key);
        Map<String, String> vars = System.getenv();
        String propertyValue = "";
        if (value != null || vars.containsKey(key)) {

            propertyValue = value != null ? value : vars.get(key);
        }
        return propertyValue;
    }

    /**
     * The driver must implement JavascriptExecutor or the cast throws ClassCastException. The
     * command is the text "browserstack_executor: " followed by the JSON object, with the action
     * and its arguments nested inside.
     */
    public static void markSessionName(String sessionName, WebDriver driver) {
        JavascriptExecutor jse = (JavascriptExecutor) driver;
        JSONObject executorObject = new JSONObject();
        JSONObject arguments = new JSONObject();
        arguments.put("name", sessionName);

        executorObject.put("action", "setSessionName");
        executorObject.put("arguments", arguments);
        jse.executeScript(String.format("browserstack_executor: %s", executorObject));
    }

    /**
     * Uses the same command format as markSessionName, with "status" and "reason" as the
     * arguments.
     */
    public static void markSessionStatus(String status, String reason, WebDriver driver) {
        JavascriptExecutor jse = (JavascriptExecutor)driver;
        JSONObject executorObject = new JSONObject();
        JSONObject arguments = new JSONObject();
        arguments.put("status", status);
        arguments.put("reason", reason);

        executorObject.put("action", "setSessionStatus");
        executorObject.put("arguments", arguments);
        jse.executeScript(String.format("browserstack_executor: %s", executorObject));
    }

    /**
     * The level string is passed through as given; the step listeners below use "error" for failed
     * steps and "info" for passed ones.
     */
    public static void annotateTest(String text, String level, WebDriver driver) {
        JavascriptExecutor jse = (JavascriptExecutor)driver;
        JSONObject executorObject = new JSONObject();
        JSONObject arguments = new JSONObject();
        arguments.put("data", text);
        arguments.put("level", level);

        executorObject.put("action", "annotate");
        executorObject.put("arguments", arguments);
        jse.executeScript(String.format("browserstack_executor: %s", executorObject));
    }

    /**
     * Removes "." + outputType wherever it appears in the name, not only at the end; for example,
     * "out/report.json" with "json" gives "report".
     */
    public static String getFileName(String path,String outputType)
    {
        File file = new File(path);
        return  file.getName().replace("." + outputType,"");
    }

    public static String getHostName() {
        String hostname = "";
        try
        {
            hostname = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            logger.error(String.format("Exception in getting hostname - %s.", e));
        }
        return hostname;
    }

    /**
     * On any exception the original path is returned unchanged and nothing is recorded in
     * reportersMap.
     */
    public static String getUpdatedFileName(String path,String outputType)
    {
        String reporterFile = path;
        try
        {

            // The extension is taken from the path itself, not from outputType, so the name is cut
            // correctly even when the key differs from the real extension, as with "pretty".
            String fileName = getFileName(path,FilenameUtils.getExtension(path));
            // For example, "target/report.json" on thread 12 named "main" becomes
            // "target/report-12-main.json". Only the file's own name changes, not the directories or
            // the extension.
            int nameAt = path.length() - new File(path).getName().length();
            reporterFile = path.substring(0, nameAt) + fileName+"-"+Thread.currentThread().getId()+"-"+Thread.currentThread().getName() + path.substring(nameAt + fileName.length());

           // The lock covers both the check and the insert so that two threads can't each create a
           // list for the same key and lose one of them.
           synchronized (UtilityMethods.class) {
               // When a type is first seen, the configured path is stored ahead of the thread's
               // own name, so each list begins with the shared original.
               if (reportersMap.get(outputType) == null) {
                   ArrayList<String> reportersList = new ArrayList<>();
                   reportersList.add(path);
                   reportersMap.put(outputType, reportersList);
               }
               reportersMap.get(outputType).add(reporterFile);
           }
        }
        catch (Exception ignored) { }
        return reporterFile;
    }

    /**
     * True means no exception was thrown; the result of mkdirs is not checked, and an existing
     * path is left as it is.
     */
    public static boolean makePath(String outputPath) {

        try {
            if(!(new File(outputPath)).exists())
                (new File(outputPath)).mkdirs();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The key is added to the caller's jsonObj itself, so the change stays after the call; Jackson
     * then writes the whole object, replacing any earlier content of the file.
     */
    public static void writeJsonObjectToFile(File file, String key, HashMap value, JSONObject jsonObj) throws IOException {
        ObjectMapper om = new ObjectMapper();
        jsonObj.put(key, value);
        om.writeValue(file, jsonObj);
    }


    /**
     * The branches are tried in order and the first match wins, so a host that sets the Jenkins
     * variables is reported as Jenkins even if other CI variables are also present. If nothing
     * matches, the object is empty.
     */
    public static JSONObject getCiInfo() {
        JSONObject ciInfoJsonObject = new JSONObject();
        Map<String, String> currentEnv = System.getenv();
        // Either JENKINS_URL or JENKINS_HOME is enough, but only when it is non-empty.
        if ((currentEnv.get("JENKINS_URL") != null
                && currentEnv.get("JENKINS_URL").getClass().getSimpleName().equals("String")
                && currentEnv.get("JENKINS_URL").length() > 0)
                || (currentEnv.get("JENKINS_HOME") != null
                && currentEnv.get("JENKINS_HOME").getClass().getSimpleName().equals("String")
                && currentEnv.get("JENKINS_HOME").length() > 0)) {
            ciInfoJsonObject.put("name", "Jenkins");
            ciInfoJsonObject.put("build_url", currentEnv.get("BUILD_URL"));
            ciInfoJsonObject.put("job_name", currentEnv.get("JOB_NAME"));
            ciInfoJsonObject.put("build_number", currentEnv.get("BUILD_NUMBER"));
        } else if ((currentEnv.get("CI") != null
                && currentEnv.get("CI").equals("true")
                && currentEnv.get("CIRCLECI") != null
                && currentEnv.get("CIRCLECI").equals("true"))) {
            ciInfoJsonObject.put("name", "CircleCI");
            ciInfoJsonObject.put("build_url", currentEnv.get("CIRCLE_BUILD_URL"));
            ciInfoJsonObject.put("job_name", currentEnv.get("CIRCLE_JOB"));
            ciInfoJsonObject.put("build_number", currentEnv.get("CIRCLE_BUILD_NUM"));
        } else if ((currentEnv.get("CI") != null
                && currentEnv.get("CI").equals("true")
                && currentEnv.get("TRAVIS") != null
                && currentEnv.get("TRAVIS").equals("true"))) {
            ciInfoJsonObject.put("name", "Travis CI");
            ciInfoJsonObject.put("build_url", currentEnv.get("TRAVIS_BUILD_WEB_URL"));
            ciInfoJsonObject.put("job_name", currentEnv.get("TRAVIS_JOB_NAME"));
            ciInfoJsonObject.put("build_number", currentEnv.get("TRAVIS_BUILD_NUMBER"));
        } else if ((currentEnv.get("CI") != null
                && currentEnv.get("CI").equals("true")
                && currentEnv.get("CI_NAME") != null
                && currentEnv.get("CI_NAME").equals("codeship"))) {
            ciInfoJsonObject.put("name", "Codeship");
            // These keys are still written with null values so that the object has the same keys
            // as the other branches.
            ciInfoJsonObject.put("build_url", null);
            ciInfoJsonObject.put("job_name", null);
            ciInfoJsonObject.put("build_number", null);
        } else if (currentEnv.get("BITBUCKET_BRANCH") != null
                && currentEnv.get("BITBUCKET_COMMIT") != null) {
            ciInfoJsonObject.put("name", "Bitbucket");
            ciInfoJsonObject.put("build_url", currentEnv.get("BITBUCKET_GIT_HTTP_ORIGIN"));
            ciInfoJsonObject.put("job_name", null);
            ciInfoJsonObject.put("build_number", currentEnv.get("BITBUCKET_BUILD_NUMBER"));
        } else if ((currentEnv.get("CI") != null
                && currentEnv.get("CI").equals("true")
                && currentEnv.get("DRONE") != null
                && currentEnv.get("DRONE").equals("true"))) {
            ciInfoJsonObject.put("name", "Drone");
            ciInfoJsonObject.put("build_url", currentEnv.get("DRONE_BUILD_LINK"));
            ciInfoJsonObject.put("job_name", null);
            ciInfoJsonObject.put("build_number", currentEnv.get("DRONE_BUILD_NUMBER"));
        } else if ((currentEnv.get("CI") != null
                && currentEnv.get("CI").equals("true")
                && currentEnv.get("SEMAPHORE") != null
                && currentEnv.get("SEMAPHORE").equals("true"))) {
            ciInfoJsonObject.put("name", "Semaphore");
            ciInfoJsonObject.put("build_url", currentEnv.get("SEMAPHORE_ORGANIZATION_URL"));
            ciInfoJsonObject.put("job_name", currentEnv.get("SEMAPHORE_JOB_NAME"));
            ciInfoJsonObject.put("build_number", currentEnv.get("SEMAPHORE_JOB_ID"));
        } else if (((currentEnv.get("CI") != null
                && currentEnv.get("CI").equals("true")
                && currentEnv.get("GITLAB_CI") != null
                && currentEnv.get("GITLAB_CI").equals("true")))) {
            ciInfoJsonObject.put("name", "GitLab");
            ciInfoJsonObject.put("build_url", currentEnv.get("CI_JOB_URL"));
            ciInfoJsonObject.put("job_name", currentEnv.get("CI_JOB_NAME"));
            ciInfoJsonObject.put("build_number", currentEnv.get("CI_JOB_ID"));
        } else if ((currentEnv.get("CI") != null
                && currentEnv.get("CI").equals("true")
                && currentEnv.get("BUILDKITE") != null
                && currentEnv.get("BUILDKITE").equals("true"))) {
            ciInfoJsonObject.put("name", "Buildkite");
            ciInfoJsonObject.put("build_url", currentEnv.get("BUILDKITE_BUILD_URL"));
            // Falls back to the pipeline name when BUILDKITE_LABEL is absent.
            ciInfoJsonObject.put("job_name", currentEnv.get("BUILDKITE_LABEL") != null ? currentEnv.get("BUILDKITE_LABEL") : currentEnv.get("BUILDKITE_PIPELINE_NAME"));
            ciInfoJsonObject.put("build_number", currentEnv.get("BUILDKITE_BUILD_NUMBER"));
        } else if ((currentEnv.get("TF_BUILD") != null
                && currentEnv.get("TF_BUILD").equals("True"))) {
            ciInfoJsonObject.put("name", "Visual Studio Team Services");
            // The build URL is the server URI and the project id joined with no separator.
            ciInfoJsonObject.put("build_url", currentEnv.get("SYSTEM_TEAMFOUNDATIONSERVERURI") + currentEnv.get("SYSTEM_TEAMPROJECTID")
            );
            ciInfoJsonObject.put("job_name", currentEnv.get("SYSTEM_DEFINITIONID"));
            ciInfoJsonObject.put("build_number", currentEnv.get("BUILD_BUILDID"));
        }
        return ciInfoJsonObject;
    }

    /**
     * Any name with a prefix of word characters or hyphens followed by a colon is accepted, such
     * as "goog:chromeOptions"; a plain name such as "browserName" is accepted only if it is in the
     * allowed list.
     */
    public static Boolean checkIfCapAllowedAtRoot(String cap) {
        String regex = "^[\\w-]+:.*$";

        return Pattern.matches(regex, cap) || Arrays.asList(Constants.SELENIUM_W3C_ALLOWED_CAPS).contains(cap);
    }

    /**
     * The plugin's simple class name, compared without regard to case, chooses the reportersMap
     * key. A null argument or an unknown formatter returns the path unchanged, and nothing is
     * recorded.
     */
    public static String updateReporterFile(Class<? extends Plugin> pluginType, String reporterFile)
    {
        if(reporterFile != null && pluginType != null) {
            if (pluginType.getSimpleName().equalsIgnoreCase("JsonFormatter")) {
                return getUpdatedFileName(reporterFile, "json");
            }
            else if(pluginType.getSimpleName().equalsIgnoreCase("PrettyFormatter"))
            {
                return getUpdatedFileName(reporterFile, "pretty");
            }
            else if(pluginType.getSimpleName().equalsIgnoreCase("HtmlFormatter"))
            {
                return getUpdatedFileName(reporterFile, "html");
            }
            else if(pluginType.getSimpleName().equalsIgnoreCase("RerunFormatter"))
            {
                return getUpdatedFileName(reporterFile, "rerun");
            }
            else if(pluginType.getSimpleName().equalsIgnoreCase("MessageFormatter"))
            {
                return getUpdatedFileName(reporterFile, "message");
            }
        }
        return reporterFile;
    }

    /**
     * Any exception, including a missing driver map, is ignored so that a failure here can't stop
     * the Cucumber run.
     */
    public static void testStepStartedListener(String testStepMessage)
    {
        try
        {
            // Drivers are looked up by the current thread id cast to int, so this works only on
            // the thread that registered the driver.
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int)Thread.currentThread().getId());
            // A session is named only while its session name is still null, so the first step that
            // runs names it and later steps leave it alone.
            if(testNgCurrentRemoteWebdriver !=null && testNgCurrentRemoteWebdriver.getSessionName() ==null && testNgCurrentRemoteWebdriver.getRemoteWebDriver() !=null) {
                RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();
                if(remoteWebDriver == null)
                    return;
                if (BrowserStackConfig.getInstance().shouldPatch())
                {
                    UtilityMethods.markSessionName(testStepMessage, remoteWebDriver);
                    // The name is recorded only after the remote call succeeds; if that call
                    // throws, the next step tries again.
                    testNgCurrentRemoteWebdriver.setSessionName(testStepMessage);
                }
            }
        }
        catch (Exception ignored){ }
    }


    /**
     * A failed step annotates an error, records its message and marks the session failed. A passed
     * step annotates info and sets "passed" only when no status exists yet, so one failure is
     * never overwritten by a later pass. Other statuses change nothing.
     */
    public static void testStepFinishedListener(TestStepFinished event)
    {
        // When no driver map exists, the event is ignored.
        if(BrowserStackDriverMap.getBrowserStackDriverMap() != null) {
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int) Thread.currentThread().getId());
            if (testNgCurrentRemoteWebdriver != null && event.getTestStep() instanceof PickleStepTestStep) {
                RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();
                PickleStepTestStep testStep = (PickleStepTestStep) event.getTestStep();

                try {
                    if (event.getResult().getStatus().
                            toString().
                            equals("FAILED") && remoteWebDriver != null && testStep != null) {
                        String message = event.getResult().getError().getMessage().replaceAll("\n", " ");
                        String error = testStep.getStep().getText() + " - " + message;
                        if (BrowserStackConfig.getInstance().shouldPatch()) {
                            UtilityMethods.annotateTest(error, "error", remoteWebDriver
                            );
                        }
                        // The error message and the failed status are recorded even when
                        // shouldPatch is false; only the remote annotation depends on it.
                        testNgCurrentRemoteWebdriver.addSessionErrorMessage(message);
                        testNgCurrentRemoteWebdriver.setSessionStatus("failed");
                    } else if (event.getResult().getStatus()
                            .toString().equals("PASSED") && remoteWebDriver != null && testStep != null) {
                        String passedTestStep = testStep.getStep().getText() + " - " + "Passed";
                        if (BrowserStackConfig.getInstance().shouldPatch()) {
                            UtilityMethods.annotateTest(passedTestStep, "info", remoteWebDriver
                            );
                        }
                        // A status already set, such as "failed" from an earlier step, is kept.
                        if (testNgCurrentRemoteWebdriver.getSessionStatus() == null) {
                            testNgCurrentRemoteWebdriver.setSessionStatus("passed");
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

}
