/*
 * Stand-in for the three outside services the agent talks to, which can't be had here: the remote
 * browser grid (hub), the app upload API and the observability collector. It drives no browser.
 *
 * It listens on 127.0.0.1:<port> as an HTTPS proxy: the JVM under test is pointed at it with the
 * config's httpsProxy key (or HTTPS_PROXY), answers each CONNECT, and serves every host itself with
 * one certificate for the three host names, from a key store that it makes with keytool when the
 * file is missing. The JVM under test trusts it with -Djavax.net.ssl.trustStore=<that file>
 * -Djavax.net.ssl.trustStorePassword=changeit. Every request is printed with its method, path and
 * body, one line each. With STANDIN_ACCOUNTS set, the upload API and the collector refuse other
 * credentials with 401.
 *
 * Run: java stubs/StandIn.java [port, default 8443] [key store, default target/standin.jks]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs an HTTPS server on a random loopback port, making the key store first with keytool if the
 * file is missing, and routes hub, upload and collector paths to their handlers. A plain socket on
 * the given port answers CONNECT requests and pipes each accepted connection to that server on its
 * own threads. Handler threads share the static collections: sessionUrls and legacySessions tie
 * later hub commands to a session id, and issuedJwts links a build created on the collector to its
 * later Bearer calls.
 */
public class StandIn {
    static final String PASSWORD = "changeit";
    static final Map<String, String> sessionUrls = new ConcurrentHashMap<>();
    static final Set<String> legacySessions = ConcurrentHashMap.newKeySet();
    static final Set<String> issuedJwts = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File keyStoreFile = new File(args.length > 1 ? args[1] : "target/standin.jks");
        if (!keyStoreFile.exists()) {
            makeKeyStore(keyStoreFile);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStoreFile)));
        server.createContext("/wd/hub", StandIn::hub);
        server.createContext("/app-automate/upload", StandIn::upload);
        server.createContext("/api/v1", StandIn::collector);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        int httpsPort = server.getAddress().getPort();
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("stand-in listening on 127.0.0.1:" + port + ", key store " + keyStoreFile);
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, httpsPort)).start();
        }
    }

    static void makeKeyStore(File file) throws Exception {
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-keystore", file.getPath(), "-storetype", "JKS",
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-dname", "CN=hub.browserstack.com",
                "-ext", "SAN=dns:hub.browserstack.com,dns:api-cloud.browserstack.com,dns:collector-observability.browserstack.com")
                .inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
    }

    static SSLContext sslContext(File keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** Answers one CONNECT and then pipes the connection to the HTTPS server. */
    static void tunnel(Socket client, int httpsPort) {
        try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            String requestLine = head.substring(0, head.indexOf("\r\n"));
            if (!requestLine.startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            System.out.println("[proxy] " + requestLine);
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> pipe(upstream, c));
            back.start();
            pipe(c, upstream);
            back.join();
        } catch (Exception e) {
            System.out.println("[proxy] " + e);
        }
    }

    static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (Exception ignored) {
            // the other side closed
        }
    }

    static String body(HttpExchange exchange) throws Exception {
        // JSON bodies on one line, with the unicode escapes that Selenium writes turned back.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s*\n\\s*", "");
        Matcher escape = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(body);
        StringBuffer plain = new StringBuffer();
        while (escape.find()) {
            escape.appendReplacement(plain, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
        }
        return escape.appendTail(plain).toString();
    }

    static void send(HttpExchange exchange, int status, String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** The text of the first JSON object that follows "key": in the body, or null. */
    static String objectAfter(String json, String key) {
        int at = json.indexOf("\"" + key + "\"");
        if (at < 0) {
            return null;
        }
        int start = json.indexOf('{', at);
        int depth = 0;
        boolean inString = false;
        for (int i = start; i >= 0 && i < json.length(); i++) {
            char ch = json.charAt(i);
            if (inString) {
                if (ch == '\\') {
                    i++;
                } else if (ch == '"') {
                    inString = false;
                }
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '{') {
                depth++;
            } else if (ch == '}' && --depth == 0) {
                return json.substring(start, i + 1);
            }
        }
        return null;
    }

    static void hub(HttpExchange exchange) {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceFirst("^/wd/hub", "");
            String body = body(exchange);
            System.out.println("[hub] " + method + " " + exchange.getRequestURI().getPath() + " " + body);
            if (method.equals("POST") && path.equals("/session")) {
                String id = UUID.randomUUID().toString().replace("-", "");
                String alwaysMatch = objectAfter(body, "alwaysMatch");
                String firstMatch = objectAfter(body, "firstMatch");
                if (alwaysMatch != null || firstMatch != null) {
                    // The session takes alwaysMatch joined with the first firstMatch entry.
                    String capabilities = alwaysMatch == null ? firstMatch : firstMatch == null || firstMatch.equals("{}") ? alwaysMatch
                            : alwaysMatch.substring(0, alwaysMatch.length() - 1) + "," + firstMatch.substring(1);
                    send(exchange, 200, "{\"value\":{\"sessionId\":\"" + id + "\",\"capabilities\":" + capabilities + "}}");
                } else {
                    String desired = objectAfter(body, "desiredCapabilities");
                    legacySessions.add(id);
                    send(exchange, 200, "{\"sessionId\":\"" + id + "\",\"status\":0,\"value\":" + (desired == null ? "{}" : desired) + "}");
                }
                return;
            }
            // Any session id that fits the path is accepted, even one never created, whereas a
            // WebDriver server answers an unknown id with an invalid session id error.
            Matcher matcher = Pattern.compile("^/session/([^/]+)(/.*)?$").matcher(path);
            if (!matcher.matches()) {
                send(exchange, 404, "{\"value\":{\"error\":\"unknown command\",\"message\":\"" + method + " " + path + "\"}}");
                return;
            }
            String id = matcher.group(1);
            String command = matcher.group(2) == null ? "" : matcher.group(2);
            String value = "null";
            // DELETE only forgets the recorded URL, and the id stays usable and stays in
            // legacySessions; a WebDriver server ends the session, so later commands on that id
            // fail.
            if (method.equals("DELETE") && command.isEmpty()) {
                sessionUrls.remove(id);
            } else if (method.equals("POST") && command.equals("/url")) {
                Matcher url = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
                sessionUrls.put(id, url.find() ? url.group(1) : "about:blank");
            } else if (method.equals("GET") && command.equals("/url")) {
                value = quote(sessionUrls.getOrDefault(id, "about:blank"));
            } else if (method.equals("GET") && command.equals("/title")) {
                // The title is made up from the recorded URL rather than read from a loaded page
                // as WebDriver does.
                value = quote("Stand-in page of " + sessionUrls.getOrDefault(id, "about:blank"));
            } else if (method.equals("POST") && command.startsWith("/execute")) {
                if (body.contains("browserstack_executor:")) {
                    System.out.println("[hub] executor command for session " + id + ": " + body);
                }
            } else if (method.equals("GET") && command.equals("/screenshot")) {
                // The screenshot is a plain 8 by 8 PNG in one colour taken from the session id's
                // hash, not a capture of the page.
                value = quote(screenshot(id));
            } else if (!(method.equals("POST") && command.equals("/timeouts"))) {
                send(exchange, 404, "{\"value\":{\"error\":\"unknown command\",\"message\":\"" + method + " " + path + "\"}}");
                return;
            }
            if (legacySessions.contains(id)) {
                send(exchange, 200, "{\"sessionId\":\"" + id + "\",\"status\":0,\"value\":" + value + "}");
            } else {
                send(exchange, 200, "{\"value\":" + value + "}");
            }
        } catch (Exception e) {
            System.out.println("[hub] " + e);
        }
    }

    /** A small PNG whose colour follows the session id. */
    static String screenshot(String id) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        int colour = id.hashCode() & 0xFFFFFF;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    static boolean basicAuthorised(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        // STANDIN_ACCOUNTS ("user:key,user:key") names the accounts it knows; unset, any pair is known.
        String accounts = System.getenv("STANDIN_ACCOUNTS");
        return credentials.indexOf(':') > 0 && credentials.indexOf(':') < credentials.length() - 1
                && (accounts == null || Arrays.asList(accounts.split(",")).contains(credentials));
    }

    static void upload(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            System.out.println("[upload] " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " " + contentType + ", " + body.length + " bytes");
            if (!basicAuthorised(exchange)) {
                send(exchange, 401, "{\"error\":\"Authorization required\"}");
                return;
            }
            Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(contentType);
            if (!exchange.getRequestMethod().equals("POST") || !boundary.find()) {
                send(exchange, 400, "{\"error\":\"multipart form expected\"}");
                return;
            }
            byte[] file = null;
            String fileName = null;
            String customId = null;
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher file_name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find() && name.group(1).equals("file")) {
                    file = content.getBytes(StandardCharsets.ISO_8859_1);
                    fileName = file_name.find() ? file_name.group(1) : "app";
                } else if (name.group(1).equals("custom_id")) {
                    customId = content;
                }
            }
            if (file == null) {
                send(exchange, 400, "{\"error\":\"file part missing\"}");
                return;
            }
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(file)) {
                hash.append(String.format("%02x", b));
            }
            System.out.println("[upload] file " + fileName + " (" + file.length + " bytes), custom_id " + customId);
            send(exchange, 200, "{\"app_url\":\"bs://" + hash + "\"" + (customId == null ? "" : ",\"custom_id\":" + quote(customId)) + "}");
        } catch (Exception e) {
            System.out.println("[upload] " + e);
        }
    }

    static void collector(HttpExchange exchange) {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = body(exchange);
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            System.out.println("[collector] " + method + " " + path + " (" + authorization.split(" ")[0] + ") " + body);
            if (method.equals("POST") && path.equals("/api/v1/builds")) {
                if (!basicAuthorised(exchange)) {
                    send(exchange, 401, "{\"message\":\"Invalid user name or access key\"}");
                    return;
                }
                String jwt = UUID.randomUUID().toString();
                issuedJwts.add(jwt);
                send(exchange, 200, "{\"jwt\":\"" + jwt + "\",\"build_hashed_id\":\"" + Integer.toHexString(jwt.hashCode())
                        + "\",\"allow_screenshots\":true}");
                return;
            }
            // Past this check, any method and path under the collector gets the same success reply
            // and nothing in the body is checked.
            if (!authorization.startsWith("Bearer ") || !issuedJwts.contains(authorization.substring(7))) {
                send(exchange, 401, "{\"message\":\"The token is unknown, start a build first\"}");
                return;
            }
            send(exchange, 200, "{\"success\":true}");
        } catch (Exception e) {
            System.out.println("[collector] " + e);
        }
    }
}
