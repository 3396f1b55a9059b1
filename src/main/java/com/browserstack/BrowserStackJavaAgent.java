/*
 * Prepares a BrowserStack test run from inside the JVM, whether the agent is loaded at start-up or
 * attached later. install scans the class path jars and appends each one to the system class
 * loader search. While scanning, it reads the Selenium and Appium versions from jar names or from
 * a surefire booter manifest. It then loads the shared config, which may upload an app and start
 * BrowserStack Local. When patching is on, it sets parallel-execution properties, may spawn one
 * child runner per platform and exit, and may announce the build to the observability API. Once
 * all of that succeeds, it registers a DriverServiceTransformer built from the same config.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserStackJavaAgent {
    private static final Logger log = LoggerFactory.getLogger(BrowserStackJavaAgent.class);
    /**
     * Logged at debug level by loadConfig and embedded in the browserstackSDK capability by
     * addBrowserstackCaps.
     */
    private static final String agentVersion = Constants.JAVAAGENT_VERSION;

    /**
     * The JVM calls this before main when started with the agent option; agentArgs is ignored and
     * all setup comes from install.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        install(inst);
    }

    /**
     * Method Name: agentmain()
     *  Entry point when the agent is attached to a running JVM.
     */
    public static void agentmain(String agentArgs, Instrumentation inst) {
        install(inst);
    }

    /**
     * Loads the config and registers the driver service transformer.
     *
     * @param inst
     */
    private static void install(Instrumentation inst) {
        // Any exception during setup, or Selenium missing from the class path, is logged and
        // swallowed so the host JVM keeps going; in that case no transformer is registered.
        try {
            BrowserStackConfig browserStackConfig = null;
            // mark BrowserStack as enabled
            UtilityMethods.setBrowserstackEnabled(true);
            String classPath = JavaProperties.getClassPath();
            // Runs before loadConfig, so every class path jar is already on the system class
            // loader search. When several entries match "selenium-java", the last one seen decides
            // the version.
            String seleniumVersion = appendJarsAndGetSeleniumVersion(classPath, inst);
            // Matches jars whose path contains "java-client"; the result is an empty string when
            // none match.
            String appiumVersion = getDependencyJarVersion(classPath, "java-client");
            browserStackConfig = loadConfig();
            browserStackConfig.setSeleniumVersion(seleniumVersion);
            browserStackConfig.setAppiumVersion(appiumVersion);
            // Runs after both versions are stored and before any patching, so the hostname and SDK
            // capabilities are present for everything that follows.
            addBrowserstackCaps(browserStackConfig);
            // W3C mode is turned off when the Selenium version compares below 3.4.0 according to
            // isComparableVersionSmall.
            if(UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.4.0")) {
                browserStackConfig.setUseW3C(false);
            }
            // The two calls split work by platformIndex. The thread-count step acts only when
            // platformIndex is non-empty (a child run), and runParallelProcesses acts only when it
            // is absent (the parent).
            if (browserStackConfig != null && browserStackConfig.shouldPatch()) {
                setParallelThreadCountForGenericSDK(browserStackConfig);
                runParallelProcesses(browserStackConfig);
            }
            if(browserStackConfig != null && browserStackConfig.isTestOpsSession()) {
                launchTestOpsSession(browserStackConfig);
            }
            // Registered last, so a failure anywhere above leaves the JVM without the transformer;
            // only classes loaded after this call pass through it.
            DriverServiceTransformer driverServiceTransformer = new DriverServiceTransformer();
            driverServiceTransformer.init(browserStackConfig);
            inst.addTransformer(driverServiceTransformer);
        } catch (Exception | NoClassDefFoundError e) {
            log.error(String.format("Something went wrong - %s", e));
        }
    }

    /**
     * Only a child process with more than one parallel per platform is affected. For example,
     * platformIndex "0" with 3 parallels sets JUnit fixed parallelism and max pool size to 3.
     * Classes then run concurrently while methods of one class share a thread, and Cucumber gets
     * parallelism 3 with features in same_thread mode.
     */
    private static void setParallelThreadCountForGenericSDK(BrowserStackConfig browserStackConfig) {
        String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
        Integer numberOfParallels = browserStackConfig.getNumberOfParallels();
        synchronized (BrowserStackJavaAgent.class) {
            // A null numberOfParallels or a value of 1 leaves every property untouched, and so
            // does an empty platformIndex.
            if (! (platformIndex.isEmpty() || numberOfParallels == null) &&
                numberOfParallels > 1) {
                System.setProperty("junit.jupiter.execution.parallel.enabled", "true");
                System.setProperty("junit.jupiter.execution.parallel.config.strategy", "fixed");
                System.setProperty("junit.jupiter.execution.parallel.config.fixed.parallelism", numberOfParallels.toString());
                System.setProperty("junit.jupiter.execution.parallel.mode.default", "same_thread");
                System.setProperty("junit.jupiter.execution.parallel.mode.classes.default", "concurrent");
                System.setProperty("junit.jupiter.execution.parallel.config.fixed.max-pool-size",numberOfParallels.toString());
                System.setProperty("cucumber.execution.parallel.enabled", "true");
                System.setProperty("cucumber.execution.parallel.config.strategy", "fixed");
                System.setProperty("cucumber.execution.parallel.config.fixed.parallelism", numberOfParallels.toString());
                System.setProperty("cucumber.execution.execution-mode.feature","same_thread");
            }
        }
    }

    /**
     * Sends nothing when the username or access key is null. Errors while gathering fields are
     * only logged, so the POST still goes out with whichever fields were set before the failure.
     */
    private static void launchTestOpsSession(BrowserStackConfig browserStackConfig){
        String username = browserStackConfig.getUserName();
        String accessKey = browserStackConfig.getAccessKey();
        if (!(username == null || accessKey == null)) {
            JSONObject buildData = new JSONObject();
            try {
                buildData.put("format", "json");
                // Missing capabilities or a missing projectName give an explicit null
                // project_name.
                buildData.put("project_name", browserStackConfig.getCapabilities() != null && browserStackConfig.getCapabilities().get("projectName") != null ? browserStackConfig.getCapabilities().get("projectName").toString() : null);
                String userDir = System.getProperty("user.dir");
                // The build name falls back from build, to buildName, to the last "/" or "\"
                // segment of user.dir. For example, "/home/ci/my-project" gives "my-project".
                // Without either separator, the whole value is used.
                String[] path = userDir.split("[/\\\\]");
                buildData.put("name", browserStackConfig.getCapabilities() != null ? browserStackConfig.getCapabilities().get("build") != null ? browserStackConfig.getCapabilities().get("build").toString() :browserStackConfig.getCapabilities().get("buildName") != null ? browserStackConfig.getCapabilities().get("buildName").toString() : path[path.length - 1] : path[path.length - 1]);
                buildData.put("description", browserStackConfig.getCapabilities() != null && browserStackConfig.getCapabilities().get("buildDescription") != null ? browserStackConfig.getCapabilities().get("buildDescription").toString() : null);
                // Produces the current moment truncated to milliseconds in ISO-8601 UTC form, e.g.
                // "2024-01-01T10:00:00.123Z".
                buildData.put("start_time", Instant.ofEpochMilli(Instant.now().toEpochMilli()).toString());
                buildData.put("tags", ObservabilityUtilityMethods.getCustomTags(browserStackConfig));
                JSONObject hostInfo = new JSONObject();
                try{
                    // A hostname lookup failure is logged and host_info is still sent, just
                    // without a hostname entry.
                    hostInfo.put("hostname", InetAddress.getLocalHost().getHostName());
                } catch (Exception e){
                    String errorString = "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in fetching Hostname of machine with error : " + e + "\n";
                    LogReportingAPI.observabilityDebug(errorString, false);
                }
                hostInfo.put("platform",  System.getProperty("os.name"));
                hostInfo.put("type",  System.getProperty("os.type"));
                hostInfo.put("version",  System.getProperty("os.version"));
                hostInfo.put("arch",  System.getProperty("os.arch"));
                buildData.put("host_info", hostInfo);
                // Any value of BROWSERSTACK_RERUN, even an empty one, marks the build as a rerun.
                boolean isRerun = System.getenv("BROWSERSTACK_RERUN") != null;
                buildData.put("failed_tests_rerun", isRerun);
                // The framework is always reported as TestNG, with whatever TestNG version the
                // config holds.
                String testFrameworkName = "TestNG";
                String testFrameworkVersion = browserStackConfig.getTestNGVersion();
                JSONObject observabilityVersion = new JSONObject();
                observabilityVersion.put("frameworkName", testFrameworkName);
                observabilityVersion.put("frameworkVersion", testFrameworkVersion);
                observabilityVersion.put("sdkVersion", Constants.JAVAAGENT_VERSION);
                buildData.put("observability_version", observabilityVersion);
                // An empty CI or git map, whose string form is "{}", is sent as null. Each helper
                // is called twice, once for the check and once for the value.
                buildData.put("ci_info" ,
                        ObservabilityUtilityMethods.getCiInfo().toString().equals("{}") ?
                                null: ObservabilityUtilityMethods.getCiInfo());
                buildData.put("version_control" ,
                        ObservabilityUtilityMethods.getGitInfo().toString().equals("{}") ?
                                null: ObservabilityUtilityMethods.getGitInfo());
            } catch (Throwable e) {

                String errorString = "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in fetching data for launchTestOpsSession with error : " + e + "\n";
                LogReportingAPI.observabilityDebug(errorString, false);

            }
            try {
                // Credentials go in as a single "username:accessKey" string; a failed request is
                // logged and does not stop the agent.
                ObservabilityUtilityMethods.requestToTestOpsV2("POST", "launchTestSession", username + ':' + accessKey, "api/v1/builds", buildData.toJSONString(), false);
            } catch (Exception e){
                String errorString = "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN BUILD START EVENT : " + e + "\n";
                LogReportingAPI.observabilityDebug(errorString, false);

            }
        }
    }

    /**
     * Name: runParallelProcesses
     * Arguments: BrowserStackConfig browserStackConfig
     * Description: Method to run parallel threads which will execute process in separate JVM
     */
    private static void runParallelProcesses(BrowserStackConfig browserStackConfig) {
        // The current JVM's command line is handed unchanged to every child runner.
        String[] processCommandLine = JavaProperties.getProcessCommandLine();
        ArrayList<Thread> threads = new ArrayList<>();
        // The environment variable takes precedence over the system property of the same name.
        String platformIndex =
          (System.getenv("platformIndex") != null) ? System.getenv("platformIndex") : System.getProperty("platformIndex");
        // Children are spawned only when no platformIndex is set, platforms are configured, and
        // the framework name contains none of the SUPPORTED_FRAMEWORKS entries. Otherwise this
        // method returns without doing anything.
        if (
          platformIndex == null &&
          browserStackConfig.getPlatforms() != null &&
          Arrays
            .stream(Constants.SUPPORTED_FRAMEWORKS)
            .noneMatch(framework -> browserStackConfig.getFramework().contains(framework))
        ) {
            // Empty strings are the defaults passed to each runner when the matching option is
            // absent.
            String localIdentifier = "";
            String buildIdentifier = "";
            String appUrl = "";
            if(browserStackConfig.getBrowserStackLocalOptions() != null){
                // This can become null when the local options map has no localIdentifier entry.
                localIdentifier = browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier");
            }
            if(browserStackConfig.getBuildIdentifier() != null) {
                buildIdentifier = browserStackConfig.getBuildIdentifier();
            }
            if(browserStackConfig.getAppOptions() != null && browserStackConfig.getAppOptions().get("app") != null){
                appUrl = browserStackConfig.getAppOptions().get("app");
            }

            // One thread is started per platform, with the index passed as text. Three platforms
            // give runners "0", "1" and "2", and all of them run at the same time.
            for (int i = 0; i < browserStackConfig.getPlatforms().size(); i++) {
              Thread thread = new Thread(new CustomRunner(processCommandLine, String.valueOf(i), localIdentifier, buildIdentifier, appUrl));
              thread.start();
              threads.add(thread);
            }
            // All children are joined before the exit code is read. An interrupt is rethrown
            // unchecked, reaches install's catch and is logged, and System.exit is then never
            // reached.
            threads.forEach(t -> {
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            });
            // The parent exits with getExitCode, or 0 when that is null, so it never runs
            // tests itself.
            int exitCode = 0;
            // With no exit code stored, the parent exits with 0.
            if(browserStackConfig.getExitCode() != null){
                exitCode = browserStackConfig.getExitCode();
            }
            System.exit(exitCode);
        }
    }


    /**
     * Name: uploadApp
     * Arguments: HashMap&lt;String, String&gt; appOptions, BrowserStackConfig config, File file
     * Description: Method for uploading app to BrowserStack.
     */
    public static JSONObject uploadApp(HashMap<String, String> appOptions, BrowserStackConfig config, File file) {
        // Any network or parse failure, or an answer without app_url, ends the JVM with status 1.
        // The caller reads app_url from the returned JSON.
        JSONObject appUploadResObject = new JSONObject();

        try {
            String extraInfo = "";
            // custom_id affects only the log text here; it is added to the form further down.
            if (appOptions.containsKey("custom_id")){
                extraInfo =  ", custom_id:" + appOptions.get("custom_id");
            }
            log.info("uploading app {}{} to browserstack", appOptions.get("app"), extraInfo);
            String url = "https://api-cloud.browserstack.com/app-automate/upload";
            // Basic auth is built from the configured username and access key.
            String authHeader = Credentials.basic(config.getUserName(), config.getAccessKey());
            MediaType mediaType = MediaType.parse("file/*");
            MultipartBody.Builder multipartBody = new MultipartBody.Builder();

            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            httpBuilder.connectTimeout(30, TimeUnit.SECONDS);
            httpBuilder.readTimeout(30, TimeUnit.SECONDS);
            httpBuilder.writeTimeout(30, TimeUnit.SECONDS);
            // Connect, read and write all time out after 30 seconds.
            OkHttpClient client = httpBuilder.build();

            // The optional custom_id part is added before the file part, so it comes first in the
            // form.
            if(appOptions.containsKey("custom_id")) {
                multipartBody.addFormDataPart("custom_id", appOptions.get("custom_id"));
            }

            RequestBody body = multipartBody.setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(mediaType, file))
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization",authHeader)
                    .addHeader("Content-Type", "multipart/form-data")
                    .build();

            // The call is synchronous, and the body is read once into a string that is used for
            // both parsing and error logging.
            Response response = client.newCall(request).execute();
            String responseBody = response.body().string();
            try {
                JSONParser parser = new JSONParser();
                // Non-JSON text exits at once. A JSON array fails the cast instead and ends up in
                // the outer catch, which also exits with 1.
                appUploadResObject = (JSONObject) parser.parse(responseBody);
            } catch (ParseException e) {
                log.error("Error during App upload");
                System.exit(1);
            }
            // A parsed answer without app_url is treated as a failed upload.
            if (appUploadResObject.get("app_url") == null) {
                log.error("app upload failed, Terminating the session {}", responseBody);
                System.exit(1);
            }
        } catch (Exception e) {
            log.error("app upload failed, Terminating the session {}", e.toString());
            System.exit(1);
        }
        // Reached only after a successful upload, so app_url is present in the returned object.
        return appUploadResObject;
    }

    /**
     * Name: processAppOptions
     * Arguments: BrowserStackConfig config, String platformIndex
     * Description: Method to parse app options passed in config file.
     */
    public static BrowserStackConfig processAppOptions(BrowserStackConfig config, String platformIndex) {
        // The new map keeps only the "app" key, so custom_id, appIdentifier and any other app
        // options are dropped from the config once either branch runs.
        HashMap<String, String> appOptions = config.getAppOptions();
        String appUrl = UtilityMethods.getPropertyfromEnvOrSystem("appUrl");
        HashMap<String, String> newAppOptions = new HashMap<>();
        // A child process takes appUrl from the environment or a system property. A blank value,
        // or the text "null" in any case, falls through, and with platformIndex set the config is
        // then left as it is.
        if(platformIndex != null && appUrl != null && !appUrl.equalsIgnoreCase("null") && !appUrl.isEmpty()) {
            newAppOptions.put("app", appUrl);
            config.setAppOptions(newAppOptions);
        } else if (platformIndex == null && appOptions != null && appOptions.containsKey("app")) {
            String extraInfo = "";
            String appName = appOptions.get("app");
            // FilenameUtils.getExtension("dist/app.ipa") yields "ipa". Only names whose extension
            // is in VALID_APP_EXTENSIONS are treated as local files; any other value, such as an
            // existing app id, is used unchanged.
            if (Arrays.asList(Constants.VALID_APP_EXTENSIONS).contains(FilenameUtils.getExtension(appOptions.get("app")))) {
                File file = new File(appName);
                // An existing regular file is uploaded and replaced by the returned app_url. A
                // missing path falls back to custom_id if given, and otherwise the JVM exits with
                // 1.
                if (file.exists() && !file.isDirectory()) {
                    JSONObject appUploadRes = uploadApp(appOptions, config, file);
                    appName = appUploadRes.get("app_url").toString();
                    log.info("app upload completed: {}", appUploadRes);
                } else if (
                    appOptions.containsKey("custom_id")
                ) {
                    log.info(
                        "Invalid file path {}, Using custom_id as app value",
                        appName
                    );
                    appName = appOptions.get("custom_id");
                } else {
                  log.error("Invalid file path ...");
                  System.exit(1);
                }
            }
            newAppOptions.put("app", appName);
            config.setAppOptions(newAppOptions);
            if (appOptions.containsKey("appIdentifier"))
                extraInfo = appOptions.get("appIdentifier") + ":";
            log.info("Using app: [{}{}]", extraInfo, appName);
        }
        return config;
    }

    /**
     * Name: loadConfig
     * Description: Loads the config provided by user and starts BrowserStack Local when requested
     */
    private static BrowserStackConfig loadConfig() throws Exception {
        // The config comes from a shared instance, so the changes below are visible to every later
        // getInstance caller.
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // A missing credential throws to install, which logs it and registers no transformer.
        if (config.getUserName() == null || config.getAccessKey() == null) {
            throw new Exception("Empty userName or accessKey");
        }

        // The log level is applied first so that the debug line below already respects it.
        if (config.getLogLevel() != null) {
            UtilityMethods.setLoggingLevel(config.getLogLevel());
        }

        log.debug("JavaAgent Version {}", agentVersion);
        String platformIndex = (System.getenv("platformIndex") != null) ? System
        .getenv("platformIndex") : System.getProperty("platformIndex");

        // With patching off, app handling and BrowserStack Local are skipped and the config is
        // returned as loaded.
        if (config.shouldPatch()) {
            config = processAppOptions(config, platformIndex);

            if (config.getFramework() != null && platformIndex == null) {
                log.info("Framework set to {}", config.getFramework());
            }

            if (UtilityMethods.castNullToBoolean(config.getBrowserstackLocal())) {
                // Only the parent process, with no platformIndex, starts BrowserStack Local.
                if (platformIndex == null) {
                    log.info("Starting BrowserStack Local......");
                    // The access key is always written under "key" and replaces any user value. A
                    // missing or empty options map is replaced by a new map holding only the key.
                    if (config.getBrowserStackLocalOptions() != null && config.getBrowserStackLocalOptions().size() > 0) {
                        config.getBrowserStackLocalOptions().put("key", config.getAccessKey());
                    } else {
                        config.setBrowserStackLocalOptions(new HashMap());
                        config.getBrowserStackLocalOptions().put("key", config.getAccessKey());
                    }
                    LocalFactory.createInstance(config.getBrowserStackLocalOptions());
                }
            }
        }
        return config;
    }

    /**
     * Entries without a jar extension, such as class directories, are skipped; the extension check
     * ignores case.
     */
    private static String appendJarsAndGetSeleniumVersion(String classPath, Instrumentation inst) throws IOException {
        String[] jarFiles = classPath.split(File.pathSeparator);
        String seleniumVersion = "";

        for (String jarFile : jarFiles) {
            if (Files.getFileExtension(jarFile).equalsIgnoreCase("jar")) {
                // The jar is opened and kept open here, because it is handed to the
                // instrumentation for class loading.
                JarFile file = new JarFile(jarFile);
                inst.appendToSystemClassLoaderSearch(file);
                seleniumVersion = extractClassPathJarVersion(file, "selenium-java", jarFile, seleniumVersion);
            }
        }
        return seleniumVersion;
    }

    /**
     * Uses the same scan as the Selenium lookup but only reads each jar, closes it, and does not
     * add it to the class loader search.
     */
    public static String getDependencyJarVersion(String classPath,String dependencyName) throws IOException {
        String[] jarFiles = classPath.split(File.pathSeparator);
        String dependencyVersion = "";
        for (String jarFile : jarFiles) {
            if (Files.getFileExtension(jarFile).equalsIgnoreCase("jar")) {
                try (JarFile file = new JarFile(jarFile)) {
                    dependencyVersion = extractClassPathJarVersion(file, dependencyName, jarFile,dependencyVersion );
                }
            }
        }
        return dependencyVersion;
    }

    /**
     * Returns the passed-in version unless this entry matches, so a caller looping over jars keeps
     * the last match found. Matching is a plain substring test on the whole path; for example,
     * ".../selenium-java-4.8.0.jar" matches "selenium-java", and so would a directory name
     * containing it.
     */
    public static String extractClassPathJarVersion(JarFile file,String dependencyName,String jarFile,String dependencyVersion) {
        if(jarFile.contains(dependencyName)) {
            dependencyVersion = UtilityMethods.getVersionNumber(jarFile);

        }else if (jarFile.contains("surefirebooter")) {
            // the surefire booter jar lists the real classpath in its manifest
            try {
                Manifest manifest = file.getManifest();
                Attributes attributes = manifest.getMainAttributes();

                // Class-Path entries are split on single spaces; a manifest without the attribute
                // leaves the version unchanged.
                String[] classPathJars = attributes.getValue("Class-Path") != null ? attributes.getValue("Class-Path").split(" ") : null;
                if(classPathJars != null) {
                    for (String classPathJar : classPathJars) {
                        if (Files.getFileExtension(classPathJar).equalsIgnoreCase("jar") && classPathJar.contains(dependencyName)) {
                            dependencyVersion = UtilityMethods.getVersionNumber(classPathJar);

                        }

                    }
                }
            } catch(Exception e1){
                log.error("Error encountered while retrieving Dependency {} Version { }", dependencyName, e1);
            }
        }
        return dependencyVersion;
    }

    /**
     * putIfAbsent keeps any value the user already set. With framework "testng", browserstackSDK
     * becomes "testng-javaagent/" plus the agent version. Nothing is added when capabilities are
     * null, and the hostname is skipped when empty.
     */
    public static void addBrowserstackCaps(BrowserStackConfig browserStackConfig) {
        if (browserStackConfig.getCapabilities() != null) {
            String hostName = UtilityMethods.getHostName();
            if (!hostName.isEmpty()) {
                browserStackConfig.getCapabilities().putIfAbsent("browserstack.hostName", hostName);
            }
            if (browserStackConfig.getFramework() != null) {
                String frameworkSdk = browserStackConfig.getFramework() + "-javaagent/" + agentVersion;
                browserStackConfig.getCapabilities().putIfAbsent("browserstackSDK", frameworkSdk);
            }
        }
    }
}
