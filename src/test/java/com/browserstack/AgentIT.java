/*
 * Runs user programs in separate JVMs with the packaged agent jar and checks what they print and
 * what reached a stub HTTPS server started from stubs/StandIn.java. The server starts once per
 * class on a free port, and its log file collects the traffic of every test. Each test writes a
 * browserstack.yml into its own temporary directory, where runMain starts a JVM with the agent, a
 * trust store for the server's certificate and a filtered class path, and returns its output with
 * the exit code appended. Because the log is shared, tests either filter it by a build name used
 * only once or read it from an offset taken just before their run.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a user's program on a real JVM with the packaged agent jar, against the stand-in in stubs/.
 */
class AgentIT {
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * Serves as the server's key store and as the child JVMs' trust store, so their TLS
     * connections accept the server's certificate.
     */
    static final File KEY_STORE = new File("target/standin.jks");
    /**
     * The agent.version system property picks the jar; without it the path is
     * target/browserstack-java-agent-1.0.0.jar.
     */
    static final File AGENT_JAR = new File("target/browserstack-java-agent-" + System.getProperty("agent.version", "1.0.0") + ".jar");
    static Process standIn;
    /**
     * Grows across all tests; assertions narrow it with a unique marker such as a build name or
     * with a substring from a recorded length.
     */
    static Path standInLog;
    static int port;

    @TempDir
    Path workDir;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        standInLog = Files.createTempFile("standin", ".log");
        // Launches the server as a single-file source program with its port and key store path as
        // arguments.
        ProcessBuilder standInBuilder = new ProcessBuilder(JAVA, "stubs/StandIn.java", String.valueOf(port), KEY_STORE.getPath())
                .redirectErrorStream(true).redirectOutput(standInLog.toFile());
        // Sets the one username and key pair the server accepts; runs that use any other key
        // expect a refusal.
        standInBuilder.environment().put("STANDIN_ACCOUNTS", "alice:secret-key");
        standIn = standInBuilder.start();
        // Polls the log for the ready line for up to 60 seconds, failing early with the log as
        // message if the server process has died.
        long deadline = System.currentTimeMillis() + 60000;
        while (!read(standInLog).contains("stand-in listening")) {
            assertTrue(System.currentTimeMillis() < deadline && standIn.isAlive(), read(standInLog));
            Thread.sleep(200);
        }
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    /** Runs SampleProgram with the agent in workDir and gives back what it printed. */
    String runProgram(String yaml, Map<String, String> environment, String... args) throws Exception {
        return runMain(SampleProgram.class.getName(), yaml, environment, args);
    }

    String runMain(String mainClass, String yaml, Map<String, String> environment, String... args) throws Exception {
        Files.write(workDir.resolve("browserstack.yml"), yaml.replace("PORT", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));
        // The JUnit Platform launcher runs on its own 1.8 jar, in place of the test's JUnit.
        boolean junitPlatform = mainClass.startsWith("org.junit.platform");
        // Entries ending in target/classes are dropped so the agent's own classes come only from
        // the agent jar; for the JUnit Platform launcher every junit entry is dropped too.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.endsWith("target" + File.separator + "classes") && !(junitPlatform && entry.contains("junit")))
                .collect(Collectors.joining(File.pathSeparator));
        if (junitPlatform) {
            // The console jar goes first so its JUnit Platform classes are the ones the child
            // loads.
            classPath = new File("target/junit-platform-1.8/junit-platform-console-standalone-1.8.2.jar").getAbsolutePath() + File.pathSeparator + classPath;
        }
        // user.home is set to the temporary directory so nothing the child writes under the home
        // directory leaks between tests.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA,
                "-javaagent:" + AGENT_JAR.getAbsolutePath(),
                "-Djavax.net.ssl.trustStore=" + KEY_STORE.getAbsolutePath(), "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Duser.home=" + workDir, "-cp", classPath, mainClass));
        command.addAll(Arrays.asList(args));
        Path output = Files.createTempFile(workDir, "output", ".txt");
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(output.toFile());
        // Inherited proxy settings are removed before the test's environment is applied, so a test
        // can still set HTTPS_PROXY itself through putAll.
        builder.environment().remove("HTTPS_PROXY");
        builder.environment().remove("HTTP_PROXY");
        builder.environment().putAll(environment);
        Process process = builder.start();
        // A child still running after 120 seconds fails the test; the appended exit code lets
        // tests check it with endsWith.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not end");
        return read(output) + "\nexit code " + process.exitValue();
    }

    /** The stand-in's new-session line for the session opened in this test. */
    String newSessionLine(String marker) throws IOException {
        // Returns the first matching new-session line, or an empty string when none exists; each
        // test's unique build name serves as the marker.
        return Arrays.stream(read(standInLog).split("\n"))
                .filter(line -> line.startsWith("[hub] POST /wd/hub/session {") && line.contains(marker))
                .findFirst().orElse("");
    }

    /**
     * Tests whose YAML gives the variable names as the userName and accessKey values check that
     * the session carries these values instead.
     */
    static Map<String, String> credentials() {
        Map<String, String> environment = new java.util.HashMap<>();
        environment.put("BROWSERSTACK_USERNAME", "alice");
        environment.put("BROWSERSTACK_ACCESS_KEY", "secret-key");
        return environment;
    }

    @Test
    void localChromeDriverOpensItsSessionOnTheHubWithTheConfiguredCapabilities() throws Exception {
        // The nested goog:chromeOptions block in the YAML is expected on the hub as nested JSON,
        // as the pixelRatio check shows.
        String output = runProgram("userName: BROWSERSTACK_USERNAME\naccessKey: BROWSERSTACK_ACCESS_KEY\n"
                + "httpsProxy: https://127.0.0.1:PORT\nbuildName: build-j5\nbrowserstack.debug: true\nacceptInsecureCerts: true\n"
                + "goog:chromeOptions:\n  mobileEmulation:\n    deviceMetrics:\n      pixelRatio: 1.5\n", credentials());
        assertTrue(output.contains("Title: Stand-in page of https://www.example.com/"), output);
        assertTrue(output.contains("Program ended"), output);
        String session = newSessionLine("build-j5");
        assertTrue(session.contains("\"bstack:options\": {"), session);
        assertTrue(session.contains("\"userName\": \"alice\""), session);
        assertTrue(session.contains("\"accessKey\": \"secret-key\""), session);
        assertTrue(session.contains("\"buildIdentifier\": \"1\""), session);
        // The user agent is expected to end in -javaagent/1.0.0, the value of
        // Constants.JAVAAGENT_VERSION.
        assertTrue(session.contains("-javaagent/1.0.0\""), session);
        // acceptInsecureCerts keeps its boolean, whereas browserstack.debug arrives inside
        // bstack:options as the string "true".
        assertTrue(session.contains("\"acceptInsecureCerts\": true"), session);
        assertTrue(session.contains("\"debug\": \"true\""), session);
        assertTrue(session.contains("\"hostName\": \""), session);
        assertTrue(session.contains("\"deviceMetrics\": {\"pixelRatio\": 1.5}"), session);
    }

    @Test
    void sessionCallsAndQuitReachTheHub() throws Exception {
        // The extra argument session-j6 goes to SampleProgram, and the empty environment leaves
        // the credentials to the YAML.
        String output = runProgram("userName: alice\naccessKey: secret-key\nhttpsProxy: https://127.0.0.1:PORT\nbuildName: build-j6\n",
                new java.util.HashMap<>(), "session-j6");
        assertTrue(output.contains("Program ended"), output);
        String log = read(standInLog);
        // The server logs executor script bodies with escaped quotes, so each log quote is written
        // here as backslash and quote.
        assertTrue(log.contains("setSessionName\\\",\\\"arguments\\\":{\\\"name\\\":\\\"session-j6"), log);
        assertTrue(log.contains("annotate\\\",\\\"arguments\\\":{\\\"data\\\":\\\"annotated"), log);
        assertTrue(log.contains("\\\"reason\\\":\\\"all good\\\",\\\"status\\\":\\\"passed"), log);
        assertTrue(log.contains("\\\"reason\\\":\\\"step broke\\\",\\\"status\\\":\\\"failed"), log);
    }

    @Test
    void httpsProxyFromTheEnvironmentCarriesTheAgentsTraffic() throws Exception {
        Map<String, String> environment = credentials();
        // The YAML names neither proxy nor credentials, so both come from the environment, and the
        // HTTPS_PROXY here survives the removal in runMain.
        environment.put("HTTPS_PROXY", "https://127.0.0.1:" + port);
        String output = runProgram("buildName: build-j3\n", environment);
        assertTrue(output.contains("Title: Stand-in page of https://www.example.com/"), output);
        assertTrue(newSessionLine("build-j3").contains("\"userName\": \"alice\""));
    }

    @Test
    void eachPlatformRunsInItsOwnJvmAndAFailingOneSetsTheExitCode() throws Exception {
        String yaml = "userName: alice\naccessKey: secret-key\nhttpsProxy: https://127.0.0.1:PORT\nbuildName: build-j7\nparallelsPerPlatform: 2\n"
                + "platforms:\n  - os: Windows\n    browserName: chrome\n  - os: OS X\n    browserName: safari\n";
        // framework java matches no entry of SUPPORTED_FRAMEWORKS, so each of the two platforms
        // runs in its own child JVM; the argument makes platform 1 fail, and the parent is
        // expected to exit with that child's code 3.
        String output = runProgram(yaml + "framework: java\n", new java.util.HashMap<>(), "fail-on-platform-1");
        assertTrue(output.endsWith("exit code 3"), output);
        // Each child gets the parallel settings; a program run in-process gets none.
        assertEquals(2, output.split("Parallel: true", -1).length - 1, output);
        // testng matches SUPPORTED_FRAMEWORKS, so this run stays in one JVM; its build is renamed
        // so the build-j7 counts below see only the first run.
        String inProcess = runProgram(yaml.replace("build-j7", "in-process-j7") + "framework: testng\n", new java.util.HashMap<>());
        assertTrue(inProcess.contains("Parallel: null"), inProcess);
        String log = read(standInLog);
        // Exactly two log lines mention build-j7, one new session per child JVM.
        assertEquals(2, Arrays.stream(log.split("\n")).filter(line -> line.contains("build-j7")).count(), log);
        assertTrue(log.contains("\"os\": \"Windows\""), log);
        assertTrue(log.contains("\"os\": \"OS X\""), log);
        assertEquals(2, Arrays.stream(log.split("\n")).filter(line -> line.contains("build-j7") && line.contains("\"buildIdentifier\": \"1\"")).count());
    }

    @Test
    void localTunnelBinaryRunsWhileTheProgramRuns() throws Exception {
        Map<String, String> environment = credentials();
        Path tunnelLog = workDir.resolve("tunnel.log");
        // The tunnel binary from stubs/ writes its arguments and, when stopped, a line with
        // "stopped" into this file.
        environment.put("STANDIN_LOCAL_LOG", tunnelLog.toString());
        // binarypath replaces the default binary name, and its other local options become the
        // binary's command-line arguments.
        String output = runProgram("userName: BROWSERSTACK_USERNAME\naccessKey: BROWSERSTACK_ACCESS_KEY\nhttpsProxy: https://127.0.0.1:PORT\n"
                + "buildName: build-j8\nlocal: true\nlocalOptions:\n  binarypath: " + new File("stubs/BrowserStackLocal").getAbsolutePath()
                + "\n  localIdentifier: it-tunnel\n  forceLocal: true\n", environment);
        assertTrue(output.contains("Program ended"), output);
        String session = newSessionLine("build-j8");
        assertTrue(session.contains("\"localIdentifier\": \"it-tunnel\""), session);
        assertTrue(session.contains("\"local\": \"true\""), session);
        // The binary is stopped only as the program's JVM shuts down, so its stopped line may lag
        // behind the output; this polls for up to five seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (!read(tunnelLog).contains("stopped") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        String tunnel = read(tunnelLog);
        // forceLocal: true is expected as a bare --force-local flag, while the other options carry
        // their values.
        assertTrue(tunnel.contains("--key secret-key") && tunnel.contains("--localIdentifier it-tunnel") && tunnel.contains("--force-local"), tunnel);
        assertTrue(tunnel.contains("stopped"), tunnel);
    }

    @Test
    void appFileIsUploadedOnceAndAWrongAppObjectEndsTheJvm() throws Exception {
        byte[] app = "an app for the stand-in".getBytes(StandardCharsets.UTF_8);
        Files.write(workDir.resolve("it.apk"), app);
        String yaml = "userName: alice\naccessKey: secret-key\nhttpsProxy: https://127.0.0.1:PORT\nbuildName: build-j9\n";
        String output = runProgram(yaml + "app:\n  path: ./it.apk\n  custom_id: it-app\n", new java.util.HashMap<>(), "appium");
        StringBuilder sha1 = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(app)) {
            sha1.append(String.format("%02x", b));
        }
        assertTrue(output.contains("Using app: [path:bs://" + sha1 + "]"), output);
        // Exactly one upload line for the file shows the app is uploaded once for the run.
        assertEquals(1, Arrays.stream(read(standInLog).split("\n"))
                .filter(line -> line.equals("[upload] file it.apk (" + app.length + " bytes), custom_id it-app")).count());
        // Selenium 4's own client refuses "app" at the root (see README), so the new session stops
        // there; the capabilities it was handed carry the uploaded app.
        assertTrue(output.contains("{app: bs://" + sha1.substring(0, 16)), output);

        // An app object with both id and custom_id must stop the JVM with exit code 1 before the
        // program's own end line.
        String wrong = runProgram(yaml + "app:\n  id: bs://x\n  custom_id: y\n", new java.util.HashMap<>(), "appium");
        assertTrue(wrong.contains("keys [custom_id, id] can't co-exist as app values"), wrong);
        assertFalse(wrong.contains("Program ended"), wrong);
        assertTrue(wrong.endsWith("exit code 1"), wrong);
        // With the key changed, the server refuses the upload, and the JVM must stop with exit
        // code 1.
        String refused = runProgram(yaml.replace("secret-key", "wrong-key") + "app: ./it.apk\n", new java.util.HashMap<>(), "appium");
        assertTrue(refused.contains("app upload failed, Terminating the session {\"error\""), refused);
        assertTrue(refused.endsWith("exit code 1"), refused);
    }

    @Test
    void appiumDriverOpensItsSessionOnTheHubWithItsCommands() throws Exception {
        String output = runProgram("userName: alice\naccessKey: secret-key\nhttpsProxy: https://127.0.0.1:PORT\nbuildName: build-j10\n",
                new java.util.HashMap<>(), "appium");
        assertTrue(output.contains("Program ended"), output);
        String session = newSessionLine("build-j10");
        assertTrue(session.contains("\"appium:deviceName\": \"Pixel 7\"") && session.contains("\"userName\": \"alice\""), session);
        // An Appium-only command resolves through the kept command repository and reaches the hub.
        assertTrue(read(standInLog).matches("(?s).*\\[hub\\] GET /wd/hub/session/\\w+/appium/settings.*"), read(standInLog));
    }

    /**
     * Runs ObservedTests through TestNG's own main with the caller's ObservingListener, in a git work
     * tree that holds the test's source, and gives back what the stand-in printed meanwhile.
     */
    String runTestNg(Map<String, String> environment) throws Exception {
        // The test source is copied into the work tree so the reported file paths can be checked
        // relative to the repository root.
        Path source = workDir.resolve("src/test/java/com/browserstack/ObservedTests.java");
        Files.createDirectories(source.getParent());
        Files.copy(new File("src/test/java/com/browserstack/ObservedTests.java").toPath(), source);
        Files.write(workDir.resolve("testng.xml"), ("<suite name=\"Observed suite\"><listeners><listener class-name=\"com.browserstack.ObservingListener\"/>"
                + "</listeners><test name=\"Chrome_0\"><classes><class name=\"com.browserstack.ObservedTests\"/><class name=\"com.browserstack.ObservedTests$ClassLevel\">"
                + "<methods><exclude name=\"excluded\"/></methods></class></classes></test></suite>")
                .getBytes(StandardCharsets.UTF_8));
        // A commit and a new branch give the build request a commit message and branch name to
        // report.
        try (org.eclipse.jgit.api.Git git = org.eclipse.jgit.api.Git.init().setDirectory(workDir.toFile()).call()) {
            git.add().addFilepattern("src").call();
            git.commit().setMessage("observed tests").setAuthor("dev", "dev@example.com").setCommitter("dev", "dev@example.com").call();
            git.checkout().setCreateBranch(true).setName("feature/checkout").call();
        }
        // Reading from this offset keeps the returned log to this run's traffic.
        int from = read(standInLog).length();
        String output = runMain("org.testng.TestNG", "userName: alice\naccessKey: secret-key\nhttpsProxy: https://127.0.0.1:PORT\nbuildName: build-j11\n"
                + "projectName: project-j11\nbuildDescription: about j11\nCUSTOM_TAG_1: file-tag\n", environment, "testng.xml");
        // The suite must run six tests with four passes, one failure and one skip, or the payload
        // checks below would have nothing to match.
        assertTrue(output.contains("Total tests run: 6, Passes: 4, Failures: 1, Skips: 1"), output);
        return read(standInLog).substring(from);
    }

    /** The events of the batches the collector got, by test or hook name and event type. */
    static Map<String, JSONObject> batchedEvents(String log) throws Exception {
        // Keys join name and event type, for example "passes TestRunFinished"; a later event with
        // the same key replaces an earlier one.
        Map<String, JSONObject> events = new java.util.HashMap<>();
        for (String line : log.split("\n")) {
            if (line.startsWith("[collector] POST /api/v1/batch (Bearer) ")) {
                // The JSON body starts after the first ") " of the line, just past the auth kind
                // in brackets.
                for (Object event : (JSONArray) new JSONParser().parse(line.substring(line.indexOf(") ") + 2))) {
                    // Each event carries its details under test_run or, for hooks, under hook_run.
                    JSONObject run = (JSONObject) (((JSONObject) event).containsKey("test_run") ? ((JSONObject) event).get("test_run") : ((JSONObject) event).get("hook_run"));
                    events.put(run.get("name") + " " + ((JSONObject) event).get("event_type"), run);
                }
            }
        }
        return events;
    }

    /** The collector's line for the first build start in the log. */
    static String buildRequest(String log) {
        return Arrays.stream(log.split("\n")).filter(line -> line.startsWith("[collector] POST /api/v1/builds (Basic) ")).findFirst().orElse("");
    }

    @Test
    void observabilityBuildIsCreatedWithItsDetailsAndARefusedKeyLogsTheCollectorsMessage() throws Exception {
        Map<String, String> environment = new java.util.HashMap<>();
        environment.put("CUSTOM_TAG", "env-tag");
        environment.put("JENKINS_URL", "https://ci.example.com/");
        environment.put("JOB_NAME", "agent-job");
        environment.put("BUILD_NUMBER", "42");
        String build = buildRequest(runTestNg(environment));
        JSONObject body = (JSONObject) new JSONParser().parse(build.substring(build.indexOf(") ") + 2));
        assertEquals("build-j11", body.get("name"));
        assertEquals("project-j11", body.get("project_name"));
        assertEquals("about j11", body.get("description"));
        // The tag from the environment is expected ahead of the one from the YAML.
        assertEquals(Arrays.asList("env-tag", "file-tag"), body.get("tags"));
        assertEquals("TestNG", ((JSONObject) body.get("observability_version")).get("frameworkName"));
        assertEquals("Jenkins", ((JSONObject) body.get("ci_info")).get("name"));
        assertEquals("42", ((JSONObject) body.get("ci_info")).get("build_number"));
        assertEquals("observed tests", ((JSONObject) body.get("version_control")).get("commit_message"));
        assertEquals("feature/checkout", ((JSONObject) body.get("version_control")).get("branch"));
        assertEquals(false, body.get("failed_tests_rerun"));
        assertTrue(((JSONObject) body.get("host_info")).get("platform") != null, build);

        // On a detached HEAD, as CI servers check out a commit, the build still names that commit.
        String sha;
        try (org.eclipse.jgit.api.Git git = org.eclipse.jgit.api.Git.open(workDir.toFile())) {
            sha = git.getRepository().resolve("HEAD").getName();
            // Checking out the commit's hash leaves HEAD detached while the commit stays the same.
            git.checkout().setName(sha).call();
        }
        int from = read(standInLog).length();
        // With a refused key the collector's message must still reach the output at debug level,
        // and the program must still run to its end.
        String refused = runProgram("userName: alice\naccessKey: wrong-key\nhttpsProxy: https://127.0.0.1:PORT\nlogLevel: debug\n", new java.util.HashMap<>());
        assertTrue(refused.contains("[ OBSERVABILITY ] Invalid user name or access key"), refused);
        assertTrue(refused.contains("Program ended"), refused);
        String detached = buildRequest(read(standInLog).substring(from));
        assertTrue(detached.contains("\"sha\":\"" + sha + "\""), detached);

        // A branch with no commit yet still reports git.
        try (org.eclipse.jgit.api.Git git = org.eclipse.jgit.api.Git.open(workDir.toFile())) {
            // An orphan branch has no commit yet, so version_control is expected to name only git.
            git.checkout().setOrphan(true).setName("unborn").call();
        }
        from = read(standInLog).length();
        runProgram("userName: alice\naccessKey: wrong-key\nhttpsProxy: https://127.0.0.1:PORT\n", new java.util.HashMap<>());
        String unborn = buildRequest(read(standInLog).substring(from));
        assertTrue(unborn.contains("\"version_control\":{\"name\":\"git\"}"), unborn);
    }

    @Test
    void screenshotsAndEventsReachTheCollectorWithTheBuildsToken() throws Exception {
        String log = runTestNg(new java.util.HashMap<>());
        String screenshot = Arrays.stream(log.split("\n")).filter(line -> line.startsWith("[collector] POST /api/v1/screenshots (Bearer) "))
                .findFirst().orElse("");
        // The screenshot the test took is sent with the id of the test running on its thread.
        assertTrue(screenshot.contains("\"test_run_uuid\":\"" + batchedEvents(log).get("passes TestRunStarted").get("uuid") + "\""), log);
        assertTrue(screenshot.contains("\"kind\":\"TEST_SCREENSHOT\""), screenshot);
        assertTrue(log.contains("[collector] POST /api/v1/logs (Bearer) [{\"kind\":\"TEST_LOG\""), log);
        // The build stop must use the Bearer token the build request returned.
        assertTrue(log.matches("(?s).*\\[collector\\] PUT /api/v1/builds/\\w+/stop \\(Bearer\\).*"), log);
        assertFalse(log.contains("The token is unknown"), log);
    }

    @Test
    void testNgResultsAndHooksBecomeEventPayloads() throws Exception {
        Map<String, JSONObject> events = batchedEvents(runTestNg(new java.util.HashMap<>()));
        JSONObject passed = events.get("passes TestRunFinished");
        assertEquals("passed", passed.get("result"));
        assertEquals(Arrays.asList("Observed suite", "com.browserstack.ObservedTests"), passed.get("scopes"));
        assertEquals("src/test/java/com/browserstack/ObservedTests.java", passed.get("vc_filepath"));
        // file_name starts with the work directory's own name, while vc_filepath is relative to
        // the git root.
        assertEquals(workDir.getFileName() + "/src/test/java/com/browserstack/ObservedTests.java", passed.get("file_name"));
        assertTrue(Long.parseLong((String) passed.get("duration_in_ms")) >= 0);
        assertTrue(((JSONObject) ((JSONObject) passed.get("integrations")).get("browserstack")).get("session_id") != null, passed.toString());
        JSONObject failed = events.get("fails TestRunFinished");
        assertEquals("failed", failed.get("result"));
        assertEquals("AssertionError", failed.get("failure_type"));
        assertTrue(failed.get("failure_reason").toString().contains("another title"), failed.toString());
        assertEquals("skipped", events.get("isSkipped TestRunFinished").get("result"));
        // A disabled test's name gains the suffix " [ enabled = false ]", and it counts as
        // skipped.
        assertEquals("skipped", events.get("isDisabled [ enabled = false ] TestRunFinished").get("result"));
        JSONObject meta = (JSONObject) events.get("withData (a, 1) TestRunFinished").get("meta");
        assertEquals("rows", meta.get("data_provider_name"));
        assertEquals(Arrays.asList("a", "1"), meta.get("data_provider_parameters"));
        // A null data-provider argument is reported as the string "null".
        JSONObject nullRow = (JSONObject) events.get("withData (null, 2) TestRunFinished").get("meta");
        assertEquals(Arrays.asList("null", "2"), nullRow.get("data_provider_parameters"));
        // Methods that take their @Test from the class, run and excluded.
        assertEquals("passed", events.get("plain TestRunFinished").get("result"));
        assertEquals("skipped", events.get("excluded [ enabled = false ] TestRunFinished").get("result"));
        assertEquals("com/browserstack/ObservedTests/openPage", events.get("openPage HookRunStarted").get("scope"));
    }

    @Test
    void cucumberScenariosNameTheirSessionsAndStepsSetTheirStatus() throws Exception {
        int from = read(standInLog).length();
        // Two threads and two file plugins make each thread write its own report files.
        String output = runMain("io.cucumber.core.cli.Main", "userName: alice\naccessKey: secret-key\nhttpsProxy: https://127.0.0.1:PORT\n"
                + "buildName: build-j14\nframework: cucumber\n", new java.util.HashMap<>(), "--threads", "2", "--glue", "com.browserstack.steps",
                "--plugin", "json:reports/report.json", "--plugin", "pretty:reports/p.txt", "classpath:features");
        assertTrue(output.contains("2 scenarios"), output);
        // Backslashes are stripped so the escaped JSON in the log compares as plain text.
        String log = read(standInLog).substring(from).replace("\\", "");
        assertTrue(log.contains("\"action\":\"setSessionName\",\"arguments\":{\"name\":\"Title matches\"}"), log);
        assertTrue(log.contains("\"action\":\"setSessionName\",\"arguments\":{\"name\":\"Title does not match\"}"), log);
        assertTrue(log.contains("\"data\":\"I open \"https://www.example.com/\" - Passed\",\"level\":\"info\""), log);
        assertTrue(log.contains("\"data\":\"the title is \"another title\" - title was Stand-in page of https://www.example.com/\",\"level\":\"error\""), log);
        assertTrue(log.contains("\"reason\":\"\",\"status\":\"passed\""), log);
        assertTrue(log.contains("\"reason\":\"title was Stand-in page of https://www.example.com/\",\"status\":\"failed\""), log);
        // The report files take the name of the thread that made them, in their own directory.
        String thread = "-1-main";
        assertTrue(Files.exists(workDir.resolve("reports/report" + thread + ".json")) && Files.exists(workDir.resolve("reports/p" + thread + ".txt")),
                Arrays.toString(workDir.toFile().list()));
    }

    @Test
    void childJvmsGiveTheJUnitPlatformPoolTheParallelCount() throws Exception {
        // junit5 matches no entry of SUPPORTED_FRAMEWORKS, so each platform gets a child JVM whose
        // pool is expected to use parallelsPerPlatform 3.
        String output = runMain("org.junit.platform.console.ConsoleLauncher", "userName: alice\naccessKey: secret-key\nframework: junit5\n"
                + "parallelsPerPlatform: 3\nplatforms:\n  - browserName: chrome\n  - browserName: firefox\n", new java.util.HashMap<>(),
                "--disable-banner", "--details", "none", "--select-class", PoolSizeProbe.class.getName());
        assertTrue(output.contains("platform 0: parallelism 3, max pool 3, minimum runnable 0"), output);
        assertTrue(output.contains("platform 1: parallelism 3, max pool 3, minimum runnable 0"), output);
    }

    @Test
    void withoutCredentialsTheProgramRunsUnpatched() throws Exception {
        // With no credentials the agent patches nothing, so ChromeDriver looks for a local driver
        // instead of opening a hub session.
        String output = runProgram("httpsProxy: https://127.0.0.1:PORT\n", new java.util.HashMap<>());
        assertTrue(output.contains("Empty userName or accessKey"), output);
        // Unpatched, ChromeDriver looks for a local driver binary instead of the hub.
        assertFalse(output.contains("Title: Stand-in page"), output);
        // No new-session line may contain Empty, so the helper returns an empty string.
        assertEquals("", newSessionLine("Empty"));

        // A program without Selenium on its class path runs too.
        Files.write(workDir.resolve("Plain.java"), "class Plain { public static void main(String[] a) { System.out.println(\"Plain ran\"); } }"
                .getBytes(StandardCharsets.UTF_8));
        Path plainOutput = workDir.resolve("plain.txt");
        // A single-file program with no Selenium on its class path must still run under the agent
        // and exit with 0.
        Process plain = new ProcessBuilder(JAVA, "-javaagent:" + AGENT_JAR.getAbsolutePath(), "Plain.java")
                .directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(plainOutput.toFile()).start();
        assertEquals(0, plain.waitFor(), read(plainOutput));
        assertTrue(read(plainOutput).contains("Plain ran"), read(plainOutput));
    }
}
