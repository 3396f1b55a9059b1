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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a user's program on a real JVM with the packaged agent jar, against the stand-in in stubs/.
 */
class AgentIT {
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    static final File KEY_STORE = new File("target/standin.jks");
    static Process standIn;
    static Path standInLog;
    static int port;

    @TempDir
    Path workDir;

    @BeforeAll
    static void startStandIn() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        standInLog = Files.createTempFile("standin", ".log");
        standIn = new ProcessBuilder(JAVA, "stubs/StandIn.java", String.valueOf(port), KEY_STORE.getPath())
                .redirectErrorStream(true).redirectOutput(standInLog.toFile()).start();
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
        Files.write(workDir.resolve("browserstack.yml"), yaml.replace("PORT", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.endsWith("target" + File.separator + "classes"))
                .collect(Collectors.joining(File.pathSeparator));
        List<String> command = new ArrayList<>(Arrays.asList(JAVA,
                "-javaagent:" + new File("target/browserstack-java-agent-" + System.getProperty("agent.version", "1.0.0") + ".jar").getAbsolutePath(),
                "-Djavax.net.ssl.trustStore=" + KEY_STORE.getAbsolutePath(), "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Duser.home=" + workDir, "-cp", classPath, SampleProgram.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true);
        builder.environment().remove("HTTPS_PROXY");
        builder.environment().remove("HTTP_PROXY");
        builder.environment().putAll(environment);
        Process process = builder.start();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not end");
        return new String(readAll(process), StandardCharsets.UTF_8) + "\nexit code " + process.exitValue();
    }

    static byte[] readAll(Process process) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = process.getInputStream().read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The stand-in's new-session line for the session opened in this test. */
    String newSessionLine(String marker) throws IOException {
        return Arrays.stream(read(standInLog).split("\n"))
                .filter(line -> line.startsWith("[hub] POST /wd/hub/session {") && line.contains(marker))
                .findFirst().orElse("");
    }

    static Map<String, String> credentials() {
        Map<String, String> environment = new java.util.HashMap<>();
        environment.put("BROWSERSTACK_USERNAME", "alice");
        environment.put("BROWSERSTACK_ACCESS_KEY", "secret-key");
        return environment;
    }

    @Test
    void localChromeDriverOpensItsSessionOnTheHubWithTheConfiguredCapabilities() throws Exception {
        String output = runProgram("userName: BROWSERSTACK_USERNAME\naccessKey: BROWSERSTACK_ACCESS_KEY\n"
                + "httpsProxy: https://127.0.0.1:PORT\nbuildName: build-j5\nbrowserstack.debug: true\nacceptInsecureCerts: true\n", credentials());
        assertTrue(output.contains("Title: Stand-in page of https://www.example.com/"), output);
        assertTrue(output.contains("Program ended"), output);
        String session = newSessionLine("build-j5");
        assertTrue(session.contains("\"bstack:options\": {"), session);
        assertTrue(session.contains("\"userName\": \"alice\""), session);
        assertTrue(session.contains("\"accessKey\": \"secret-key\""), session);
        assertTrue(session.contains("\"buildIdentifier\": \"1\""), session);
        assertTrue(session.contains("-javaagent/1.0.0\""), session);
        assertTrue(session.contains("\"acceptInsecureCerts\": true"), session);
        assertTrue(session.contains("\"debug\": \"true\""), session);
        assertTrue(session.contains("\"hostName\": \""), session);
    }

    @Test
    void sessionCallsAndQuitReachTheHub() throws Exception {
        String output = runProgram("userName: alice\naccessKey: secret-key\nhttpsProxy: https://127.0.0.1:PORT\nbuildName: build-j6\n",
                new java.util.HashMap<>(), "session-j6");
        assertTrue(output.contains("Program ended"), output);
        String log = read(standInLog);
        assertTrue(log.contains("setSessionName\\\",\\\"arguments\\\":{\\\"name\\\":\\\"session-j6"), log);
        assertTrue(log.contains("annotate\\\",\\\"arguments\\\":{\\\"data\\\":\\\"annotated"), log);
        assertTrue(log.contains("\\\"reason\\\":\\\"all good\\\",\\\"status\\\":\\\"passed"), log);
        assertTrue(log.contains("\\\"reason\\\":\\\"step broke\\\",\\\"status\\\":\\\"failed"), log);
    }

    @Test
    void httpsProxyFromTheEnvironmentCarriesTheAgentsTraffic() throws Exception {
        Map<String, String> environment = credentials();
        environment.put("HTTPS_PROXY", "https://127.0.0.1:" + port);
        String output = runProgram("buildName: build-j3\n", environment);
        assertTrue(output.contains("Title: Stand-in page of https://www.example.com/"), output);
        assertTrue(newSessionLine("build-j3").contains("\"userName\": \"alice\""));
    }

    @Test
    void eachPlatformRunsInItsOwnJvmAndAFailingOneSetsTheExitCode() throws Exception {
        String output = runProgram("userName: alice\naccessKey: secret-key\nhttpsProxy: https://127.0.0.1:PORT\nbuildName: build-j7\nframework: java\n"
                + "platforms:\n  - os: Windows\n    browserName: chrome\n  - os: OS X\n    browserName: safari\n", new java.util.HashMap<>(),
                "fail-on-platform-1");
        assertTrue(output.endsWith("exit code 3"), output);
        String log = read(standInLog);
        assertEquals(2, Arrays.stream(log.split("\n")).filter(line -> line.contains("build-j7")).count(), log);
        assertTrue(log.contains("\"os\": \"Windows\""), log);
        assertTrue(log.contains("\"os\": \"OS X\""), log);
        assertEquals(2, Arrays.stream(log.split("\n")).filter(line -> line.contains("build-j7") && line.contains("\"buildIdentifier\": \"1\"")).count());
    }

    @Test
    void localTunnelBinaryRunsWhileTheProgramRuns() throws Exception {
        Map<String, String> environment = credentials();
        Path tunnelLog = workDir.resolve("tunnel.log");
        environment.put("STANDIN_LOCAL_LOG", tunnelLog.toString());
        String output = runProgram("userName: BROWSERSTACK_USERNAME\naccessKey: BROWSERSTACK_ACCESS_KEY\nhttpsProxy: https://127.0.0.1:PORT\n"
                + "buildName: build-j8\nlocal: true\nlocalOptions:\n  binarypath: " + new File("stubs/BrowserStackLocal").getAbsolutePath()
                + "\n  localIdentifier: it-tunnel\n  forceLocal: true\n", environment);
        assertTrue(output.contains("Program ended"), output);
        String session = newSessionLine("build-j8");
        assertTrue(session.contains("\"localIdentifier\": \"it-tunnel\""), session);
        assertTrue(session.contains("\"local\": \"true\""), session);
        long deadline = System.currentTimeMillis() + 5000;
        while (!read(tunnelLog).contains("stopped") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        String tunnel = read(tunnelLog);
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
        assertEquals(1, Arrays.stream(read(standInLog).split("\n"))
                .filter(line -> line.equals("[upload] file it.apk (" + app.length + " bytes), custom_id it-app")).count());
        // Selenium 4's own client refuses "app" at the root (see README), so the new session stops
        // there; the capabilities it was handed carry the uploaded app.
        assertTrue(output.contains("{app: bs://" + sha1.substring(0, 16)), output);

        String wrong = runProgram(yaml + "app:\n  id: bs://x\n  custom_id: y\n", new java.util.HashMap<>(), "appium");
        assertTrue(wrong.contains("keys [custom_id, id] can't co-exist as app values"), wrong);
        assertFalse(wrong.contains("Program ended"), wrong);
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

    @Test
    void withoutCredentialsTheProgramRunsUnpatched() throws Exception {
        String output = runProgram("httpsProxy: https://127.0.0.1:PORT\n", new java.util.HashMap<>());
        assertTrue(output.contains("Empty userName or accessKey"), output);
        // Unpatched, ChromeDriver looks for a local driver binary instead of the hub.
        assertFalse(output.contains("Title: Stand-in page"), output);
        assertEquals("", newSessionLine("Empty"));
    }
}
