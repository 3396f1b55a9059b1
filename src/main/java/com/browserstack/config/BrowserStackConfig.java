/*
 * Builds one shared configuration object from a browserstack.yaml or browserstack.yml file in the
 * working directory, then lets system properties and environment variables override parts of it.
 * The static initializer first loads two classpath JSON tables: one maps W3C capability names and
 * one renames local-tunnel option keys. On the first call, getInstance detects whether TestNG is
 * on the classpath and parses the YAML. It then routes each top-level key into a typed field, a
 * list of Platform objects or a pass-through capabilities map, and resolves placeholders in the
 * build identifier. Later calls return the same object without reading anything again.
 */
package com.browserstack.config;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.utils.UtilityMethods;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class BrowserStackConfig {

  private static final Logger logger = LoggerFactory.getLogger(BrowserStackConfig.class);

  /**
   * Filled lazily by getInstance and never reset, so the YAML and environment are read only once
   * per JVM.
   */
  private static BrowserStackConfig instance = null;

  private String userName;
  private String accessKey;
  private String buildIdentifier;
  private Boolean browserstackLocal;
  private String logLevel;
  private String seleniumVersion;
  private String appiumVersion;
  private HashMap<String, String> appOptions;
  private HashMap<String, String> browserStackLocalOptions;
  private Boolean useW3C;
  private HashMap<String, Object> capabilities;
  private ArrayList<Platform> platforms;
  private Integer numberOfParallels;
  private String framework;
  public Integer exitCode;
  /**
   * Both flags default to true and stay true unless the YAML keys testObservability or
   * browserstackAutomation, or the matching environment variables, turn them off.
   */
  private Boolean testOpsSession = true;
  private Boolean automateSession = true;
  /**
   * Filled only from YAML keys of the exact form CUSTOM_TAG_<digits> that have a non-empty value,
   * in map iteration order.
   */
  private ArrayList<String> observabilityCustomTags = new ArrayList<String>();

  private String testNGVersion;

  public Integer getExitCode() {
    return exitCode;
  }

  public void setExitCode(Integer exitCode) {
    this.exitCode = exitCode;
  }

  /**
   * Both tables are created empty before the try block below, so if either resource is missing or
   * unparsable they stay empty instead of null. Lookups into localOptionsMap then just keep the
   * original key.
   */
  private static HashMap<String, String> w3CHashMap;
  private static HashMap<String, String> localOptionsMap;

  static {
    w3CHashMap = new HashMap<>();
    localOptionsMap = new HashMap<>();
    try {
      // Resources are resolved through the system class loader, so the JSON files must be on the
      // application classpath.
      InputStream w3cCaps = ClassLoader.getSystemResourceAsStream("w3CCaps.json");
      InputStreamReader w3cCapsReader = new InputStreamReader(w3cCaps, StandardCharsets.UTF_8);

      InputStream localOptions = ClassLoader.getSystemResourceAsStream("localOptions.json");
      InputStreamReader localOptionsReader =
          new InputStreamReader(localOptions, StandardCharsets.UTF_8);

      JSONParser parser = new JSONParser();

      JSONObject jsonObject = ((JSONObject) parser.parse(w3cCapsReader));
      w3CHashMap = new ObjectMapper().convertValue(jsonObject, HashMap.class);

      JSONObject localObject = ((JSONObject) parser.parse(localOptionsReader));
      localOptionsMap = new ObjectMapper().convertValue(localObject, HashMap.class);
    } catch (Exception exception) {
      // Failures are only printed. Class loading still succeeds, and the maps keep whatever was
      // assigned before the exception.
      exception.printStackTrace();
    }
  }

  private BrowserStackConfig() {}

  /**
   * The first call does all the work, in this order: framework detection, YAML key dispatch,
   * environment overrides, build identifier placeholders, and finally the local identifier. Each
   * later step reads fields that the earlier steps set.
   */
  public static BrowserStackConfig getInstance() {
    final Map<String, Object> cap;
    if ( instance == null ) {
      instance = new BrowserStackConfig();
      // When the integration is disabled, the instance is returned with only field defaults.
      // Framework, useW3C, numberOfParallels and the capabilities map all stay null.
      if(!UtilityMethods.getBrowserstackEnabled()){
        return instance;
      }
      // The .yaml name is tried first. The .yml file is used only when the .yaml file does not
      // exist.
      File file = new File(JavaProperties.getUserDir() + "/browserstack.yaml");
      if (!file.exists()){
        file = new File(JavaProperties.getUserDir() + "/browserstack.yml");
      }
      // If the file is missing or malformed, loadYamlConfig logs the error and returns an empty
      // map, so the loop below does nothing and only the defaults and environment values apply.
      cap = loadYamlConfig(file, new HashMap<>());
      final HashMap<String, Object> capabilities = new HashMap<>();
      // These defaults are set before the loop so that the useW3C and parallelsPerPlatform keys
      // can override them.
      instance.setUseW3C(true);
      instance.setNumberOfParallels(1);

      String frameworkJarVersion = null;
      try {
        String classPath = JavaProperties.getClassPath();
        String fileSeparator = System.getProperty("file.separator");
        // The TestNG package prefix uses forward slashes when no separator property exists or the
        // classpath comes from a surefire booter jar. Otherwise it uses the platform separator,
        // e.g. "org\testng\" on Windows.
        if ((fileSeparator == null || classPath.contains("surefirebooter"))) {
          frameworkJarVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, "org/testng/");
        } else {
          frameworkJarVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, "org" + fileSeparator + "testng" +fileSeparator);
        }
      } catch (Exception exception) {
        logger.error(String.format("Framework Detection failed - %s", exception));
      }

      // No detected TestNG version means the framework falls back to "java". A YAML framework key
      // can still replace either value later.
      if (frameworkJarVersion == null || frameworkJarVersion.isEmpty()) {
        instance.setFramework("java");
      } else {
        instance.setFramework("testng");
        instance.setTestNGVersion(frameworkJarVersion);
        logger.info("Detected Framework {}", instance.getFramework());
      }

      // Each key is compared case-insensitively against the known options, and the first branch
      // that matches handles it and returns. Any key that no branch consumes is copied unchanged
      // into the capabilities map.
      cap.entrySet().forEach(entry -> {
        String key = entry.getKey();
        Object value = entry.getValue();

        if (key.equalsIgnoreCase("userName") || key.equalsIgnoreCase("browserstack.user")){
          instance.setUserName(String.valueOf(value));
          return;
        }

        if (key.equalsIgnoreCase("accessKey") || key.equalsIgnoreCase("browserstack.key")) {
          instance.setAccessKey(String.valueOf(value));
          return;
        }

        // A string becomes {"app": value}. An object may have one key, or exactly path plus
        // custom_id. The first key found in Constants.SUPPORTED_APP_VALUES order wins, and
        // appIdentifier records which one it was. Invalid input ends the JVM with status 1.
        if (key.equalsIgnoreCase("app")) {
          HashMap<String, String> appMap = new HashMap<>();

          if (value instanceof String) {
            appMap.put("app", value.toString());
          } else if (value instanceof LinkedHashMap) {
            HashMap<String, String> appValueMap = new ObjectMapper().convertValue(value, HashMap.class);
            String[] appValueMapKeys = appValueMap.keySet().toArray(new String[0]);

            // For example, {path, custom_id} passes this check, while {id, path} or any map with
            // three keys is rejected.
            if ((appValueMap.size() > 2)
                    || (appValueMap.size() == 2
                    && (!appValueMap.containsKey("path") || !appValueMap.containsKey("custom_id")))) {
              logger.error(
                      "keys {} can't co-exist as app values, use any one property from\n{id<string>, path<string>, custom_id<string>, shareable_id<string>}, only \"path\" and \"custom_id\" can co-exist.",
                      Arrays.toString(appValueMapKeys));
              System.exit(1);
            }

            for (String appKey : Constants.SUPPORTED_APP_VALUES) {
              if (appValueMap.containsKey(appKey)) {
                appMap.put("app", appValueMap.get(appKey));
                appMap.put("appIdentifier", appKey);
                break;
              }
            }

            if (!appMap.containsKey("app")) {
              logger.error(
                      "[Invalid app property] supported properties are {id<string>, path<string>, custom_id<string>, shareable_id<string>}.\n"
                              + "For more details please visit https://www.browserstack.com/docs/app-automate/appium/set-up-tests/specify-app ')");
              System.exit(1);
            }

            // custom_id is carried along even when path was the key chosen as the app value, so
            // both reach the app options.
            String customId = appValueMap.get("custom_id");
            if (customId != null) {
              appMap.put("custom_id", customId);
            }
          } else {
            logger.error("[Invalid format] app should be string or an object");
            System.exit(1);
          }

          instance.setAppOptions(appMap);
          return;
        }
        if (key.equalsIgnoreCase("browserstackLocal") || key.equalsIgnoreCase("local")) {
          // A YAML boolean arrives as a Boolean, so the cast holds for true/false values.
          instance.setBrowserstackLocal((Boolean) value);
          return;
        }
        if (key.equalsIgnoreCase("browserStackLocalOptions") || key.equalsIgnoreCase("localOptions")) {
          // Unlike the branch matching, these lookups use the exact key spellings, so a
          // differently cased local flag does not enable the options here. Missing flags count as
          // false.
          Boolean browserStackLocalFlag = UtilityMethods.castNullToBoolean((Boolean) cap.get("browserstackLocal"));
          Boolean localFlag = UtilityMethods.castNullToBoolean((Boolean) cap.get("local"));
          if(browserStackLocalFlag || localFlag){
            HashMap<String, String> browserStackLocalOptions = new HashMap<>();
            // YAML allows either a list of one-entry maps or a single map. Any other shape leaves
            // the options map empty.
            if (value instanceof ArrayList) {
              ArrayList<LinkedHashMap<String, Object>> browserStackLocalOptionsValue =
                      (ArrayList<LinkedHashMap<String, Object>>) value;
              browserStackLocalOptionsValue.forEach(
                      map ->
                              map.forEach(
                                      (mapKey, mapValue) ->
                                              browserStackLocalOptions.put(
                                                      localOptionsMap.getOrDefault(mapKey, mapKey),
                                                      String.valueOf(mapValue))));
            } else if (value instanceof LinkedHashMap) {
              HashMap<String, Object> browserStackLocalOptionsValue =
                      new ObjectMapper().convertValue(value, HashMap.class);
              browserStackLocalOptionsValue.forEach(
                      (mapKey, mapValue) ->
                              browserStackLocalOptions.put(
                                      localOptionsMap.getOrDefault(mapKey, mapKey), String.valueOf(mapValue)));
            }
            instance.setBrowserStackLocalOptions(browserStackLocalOptions);
          }
          return;
        }

        // Only a false value is consumed here. useW3C: true matches no branch and so is copied
        // into the capabilities map.
        if (key.equalsIgnoreCase("useW3C") && !(Boolean) value) {
          instance.setUseW3C(false);
          return;
        }

        if (key.equalsIgnoreCase("platforms")) {
          // Each list entry becomes one Platform.
          ArrayList<LinkedHashMap<String, Object>> platformObjectArray = (ArrayList<LinkedHashMap<String, Object>>) value;
          ArrayList<Platform> platformArrayList = new ArrayList<Platform>();

          platformObjectArray.forEach(
                  objectMap -> {
                    Platform platform = new Platform();
                    HashMap<String, Object> objectHashMap = new HashMap<>();

                    objectMap.forEach((mapKey, mapValue) -> {
                      if (mapKey.equalsIgnoreCase("os")) {
                        platform.setOs(String.valueOf(mapValue));
                      } else if (mapKey.equalsIgnoreCase("os_version") || mapKey.equalsIgnoreCase("osVersion")) {
                        platform.setOsVersion(String.valueOf(mapValue));
                      } else if (mapKey.equalsIgnoreCase("browser") || mapKey.equalsIgnoreCase("browserName")) {
                        platform.setBrowser(String.valueOf(mapValue));
                      } else if (mapKey.equalsIgnoreCase("browser_version") || mapKey.equalsIgnoreCase("browserVersion")) {
                        platform.setBrowserVersion(String.valueOf(mapValue));
                      } else if (mapKey.equalsIgnoreCase("device")) {
                        platform.setDevice(String.valueOf(mapValue));
                        // device is the only key stored both as a Platform field and in that
                        // platform's own capabilities map.
                        objectHashMap.put(mapKey, mapValue);
                      } else {
                        objectHashMap.put(mapKey, mapValue);
                      }
                      // The platform string is rebuilt after every key, so it reflects all fields
                      // set once the entry's last key is processed.
                      platform.setPlatformString();
                    });
                    platform.setCapabilities(objectHashMap);
                    platformArrayList.add(platform);
                  });
          // This only logs. The default of 1 was already set before the loop.
          if ((cap.get("parallelsPerPlatform") == null)
                  && Arrays.stream(Constants.SUPPORTED_FRAMEWORKS).anyMatch(e -> instance.getFramework().contains(e))) {
            logger.info("parallelsPerPlatform was not defined and has been set to 1 (Default)");
          }
          instance.setPlatforms(platformArrayList);
          return;
        }
        if (key.equalsIgnoreCase("httpProxy") || key.equalsIgnoreCase("httpsProxy")) {
          // The value must be a proxy URL in the form that setProxy splits. The most recently
          // processed proxy key decides the JVM properties for its protocol.
          setProxy(value.toString());
          return;
        }
        if (key.equalsIgnoreCase("logLevel")) {
          instance.setLogLevel(String.valueOf(value));
          return;
        }

        if (key.equalsIgnoreCase("parallelsPerPlatform")) {
          if (cap.containsKey("platforms")) {
            // The value is parsed from its string form, so both 2 and "2" in YAML give 2.
            instance.setNumberOfParallels(Integer.valueOf(value.toString()));
          } else {
            logger.warn("parallelsPerPlatform was ignored as platforms object was not defined");
          }
          return;
        }

        if (key.equalsIgnoreCase("framework")) {
          // The warning fires only when the given value names a supported framework that does not
          // contain the detected one, e.g. detected "testng" and given "junit".
          if (!value.toString().toLowerCase().contains(instance.getFramework())
                  && Arrays.stream(Constants.SUPPORTED_FRAMEWORKS).anyMatch(e -> value.toString().contains(e))) {
            logger.warn("Framework Detected Mismatch, Framework Detected - {} but Framework provided in browserstack.yml - {}", instance.getFramework(), value);
          }
          // A plain "junit" in any case is stored as "junit5". Other values are stored exactly as
          // written.
          if(String.valueOf(value).equalsIgnoreCase("junit")){
            instance.setFramework("junit5");
          }else{
            instance.setFramework(String.valueOf(value));
          }
          return;
        }

        // This match is case-sensitive and accepts any key containing the text, not just an exact
        // match.
        if (key.contains("buildIdentifier")) {
          instance.setBuildIdentifier(String.valueOf(value));
          return;
        }

        if (key.equalsIgnoreCase("testObservability")) {
          instance.setTestOpsSession(Boolean.parseBoolean(value.toString()));
          return;
        }

        if (key.equalsIgnoreCase("browserstackAutomation")) {
          instance.setAutomateSession(Boolean.parseBoolean(value.toString()));
          return;
        }

        // Keys that contain CUSTOM_TAG but do not fully match the numbered pattern, or have an
        // empty value, are dropped rather than passed on as capabilities.
        if (key.contains("CUSTOM_TAG")) {
            Pattern pattern = Pattern.compile("^CUSTOM_TAG_\\d+$");
            if (pattern.matcher(key).matches() && value.toString().length() > 0) {
              instance.addObservabilityCustomTag(value.toString());
            }
            return;
        }else {
            // The capabilities map captured by this lambda only becomes the instance's map after
            // the loop finishes.
            capabilities.put(key, value);
        }
      });

      if(!cap.containsKey("platforms") && !cap.containsKey("parallelsPerPlatform")){
        logger.info("Few SDK features were not activated as platforms object was not defined");
      }


      instance.setCapabilities(capabilities);
      // This must run after the capabilities map is attached, because a build name from the
      // environment is written straight into that map.
      setPropertiesFromEnvVariables(instance);

      // Identifier placeholders are resolved only when a buildName capability exists. Without one,
      // buildIdentifier keeps its YAML value or stays null.
      if (Objects.nonNull(instance.getCapabilities()) && Objects.nonNull(instance.getCapabilities().get("buildName"))) {
        String buildName = instance.getCapabilities().get("buildName").toString();
        JSONObject ciInfo = UtilityMethods.getCiInfo();
        String buildIdentifier = UtilityMethods.getPropertyfromEnvOrSystem("buildIdentifier");
        String buildNumber = null;
        String ciBuildNumber = null;
        // A stored value of the literal string "null" skips this block.
        // setPropertiesFromEnvVariables stores that value when the build name came from the
        // environment.
        if (Objects.isNull(instance.getBuildIdentifier()) || (instance.getBuildIdentifier().equalsIgnoreCase("null")==false)) {
          // A buildIdentifier system property or environment variable replaces the YAML value
          // outright, so no placeholders are substituted in it.
          if(!buildIdentifier.isEmpty()){
            instance.setBuildIdentifier(buildIdentifier);
          }
          else{
            if (instance.getBuildIdentifier() == null) {
              // With no identifier configured, the default is "${BUILD_NUMBER}" alone, which the
              // code below turns into a CI build number or a local counter.
              instance.setBuildIdentifier("${BUILD_NUMBER}");
            }
            // Replace date-time placeholder
            if (instance.getBuildIdentifier().contains("${DATE_TIME}")) {
              // Day, abbreviated month, and 24-hour hour and minute, replacing each "${DATE_TIME}"
              // occurrence.
              String dateTimeFormat = "dd-LLL-HH:mm";
              instance.insertBuildIdentifier(instance, DateTimeFormatter.ofPattern(dateTimeFormat).format(LocalDateTime.now()), "${DATE_TIME}");
            }
            // Check for CI Build Number
            if (instance.getBuildIdentifier().contains("${BUILD_NUMBER}")) {
              // Check CI Build ID
              if (ciInfo.get("build_number")!=null) {
                ciBuildNumber = ciInfo.get("build_number").toString();
              }
              // A CI build number wins over the local counter. For example, a CI build number of
              // 42 turns "${BUILD_NUMBER}" into "CI 42".
              if (ciBuildNumber != null) {
                buildNumber = "CI " + ciBuildNumber;
              }
              // Automatically Increment Counter
              if (buildNumber == null) {
                // If there is no CI build number, the per-build-name counter in the user's home
                // directory is advanced. With a stored 4 and identifier "#${BUILD_NUMBER}", the
                // result is "#5". When the counter fails it returns null, and the placeholder is
                // left as it is.
                String localBuildNumber = nextBuildNumber(buildName);
                if (localBuildNumber != null) {
                  buildNumber = localBuildNumber;
                }
              }
              // Insert Build Identifier
              if (buildNumber != null) {
                if (instance.getBuildIdentifier().contains("${BUILD_NUMBER}")) {
                  instance.insertBuildIdentifier(instance, buildNumber, "${BUILD_NUMBER}");
                }
              }
            }
          }
        }
      }

      // This runs last so it can see a local flag and options from both the YAML and the
      // environment. A null flag counts as false.
      if (UtilityMethods.castNullToBoolean(instance.getBrowserstackLocal())) {
        setRandomLocalIdentifier(instance);
      }
    }
    return instance;
  }

  public void setTestNGVersion(String version) {
    this.testNGVersion = version;
  }

  public String getTestNGVersion() {
    return this.testNGVersion;
  }

  /**
   * Returns the same value as isAutomateSession.
   */
  public Boolean shouldPatch() {
    return this.automateSession.booleanValue();
  }
  public void setTestOpsSession(Boolean testOpsSession){
    this.testOpsSession = testOpsSession;
  }

  public Boolean isTestOpsSession(){
    // Observability counts as on only when its flag is set and the framework is TestNG in any
    // case. The YAML framework key can therefore switch it off.
    return this.testOpsSession && framework != null && framework.equalsIgnoreCase("testng");
  }

  public void setAutomateSession(Boolean automateSession) {
    this.automateSession = automateSession;
  }

  public Boolean isAutomateSession() {
      return this.automateSession.booleanValue();
  }

  public Boolean isTestOpsAutomateSession() {
    // Unboxes both flags. Neither is null unless a setter was given null.
    return this.testOpsSession && this.automateSession;
  }

  public ArrayList<String> getObservabilityCustomTags() {
    return this.observabilityCustomTags;
  }

  public void addObservabilityCustomTag(String tag) {
    this.observabilityCustomTags.add(tag);
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public void setAccessKey(String accessKey) {
    this.accessKey = accessKey;
  }

  public String getBuildIdentifier() {
    return buildIdentifier;
  }

  public void setBuildIdentifier(String buildIdentifier) {
    this.buildIdentifier = buildIdentifier;
  }

  public void insertBuildIdentifier(BrowserStackConfig browserStackConfig, String value, String placeholder){
    // Reads this object's identifier but stores the result on the config passed in. getInstance
    // passes the same object as both.
    browserStackConfig.setBuildIdentifier(buildIdentifier.replace(placeholder, value));
  }
  public Boolean getBrowserstackLocal() {
    return browserstackLocal;
  }

  public void setBrowserstackLocal(Boolean browserstackLocal) {
    this.browserstackLocal = browserstackLocal;
  }

  public HashMap<String, String> getBrowserStackLocalOptions() {
    return browserStackLocalOptions;
  }

  public void setBrowserStackLocalOptions(HashMap<String, String> browserStackLocalOptions) {
    this.browserStackLocalOptions = browserStackLocalOptions;
  }

  public void setAppOptions(HashMap<String, String> appOptions) {
    this.appOptions = appOptions;
  }

  public HashMap<String, String> getAppOptions() {
    return appOptions;
  }

  public Boolean getUseW3C() {
    return useW3C;
  }

  public void setUseW3C(Boolean useW3C) {
    this.useW3C = useW3C;
  }

  public HashMap<String, Object> getCapabilities() {
    return capabilities;
  }

  public void setCapabilities(HashMap<String, Object> capabilities) {
    this.capabilities = capabilities;
  }

  public ArrayList<Platform> getPlatforms() {
    return platforms;
  }

  public void setPlatforms(ArrayList<Platform> platforms) {
    this.platforms = platforms;
  }

  public String getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(String logLevel) {
    this.logLevel = logLevel;
  }

  public String getSeleniumVersion() {
    return seleniumVersion;
  }

  public void setSeleniumVersion(String seleniumVersion) {
    this.seleniumVersion = seleniumVersion;
  }

  public String getAppiumVersion() {
    return appiumVersion;
  }

  public void setAppiumVersion(String appiumVersion) {
    this.appiumVersion = appiumVersion;
  }

  public static HashMap<String, String> getW3CHashMap() {
    return w3CHashMap;
  }

  public static void setW3CHashMap(HashMap<String, String> w3CHashMap) {
    BrowserStackConfig.w3CHashMap = w3CHashMap;
  }

  public Integer getNumberOfParallels() {
    return numberOfParallels;
  }

  public void setNumberOfParallels(Integer numberOfParallels) {
    this.numberOfParallels = numberOfParallels;
  }

  public String getFramework() {
    return framework;
  }

  public void setFramework(String framework) {
    this.framework = framework;
  }

  /**
   * Entries are merged into the supplied map. An empty YAML document, a missing file or bad syntax
   * are all caught and logged, leaving whatever was already in the map.
   */
  private static  Map<String, Object>  loadYamlConfig(File file, Map<String, Object> cap) {
    try {
      Yaml yaml = new Yaml();
      try (InputStream inputStream = Files.newInputStream(file.toPath())) {
        cap.putAll(yaml.load(inputStream));
      }
    } catch (Exception e) {
      logger.error(String.format("Malformed browserstack.yml file - %s.", e));
    }
    return cap;
  }

  /**
   * Each value is taken from the JVM system property of the same name first, and otherwise from
   * the environment variable. The whole block is skipped only if System.getenv returns null.
   */
  private static void setPropertiesFromEnvVariables(BrowserStackConfig browserStackConfig) {
    Map<String, String> map = System.getenv();
    if (map != null) {
      // load userName
      String envUserName = System.getProperty("BROWSERSTACK_USERNAME");
      // The YAML user name is kept unless it is absent or one of the two placeholder texts
      // compared case-insensitively. The same rule applies to the access key below.
      if ((browserStackConfig.getUserName() == null
              || browserStackConfig.getUserName().equalsIgnoreCase("YOUR_USERNAME")
              || browserStackConfig.getUserName().equalsIgnoreCase("BROWSERSTACK_USERNAME"))
              && (Objects.nonNull(envUserName) || map.containsKey("BROWSERSTACK_USERNAME"))) {
        browserStackConfig.setUserName(
                Objects.nonNull(envUserName) ? envUserName : map.get("BROWSERSTACK_USERNAME"));
      }

      // load accessKey
      String envAccessKey = System.getProperty("BROWSERSTACK_ACCESS_KEY");
      if ((browserStackConfig.getAccessKey() == null
              || browserStackConfig.getAccessKey().equalsIgnoreCase("YOUR_ACCESS_KEY")
              || browserStackConfig.getAccessKey().equalsIgnoreCase("BROWSERSTACK_ACCESS_KEY"))
              && (Objects.nonNull(envAccessKey) || map.containsKey("BROWSERSTACK_ACCESS_KEY"))) {
        browserStackConfig.setAccessKey(
                Objects.nonNull(envAccessKey) ? envAccessKey : map.get("BROWSERSTACK_ACCESS_KEY"));
      }

      // Load buildName
      if (Objects.nonNull(browserStackConfig.getCapabilities())) {
        // This is only applied when getInstance has attached a capabilities map, which happens
        // only when the integration is enabled.
        String envBuildName = System.getProperty("BROWSERSTACK_BUILD_NAME");
        if ((Objects.nonNull(envBuildName) || map.containsKey("BROWSERSTACK_BUILD_NAME"))) {
          String value =
                  Objects.nonNull(envBuildName) ? envBuildName : map.get("BROWSERSTACK_BUILD_NAME");
          // The build name lands under "buildName" for W3C and "build" otherwise.
          if (browserStackConfig.getUseW3C()) {
            browserStackConfig.getCapabilities().put("buildName", value);
          } else {
            browserStackConfig.getCapabilities().put("build", value);
          }
          // Storing the text "null" marks the identifier as not wanted. getInstance then skips all
          // placeholder handling for this build.
          browserStackConfig.setBuildIdentifier("null");
        }
      }

      // load BROWSERSTACK_LOCAL
      String envLocal = System.getProperty("BROWSERSTACK_LOCAL");
      // A local flag from the YAML, true or false, always takes precedence. The environment is
      // consulted only while the flag is still null.
      if ((Objects.isNull(browserStackConfig.getBrowserstackLocal())
              && (Objects.nonNull(envLocal) || map.containsKey("BROWSERSTACK_LOCAL")))) {
        browserStackConfig.setBrowserstackLocal(
                Boolean.valueOf(Objects.nonNull(envLocal) ? envLocal : map.get("BROWSERSTACK_LOCAL")));
      }

      // load localOptions
      if (browserStackConfig.getBrowserStackLocalOptions() != null) {
        String envLocalIdentifier = System.getProperty("BROWSERSTACK_LOCAL_IDENTIFIER");
        // A localIdentifier already given in the YAML local options is never overwritten.
        if (!browserStackConfig.getBrowserStackLocalOptions().containsKey("localIdentifier")
                && (Objects.nonNull(envLocalIdentifier)
                || map.containsKey("BROWSERSTACK_LOCAL_IDENTIFIER"))) {
          String localIdentifier =
                  Objects.nonNull(envLocalIdentifier)
                          ? envLocalIdentifier
                          : map.get("BROWSERSTACK_LOCAL_IDENTIFIER");
          browserStackConfig.getBrowserStackLocalOptions().put("localIdentifier", localIdentifier);
        }
      } else {
          // Check if mentioned in Environment Variables
          String localIdentifier = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_LOCAL_IDENTIFIER");
          // An options map is created only when an identifier is found, so
          // browserStackLocalOptions may stay null.
          if (!localIdentifier.isEmpty()) {
            HashMap<String, String> localOptions = new HashMap<>();
            localOptions.put("localIdentifier", localIdentifier);
            browserStackConfig.setBrowserStackLocalOptions(localOptions);
          }
        }

      // load httpProxy
      String systemHttpProxy = System.getProperty("HTTP_PROXY");
      String systemHttpProxyHost = System.getProperty("http.proxyHost");

      String systemHttpsProxy = System.getProperty("HTTPS_PROXY");
      String systemHttpsProxyHost = System.getProperty("https.proxyHost");

      // The HTTP proxy is applied only if http.proxyHost was not already set. The HTTPS proxy is
      // considered only when the HTTP branch was not taken, so at most one of the two is applied
      // here.
      if (systemHttpProxyHost == null && (Objects.nonNull(systemHttpProxy) || map.containsKey("HTTP_PROXY"))) {
        setProxy(Objects.nonNull(systemHttpProxy) ? systemHttpProxy : map.get("HTTP_PROXY"));
      }else if (systemHttpsProxyHost == null && (Objects.nonNull(systemHttpsProxy) || map.containsKey("HTTPS_PROXY"))) {
        setProxy(Objects.nonNull(systemHttpsProxy) ? systemHttpsProxy : map.get("HTTPS_PROXY"));
      }

      String envTestAnalytics = System.getProperty("BROWSERSTACK_TEST_OBSERVABILITY");
      // These two flags override the YAML values unconditionally. Boolean.valueOf turns any text
      // other than "true", in any case, into false.
      if ((Objects.nonNull(envTestAnalytics) || map.containsKey("BROWSERSTACK_TEST_OBSERVABILITY"))) {
        browserStackConfig.setTestOpsSession(Boolean.valueOf(Objects.nonNull(envTestAnalytics) ? envTestAnalytics : map.get("BROWSERSTACK_TEST_OBSERVABILITY")));
      }

      String envAutomation = System.getProperty("BROWSERSTACK_AUTOMATION");
      if ((Objects.nonNull(envAutomation) || map.containsKey("BROWSERSTACK_AUTOMATION"))) {
        browserStackConfig.setAutomateSession(Boolean.valueOf(Objects.nonNull(envAutomation) ? envAutomation : map.get("BROWSERSTACK_AUTOMATION")));
      }
    }
  }

  private static void setProxy(String url) {
    String[] urlParts = url.split("://");
    String protocol = urlParts[0];
    // The last "@"-separated part is the host and port. The earlier parts are joined back with
    // "@", so a password containing "@" survives the split.
    List<String> addressParts = new LinkedList<>(Arrays.asList((urlParts[1].split("@"))));
    String[] hostAndPort = addressParts.get(addressParts.size() - 1).split(":");
    String host = hostAndPort[0];
    String port = hostAndPort[1];
    addressParts.remove(addressParts.size() - 1);
    String credentials = String.join("@", addressParts);

    // The properties are named after the URL scheme, e.g. https.proxyHost for an https URL, which
    // are the names the JDK networking classes read.
    System.getProperties().put(protocol+".proxyHost", String.valueOf(host));
    System.getProperties().put(protocol+".proxyPort", String.valueOf(port));
    // credentials are optional in the proxy URL
    if (!credentials.isEmpty()) {
      // The credentials are split at ":" and only the first two pieces are stored, so a password
      // that itself contains ":" keeps only its part before that colon.
      String user = credentials.split(":")[0];
      String pass = credentials.split(":")[1];
      System.getProperties().put(protocol+".proxyUser", String.valueOf(user));
      System.getProperties().put(protocol+".proxyPassword", String.valueOf(pass));
    }
  }
  /**
   * Lookup order for the identifier: an existing localIdentifier in the options, then a
   * localIdentifier system property or environment variable, then a newly generated one.
   */
  private static void setRandomLocalIdentifier(BrowserStackConfig instance) {
    String localIdentifier = UtilityMethods.getPropertyfromEnvOrSystem("localIdentifier");
    if(instance.getBrowserStackLocalOptions() != null){
      if(! instance.getBrowserStackLocalOptions().containsKey("localIdentifier")){
        if(localIdentifier.isEmpty()){
          localIdentifier = generateLocalIdentifier();
        }
        instance
                .getBrowserStackLocalOptions()
                .put("localIdentifier", localIdentifier);
      }
    }
    else {
      HashMap<String, String> localOptions = new HashMap<>();
      if(localIdentifier.isEmpty()){
        localIdentifier = generateLocalIdentifier();
      }
      localOptions.put("localIdentifier",localIdentifier);
      instance.setBrowserStackLocalOptions(localOptions);
    }
  }

  /**
   * Combines the date and unpadded time, the host name and four random alphanumeric characters,
   * joined by underscores.
   */
  private static String generateLocalIdentifier(){
    String date = DateTimeFormatter.ofPattern("dd_LLL_Hm").format(LocalDateTime.now());
    String host = UtilityMethods.getHostName();
    String random = RandomStringUtils.random(4, true, true);
    String stamp = String.format("%s_%s_%s", date, host, random);
    // The character class is the range "+" to "/" plus "=". It covers + , - . / and =, so
    // characters such as a dot in the host name become underscores.
    return stamp.replaceAll("[+-/=]", "_");
  }

  /**
   * The counter file lives under ~/.browserstack and holds, for each build name, an object with an
   * "identifier" number. It returns the next number as text, or null if the directory, the file or
   * the JSON handling fails.
   */
  private static String nextBuildNumber(String buildName) {
    String path = System.getProperty("user.home")+"/.browserstack";
    try {
      if (!UtilityMethods.makePath(path)) {
        return null;
      }

      path = path+"/.build-name-cache.json";

      // Creating an empty file first means the empty-file branch below starts the counter at 1.
      if (!new File(path).exists()) {
        if (!new File(path).createNewFile()) {
          return null;
        }
      }

      JSONParser parser = new JSONParser();
      if (new File(path).length() > 0) {
        JSONObject obj;
        try (FileReader reader = new FileReader(path)) {
          obj = (JSONObject) parser.parse(reader);
        }
        // An existing entry is increased by one, e.g. a stored 7 gives 8. Build names seen for the
        // first time start at 1.
        if (obj.containsKey(buildName)) {
          Map<String, Long> entry = (Map) obj.get(buildName);
          Long id = entry.get("identifier") + 1;
          writeBuildCounter(buildName, id, path);
          return String.valueOf(id);
        } else {
          writeBuildCounter(buildName, 1L, path);
          return "1";
        }
      } else {
        writeBuildCounter(buildName, 1L, path);
        return "1";
      }
    } catch (Exception e) {
      logger.error(String.format("Error in creating buildIdentifier: - %s", e));
      return null;
    }
  }

  /**
   * Writes nothing if the file has gone missing. Otherwise it passes the existing JSON, or a fresh
   * empty object when the file is empty, to UtilityMethods together with the new entry.
   */
  private static void writeBuildCounter(String buildName, Long value, String path) throws IOException, org.json.simple.parser.ParseException {
    JSONParser parser = new JSONParser();
    HashMap<String, Long> entry = new HashMap<>();
    File file = new File(path);
    if (file.exists()) {
      // The file is made readable and writable before the read and the write that follow.
      file.setReadable(true);
      file.setWritable(true);
      entry.put("identifier", value);
      if (new File(path).length() > 0) {
        JSONObject obj;
        try (FileReader reader = new FileReader(path)) {
          obj = (JSONObject) parser.parse(reader);
        }
        UtilityMethods.writeJsonObjectToFile(file, buildName, entry, obj);
      } else {
        UtilityMethods.writeJsonObjectToFile(file, buildName, entry, new JSONObject());
      }
    }
  }
}
