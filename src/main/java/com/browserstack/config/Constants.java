package com.browserstack.config;

/**
 * Fixed values shared by the agent, the config loader and the class transformer.
 */
public class Constants {
    public static final String JAVAAGENT_VERSION = "1.0.0";

    /**
     * Frameworks the agent handles inside the user's own JVM. Matched by substring against the
     * configured framework; any other framework gets one child JVM per platform.
     */
    public static final String[] SUPPORTED_FRAMEWORKS = {"testng"};

    /**
     * App package extensions that are uploaded as files.
     */
    public static final String[] VALID_APP_EXTENSIONS = {"apk", "aab", "ipa"};

    /**
     * Keys of an app object, in the order they are looked up.
     */
    public static final String[] SUPPORTED_APP_VALUES = {"id", "path", "custom_id", "shareable_id"};

    /**
     * The W3C standard capability names, kept at the root of the capabilities.
     */
    public static final String[] SELENIUM_W3C_ALLOWED_CAPS = {
        "acceptInsecureCerts",
        "browserName",
        "browserVersion",
        "pageLoadStrategy",
        "platformName",
        "proxy",
        "setWindowRect",
        "strictFileInteractability",
        "timeouts",
        "unhandledPromptBehavior",
        "webSocketUrl"
    };

    /**
     * Appium capability names kept at the root when an app is set.
     */
    public static final String[] APPIUM_ALLOWED_CAPS = {
        "app",
        "appActivity",
        "appPackage",
        "appWaitActivity",
        "automationName",
        "autoAcceptAlerts",
        "autoDismissAlerts",
        "autoGrantPermissions",
        "autoWebview",
        "bundleId",
        "deviceName",
        "fullReset",
        "language",
        "locale",
        "newCommandTimeout",
        "noReset",
        "orientation",
        "platformVersion",
        "udid"
    };

    /**
     * Every class, in internal form, that DriverServiceTransformer patches.
     */
    public static final String[] TRANSFORM_CLASSES_ARRAY = {
        "org/openqa/selenium/remote/service/DriverService",
        "org/openqa/selenium/remote/HttpCommandExecutor",
        "org/openqa/selenium/remote/RemoteWebDriver",
        "org/openqa/selenium/chrome/ChromeDriver",
        "org/openqa/selenium/chromium/ChromiumDriver",
        "org/openqa/selenium/firefox/FirefoxDriver",
        "org/openqa/selenium/edge/EdgeDriver",
        "org/openqa/selenium/ie/InternetExplorerDriver",
        "org/openqa/selenium/safari/SafariDriver",
        "org/openqa/selenium/opera/OperaDriver",
        "io/appium/java_client/AppiumDriver",
        "io/appium/java_client/remote/AppiumCommandExecutor",
        "cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus",
        "io/cucumber/core/runtime/ThreadLocalRunnerSupplier$LocalEventBus",
        "io/cucumber/core/options/PluginOption",
        "org/testng/internal/annotations/DataProviderAnnotation",
        "org/junit/platform/engine/support/hierarchical/DefaultParallelExecutionConfiguration",
        "org/apache/maven/surefire/booter/BooterDeserializer"
    };
}
