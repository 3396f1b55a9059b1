/*
 * Collects run metadata and builds and sends JSON events about TestNG tests to a remote
 * observability collector. A launch call sends the raw credentials, and setTestOpsAuth stores the
 * returned JWT and build id as system properties. Later requests read them back through
 * getTestOpsAuth and send the JWT as a Bearer token. populateTestDataForBSTestOps and
 * reportDisabledTests assemble per-test payloads from TestNG objects, source and git paths found
 * on disk, and per-thread maps keyed by the thread id cast to int. Two static OkHttp clients are
 * shared by every caller, one for screenshots and one for everything else. Many methods catch
 * their own exceptions and log or ignore them instead of throwing.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.IInvokedMethod;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.annotations.Test;
import org.testng.xml.XmlSuite;

/**
 * Static helpers only. The unchecked warning comes from the json-simple JSONObject and JSONArray
 * types, which extend raw HashMap and ArrayList, so every put and add in this class is unchecked.
 */
@SuppressWarnings("unchecked")
public class ObservabilityUtilityMethods {
  /**
   * Created once when the class loads and used by requestToTestOpsV2 for every endpoint except the
   * screenshot one.
   */
  private static OkHttpClient defaultClient = getHttpKeepAliveClient();
  /**
   * Screenshot uploads get their own client, so their connections and dispatcher queue stay apart
   * from the default client's two slots.
   */
  private static OkHttpClient screenshotClient = getHttpKeepAliveClient();

  /*
      Initialize client pool for Keep-Alive connections
     */
  private static OkHttpClient getHttpKeepAliveClient() {
    // OkHttp's dispatcher limit applies to calls queued with enqueue; the synchronous execute()
    // calls in this file are not held back by it.
    final Dispatcher dispatcher = new Dispatcher();
    dispatcher.setMaxRequests(2);
    // Keeps up to two idle connections open for 60 seconds, so back-to-back requests to the
    // collector host can reuse a kept-alive socket instead of reconnecting.
    OkHttpClient client = new OkHttpClient.Builder()
      .connectionPool(new ConnectionPool(2, 60, TimeUnit.SECONDS))
      .dispatcher(dispatcher)
      .build();

    return client;
  }

  /*
      Walk up from the given path to the directory that contains .git
     */
  private static String findGitRoot(String cwd_path) {
    // The loop ends once trimming reaches "" or "/", so the filesystem root itself is never
    // checked for a .git entry, and the method then returns null.
    while (!cwd_path.equals("") && !cwd_path.equals("/") && cwd_path != null) {
      // A .git file, as a worktree has, counts as well as a .git directory, because only existence
      // is tested.
      if (Files.exists(Paths.get(cwd_path + "/.git"))) {
        return cwd_path;
      }
      String[] pathArray = cwd_path.split("/");
      // Drops the last path segment by splitting on "/" and rejoining. For example,
      // "/work/repo/module" splits into ["", "work", "repo", "module"], keeps the first three and
      // becomes "/work/repo"; "/work" becomes "" and the loop stops.
      cwd_path = Arrays.stream(pathArray).limit(pathArray.length - 1).collect(Collectors.joining("/"));
    }
    return null;
  }

  /*
      Fetch Git Info to be passed to the Test Observability Endpoint
     */
  public static JSONObject getGitInfo() {
    // Stays empty when no git root is found above the working directory.
    JSONObject jsonObject = new JSONObject();
    // The search starts from the normalized absolute working directory, so the result depends on
    // where the JVM was launched.
    String gitRoot = findGitRoot(Paths.get(".").toAbsolutePath().normalize().toString());
    if (gitRoot != null) {
      jsonObject.put("name", "git");
      FileRepositoryBuilder builder = new FileRepositoryBuilder();
      // try-with-resources closes the repository on every path out of this block, including the
      // swallowed exceptions below.
      try (Repository repository = builder.setGitDir(new File(gitRoot + "/.git"))
        .readEnvironment(). // scan environment GIT_* variables
        findGitDir() // scan up the file system tree
        .build()) {

        // HEAD gives the checked-out commit, on a branch or detached.
        Ref head = repository.exactRef("HEAD");
        // On a branch with no commits, getObjectId() returns null and this throws; the catch below
        // swallows it, so the result holds only "name".
        jsonObject.put("sha", head.getObjectId().getName());
        // The first 7 hex characters of the 40-character SHA, e.g. "3f2a9c1" from "3f2a9c1e...".
        jsonObject.put("short_sha", jsonObject.get("sha").toString().substring(0, 7));
        // The branch without "refs/heads/", e.g. "refs/heads/feature/x" gives "feature/x".
        jsonObject.put("branch", repository.getBranch());
        // Both directory keys receive the same root path; no separate worktree lookup is made.
        jsonObject.put("common_git_dir", gitRoot);
        jsonObject.put("worktree_git_dir", gitRoot);

        RevCommit latestCommit = null;
        try (RevWalk walk = new RevWalk(repository)) {
          // Loads the full commit object for HEAD so that its message and identities can be read;
          // both the explicit dispose and the try-with-resources close release the walk's
          // resources.
          latestCommit = walk.parseCommit(head.getObjectId());
          walk.dispose();
        }

        if (latestCommit != null) {
          jsonObject.put("commit_message", latestCommit.getFullMessage());
          PersonIdent committerIdent = latestCommit.getCommitterIdent();
          // Prefers the committer's email and falls back to the name only when the email is null.
          jsonObject.put("committer", committerIdent.getEmailAddress() != null ? committerIdent.getEmailAddress() : committerIdent.getName());
          PersonIdent authorIdent = latestCommit.getAuthorIdent();
          jsonObject.put("author", authorIdent.getEmailAddress() != null ? authorIdent.getEmailAddress() : authorIdent.getName());
        }

        Config config = repository.getConfig();
        // Each subsection name is one remote, e.g. a [remote "origin"] block in the config gives
        // "origin".
        Set<String> remoteKeys = config.getSubsections("remote");
        ArrayList<JSONObject> remotes = new ArrayList<JSONObject>();

        for (String remoteKey : remoteKeys) {
          // A remote with no url key yields null, and that null is stored as the remote's url.
          String url = config.getString("remote", remoteKey, "url");
          JSONObject remoteObject = new JSONObject();
          remoteObject.put("name", remoteKey);
          remoteObject.put("url", url);
          remotes.add(remoteObject);
        }
        jsonObject.put("remotes", remotes);
        // Both tag fields are always sent as explicit nulls; no tag lookup is done.
        jsonObject.put("tag", null);
        jsonObject.put("last_tag", null);
      } catch (IOException | RuntimeException e) {

      }
    }

    // Returned even after a swallowed failure, holding only the keys that were put before the
    // exception.
    return jsonObject;
  }

  public static ArrayList<String> getCustomTags(BrowserStackConfig browserStackConfig) {
    // Order is CUSTOM_TAG first, then numbered variables in environment-map iteration order (not
    // sorted), then config tags. Duplicates are kept. For example, CUSTOM_TAG=smoke,
    // CUSTOM_TAG_1=nightly and config ["ui"] give ["smoke", "nightly", "ui"].
    ArrayList<String> customTags = new ArrayList<>();

    Map<String, String> env = System.getenv();
    if (env.get("CUSTOM_TAG") != null && env.get("CUSTOM_TAG").length() > 0) {
      customTags.add(env.get("CUSTOM_TAG"));
    }
    for (Map.Entry<String, String> entry : env.entrySet()) {
      // The pattern needs at least one digit after the underscore, so "CUSTOM_TAG_" and
      // "CUSTOM_TAG_A" are ignored, and plain CUSTOM_TAG is never counted twice. Empty values are
      // skipped.
      if (entry.getKey().matches("^CUSTOM_TAG_\\d+$") && entry.getValue().length() > 0) {
        customTags.add(entry.getValue());
      }
    }
    // The config and its tag list must be non-null here, or this call throws to the caller, since
    // nothing in this method catches.
    if(browserStackConfig.getObservabilityCustomTags().size() > 0) {
      customTags.addAll(browserStackConfig.getObservabilityCustomTags());
    }

    return customTags;
  }

  /*
      Fetch CI Info to be passed to the Test Observability Endpoint
     */
  public static JSONObject getCiInfo() {
    // Stays empty when no branch below matches. Values come straight from the environment, so an
    // unset variable is stored as a null value.
    JSONObject ciInfo = new JSONObject();

    Map<String, String> env = System.getenv();

    // The branches are tested in order and the first match wins, so a machine with markers for two
    // CI systems reports the earlier one. The && groups bind tighter than ||, so either of the two
    // variables, when non-empty, selects this branch.
    if ((env.get("JENKINS_URL") != null &&
      env.get("JENKINS_URL").getClass().getSimpleName().equals("String") &&
      env.get("JENKINS_URL").length() > 0) ||
      env.get("JENKINS_HOME") != null &&
        env.get("JENKINS_HOME").getClass().getSimpleName().equals("String") &&
        env.get("JENKINS_HOME").length() > 0) {
      ciInfo.put("name", "Jenkins");
      ciInfo.put("build_url", env.get("BUILD_URL"));
      ciInfo.put("job_name", env.get("JOB_NAME"));
      ciInfo.put("build_number", env.get("BUILD_NUMBER"));
    } else if (env.get("CI") != null && env.get("CI").equals("true") &&
      env.get("CIRCLECI") != null && env.get("CIRCLECI").equals("true")) {
      ciInfo.put("name", "CircleCI");
      ciInfo.put("build_url", env.get("CIRCLE_BUILD_URL"));
      ciInfo.put("job_name", env.get("CIRCLE_JOB"));
      ciInfo.put("build_number", env.get("CIRCLE_BUILD_NUM"));
    } else if (env.get("CI") != null && env.get("CI").equals("true") &&
      env.get("TRAVIS") != null && env.get("TRAVIS").equals("true")) {
      ciInfo.put("name", "Travis CI");
      ciInfo.put("build_url", env.get("TRAVIS_BUILD_WEB_URL"));
      ciInfo.put("job_name", env.get("TRAVIS_JOB_NAME"));
      ciInfo.put("build_number", env.get("TRAVIS_BUILD_NUMBER"));
    } else if (env.get("CI") != null && env.get("CI").equals("true") &&
      env.get("CI_NAME") != null && env.get("CI_NAME").equals("codeship")) {
      // Only the name is known for this system; the other three fields are sent as explicit nulls.
      ciInfo.put("name", "Codeship");
      ciInfo.put("build_url", null);
      ciInfo.put("job_name", null);
      ciInfo.put("build_number", null);
    } else if (env.get("BITBUCKET_BRANCH") != null &&
      env.get("BITBUCKET_COMMIT") != null) {
      // Unlike most branches, this one needs no CI=true; both variables only have to be set, and
      // even empty values match.
      ciInfo.put("name", "Bitbucket");
      ciInfo.put("build_url", env.get("BITBUCKET_GIT_HTTP_ORIGIN"));
      ciInfo.put("job_name", null);
      ciInfo.put("build_number", env.get("BITBUCKET_BUILD_NUMBER"));
    } else if (env.get("CI") != null && env.get("CI").equals("true") &&
      env.get("DRONE") != null && env.get("DRONE").equals("true")) {
      ciInfo.put("name", "Drone");
      ciInfo.put("build_url", env.get("DRONE_BUILD_LINK"));
      ciInfo.put("job_name", null);
      ciInfo.put("build_number", env.get("DRONE_BUILD_NUMBER"));
    } else if (env.get("CI") != null && env.get("CI").equals("true") &&
      env.get("SEMAPHORE") != null && env.get("SEMAPHORE").equals("true")) {
      ciInfo.put("name", "Semaphore");
      ciInfo.put("build_url", env.get("SEMAPHORE_ORGANIZATION_URL"));
      ciInfo.put("job_name", env.get("SEMAPHORE_JOB_NAME"));
      ciInfo.put("build_number", env.get("SEMAPHORE_JOB_ID"));
    } else if (env.get("CI") != null && env.get("CI").equals("true") &&
      env.get("GITLAB_CI") != null && env.get("GITLAB_CI").equals("true")) {
      ciInfo.put("name", "GitLab");
      ciInfo.put("build_url", env.get("CI_JOB_URL"));
      ciInfo.put("job_name", env.get("CI_JOB_NAME"));
      ciInfo.put("build_number", env.get("CI_JOB_ID"));
    } else if (env.get("CI") != null && env.get("CI").equals("true") &&
      env.get("BUILDKITE") != null && env.get("BUILDKITE").equals("true")) {
      ciInfo.put("name", "Buildkite");
      ciInfo.put("build_url", env.get("BUILDKITE_BUILD_URL"));
      // Uses the step label when present, otherwise the pipeline name.
      ciInfo.put("job_name", env.get("BUILDKITE_LABEL") != null ? env.get("BUILDKITE_LABEL") : env.get("BUILDKITE_PIPELINE_NAME"));
      ciInfo.put("build_number", env.get("BUILDKITE_BUILD_NUMBER"));
    } else if (env.get("TF_BUILD") != null && env.get("TF_BUILD").equals("True")) {
      // The flag is compared with the exact capitalized text "True", so "true" does not match.
      ciInfo.put("name", "Visual Studio Team Services");
      // String concatenation turns an unset variable into the text "null", e.g. a set server URI
      // with no project id ends in "null".
      ciInfo.put("build_url", env.get("SYSTEM_TEAMFOUNDATIONSERVERURI") + env.get("SYSTEM_TEAMPROJECTID"));
      ciInfo.put("job_name", env.get("SYSTEM_DEFINITIONID"));
      ciInfo.put("build_number", env.get("BUILD_BUILDID"));
    }

    return ciInfo;
  }

  /*
  Fetch TestObservalibity Authentication JWT and BuildHashID
   */
  public static ArrayList<String> getTestOpsAuth() {
    // Always two entries in fixed positions: index 0 the JWT, index 1 the build hashed id. Each is
    // null until setTestOpsAuth has run; callers such as processScreenshot pass index 0 on as the
    // auth token.
    ArrayList<String> testOpsAuth = new ArrayList<>();

    testOpsAuth.add(System.getProperty("OBSERVABILITY_JWT"));
    testOpsAuth.add(System.getProperty("OBSERVABILITY_BUILD_HASHED_ID"));

    return testOpsAuth;
  }

  /*
  Set JWT and BuildHashID in the system properties
   */
  public static void setTestOpsAuth(ArrayList<String> authResponse) {
    // Positional: the list needs at least two entries, or get(1) throws to the caller.
    // System.setProperty also throws on a null value.
    System.setProperty("OBSERVABILITY_JWT", authResponse.get(0));
    System.setProperty("OBSERVABILITY_BUILD_HASHED_ID", authResponse.get(1));

    if (authResponse.size() >= 3) {
      // The optional third entry becomes the screenshots flag only when present; otherwise any
      // earlier value stays in place.
      System.setProperty("OBSERVABILITY_ALLOW_SCREENSHOTS", authResponse.get(2));
    }

    // The success message is logged here rather than by the caller, which is why
    // requestToTestOpsV2 skips its generic success log for the launch event.
    LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Build creation successfull!\n", false);
  }

  /*
  Generalised function to send a request to BrowserStack Test Observability
   */
  public static void requestToTestOpsV2(String method, String eventType, String auth, String endPoint, String reqBody, Boolean use_batch) {
    // With no token, nothing is sent or logged, e.g. a screenshot taken before the launch call
    // stored a JWT is dropped silently.
    if (auth == null || auth.length() <= 0) {
      return;
    }

    Response response = null;
    String responseBody = null;
    // The client is chosen by an exact endpoint match; any other spelling of the screenshot path
    // uses the default client.
    OkHttpClient httpClient = endPoint.equals("api/v1/screenshots") ? screenshotClient : defaultClient;

    try {
      MediaType JSON = MediaType.parse("application/json; charset=utf-8");
      // The body is built once and reused by whichever of the POST or PUT branches runs. Other
      // methods send nothing, and responseBody stays null.
      RequestBody body = RequestBody.create(JSON, reqBody);
      String authHeader = "Bearer " + auth;

      if (eventType.equals("launchTestSession")) {
        // For launchTestSession, auth is the raw credential string and is sent Base64-encoded as
        // Basic auth; every other event sends it as a Bearer token.
        authHeader = "Basic " + Base64.getEncoder().encodeToString(auth.getBytes());
      }

      if (method.equals("POST")) {
        // A batched POST hands the body to the batcher obtained for this auth header and client,
        // then returns at once, so no response is parsed and no success line is logged for it.
        if (use_batch) {
          RequestBatcher requestBatcher = RequestBatcher.checkAndGetInstance(authHeader, httpClient);
          requestBatcher.pushToBatch(reqBody);
          return;
        }
        // The URL is the fixed collector host followed by endPoint, e.g. "api/v1/screenshots"
        // gives ".../api/v1/screenshots".
        Request request = new Request.Builder()
          .url("https://collector-observability.browserstack.com/" + endPoint)
          .post(body)
          .addHeader("Content-Type", "application/json")
          .addHeader("X-BSTACK-TESTOPS", "true")
          .addHeader("Authorization", authHeader)
          .addHeader("Accept", "application/json")
          .build();
        response = httpClient.newCall(request).execute();
        // execute() blocks until the response arrives, and string() reads the whole body and
        // closes it, which hands the connection back to the pool.
        responseBody = (response.body().string());

      } else if (method.equals("PUT")) {
        Request request = new Request.Builder()
          .url("https://collector-observability.browserstack.com/" + endPoint)
          .put(body)
          .addHeader("Content-Type", "application/json")
          .addHeader("X-BSTACK-TESTOPS", "true")
          .addHeader("Authorization", authHeader)
          .addHeader("Accept", "application/json")
          .build();
        response = httpClient.newCall(request).execute();
        responseBody = (response.body().string());
      }
      // The stop event's response is not parsed. Every other event expects a JSON object; anything
      // else makes the parse or cast throw and lands in the catch.
      if (!eventType.equals("stopBuildUpstream")) {
        JSONParser jsonParser = new JSONParser();
        JSONObject jsonResponse = (JSONObject) jsonParser.parse(responseBody);

        // Fields are added in the order jwt, build_hashed_id, allow_screenshots, and only when
        // present, matching the positions setTestOpsAuth reads.
        if (eventType.equals("launchTestSession")) {
          ArrayList<String> authResp = new ArrayList<String>();

          if (jsonResponse.get("jwt") != null) {
            authResp.add(jsonResponse.get("jwt").toString());
          }

          if (jsonResponse.get("build_hashed_id") != null) {
            authResp.add(jsonResponse.get("build_hashed_id").toString());
          }

          if (jsonResponse.get("allow_screenshots") != null) {
            authResp.add(jsonResponse.get("allow_screenshots").toString());
          }

          // At least two fields are needed before anything is stored; otherwise the reason is
          // logged and the system properties keep their earlier values.
          if (authResp.size() >= 2) {
            setTestOpsAuth(authResp);
          } else {
            if (response != null && response.code() == 401) {
              // On a 401, the server's own message is preferred, with a fixed text about
              // credentials or access as the fallback.
              if(jsonResponse.get("message") != null) {
                LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ OBSERVABILITY ] " + jsonResponse.get("message") + "\n", false);
              } else {
                LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ OBSERVABILITY ] Either your BrowserStack access credentials are incorrect or you do not have access to BrowserStack Test Observability yet.\n", false);
              }
            } else {
              LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Authentication with Observability failed!\n", false);
            }
          }
        }
      }
      // No status code is checked here, so this line is logged whenever the steps above finished
      // without throwing.
      if (!eventType.equals("launchTestSession")) {
        LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] " + eventType + " event successfull!\n", false);
      }
    } catch (Exception error) {
      // A 401 whose body could not be parsed logs the raw body; any other failure logs the event
      // type and the exception.
      if (response != null && response.code() == 401) {
        LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ OBSERVABILITY ] " + responseBody + "\n", false);
      } else {
        LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN " + eventType + " REQUEST TO TEST OBSERVABILITY : " + error + "\n", false);
      }
    }

  }

  /*
  Generalised function to send a request to BrowserStack Test Observability
   */
  public static void requestToTestOps(String method, String eventType, String auth, String endPoint, String reqBody) {
    // Same token guard as requestToTestOpsV2, but each call opens its own HttpURLConnection, with
    // no batching and no client reuse.
    if (auth == null || auth.length() <= 0) {
      return;
    }
    try {
      URL url = new URL("https://collector-observability.browserstack.com/" + endPoint);
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.setRequestMethod(method);
      con.setRequestProperty("Content-Type", "application/json");
      con.setRequestProperty("X-BSTACK-TESTOPS", "true");
      if (eventType.equals("launchTestSession")) {
        // Launch sends the raw credentials Base64-encoded as Basic auth; all other events send the
        // token as Bearer.
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes()));
      } else {
        con.setRequestProperty("Authorization", "Bearer " + auth);
      }
      con.setRequestProperty("Accept", "application/json");
      // setDoOutput must be on before getOutputStream, and writing the UTF-8 body is what actually
      // sends the request.
      con.setDoOutput(true);
      try (OutputStream os = con.getOutputStream()) {
        byte[] input = reqBody.getBytes("utf-8");
        os.write(input, 0, input.length);
      }

      try (BufferedReader br = new BufferedReader(
        new InputStreamReader(con.getInputStream(), "utf-8"))) {
        if (eventType != "stopBuildUpstream") {
          // Each line is trimmed and joined without separators before parsing, which is harmless
          // for JSON whose breaks fall between tokens.
          StringBuilder response = new StringBuilder();
          String responseLine = null;
          while ((responseLine = br.readLine()) != null) {
            response.append(responseLine.trim());
          }

          JSONParser jsonParser = new JSONParser();

          JSONObject jsonResponse = (JSONObject) jsonParser.parse(response.toString());

          if (eventType.equals("launchTestSession")) {
            ArrayList<String> authResp = new ArrayList<String>();

            if (jsonResponse.get("jwt") != null) {
              authResp.add(jsonResponse.get("jwt").toString());
            }

            if (jsonResponse.get("build_hashed_id") != null) {
              authResp.add(jsonResponse.get("build_hashed_id").toString());
            }

            // Unlike requestToTestOpsV2, a single returned field is enough to call setTestOpsAuth
            // here, and no allow_screenshots value is read.
            if (authResp.size() > 0) {
              setTestOpsAuth(authResp);
            }
          }
        }
      }
    } catch (Exception error) {
      LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN " + eventType + " REQUEST TO TEST OBSERVABILITY : " + error + "\n", false);
    }
  }

  /*
  Make a screenshot request to BrowserStack Test Observability
   */
  public static void processScreenshot(String screenshotData) {
    try {
      // Builds a one-element array holding one LogCreated event with one log entry whose message
      // is the screenshot data string, unchanged.
      JSONObject logEvent = new JSONObject();
      logEvent.put("event_type", "LogCreated");

      JSONObject logsObject = new JSONObject();

      logsObject.put("timestamp", Instant.now().toString());
      logsObject.put("kind", "TEST_SCREENSHOT");

      // The thread id is narrowed to int, the same key form populateTestDataForBSTestOps uses when
      // it removes a finished test's entry.
      String currentTestRunId = CurrentTestMap.getCurrentTestMap().get((int) Thread.currentThread().getId());
      if (currentTestRunId == null) {
        // Once a test has finished and its current entry was removed, the screenshot is tied to
        // the entry in getLastTestMap instead; if both lack one, test_run_uuid is sent as null.
        currentTestRunId = CurrentTestMap.getLastTestMap().get((int) Thread.currentThread().getId());
      }

      logsObject.put("test_run_uuid", currentTestRunId);
      logsObject.put("message", screenshotData);
      ArrayList<JSONObject> log = new ArrayList<JSONObject>();
      log.add(logsObject);
      logEvent.put("logs", log);
      JSONArray logEvents = new JSONArray();
      logEvents.add(logEvent);

      // Sent only when a config instance exists and reports a test-ops session. The token is index
      // 0 from getTestOpsAuth, and batching is off, so the upload goes out directly on the
      // screenshot client.
      if (BrowserStackConfig.getInstance() != null && BrowserStackConfig.getInstance().isTestOpsSession()) {
        ArrayList<String> testOpsAuth = getTestOpsAuth();
        requestToTestOpsV2("POST", "Screenshot:LogCreated", testOpsAuth.get(0), "api/v1/screenshots", logEvents.toJSONString(), false);
      }
    } catch (Exception error) {

    }
  }

  /**
   * Turns data-provider arguments into strings. String, Integer and Boolean use toString; arrays
   * are dropped; anything else, null included, becomes Gson JSON.
   */
  public static ArrayList<String> getDestructuredDPParameters(ArrayList<Object> parameters) {
    ArrayList<String> serializedParameters = new ArrayList<>();
    if(parameters.size() <= 0) {
      return serializedParameters;
    }

    for (Object value : parameters) {
      if (value instanceof String) {
        // Strings, Integers and Booleans keep their plain text, e.g. true becomes "true".
        serializedParameters.add(value.toString());
      } else if (value instanceof Integer) {
        serializedParameters.add(value.toString());
      } else if (value instanceof Boolean) {
        serializedParameters.add(value.toString());
      } else if (value != null && value.getClass().isArray()) {
        // array parameters are skipped
      } else {
        Gson gson = new Gson();
        // Every other type goes through a new Gson instance: a Long 5L becomes "5", a List of "a"
        // and "b" becomes ["a","b"] as JSON text, and null becomes "null".
        serializedParameters.add(gson.toJson(value));
      }
    }

    return serializedParameters;
  }

  private static JSONObject toJsonObject(Map<String, ?> map) {
    // Turns a capabilities map into nested JSONObjects. Booleans and Strings are copied as they
    // are. Other values are converted to a Map with Jackson and handled recursively, or stored as
    // their toString() text when that conversion fails.
    JSONObject json = new JSONObject();
    try {
      map.forEach((key, value) -> {
        // A null value makes getClass() throw; the outer catch logs it, and the result holds only
        // the entries handled before that point.
        if (value.getClass().getSimpleName().equals("Boolean")
          || value.getClass().getSimpleName().equals("String")) {
          json.put(key, value);
        } else {
          ObjectMapper objectMapper = new ObjectMapper();
          try {
            // Values that Jackson cannot turn into a Map, such as numbers or lists, throw here and
            // fall to the catch, so 3 is stored as "3" and a list as "[a, b]".
            Map<String, ?> valueMap = objectMapper.convertValue(value, Map.class);
            json.put(key, toJsonObject(valueMap));
          } catch (Exception e) {
            json.put(key, value.toString() != null ? value.toString() : new JSONObject());
          }
        }
      });
    } catch (Throwable e) {
      LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in fetching capabilities with error : " + e + "\n", false);
    }
    return json;
  }

  /**
   * Returns the first file under cwd_path whose absolute path contains testPath (the class name
   * with / separators) and a dot, skipping compiled output. It returns null if nothing matches.
   * The "/" separators mean this only matches on Unix-style paths.
   */
  private static String findSourceFile(String cwd_path, String testPath) {
    String filePath = null;

    try {
      // A null extensions array makes FileUtils return every file, recursing through the whole
      // working tree on each call.
      Collection<File> files = FileUtils.listFiles(new File(cwd_path), null, true);
      for (File file : files) {
        // Only these two path fragments are skipped, so .class files under them cannot match
        // before the source file.
        if (file.getAbsolutePath().contains("build/classes") || file.getAbsolutePath().contains("target/test-classes")) {
          // compiled output is skipped
        } else if(file.getAbsolutePath().contains(testPath + ".")) {
          return file.getAbsolutePath();
        }
      }
    } catch (Throwable e) {
      LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in fetching filepath with error : " + e + "\n", false);
    }
    // Still null here, so a failed scan and a scan with no match give the same result.
    return filePath;
  }

  private static ArrayList<String> getSuiteNames(XmlSuite parent) {
    // Collects the names from the given suite outward through its parents, child first. For
    // example, "Smoke" inside "All" gives ["Smoke", "All"]; callers reverse this to get outermost
    // first.
    ArrayList<String> suiteNames = new ArrayList<>();

    if(parent == null) {
      return suiteNames;
    }

    suiteNames.add(parent.getName());
    suiteNames.addAll(getSuiteNames(parent.getParentSuite()));

    return suiteNames;
  }

  public static JSONObject reportDisabledTests(ITestContext context, ITestNGMethod result) {
    // Builds a finished event for a method that never ran: the result is "skipped", the duration
    // is 0, both timestamps are now, the uuid is a fresh random one and the name gets an "[
    // enabled = false ]" suffix.
    JSONObject disabledTestData = new JSONObject();

    try {
      disabledTestData.put("event_type", "TestRunFinished");
      JSONObject testDataPopulated = new JSONObject();
      testDataPopulated.put("framework", "TestNG");

      testDataPopulated.put("uuid", UUID.randomUUID().toString());

      Method method = result.getConstructorOrMethod().getMethod();
      Test test = method.getAnnotation(Test.class);
      // getAnnotation returns null when the method takes its @Test from the class.
      String maskedTestName = test != null ? test.testName() : null;

      // The name is the method name, plus " : " and the annotation's testName when that is
      // non-empty, e.g. "login : Login works".
      testDataPopulated.put("name", (result.getMethodName() != null ? result.getMethodName() : result.getTestClass().getXmlTest().getName()) + ((maskedTestName != null && !maskedTestName.equals("")) ? " : " + maskedTestName : ""));
      String currentXMLTestName = context.getCurrentXmlTest().getName().toString();
      // When patching is on, rerun_name drops the last two characters of the XML test name, so
      // "Chrome-0" becomes "Chrome". Otherwise the full name is used, and only when it is longer
      // than two characters.
      if (currentXMLTestName.length() > 2 || BrowserStackConfig.getInstance().shouldPatch()) {
        JSONObject customRerunParams = new JSONObject();

        customRerunParams.put("rerun_name", BrowserStackConfig.getInstance().shouldPatch() ? currentXMLTestName.substring(0, currentXMLTestName.length() - 2) : currentXMLTestName);

        testDataPopulated.put("customRerunParam", customRerunParams);
      }
      // The scope joins the suite name and the fully qualified class name, e.g.
      // "Regression.com.x.LoginTest".
      testDataPopulated.put("scope", context.getCurrentXmlTest().getSuite().getName() + "." + result.getTestClass().getName());

      ArrayList<String> scopes = new ArrayList<>();
      ArrayList<String> suiteNames = getSuiteNames(context.getCurrentXmlTest().getSuite());
      Collections.reverse(suiteNames);
      scopes.addAll(suiteNames);
      scopes.add(result.getTestClass().getName().toString());

      testDataPopulated.put("scopes", scopes);
      testDataPopulated.put("identifier", null);

      // The class name is turned into a path, com.x.LoginTest becoming com/x/LoginTest, and
      // searched for below the working directory.
      String fileName = findSourceFile(Paths.get(".").toAbsolutePath().normalize().toString(), result.getTestClass().getName().replace(".", "/"));
      String gitRoot = findGitRoot(Paths.get(".").toAbsolutePath().normalize().toString());
      if (fileName != null) {
        if (gitRoot != null) {
          // With the git root at /work/repo and the file at
          // /work/repo/src/test/java/com/x/LoginTest.java, this gives
          // "src/test/java/com/x/LoginTest.java"; substring(1) drops the leading slash.
          String vc_filepath = fileName.replace(gitRoot, "").substring(1);
          testDataPopulated.put("vc_filepath", vc_filepath);
        }
        // Removes the parent of the working directory instead, so the same file becomes
        // "repo/src/test/java/com/x/LoginTest.java". String.replace removes every occurrence of
        // that text, not only the leading one.
        String cleaned_filepath = fileName.replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1);
        testDataPopulated.put("file_name", cleaned_filepath);
        testDataPopulated.put("location", cleaned_filepath);
      }

      // With no source file found, or no git-relative path while a git root exists, the location
      // falls back to the suite XML file and the scope shrinks to the class name alone.
      if (testDataPopulated.get("file_name") == null || testDataPopulated.get("scope") == null || scopes.size() == 0 || (gitRoot != null && testDataPopulated.get("vc_filepath") == null)) {
        testDataPopulated.put("scope", result.getTestClass().getName());
        ArrayList<String> suiteTree = new ArrayList<String>();
        suiteTree.add(testDataPopulated.get("scope").toString());
        testDataPopulated.put("scopes", suiteTree);
        testDataPopulated.put("identifier", null);

        // Uses the same parent-directory stripping as above, applied to the suite XML path, e.g.
        // "repo/testng.xml".
        String cleaned_filepath = context.getCurrentXmlTest().getSuite().getFileName().replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1);
        testDataPopulated.put("file_name", cleaned_filepath);
        testDataPopulated.put("location", cleaned_filepath);
        String vc_filepath = (gitRoot != null ? context.getCurrentXmlTest().getSuite().getFileName().replace(gitRoot, "").substring(1) : null);
        testDataPopulated.put("vc_filepath", vc_filepath);
      }

      String currentTestRunStatus = "skipped";

      testDataPopulated.put("result", currentTestRunStatus);
      testDataPopulated.put("duration_in_ms", 0);

      testDataPopulated.put("started_at", Instant.now().toString());
      testDataPopulated.put("finished_at", Instant.now().toString());

      // TestNG groups are sent as tags only when the method has at least one.
      if (result.getGroups().length > 0) {
        testDataPopulated.put("tags", new ArrayList<>(Arrays.asList(result.getGroups())));
      }

      Test testAnnotation = result.getConstructorOrMethod().getMethod().getAnnotation(Test.class);

      if (testAnnotation != null) {
        String dataProviderName = testAnnotation.dataProvider();
        Class<?> dataProviderClass = testAnnotation.dataProviderClass();

        // Meta is added only when a data provider is named. No parameter values exist for a method
        // that never ran, so none are recorded.
        if (!dataProviderName.trim().isEmpty()) {
          JSONObject meta = new JSONObject();
          meta.put("data_provider_name", testAnnotation.dataProvider());

          // Object.class is the annotation's default, meaning the provider lives in the test class
          // itself, so no class name is sent then.
          if (dataProviderClass != Object.class) {
            meta.put("data_provider_class", dataProviderClass.getCanonicalName());
          }

          testDataPopulated.put("meta", meta);
        }
      }

      testDataPopulated.put("failure", null);
      testDataPopulated.put("failure_reason", null);
      testDataPopulated.put("failure_type", null);

      testDataPopulated.put("retry_of", null);
      JSONObject bodyJSON = new JSONObject();
      bodyJSON.put("lang", "java");
      // The code field holds the string form of TestNG's method handle, not the source text.
      bodyJSON.put("code", result.getConstructorOrMethod().toString());
      testDataPopulated.put("body", bodyJSON);

      // Integration details are added only when a driver was registered under this thread's id.
      RemoteWebDriver driver = BrowserStackDriverMap.getBrowserStackDriverMap().get((int) Thread.currentThread().getId());
      if (driver != null) {
        try {
          BrowserStackConfig config = BrowserStackConfig.getInstance();
          JSONObject integrations = new JSONObject();
          integrations.put("session_id", driver.getSessionId().toString());

          if (driver.getCapabilities() != null) {
            JSONObject json_capabilities = toJsonObject(driver.getCapabilities().asMap());
            // The nested "desired" object is used below only to refine a LINUX platform.
            JSONObject capabilities = (JSONObject) json_capabilities.get("desired");
            integrations.put("capabilities", json_capabilities);
            if (config != null && config.shouldPatch()) {
              // An app is detected from either capability key or from non-empty app options in the
              // config. Without patching, the product is null.
              Boolean isAppAutomate = json_capabilities.get("appium:app") != null
                || json_capabilities.get("app") != null
                || (config.getAppOptions() != null && !config.getAppOptions().isEmpty());
              integrations.put("product", isAppAutomate ? "app-automate" : "automate");
            } else {
              integrations.put("product", null);
            }
            try {
              // "MAC" is renamed "OS X"; any other platformName is kept as text. For example,
              // "LINUX" with a desired platformName "Android" becomes "Android", and "MAC" with
              // deviceName "iPhone 14" becomes "iOS", while "iPad Air" stays as the device name.
              integrations.put("platform", json_capabilities.get("platformName") != null ? (json_capabilities.get("platformName").toString().equals("MAC") ? "OS X" : json_capabilities.get("platformName").toString()) : null);
              if (integrations.get("platform") != null && (integrations.get("platform").equals("LINUX")) && capabilities != null && capabilities.get("platformName") != null && !capabilities.get("platformName").toString().equals("null")) {
                integrations.put("platform", capabilities.get("platformName").toString());
              }
              if (integrations.get("platform") != null && (integrations.get("platform").equals("OS X")) && json_capabilities.get("deviceName") != null && !json_capabilities.get("deviceName").toString().equals("null")) {
                integrations.put("platform", json_capabilities.get("deviceName").toString().contains("iPhone") ? "iOS" : json_capabilities.get("deviceName").toString());
              }

              if (json_capabilities.get("deviceName") != null && !json_capabilities.get("deviceName").equals("null")) {
                integrations.put("device_name", json_capabilities.get("deviceName"));
              }
            } catch (Throwable e) {

            }
            // The versions are read from the live capabilities, not from the converted JSON copy.
            integrations.put("platform_version", driver.getCapabilities().getCapability("platformVersion"));
            integrations.put("browser", driver.getCapabilities().getBrowserName().toString());
            integrations.put("browser_version", driver.getCapabilities().getCapability("browserVersion"));
          }

          JSONObject productMap = new JSONObject();

          // The integrations go under "browserstack" when patching is on and under "local_grid"
          // otherwise.
          if (config != null && config.shouldPatch()) {
            productMap.put("browserstack", integrations);
          } else {
            productMap.put("local_grid", integrations);
          }
          testDataPopulated.put("integrations", productMap);
        } catch (Throwable e) {

        }
      }

      // The suffix is added last, after every other field has been filled.
      testDataPopulated.put("name", testDataPopulated.get("name") + " [ enabled = false ]");

      disabledTestData.put("test_run", testDataPopulated);
    } catch (Throwable e) {
      LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN DATA POPULATION FOR DISABLED TESTS : " + e + "\n", false);
    }

    return disabledTestData;
  }


  /*
 Method used for populating all the data provided by ITestResult and IInvokedMethod instances to the desired format as per BrowserStack Test Observability
  */
  public static JSONObject populateTestDataForBSTestOps(ITestResult result, IInvokedMethod invokedMethod, String eventType) {
    // Removing this thread's current entry on finished or skipped events makes later screenshots
    // on this thread use getLastTestMap.
    if (eventType.equals("TestRunFinished") || eventType.equals("TestRunSkipped")) {
      CurrentTestMap.removeFromCurrentTestMap((int) Thread.currentThread().getId());
    }

    JSONObject testData = new JSONObject();

    try {
      // Skipped events are reported as finished; every other event type is passed on unchanged.
      testData.put("event_type", eventType.equals("TestRunSkipped") ? "TestRunFinished" : eventType);
      JSONObject testDataPopulated = new JSONObject();
      testDataPopulated.put("framework", "TestNG");

      // When result is null, invokedMethod must be non-null or this throws and is logged.
      testDataPopulated.put("uuid", result != null
        ? result.getAttribute("testAnalyticsId") != null
        ? result.getAttribute("testAnalyticsId") : UUID.randomUUID().toString()
        : invokedMethod.getTestMethod().getId());

      if (result != null) {
        Method method = result.getMethod().getConstructorOrMethod().getMethod();
        Test test = method.getAnnotation(Test.class);
        String maskedTestName = test != null ? test.testName() : null;

        // The name prefers the result's test name, then its method name, then the XML test name,
        // with the same optional " : testName" suffix as for disabled tests.
        testDataPopulated.put("name", (result.getTestName() != null ? result.getTestName() : (result.getName() != null ? result.getName() : result.getTestClass().getXmlTest().getName())) + ((maskedTestName != null && !maskedTestName.equals("")) ? " : " + maskedTestName : ""));
      } else if (invokedMethod != null) {
        // Without a result the payload describes a hook (configuration) method, and the method's
        // description becomes test_id.
        testDataPopulated.put("name", invokedMethod.getTestMethod().getMethodName());
        testDataPopulated.put("test_id", invokedMethod.getTestMethod().getDescription());
      }

      String currentXMLTestName = null;

      if (result != null) {
        currentXMLTestName = result.getTestContext().getCurrentXmlTest().getName().toString();
        if (currentXMLTestName.length() > 2 || BrowserStackConfig.getInstance().shouldPatch()) {
          JSONObject customRerunParams = new JSONObject();

          // Same rerun rule as for disabled tests: with patching on, "Chrome-0" becomes "Chrome".
          customRerunParams.put("rerun_name", BrowserStackConfig.getInstance().shouldPatch() ? currentXMLTestName.substring(0, currentXMLTestName.length() - 2) : currentXMLTestName);
          testDataPopulated.put("customRerunParam", customRerunParams);
        }
      }

      if (result != null) {
        // Scope, scopes and file fields follow the same rules and fallbacks as in
        // reportDisabledTests.
        testDataPopulated.put("scope", result.getTestContext().getCurrentXmlTest().getSuite().getName() + "." + result.getTestClass().getName());

        ArrayList<String> scopes = new ArrayList<>();
        ArrayList<String> suiteNames = getSuiteNames(result.getTestContext().getCurrentXmlTest().getSuite());
        Collections.reverse(suiteNames);
        scopes.addAll(suiteNames);
        scopes.add(result.getTestClass().getName().toString());

        testDataPopulated.put("scopes", scopes);
        testDataPopulated.put("identifier", null);

        String fileName = findSourceFile(Paths.get(".").toAbsolutePath().normalize().toString(), result.getTestClass().getName().replace(".", "/"));
        String gitRoot = findGitRoot(Paths.get(".").toAbsolutePath().normalize().toString());
        if (fileName != null) {
          if (gitRoot != null) {
            String vc_filepath = fileName.replace(gitRoot, "").substring(1);
            testDataPopulated.put("vc_filepath", vc_filepath);
          }
          String cleaned_filepath = fileName.replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1);
          testDataPopulated.put("file_name", cleaned_filepath);
          testDataPopulated.put("location", cleaned_filepath);
        }

        if (testDataPopulated.get("file_name") == null || testDataPopulated.get("scope") == null || scopes.size() == 0 || (gitRoot != null && testDataPopulated.get("vc_filepath") == null)) {
          testDataPopulated.put("scope", result.getTestClass().getName());
          ArrayList<String> suiteTree = new ArrayList<String>();
          suiteTree.add(testDataPopulated.get("scope").toString());
          testDataPopulated.put("scopes", suiteTree);
          testDataPopulated.put("identifier", null);

          String cleaned_filepath = result.getTestContext().getCurrentXmlTest().getSuite().getFileName().replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1);
          testDataPopulated.put("file_name", cleaned_filepath);
          testDataPopulated.put("location", cleaned_filepath);
          String vc_filepath = (gitRoot != null ? result.getTestContext().getCurrentXmlTest().getSuite().getFileName().replace(gitRoot, "").substring(1) : null);
          testDataPopulated.put("vc_filepath", vc_filepath);
        }

        String currentTestRunStatus = "unknown_status";
        // The ITestResult status codes mapped to API strings; any other value becomes
        // "unknown_status".
        switch (result.getStatus()) {
          case ITestResult.SUCCESS:
            currentTestRunStatus = "passed";
            break;
          case ITestResult.FAILURE:
            currentTestRunStatus = "failed";
            break;
          case ITestResult.SKIP:
            currentTestRunStatus = "skipped";
            break;
          case ITestResult.SUCCESS_PERCENTAGE_FAILURE:
            currentTestRunStatus = "success_percentage_failure";
            break;
          case ITestResult.STARTED:
            currentTestRunStatus = "pending";
            break;
          case ITestResult.CREATED:
            currentTestRunStatus = "created";
            break;
          default:
            currentTestRunStatus = "unknown_status";
            break;
        }

        testDataPopulated.put("result", currentTestRunStatus);

        // Skipped events are stamped with the current time rather than the result's start time.
        testDataPopulated.put("started_at", eventType.equals("TestRunSkipped") ? Instant.now().toString() : Instant.ofEpochMilli(result.getStartMillis()).toString());
        // The second test covers TestRunSkipped, whose event_type was already rewritten to
        // TestRunFinished, so skipped tests also get finished_at. Other events, e.g.
        // TestRunStarted, send null.
        testDataPopulated.put("finished_at", (eventType.equals("TestRunFinished") || testData.get("event_type").equals("TestRunFinished") ? (Instant.ofEpochMilli(result.getEndMillis()).toString() != null ? Instant.ofEpochMilli(result.getEndMillis()).toString() : Instant.now().toString()) : null));
        // A finished event sends end minus start as a string, e.g. 1500 ms gives "1500"; a skipped
        // event sends the integer 0; others send null.
        testDataPopulated.put("duration_in_ms", (eventType.equals("TestRunFinished") ? result.getEndMillis() - result.getStartMillis() + "" : (eventType.equals("TestRunSkipped") ? 0 : null)));

        if (result.getMethod().getGroups().length > 0) {
          testDataPopulated.put("tags", new ArrayList<>(Arrays.asList(result.getMethod().getGroups())));
        }

        Method method = result.getMethod().getConstructorOrMethod().getMethod();
        // Only a @Test placed on the method itself is read here, so parameters of a method that
        // gets @Test from its class are not recorded.
        Test testAnnotation = method.getAnnotation(Test.class);

        if (testAnnotation != null) {
          String dataProviderName = testAnnotation.dataProvider();
          Class<?> dataProviderClass = testAnnotation.dataProviderClass();

          if (!dataProviderName.trim().isEmpty()) {
            JSONObject meta = new JSONObject();
            meta.put("data_provider_name", testAnnotation.dataProvider());

            if (dataProviderClass != Object.class) {
              meta.put("data_provider_class", dataProviderClass.getCanonicalName());
            }

            if (result.getParameters().length > 0) {
              ArrayList<Object> parameters = new ArrayList<>(Arrays.asList(result.getParameters()));
              meta.put("data_provider_parameters", getDestructuredDPParameters(parameters));
              String paramString = parameters.stream().map(String::valueOf).collect(Collectors.joining(", "));
              // Parameter values are also appended to the name, e.g. "login" with ("bob", 3)
              // becomes "login (bob, 3)", and data_provider_parameters becomes ["bob", "3"].
              testDataPopulated.put("name", testDataPopulated.get("name") + " (" + paramString + ")");
            }
            testDataPopulated.put("meta", meta);
          } else if (result.getParameters().length > 0) {
            JSONObject meta = new JSONObject();
            ArrayList<Object> parameters = new ArrayList<>(Arrays.asList(result.getParameters()));
            meta.put("parameters", getDestructuredDPParameters(parameters));
            String paramString = parameters.stream().map(String::valueOf).collect(Collectors.joining(", "));
            if (paramString != null && !paramString.equals("")) {
              testDataPopulated.put("name", testDataPopulated.get("name") + " (" + paramString + ")");
            }
            testDataPopulated.put("meta", meta);
          }

        }

        // Failure details are sent only for a finished event whose result is not a success; the
        // backtrace holds one string per stack frame.
        if (eventType.equals("TestRunFinished") && !result.isSuccess()) {
          JSONObject failureMap = new JSONObject();

          ArrayList<String> errorArrayList = new ArrayList<String>();

          for (int i = 0; i < result.getThrowable().getStackTrace().length; i++) {
            errorArrayList.add(result.getThrowable().getStackTrace()[i].toString());
          }

          failureMap.put("backtrace", errorArrayList);

          ArrayList<JSONObject> failureArray = new ArrayList<JSONObject>();
          failureArray.add(failureMap);

          testDataPopulated.put("failure", failureArray);
          testDataPopulated.put("failure_reason", result.getThrowable().toString() != null ? result.getThrowable().toString() : result.getThrowable().getMessage().replaceAll("\n", " "));
          // The type is decided by a text search, e.g. "java.lang.AssertionError: expected [1] but
          // found [2]" gives AssertionError, and a NullPointerException gives UnhandledError.
          testDataPopulated.put("failure_type", (result.getThrowable().toString().indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError"));
        } else {
          testDataPopulated.put("failure", null);
          testDataPopulated.put("failure_reason", null);
          testDataPopulated.put("failure_type", null);
        }

        testDataPopulated.put("retry_of", null);
        JSONObject bodyJSON = new JSONObject();
        bodyJSON.put("lang", "java");
        bodyJSON.put("code", result.getMethod().getConstructorOrMethod().toString());

        testDataPopulated.put("body", bodyJSON);
      } else if (invokedMethod != null) {
        // A hook's scope is its class path plus the method name, e.g. com.x.Base.setUp gives
        // "com/x/Base/setUp" and scopes ["com", "x", "Base", "setUp"].
        testDataPopulated.put("scope", invokedMethod.getTestMethod().getTestClass().getName().replace(".", "/") + "/" + invokedMethod.getTestMethod().getMethodName());
        testDataPopulated.put("scopes", Arrays.asList(testDataPopulated.get("scope").toString().split("/")));
      }

      RemoteWebDriver driver = BrowserStackDriverMap.getBrowserStackDriverMap().get((int) Thread.currentThread().getId());
      // Hooks never get integration details; only test results with a driver on this thread do.
      if (driver != null && result != null) {
        try {
          BrowserStackConfig config = BrowserStackConfig.getInstance();
          JSONObject integrations = new JSONObject();
          integrations.put("session_id", driver.getSessionId().toString());

          if (driver.getCapabilities() != null) {
            JSONObject json_capabilities = toJsonObject(driver.getCapabilities().asMap());
            JSONObject capabilities = (JSONObject) json_capabilities.get("desired");
            integrations.put("capabilities", json_capabilities);
            if (config != null && config.shouldPatch()) {
              Boolean isAppAutomate = json_capabilities.get("appium:app") != null
                || json_capabilities.get("app") != null
                || (config.getAppOptions() != null && !config.getAppOptions().isEmpty());
              integrations.put("product", isAppAutomate ? "app-automate" : "automate");
            } else {
              integrations.put("product", null);
            }
            try {
              integrations.put("platform", json_capabilities.get("platformName") != null ? (json_capabilities.get("platformName").toString().equals("MAC") ? "OS X" : json_capabilities.get("platformName").toString()) : null);
              if (integrations.get("platform") != null && (integrations.get("platform").equals("LINUX")) && capabilities != null && capabilities.get("platformName") != null && !capabilities.get("platformName").toString().equals("null")) {
                integrations.put("platform", capabilities.get("platformName").toString());
              }
              if (integrations.get("platform") != null && (integrations.get("platform").equals("OS X")) && json_capabilities.get("deviceName") != null && !json_capabilities.get("deviceName").toString().equals("null")) {
                integrations.put("platform", json_capabilities.get("deviceName").toString().contains("iPhone") ? "iOS" : json_capabilities.get("deviceName").toString());
              }

              if (json_capabilities.get("deviceName") != null && !json_capabilities.get("deviceName").equals("null")) {
                integrations.put("device_name", json_capabilities.get("deviceName"));
              }
            } catch (Throwable e) {

            }
            integrations.put("platform_version", driver.getCapabilities().getCapability("platformVersion"));
            integrations.put("browser", driver.getCapabilities().getBrowserName().toString());
            integrations.put("browser_version", driver.getCapabilities().getCapability("browserVersion"));
          }

          JSONObject productMap = new JSONObject();

          if (config != null && config.shouldPatch()) {
            productMap.put("browserstack", integrations);
          } else {
            productMap.put("local_grid", integrations);
          }
          testDataPopulated.put("integrations", productMap);
        } catch (Throwable e) {

        }
      }

      // The payload goes under "test_run" for results and "hook_run" for hooks.
      if (result != null) {
        testData.put("test_run", testDataPopulated);
      } else if (invokedMethod != null) {
        testData.put("hook_run", testDataPopulated);
      }

    } catch (Throwable e) {
      LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN DATA POPULATION : " + e + "\n", false);
    }
    // Returned even after a logged exception, holding whatever fields were set before it, at least
    // event_type when the first put succeeded.
    return testData;
  }
}
