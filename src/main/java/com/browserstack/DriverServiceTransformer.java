/*
 * Rewrites the bytecode of selected Selenium, Appium, Cucumber, TestNG, JUnit and Surefire classes
 * as they load, so that drivers open their sessions on a fixed remote hub with capabilities built
 * from BrowserStackConfig. transform parses a listed class into a javassist CtClass and hands its
 * declared methods and constructors to each patch method in a set order. Each patch method acts
 * only when the class name matches its own target. Most patches insert Java source before or after
 * a body, often a returning super or this call that skips the original constructor body. init must
 * run before transform, since it sets the shared class pool and configuration that every patch
 * reads.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.Platform;
import com.browserstack.utils.UtilityMethods;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Descriptor;
import javassist.bytecode.ExceptionTable;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.analysis.ControlFlow;
import javassist.runtime.Desc;
import javassist.scopedpool.ScopedClassPoolFactoryImpl;
import javassist.scopedpool.ScopedClassPoolRepositoryImpl;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverServiceTransformer implements ClassFileTransformer {

    private static final Logger logger = LoggerFactory.getLogger(DriverServiceTransformer.class);

    /**
     * Makes a scoped class pool on each call to transform, so javassist resolves the types named
     * in the class, and in the inserted source, through the loader that is defining the class,
     * with classPool as the parent.
     */
    private final ScopedClassPoolFactoryImpl classPoolFactory = new ScopedClassPoolFactoryImpl();
    /**
     * Parent of every scoped pool. It stays null until init runs, so init has to be called before
     * transform is first used.
     */
    private ClassPool classPool;

    /**
     * Read by every patch method, both to decide whether to patch and to fill in the generated
     * source. transform reads it again on each call, so a later setBrowserStackConfig affects
     * classes loaded after it and not classes already rewritten.
     */
    private BrowserStackConfig browserStackConfig;

    public BrowserStackConfig getBrowserStackConfig() {
        return browserStackConfig;
    }

    public void setBrowserStackConfig(BrowserStackConfig browserStackConfig) {
        this.browserStackConfig = browserStackConfig;
    }

    public void init(BrowserStackConfig browserStackConfig) {
        // Global javassist switch: with it on, classes that generated code looks up at run time
        // through javassist's Desc helper are loaded with the current thread's context class
        // loader.
        Desc.useContextClassLoader = true;
        this.classPool = ClassPool.getDefault();
        this.browserStackConfig = browserStackConfig;
    }

    /**
     * Called by the JVM for each class being defined or redefined. className arrives in internal
     * form with slashes, such as org/openqa/selenium/remote/RemoteWebDriver. The order inside is
     * fixed: the URL rewrites, the local-driver patches, RemoteWebDriver, Appium, the
     * test-framework patches, and finally the exception-table cleanup and the rebuild that
     * produces the returned bytes.
     */
    @Override
    public byte[] transform(
            ClassLoader loader,
            String className,
            Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] classfileBuffer) {
        // byteCode starts as the incoming buffer. Any path that does not reach toBytecode,
        // including an exception anywhere in the try block, therefore hands the JVM the class
        // exactly as it arrived.
        byte[] byteCode = classfileBuffer;
        // The gate uses a case-sensitive list lookup, while the patch methods compare names with
        // equalsIgnoreCase. A class reaches them only if Constants.TRANSFORM_CLASSES_ARRAY lists
        // it in exact case.
        if (!Arrays.asList(Constants.TRANSFORM_CLASSES_ARRAY).contains(className)) {
            return byteCode;
        }
        ClassPool cp = this.classPoolFactory.create(loader, classPool, ScopedClassPoolRepositoryImpl.getInstance());
        try {
            // The class is parsed from the raw buffer, not looked up by name, so the CtClass
            // reflects exactly the bytes being defined. The methods and constructors arrays are
            // taken once here and shared by every patch method below.
            CtClass ctClass = cp.makeClass(new ByteArrayInputStream(classfileBuffer));
            CtMethod[] methods = ctClass.getDeclaredMethods();
            CtConstructor[] constructors = ctClass.getDeclaredConstructors();
            // Redirects the driver service and both command executors to the remote hub. Every
            // declared method whose descriptor is exactly ()Ljava/net/URL;, that is any method
            // with no arguments that returns a URL, whatever its name, returns the fixed hub URL
            // before its own body can run.
            if (getBrowserStackConfig().shouldPatch()
                    && (className.equalsIgnoreCase("org/openqa/selenium/remote/service/DriverService")
                            || className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")
                            || className.equalsIgnoreCase(
                                    "io/appium/java_client/remote/AppiumCommandExecutor"))) {
                for (CtMethod method : methods) {
                    MethodInfo info = method.getMethodInfo();
                    String methodDescriptor = info.getDescriptor();
                    if (methodDescriptor.equalsIgnoreCase("()Ljava/net/URL;")) {
                        method.insertBefore(
                                "return new java.net.URL(\"https://hub.browserstack.com/wd/hub\");");
                    }
                }
                // Executor constructors that take a URL have the addressOfRemoteServer argument
                // overwritten before their body runs. Because of this, an executor built with a
                // null URL, as many patches below do with new HttpCommandExecutor(null), still
                // points at the hub.
                if (className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor")
                        || className.equalsIgnoreCase(
                                "io/appium/java_client/remote/AppiumCommandExecutor")) {
                    for (CtConstructor constructor : constructors) {
                        MethodInfo info = constructor.getMethodInfo();
                        String methodDescriptor = info.getDescriptor();
                        // The test is contains, not equals, so a URL anywhere in the parameter
                        // list qualifies. The inserted source names the argument
                        // addressOfRemoteServer. If that name does not resolve in some
                        // constructor, insertBefore throws CannotCompileException, and the catch
                        // at the end of transform returns the class unchanged.
                        if (methodDescriptor.contains("java/net/URL")) {
                            constructor.insertBefore(
                                    "addressOfRemoteServer = new"
                                            + " java.net.URL(\"https://hub.browserstack.com/wd/hub\");");
                        }
                    }
                }
            }
            // Handing driver classes
            if (getBrowserStackConfig().shouldPatch()) {
                // Each patch method checks className itself and returns at once for any other
                // class. Calling all of them in a row therefore changes only the class whose name
                // matches one target.
                patchChromeDriver(className, methods, constructors);

                // Patch Chromium
                patchChromiumDriver(className, methods, constructors);

                // Patch FirefoxDriver
                patchFirefoxDriver(className, methods, constructors);

                // Patch EdgeDriver
                patchEdgeDriver(className, constructors);

                //  Patch IEDriver
                patchInternetExplorerDriver(className, constructors);

                // Patch SafariDriver
                patchSafariDriver(className, methods, constructors);

                // Patch OperaDriver
                patchOperaDriver(className, constructors);
            }

            // This call is not guarded by shouldPatch. The per-thread driver registration added
            // after the RemoteWebDriver constructor is installed either way, while the capability
            // and executor rewriting inside the method checks shouldPatch on its own.
            patchRemoteWebDriver(className, methods, constructors);

            if (getBrowserStackConfig().shouldPatch()) {
                // Patch Appium
                if (browserStackConfig.getAppOptions() == null) {
                    // AppiumDriver constructors are redirected only when no app options are
                    // configured. With app options set, AppiumDriver keeps its constructors, and
                    // the RemoteWebDriver prelude adds the app capability whenever those options
                    // hold an app entry.
                    patchAppiumDriver(className, constructors);
                }
            }

            // With patching off, nothing below applies. The class is rebuilt and returned here, so
            // it keeps the RemoteWebDriver registration hooks but skips the framework patches and
            // the exception-table cleanup.
            if (!getBrowserStackConfig().shouldPatch()) {
                ctClass.rebuildClassFile();
                byteCode = ctClass.toBytecode();
                ctClass.detach();
                return byteCode;
            }

            // Framework matching is by substring, so a value such as cucumber-testng turns on all
            // three patches in this block, including the TestNG DataProviderAnnotation one.
            if (browserStackConfig.getFramework() != null
                    && browserStackConfig.getFramework().contains("cucumber")) {
                patchCucumberEventBus(className, methods);
                patchDataProviderIsParallel(className, methods);
                patchPluginOption(className, constructors);
            }

            // The JUnit Platform pool patch applies when a framework is set but contains none of
            // the names in Constants.SUPPORTED_FRAMEWORKS. A null framework skips it, as it skips
            // the other framework patches.
            if (browserStackConfig.getFramework() != null
                    && Arrays.stream(Constants.SUPPORTED_FRAMEWORKS)
                            .noneMatch(
                                    framework -> browserStackConfig.getFramework().contains(framework))) {
                patchParallelExecutionConfiguration(className, constructors);
            }

            if (browserStackConfig.getFramework() != null
                    && browserStackConfig.getFramework().contains("junit4")) {
                patchBooterDeserializer(className, constructors);
            }

            // Runs for every constructor of every class that reaches this point, patched or not.
            // Only exception entries whose start lies in unreachable code are removed, so handlers
            // covering reachable code survive unchanged.
            for (CtConstructor constructor : constructors) {
                dropDeadExceptionEntries(ctClass, constructor);
            }
            // rebuildClassFile makes toBytecode regenerate the class file and drop unused
            // constant-pool entries. detach then removes the CtClass from the scoped pool, so a
            // later definition of the same name parses fresh bytes.
            ctClass.rebuildClassFile();
            byteCode = ctClass.toBytecode();
            ctClass.detach();

        } catch (Exception e) {
            // Any failure, from a compile error in inserted source to a class the pool cannot
            // find, is printed and the original bytes are returned. A class that fails partway
            // still loads, unmodified, because byteCode was never reassigned and every insertion
            // made so far is discarded.
            e.printStackTrace();
        }
        return byteCode;
    }

    /**
     * Makes each ChromeDriver constructor call a super constructor and return before its own body.
     * The branches are tried in order and the first match wins. With a version where the 3.6.0
     * check fails but the 4.0.0-alpha-1 check holds, a constructor taking ChromeOptions gets
     * super(options), and one taking only Capabilities gets super(capabilities).
     */
    private void patchChromeDriver(
            String className, CtMethod[] methods, CtConstructor[] constructors)
            throws CannotCompileException {
        if (className.equalsIgnoreCase("org/openqa/selenium/chrome/ChromeDriver")) {
            // constructors
            for (CtConstructor constructor : constructors) {
                MethodInfo info = constructor.getMethodInfo();
                String methodDescriptor = info.getDescriptor();
                if (UtilityMethods.isComparableVersionSmall(
                                browserStackConfig.getSeleniumVersion(), "3.6.0")
                        && methodDescriptor.contains("org/openqa/selenium/chrome/ChromeOptions")) {
                    // On versions where the 3.6.0 check holds, the options object is turned into
                    // plain capabilities before the super call.
                    constructor.insertBefore("return super(options.toCapabilities());");
                } else if (UtilityMethods.isComparableVersionSmall(
                                browserStackConfig.getSeleniumVersion(), "4.0.0-alpha-1")
                        && methodDescriptor.contains("org/openqa/selenium/chrome/ChromeOptions")) {
                    constructor.insertBefore("return super(options);");
                } else if (UtilityMethods.isComparableVersionSmall(
                                browserStackConfig.getSeleniumVersion(), "4.0.0-alpha-1")
                        && methodDescriptor.contains("org/openqa/selenium/Capabilities")) {
                    constructor.insertBefore("return super(capabilities);");
                } else if (methodDescriptor.contains("org/openqa/selenium/chrome/ChromeOptions")) {
                    // Both version checks have failed by this point, so these two branches cover
                    // the newest versions. There the super constructor takes an executor, the
                    // options or capabilities, and a third argument passed as null. The null-URL
                    // executor is pointed at the hub by the HttpCommandExecutor constructor patch
                    // in transform.
                    constructor.insertBefore(
                            "return super(new org.openqa.selenium.remote.HttpCommandExecutor(null), options,"
                                    + " null);");
                } else if (methodDescriptor.contains("org/openqa/selenium/Capabilities")) {
                    constructor.insertBefore(
                            "return super(new org.openqa.selenium.remote.HttpCommandExecutor(null),"
                                    + " capabilities, null);");
                } else if (methodDescriptor.equalsIgnoreCase("()V")
                        || methodDescriptor.equalsIgnoreCase(
                                "(Lorg/openqa/selenium/chrome/ChromeDriverService;)V")) {
                    // The no-argument and service-only constructors are patched only where the
                    // 4.0.0-alpha-1 check holds and the 3.5.3 check does not. Outside that range
                    // they keep their original body.
                    if (UtilityMethods.isComparableVersionSmall(
                                    browserStackConfig.getSeleniumVersion(), "4.0.0-alpha-1")
                            && !UtilityMethods.isComparableVersionSmall(
                                    browserStackConfig.getSeleniumVersion(), "3.5.3")) {
                        constructor.insertBefore(
                                "return super(new org.openqa.selenium.remote.HttpCommandExecutor(null),"
                                        + " new org.openqa.selenium.chrome.ChromeOptions());");
                    }
                } else {
                    // Any remaining constructor shape, with no options, no capabilities and not
                    // no-argument or service-only, is given a fresh ChromeOptions, so whatever
                    // arguments it received are not passed on.
                    constructor.insertBefore(
                            "return super(new org.openqa.selenium.remote.HttpCommandExecutor(null),"
                                    + " new org.openqa.selenium.chrome.ChromeOptions(), null);");
                }
            }
            // methods
            for (CtMethod method : methods) {
                MethodInfo info = method.getMethodInfo();
                String methodName = info.getName();
                // Any method named quit, compared without regard to case, returns through the
                // superclass's quit. The work of ChromeDriver's own quit is skipped, and
                // RemoteWebDriver's quit, with its inserted status update, still runs.
                if (methodName.equalsIgnoreCase("quit")) {
                    method.insertBefore("return super.quit();");
                }
            }
        }
    }

    /**
     * For ChromiumDriver, every constructor whose descriptor mentions Capabilities stores the
     * capabilities and empties the Optional fields. It then calls the two-argument super
     * constructor with a null-URL executor and returns. Constructors without Capabilities stay as
     * they are, and the only method touched is quit.
     */
    private static void patchChromiumDriver(
            String className, CtMethod[] methods, CtConstructor[] constructors)
            throws CannotCompileException {
        if (className.equalsIgnoreCase("org/openqa/selenium/chromium/ChromiumDriver")) {
            // constructors
            for (CtConstructor constructor : constructors) {
                MethodInfo info = constructor.getMethodInfo();
                String methodDescriptor = info.getDescriptor();
                if (methodDescriptor.contains("org/openqa/selenium/Capabilities")) {
                    StringBuilder chromeCode = new StringBuilder();
                    // The returning super call skips the original body, so the capabilities field
                    // is assigned here, ahead of it; otherwise it would stay null.
                    chromeCode.append("this.capabilities = capabilities;");
                    chromeCode.append(emptyOptionalFields(constructor));
                    chromeCode.append(
                            "return super(new org.openqa.selenium.remote.HttpCommandExecutor(null),"
                                    + " capabilities);");
                    constructor.insertBefore(chromeCode.toString());
                }
            }
            // methods
            for (CtMethod method : methods) {
                MethodInfo info = method.getMethodInfo();
                String methodName = info.getName();
                if (methodName.equalsIgnoreCase("quit")) {
                    method.insertBefore("return super.quit();");
                }
            }
        }
    }

    /**
     * Builds, as one string of Java source, a prelude that merges the configured credentials,
     * capabilities and per-platform settings into the capabilities passed to the RemoteWebDriver
     * constructor. It inserts that prelude together with the executor swap, and adds a per-thread
     * registration after the constructor. The string is built during the transform call from the
     * configuration as it stands then, so every value is baked in as a literal.
     */
    private void patchRemoteWebDriver(
            String className, CtMethod[] methods, CtConstructor[] constructors)
            throws CannotCompileException {
        if (className.equalsIgnoreCase("org/openqa/selenium/remote/RemoteWebDriver")) {
            // The generated source that merges the configured capabilities.
            String capabilityString;
            // There are two source dialects. With W3C on, credentials and the settings that are
            // not allowed at the root go into a map placed under bstack:options, and the rest
            // become top-level capabilities. With W3C off, flat legacy browserstack.* keys are set
            // on a DesiredCapabilities.
            if (getBrowserStackConfig().getUseW3C()) {
                HashMap<String, String> w3cHashMap = getBrowserStackConfig().getW3CHashMap();
                StringBuilder rwdCode = new StringBuilder();
                rwdCode.append(
                        "org.openqa.selenium.MutableCapabilities browserstackDesiredCapabilities ="
                                + " new org.openqa.selenium.MutableCapabilities();\n");
                // javassist's compiler does not accept generic type arguments, so the generated
                // source keeps them only inside comments, and the maps and lists are raw types.
                rwdCode.append(
                        "java.util.HashMap/*<String,Object>*/ seleniumCapsMap = new"
                                + " java.util.HashMap/*<String,Object>*/();\n");
                // Credentials and the other configured values are placed between double quotes
                // exactly as they are. A value containing a double quote or backslash therefore
                // yields source that does not compile, and transform then returns RemoteWebDriver
                // unchanged.
                rwdCode.append(
                        "    seleniumCapsMap.put(\"userName\", \""
                                + getBrowserStackConfig().getUserName()
                                + "\");\n");
                rwdCode.append(
                        "    seleniumCapsMap.put(\"accessKey\", \""
                                + getBrowserStackConfig().getAccessKey()
                                + "\");\n");
                // A build identifier equal to the text null in any letter case, such as NULL, is
                // treated like a missing one and not sent.
                if (browserStackConfig.getBuildIdentifier() != null
                        && !browserStackConfig.getBuildIdentifier().equalsIgnoreCase("null")) {
                    rwdCode.append(
                            "        seleniumCapsMap.put(\"buildIdentifier\", \""
                                    + getBrowserStackConfig().getBuildIdentifier()
                                    + "\");\n");
                }
                // The local flag is tested through castNullToBoolean but written by string
                // concatenation, so the map receives its text, for example "true", not a Boolean.
                if (UtilityMethods.castNullToBoolean(browserStackConfig.getBrowserstackLocal())) {
                    rwdCode.append(
                            "    seleniumCapsMap.put(\"local\", \""
                                    + getBrowserStackConfig().getBrowserstackLocal()
                                    + "\");\n");
                    if ((LocalFactory.getInstance() != null
                                    && LocalFactory.getInstance().getLocalIdentifier() != null)
                            || (browserStackConfig.getBrowserStackLocalOptions() != null
                                    && browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier")
                                            != null)) {
                        rwdCode.append(
                                "    seleniumCapsMap.put(\"localIdentifier\", \""
                                        + browserStackConfig
                                                .getBrowserStackLocalOptions()
                                                .get("localIdentifier")
                                        + "\");\n");
                    }
                }
                // The app entry, when present, is always set at the top level and never inside
                // bstack:options.
                if (browserStackConfig.getAppOptions() != null
                        && browserStackConfig.getAppOptions().containsKey("app")) {
                    rwdCode.append(
                            "    browserstackDesiredCapabilities.setCapability( \""
                                    + "app"
                                    + "\", \""
                                    + getBrowserStackConfig().getAppOptions().get("app")
                                    + "\");\n");
                }
                // Each configured capability is first renamed through the W3C name map, and a key
                // not found there keeps its own name. Names that checkIfCapAllowedAtRoot rejects
                // go into seleniumCapsMap. The exception is a name on
                // Constants.APPIUM_ALLOWED_CAPS while an app is configured: it is set at the top
                // level, like the names allowed at the root.
                getBrowserStackConfig()
                        .getCapabilities()
                        .forEach(
                                (key, value) -> {
                                    String capName = key;
                                    if (w3cHashMap.containsKey(key)) {
                                        capName = w3cHashMap.get(key);
                                    }
                                    // The name is reduced to letters and digits so it can serve as
                                    // a Java variable prefix. goog:chromeOptions becomes
                                    // googchromeOptions, and its map is declared as
                                    // googchromeOptionsoptionsMap.
                                    String capIdentifier = capName.replaceAll("[^a-zA-Z0-9]", "");
                                    if (!UtilityMethods.checkIfCapAllowedAtRoot(capName)
                                            && !(Arrays.asList(Constants.APPIUM_ALLOWED_CAPS)
                                                            .contains(capName)
                                                    && getBrowserStackConfig().getAppOptions() != null
                                                    && getBrowserStackConfig()
                                                            .getAppOptions()
                                                            .containsKey("app"))) {
                                        // The value's type chooses the emitted form. A HashMap
                                        // becomes a generated map variable built by
                                        // buildOptionsMap, and an ArrayList becomes an
                                        // optionsArray of strings. Anything else is written as a
                                        // string literal, so inside bstack:options a Boolean true
                                        // arrives as the text "true".
                                        if (value instanceof HashMap) {
                                            buildOptionsMap(capIdentifier, value, rwdCode);
                                            rwdCode.append(
                                                    "    seleniumCapsMap.put(\""
                                                            + capName
                                                            + "\", "
                                                            + capIdentifier
                                                            + "optionsMap );\n");
                                        } else if (value instanceof ArrayList) {
                                            rwdCode.append(
                                                    "    java.util.ArrayList/*<String>*/ optionsArray = new"
                                                            + " java.util.ArrayList/*<String>*/();\n");
                                            ((ArrayList) value)
                                                    .forEach(
                                                            element ->
                                                                    rwdCode.append(
                                                                            "       optionsArray.add(\""
                                                                                    + element
                                                                                    + "\"); \n"));
                                            rwdCode.append(
                                                    "    seleniumCapsMap.put(\""
                                                            + capName
                                                            + "\", optionsArray);\n");
                                        } else {
                                            rwdCode.append(
                                                    "    seleniumCapsMap.put(\""
                                                            + capName
                                                            + "\", \""
                                                            + value
                                                            + "\");\n");
                                        }
                                    } else if (value instanceof Boolean) {
                                        // At the top level, Booleans are written unquoted, so
                                        // setCapability receives a boolean rather than its text.
                                        rwdCode.append(
                                                "    browserstackDesiredCapabilities.setCapability(\""
                                                        + capName
                                                        + "\", "
                                                        + value
                                                        + ");\n");
                                    } else if (value instanceof HashMap) {
                                        buildOptionsMap(capIdentifier, value, rwdCode);
                                        rwdCode.append(
                                                "    browserstackDesiredCapabilities.setCapability(\""
                                                        + capName
                                                        + "\", "
                                                        + capIdentifier
                                                        + "optionsMap );\n");
                                    } else if (value instanceof ArrayList) {
                                        rwdCode.append(
                                                "    java.util.ArrayList/*<String>*/ optionsArray = new"
                                                        + " java.util.ArrayList/*<String>*/();\n");
                                        ((ArrayList) value)
                                                .forEach(
                                                        element ->
                                                                rwdCode.append(
                                                                        "       optionsArray.add(\""
                                                                                + element
                                                                                + "\"); \n"));
                                        rwdCode.append(
                                                "    browserstackDesiredCapabilities.setCapability(\""
                                                        + capName
                                                        + "\", optionsArray);\n");
                                    } else {
                                        rwdCode.append(
                                                "    browserstackDesiredCapabilities.setCapability(\""
                                                        + capName
                                                        + "\", \""
                                                        + value
                                                        + "\");\n");
                                    }
                                });
                // The rest of the prelude works out, at run time in the thread creating the
                // driver, which configured platform this session uses. The thread name is split on
                // @ and its last part kept. For a thread named worker@2, sessionCount is "2". For
                // a name without @, the split returns the whole name, so sessionCount equals the
                // name itself.
                rwdCode.append(
                        "    java.lang.String threadName = Thread.currentThread().getName();\n");
                rwdCode.append("    java.lang.String [] threadSplit = threadName.split(\"[@]\");\n");
                rwdCode.append(
                        "    java.lang.String sessionCount ="
                                + " threadSplit[threadSplit.length -1];\n");
                String threadNameExpression = "Thread.currentThread().getName()";
                String sessionNameVariable = "sessionName";
                String platformCount = "platformCount";
                rwdCode.append(
                        "    java.lang.String " + sessionNameVariable + " = " + threadNameExpression + ";\n");
                rwdCode.append("    java.lang.Integer platformCount = java.lang.Integer.valueOf(0); \n");
                // platformCount starts at 0. When the name had no @, sessionName equals
                // sessionCount, and the system property keyed by the thread name is set to "0",
                // choosing the first platform. Otherwise it is set to the suffix, so worker@2
                // selects the third platform.
                rwdCode.append(
                        "    if(" + sessionNameVariable + ".equals(String.valueOf(sessionCount))) { \n");
                rwdCode.append(
                        "        System.setProperty("
                                + sessionNameVariable
                                + ", String.valueOf("
                                + platformCount
                                + ")); }\n");
                rwdCode.append("    else { \n");
                rwdCode.append("        System.setProperty(" + sessionNameVariable + ", sessionCount); }\n");
                // platformIndex is read when the class is transformed, from the environment first
                // and then the system properties, and baked in as a literal. When present, it
                // overrides the thread-derived value for every driver this class creates.
                String platformIndex = System.getenv("platformIndex") != null ? System.getenv("platformIndex")
                        : System.getProperty("platformIndex");
                if (platformIndex != null) {
                    rwdCode.append(
                            "    System.setProperty(sessionName, \""
                                    + platformIndex
                                    + "\"); \n");
                }
                // One if block is emitted per configured platform, in list order, each comparing
                // the thread's property with platformCount, and the generated code increments
                // platformCount after each block. With three platforms and the property set to
                // "1", only the second block applies. With no platforms, no platform values are
                // set.
                if (getBrowserStackConfig().getPlatforms() != null
                        && !getBrowserStackConfig().getPlatforms().isEmpty()) {
                    getBrowserStackConfig()
                            .getPlatforms()
                            .forEach(
                                    platform -> {
                                        rwdCode.append(
                                                "    if(System.getProperty("
                                                        + sessionNameVariable
                                                        + ").equals(String.valueOf("
                                                        + platformCount
                                                        + ")))"
                                                        + " { \n");
                                        if (platform.getOs() != null) {
                                            rwdCode.append(
                                                    "        seleniumCapsMap.put(\"os\", \""
                                                            + platform.getOs()
                                                            + "\");\n");
                                        }
                                        if (platform.getOsVersion() != null) {
                                            rwdCode.append(
                                                    "        seleniumCapsMap.put(\"osVersion\", \""
                                                            + platform.getOsVersion()
                                                            + "\");\n");
                                        }
                                        // browserName, browser and browserVersion are written
                                        // whether or not they are set, and a missing value is
                                        // concatenated as the text null.
                                        rwdCode.append(
                                                "        seleniumCapsMap.put(\"browserName\", \""
                                                        + platform.getBrowser()
                                                        + "\");\n");
                                        rwdCode.append(
                                                "        seleniumCapsMap.put(\"browser\", \""
                                                        + platform.getBrowser()
                                                        + "\");\n");
                                        rwdCode.append(
                                                "        seleniumCapsMap.put(\"browserVersion\", \""
                                                        + platform.getBrowserVersion()
                                                        + "\");\n");
                                        // Per-platform capabilities go through the same renaming
                                        // and root split as the global ones. They are emitted
                                        // inside the platform's if block, after the global
                                        // entries, so for that session they overwrite global
                                        // entries of the same name.
                                        platform.getCapabilities()
                                                .forEach(
                                                        (key, value) -> {
                                                            String capName = key;
                                                            if (w3cHashMap.containsKey(key)) {
                                                                capName = w3cHashMap.get(key);
                                                            }
                                                            String capIdentifier =
                                                                    capName.replaceAll("[^a-zA-Z0-9]", "");
                                                            if (!UtilityMethods.checkIfCapAllowedAtRoot(
                                                                            capName)
                                                                    && !(Arrays.asList(
                                                                                            Constants
                                                                                                    .APPIUM_ALLOWED_CAPS)
                                                                                    .contains(capName)
                                                                            && getBrowserStackConfig()
                                                                                            .getAppOptions()
                                                                                    != null
                                                                            && getBrowserStackConfig()
                                                                                    .getAppOptions()
                                                                                    .containsKey("app"))) {
                                                                if (value instanceof HashMap) {
                                                                    buildOptionsMap(
                                                                            capIdentifier, value, rwdCode);
                                                                    rwdCode.append(
                                                                            "    seleniumCapsMap.put(\""
                                                                                    + capName
                                                                                    + "\", "
                                                                                    + capIdentifier
                                                                                    + "optionsMap"
                                                                                    + " );\n");
                                                                } else if (value instanceof ArrayList) {
                                                                    rwdCode.append(
                                                                            "    java.util.ArrayList/*<String>*/"
                                                                                    + " optionsArray = new"
                                                                                    + " java.util.ArrayList/*<String>*/();\n");
                                                                    ((ArrayList) value)
                                                                            .forEach(
                                                                                    element ->
                                                                                            rwdCode.append(
                                                                                                    "       optionsArray.add(\""
                                                                                                            + element
                                                                                                            + "\");"
                                                                                                            + " \n"));
                                                                    rwdCode.append(
                                                                            "    seleniumCapsMap.put(\""
                                                                                    + capName
                                                                                    + "\","
                                                                                    + " optionsArray);\n");
                                                                } else {
                                                                    rwdCode.append(
                                                                            "    seleniumCapsMap.put(\""
                                                                                    + capName
                                                                                    + "\", \""
                                                                                    + value
                                                                                    + "\");\n");
                                                                }
                                                            } else if (value instanceof Boolean) {
                                                                rwdCode.append(
                                                                        "    browserstackDesiredCapabilities.setCapability(\""
                                                                                + capName
                                                                                + "\", "
                                                                                + value
                                                                                + ");\n");
                                                            } else if (value instanceof HashMap) {
                                                                buildOptionsMap(
                                                                        capIdentifier, value, rwdCode);
                                                                rwdCode.append(
                                                                        "    browserstackDesiredCapabilities.setCapability(\""
                                                                                + capName
                                                                                + "\", "
                                                                                + capIdentifier
                                                                                + "optionsMap );\n");
                                                            } else if (value instanceof ArrayList) {
                                                                rwdCode.append(
                                                                        "    java.util.ArrayList/*<String>*/"
                                                                                + " optionsArray = new"
                                                                                + " java.util.ArrayList/*<String>*/();\n");
                                                                ((ArrayList) value)
                                                                        .forEach(
                                                                                element ->
                                                                                        rwdCode.append(
                                                                                                "       optionsArray.add(\""
                                                                                                        + element
                                                                                                        + "\");"
                                                                                                        + " \n"));
                                                                rwdCode.append(
                                                                        "    browserstackDesiredCapabilities.setCapability(\""
                                                                                + capName
                                                                                + "\", optionsArray);\n");
                                                            } else {
                                                                rwdCode.append(
                                                                        "    browserstackDesiredCapabilities.setCapability(\""
                                                                                + capName
                                                                                + "\", \""
                                                                                + value
                                                                                + "\");\n");
                                                            }
                                                        });
                                        rwdCode.append("    } \n");
                                        // The counter is advanced in the generated code, not in
                                        // Java here, so each emitted if block compares with that
                                        // platform's position at run time.
                                        rwdCode.append(
                                                "    "
                                                        + platformCount
                                                        + " = Integer.valueOf("
                                                        + platformCount
                                                        + ".intValue() + 1); \n");
                                    });
                }
                // The source reads and reassigns desiredCapabilities on versions where the 3.6.0
                // check holds, and capabilities on the rest. Apart from that name, both branches
                // fold seleniumCapsMap into bstack:options the same way.
                if (UtilityMethods.isComparableVersionSmall(
                        browserStackConfig.getSeleniumVersion(), "3.6.0")) {
                    rwdCode.append(
                            "    if"
                                + " (desiredCapabilities.asMap().containsKey(\"bstack:options\")) {\n");
                    rwdCode.append(
                            "        java.util.HashMap/*<String,Object>*/ capabilitiesObject ="
                                + " (java.util.HashMap/*<String,Object>*/)"
                                + " desiredCapabilities.getCapability(\"bstack:options\");\n");
                    // If the caller already supplied a bstack:options value, it is cast to HashMap
                    // and the generated entries are copied into it, replacing any entry with the
                    // same key. A caller value that is not a HashMap makes the cast fail when the
                    // driver is constructed.
                    rwdCode.append("        capabilitiesObject.putAll(seleniumCapsMap);\n");
                    rwdCode.append(
                            "        browserstackDesiredCapabilities.setCapability(\"bstack:options\","
                                + " capabilitiesObject);\n");
                    rwdCode.append("    } else {\n");
                    rwdCode.append(
                            "        browserstackDesiredCapabilities.setCapability(\"bstack:options\","
                                + " seleniumCapsMap); }\n");

                    rwdCode.append(
                            "    org.openqa.selenium.MutableCapabilities mutableCapabilities = new"
                                    + " org.openqa.selenium.MutableCapabilities(desiredCapabilities);\n");
                    // merge lays its argument over its receiver and returns the receiver, so the
                    // order decides which side wins on a shared key. Where the 3.3.0 check holds,
                    // the caller's values win over the generated ones; otherwise the generated
                    // ones win.
                    if (UtilityMethods.isComparableVersionSmall(
                            browserStackConfig.getSeleniumVersion(), "3.3.0")) {
                        rwdCode.append(
                                "    desiredCapabilities ="
                                        + " browserstackDesiredCapabilities.merge(mutableCapabilities);\n");
                    } else {
                        rwdCode.append(
                                "    desiredCapabilities ="
                                        + " mutableCapabilities.merge(browserstackDesiredCapabilities);\n");
                    }
                } else {
                    // browserName and browserVersion are also lifted from seleniumCapsMap to the
                    // top level. They take whatever the matching platform block or a global entry
                    // put there, or null when neither did.
                    rwdCode.append(
                            "    browserstackDesiredCapabilities.setCapability(\"browserName\","
                                    + " seleniumCapsMap.get(\"browserName\"));\n");
                    rwdCode.append(
                            "    browserstackDesiredCapabilities.setCapability(\"browserVersion\","
                                    + " seleniumCapsMap.get(\"browserVersion\"));\n");
                    rwdCode.append(
                            "    if (capabilities.asMap().containsKey(\"bstack:options\")) {\n");
                    rwdCode.append(
                            "        java.util.HashMap/*<String,Object>*/ capabilitiesObject ="
                                    + " (java.util.HashMap/*<String,Object>*/)"
                                    + " capabilities.getCapability(\"bstack:options\");\n");
                    rwdCode.append("        capabilitiesObject.putAll(seleniumCapsMap);\n");
                    rwdCode.append(
                            "        browserstackDesiredCapabilities.setCapability(\"bstack:options\","
                                    + " capabilitiesObject);\n");
                    rwdCode.append("    } else {\n");
                    rwdCode.append(
                            "        browserstackDesiredCapabilities.setCapability(\"bstack:options\","
                                    + " seleniumCapsMap); }\n");
                    rwdCode.append(
                            "    org.openqa.selenium.MutableCapabilities mutableCapabilities = new"
                                    + " org.openqa.selenium.MutableCapabilities(capabilities);\n");
                    rwdCode.append(
                            "    capabilities ="
                                    + " mutableCapabilities.merge(browserstackDesiredCapabilities);\n");
                }
                capabilityString = rwdCode.toString();
            } else {
                // Non-W3C capabilities via DesiredCapabilities
                StringBuilder rwdCode = new StringBuilder();
                // The non-W3C prelude follows the W3C one but writes everything flat onto a
                // DesiredCapabilities, under legacy names such as browserstack.user, os_version
                // and browser_version. It has no bstack:options map, no root check and no
                // renaming.
                rwdCode.append(
                        "org.openqa.selenium.remote.DesiredCapabilities browserstackDesiredCapabilities ="
                                + " new org.openqa.selenium.remote.DesiredCapabilities();\n");
                rwdCode.append(
                        "        browserstackDesiredCapabilities.setCapability(\"browserstack.user\","
                                + " \""
                                + getBrowserStackConfig().getUserName()
                                + "\");\n");
                rwdCode.append(
                        "        browserstackDesiredCapabilities.setCapability(\"browserstack.key\","
                                + " \""
                                + getBrowserStackConfig().getAccessKey()
                                + "\");\n");
                if (browserStackConfig.getBuildIdentifier() != null
                        && !browserStackConfig.getBuildIdentifier().equalsIgnoreCase("null")) {
                    rwdCode.append(
                            "        browserstackDesiredCapabilities.setCapability(\"browserstack.buildIdentifier\","
                                    + " \""
                                    + getBrowserStackConfig().getBuildIdentifier()
                                    + "\");\n");
                }
                if (UtilityMethods.castNullToBoolean(browserStackConfig.getBrowserstackLocal())) {
                    rwdCode.append(
                            "        browserstackDesiredCapabilities.setCapability(\"browserstack.local\","
                                    + " \""
                                    + getBrowserStackConfig().getBrowserstackLocal()
                                    + "\");\n");
                    if ((LocalFactory.getInstance() != null
                                    && LocalFactory.getInstance().getLocalIdentifier() != null)
                            || (browserStackConfig.getBrowserStackLocalOptions() != null
                                    && browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier")
                                            != null)) {
                        rwdCode.append(
                                "        browserstackDesiredCapabilities.setCapability(\"browserstack.localIdentifier\","
                                        + " \""
                                        + browserStackConfig
                                                .getBrowserStackLocalOptions()
                                                .get("localIdentifier")
                                        + "\");\n");
                    }
                }
                if (browserStackConfig.getAppOptions() != null
                        && browserStackConfig.getAppOptions().containsKey("app")) {
                    rwdCode.append(
                            "    browserstackDesiredCapabilities.setCapability( \""
                                    + "app"
                                    + "\", \""
                                    + getBrowserStackConfig().getAppOptions().get("app")
                                    + "\");\n");
                }
                getBrowserStackConfig()
                        .getCapabilities()
                        .forEach(
                                (key, value) -> {
                                    String capIdentifier = key.replaceAll("[^a-zA-Z0-9]", "");
                                    // buildName and projectName are also written under the legacy
                                    // names build and project. The type-based chain that follows
                                    // then writes the original key as well.
                                    if (Objects.equals(key, "buildName")) {
                                        rwdCode.append(
                                                "        browserstackDesiredCapabilities.setCapability(\"build\","
                                                        + " \""
                                                        + value
                                                        + "\");\n");
                                        rwdCode.append(
                                                "        browserstackDesiredCapabilities.setCapability(\""
                                                        + key
                                                        + "\", \""
                                                        + value
                                                        + "\");\n");
                                    } else if (Objects.equals(key, "projectName")) {
                                        rwdCode.append(
                                                "        browserstackDesiredCapabilities.setCapability(\"project\","
                                                        + " \""
                                                        + value
                                                        + "\");\n");
                                        rwdCode.append(
                                                "        browserstackDesiredCapabilities.setCapability(\""
                                                        + key
                                                        + "\", \""
                                                        + value
                                                        + "\");\n");
                                    }
                                    // Unlike in the W3C path, Booleans are kept as Booleans
                                    // wherever they appear here.
                                    if (value instanceof Boolean) {
                                        rwdCode.append(
                                                "    browserstackDesiredCapabilities.setCapability(\""
                                                        + key
                                                        + "\", "
                                                        + value
                                                        + ");\n");
                                    } else if (value instanceof HashMap) {
                                        buildOptionsMap(capIdentifier, value, rwdCode);
                                        rwdCode.append(
                                                "    browserstackDesiredCapabilities.setCapability(\""
                                                        + key
                                                        + "\", "
                                                        + capIdentifier
                                                        + "optionsMap );\n");
                                    } else if (value instanceof ArrayList) {
                                        rwdCode.append(
                                                "    java.util.ArrayList/*<String>*/ optionsArray = new"
                                                        + " java.util.ArrayList/*<String>*/();\n");
                                        ((ArrayList) value)
                                                .forEach(
                                                        element ->
                                                                rwdCode.append(
                                                                        "       optionsArray.add(\""
                                                                                + element
                                                                                + "\"); \n"));
                                        rwdCode.append(
                                                "    browserstackDesiredCapabilities.setCapability(\""
                                                        + key
                                                        + "\", optionsArray);\n");
                                    } else {
                                        rwdCode.append(
                                                "        browserstackDesiredCapabilities.setCapability(\""
                                                        + key
                                                        + "\", \""
                                                        + value
                                                        + "\");\n");
                                    }
                                });
                // The run-time platform selection is the same as in the W3C prelude. The part of
                // the thread name after the split on @ picks the platform block, and a
                // platformIndex present at transform time overrides it.
                rwdCode.append(
                        "    java.lang.String threadName = Thread.currentThread().getName();\n");
                rwdCode.append("    java.lang.String [] threadSplit = threadName.split(\"[@]\");\n");
                rwdCode.append(
                        "    java.lang.String sessionCount ="
                                + " threadSplit[threadSplit.length -1];\n");
                String threadNameExpression = "Thread.currentThread().getName()";
                String sessionNameVariable = "sessionName";
                String platformCount = "platformCount";
                rwdCode.append(
                        "    java.lang.String " + sessionNameVariable + " = " + threadNameExpression + ";\n");
                rwdCode.append("    java.lang.Integer platformCount = java.lang.Integer.valueOf(0); \n");
                rwdCode.append(
                        "    if(" + sessionNameVariable + ".equals(String.valueOf(sessionCount))) { \n");
                rwdCode.append(
                        "        System.setProperty("
                                + sessionNameVariable
                                + ", String.valueOf("
                                + platformCount
                                + ")); }\n");
                rwdCode.append("    else { \n");
                rwdCode.append("        System.setProperty(" + sessionNameVariable + ", sessionCount); }\n");
                String platformIndex = System.getenv("platformIndex") != null ? System.getenv("platformIndex")
                        : System.getProperty("platformIndex");
                if (platformIndex != null) {
                    rwdCode.append(
                            "    System.setProperty(sessionName, \""
                                    + platformIndex
                                    + "\"); \n");
                }
                if (getBrowserStackConfig().getPlatforms() != null
                        && !getBrowserStackConfig().getPlatforms().isEmpty()) {
                    getBrowserStackConfig()
                            .getPlatforms()
                            .forEach(
                                    platform -> {
                                        rwdCode.append(
                                                "    if(System.getProperty("
                                                        + sessionNameVariable
                                                        + ").equals(String.valueOf("
                                                        + platformCount
                                                        + ")))"
                                                        + " { \n");
                                        if (platform.getOs() != null) {
                                            rwdCode.append(
                                                    "        browserstackDesiredCapabilities.setCapability(\"os\","
                                                            + " \""
                                                            + platform.getOs()
                                                            + "\");\n");
                                        }
                                        if (platform.getOsVersion() != null) {
                                            rwdCode.append(
                                                    "        browserstackDesiredCapabilities.setCapability(\"os_version\","
                                                            + " \""
                                                            + platform.getOsVersion()
                                                            + "\");\n");
                                        }
                                        rwdCode.append(
                                                "        browserstackDesiredCapabilities.setCapability(\"browser\","
                                                        + " \""
                                                        + platform.getBrowser()
                                                        + "\");\n");
                                        rwdCode.append(
                                                "        browserstackDesiredCapabilities.setCapability(\"browser_version\","
                                                        + " \""
                                                        + platform.getBrowserVersion()
                                                        + "\");\n");
                                        platform.getCapabilities()
                                                .forEach(
                                                        (key, value) -> {
                                                            String capIdentifier =
                                                                    key.replaceAll("[^a-zA-Z0-9]", "");
                                                            if (value instanceof Boolean) {
                                                                rwdCode.append(
                                                                        "    browserstackDesiredCapabilities.setCapability(\""
                                                                                + key
                                                                                + "\", "
                                                                                + value
                                                                                + ");\n");
                                                            } else if (value instanceof HashMap) {
                                                                buildOptionsMap(
                                                                        capIdentifier, value, rwdCode);
                                                                rwdCode.append(
                                                                        "    browserstackDesiredCapabilities.setCapability(\""
                                                                                + key
                                                                                + "\", "
                                                                                + capIdentifier
                                                                                + "optionsMap );\n");
                                                            } else if (value instanceof ArrayList) {
                                                                rwdCode.append(
                                                                        "    java.util.ArrayList/*<String>*/"
                                                                                + " optionsArray = new"
                                                                                + " java.util.ArrayList/*<String>*/();\n");
                                                                ((ArrayList) value)
                                                                        .forEach(
                                                                                element ->
                                                                                        rwdCode.append(
                                                                                                "       optionsArray.add(\""
                                                                                                        + element
                                                                                                        + "\");"
                                                                                                        + " \n"));
                                                                rwdCode.append(
                                                                        "    browserstackDesiredCapabilities.setCapability(\""
                                                                                + key
                                                                                + "\", optionsArray);\n");
                                                            } else {
                                                                rwdCode.append(
                                                                        "    browserstackDesiredCapabilities.setCapability(\""
                                                                                + key
                                                                                + "\", \""
                                                                                + value
                                                                                + "\");\n");
                                                            }
                                                        });
                                        rwdCode.append("    } \n");
                                        rwdCode.append(
                                                "    "
                                                        + platformCount
                                                        + " = Integer.valueOf("
                                                        + platformCount
                                                        + ".intValue() + 1); \n");
                                    });
                }

                // There are three merge forms by version. Where the 3.3.0 check holds, the
                // caller's copy is merged onto the generated capabilities. Where only the 3.6.0
                // check holds, the generated ones are merged onto a copy of desiredCapabilities.
                // Otherwise the same is done with capabilities.
                if (UtilityMethods.isComparableVersionSmall(
                        browserStackConfig.getSeleniumVersion(), "3.3.0")) {
                    rwdCode.append(
                            "    org.openqa.selenium.remote.DesiredCapabilities"
                                + " newDesiredCapabilities = new"
                                + " org.openqa.selenium.remote.DesiredCapabilities(desiredCapabilities);\n");
                    rwdCode.append(
                            "        desiredCapabilities ="
                                + " browserstackDesiredCapabilities.merge(newDesiredCapabilities);\n");
                } else if (UtilityMethods.isComparableVersionSmall(
                        browserStackConfig.getSeleniumVersion(), "3.6.0")) {
                    rwdCode.append(
                            "    org.openqa.selenium.remote.DesiredCapabilities"
                                + " newDesiredCapabilities = new"
                                + " org.openqa.selenium.remote.DesiredCapabilities(desiredCapabilities);\n");
                    rwdCode.append(
                            "        desiredCapabilities ="
                                + " newDesiredCapabilities.merge(browserstackDesiredCapabilities);\n");

                } else {
                    rwdCode.append(
                            "    org.openqa.selenium.remote.DesiredCapabilities"
                                + " newDesiredCapabilities = new"
                                + " org.openqa.selenium.remote.DesiredCapabilities(capabilities);\n");
                    rwdCode.append(
                            "    capabilities ="
                                    + " newDesiredCapabilities.merge(browserstackDesiredCapabilities);\n");
                }
                capabilityString = rwdCode.toString();
            }

            // Only the constructor whose descriptor matches exactly is patched. Where the 3.3.0
            // check holds, that is the three-argument form with executor, desired and required
            // capabilities; otherwise it is the two-argument executor and capabilities form.
            for (CtConstructor constructor : constructors) {
                MethodInfo info = constructor.getMethodInfo();
                String methodDescriptor = info.getDescriptor();
                if (UtilityMethods.isComparableVersionSmall(
                        browserStackConfig.getSeleniumVersion(), "3.3.0")) {
                    if (methodDescriptor.equalsIgnoreCase(
                            "(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;Lorg/openqa/selenium/Capabilities;)V")) {
                        if (getBrowserStackConfig().shouldPatch()) {
                            // Each insertBefore prepends, so the capability prelude inserted
                            // second runs first, then the executor swap, then the original body,
                            // which uses the reassigned capabilities and executor.
                            constructor.insertBefore(getExecutorReplacementCode());
                            constructor.insertBefore(capabilityString);
                        }
                        // Added even when patching is off. After the body, the driver is recorded
                        // in BrowserStackDriverMap under the current thread id narrowed to int. A
                        // TestNgCurrentRemoteWebdriver holding the session id is stored under the
                        // same key for quit to find. getSessionId is read only after the body has
                        // run.
                        StringBuilder rwdCode = new StringBuilder();
                        rwdCode.append(
                                "com.browserstack.utils.BrowserStackDriverMap.addToBrowserStackDriverMap(Integer.valueOf((int)"
                                    + " Thread.currentThread().getId()),"
                                    + " this);");
                        rwdCode.append(
                                "com.browserstack.config.TestNgCurrentRemoteWebdriver"
                                    + " testNgCurrentRemoteWebdriver = new"
                                    + " com.browserstack.config.TestNgCurrentRemoteWebdriver(this, Integer.valueOf((int)"
                                    + " Thread.currentThread().getId()), this.getSessionId().toString(), null, null,"
                                    + " null);");
                        rwdCode.append(
                                "com.browserstack.utils.BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(Integer.valueOf((int)"
                                        + " Thread.currentThread().getId()),"
                                        + " testNgCurrentRemoteWebdriver);");
                        constructor.insertAfter(rwdCode.toString());
                    }
                } else {
                    if (methodDescriptor.equalsIgnoreCase(
                            "(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
                        if (getBrowserStackConfig().shouldPatch()) {
                            constructor.insertBefore(getExecutorReplacementCode());
                            constructor.insertBefore(capabilityString);
                        }
                        StringBuilder rwdCode = new StringBuilder();
                        rwdCode.append(
                                "com.browserstack.utils.BrowserStackDriverMap.addToBrowserStackDriverMap(Integer.valueOf((int)"
                                    + " Thread.currentThread().getId()), this);");
                        rwdCode.append(
                                "com.browserstack.config.TestNgCurrentRemoteWebdriver"
                                    + " testNgCurrentRemoteWebdriver = new"
                                    + " com.browserstack.config.TestNgCurrentRemoteWebdriver(this, Integer.valueOf((int)"
                                    + " Thread.currentThread().getId()), this.getSessionId().toString(), null, null,"
                                    + " null);");
                        rwdCode.append(
                                "com.browserstack.utils.BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(Integer.valueOf((int)"
                                        + " Thread.currentThread().getId()),"
                                        + " testNgCurrentRemoteWebdriver);");
                        constructor.insertAfter(rwdCode.toString());
                    }
                }
            }
            for (CtMethod method : methods) {
                MethodInfo info = method.getMethodInfo();
                String methodName = info.getName();
                // Before quit's own body runs, the record stored for this thread by the
                // constructor hook is looked up and, if present, asked to update its status. A
                // quit on a thread that did not construct the driver finds no record, so no status
                // update is made.
                if (getBrowserStackConfig().shouldPatch() && methodName.equalsIgnoreCase("quit")) {
                    StringBuilder rwdCode = new StringBuilder();
                    rwdCode.append(
                            "com.browserstack.config.TestNgCurrentRemoteWebdriver"
                                + " testNgCurrentRemoteWebdriver = "
                                + " (com.browserstack.config.TestNgCurrentRemoteWebdriver)"
                                + " com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int)"
                                + " Thread.currentThread().getId()));\n");
                    rwdCode.append("if (testNgCurrentRemoteWebdriver != null) {\n");
                    rwdCode.append("    testNgCurrentRemoteWebdriver.updateStatus();\n");
                    rwdCode.append("}\n");
                    method.insertBefore(rwdCode.toString());
                }

                // Screenshot capture is added only for an observability session, and only when the
                // system property OBSERVABILITY_ALLOW_SCREENSHOTS, read at transform time, equals
                // true in lower case. Any other value, or none, leaves getScreenshotAs untouched.
                if (getBrowserStackConfig().isTestOpsSession()
                        && methodName.equalsIgnoreCase("getScreenshotAs")) {
                    if (System.getProperty("OBSERVABILITY_ALLOW_SCREENSHOTS") != null
                            ? System.getProperty("OBSERVABILITY_ALLOW_SCREENSHOTS")
                                    .equals("true")
                            : false) {
                        StringBuilder rwdCode = new StringBuilder();

                        rwdCode.append("try {\n");
                        // The inserted code executes the SCREENSHOT command itself before the
                        // original body runs. Each call to getScreenshotAs therefore issues the
                        // command twice: once for processScreenshot and once for the caller.
                        rwdCode.append(
                                "  org.openqa.selenium.remote.Response response_testops ="
                                    + " execute(org.openqa.selenium.remote.DriverCommand.SCREENSHOT);\n");
                        rwdCode.append(
                                "  Object result_testops = response_testops.getValue();\n");
                        rwdCode.append(
                                "  if (result_testops instanceof String) {\n");
                        rwdCode.append(
                                "    String base64EncodedPng_testops = (String) result_testops;\n");
                        rwdCode.append(
                                "    com.browserstack.utils.ObservabilityUtilityMethods.processScreenshot(base64EncodedPng_testops);\n");
                        rwdCode.append(
                                "  } else if (result_testops instanceof byte[]) {\n");
                        // A byte array result is base64-encoded first, so processScreenshot always
                        // receives base64 text; results of any other type are ignored.
                        rwdCode.append(
                                "    com.browserstack.utils.ObservabilityUtilityMethods.processScreenshot(new String(java.util.Base64.getEncoder().encode((byte[]) result_testops)));\n");
                        rwdCode.append(
                                "  } else {\n");
                        rwdCode.append("  }\n");
                        // Catching Throwable keeps any failure in the capture, including an Error,
                        // from reaching the caller, whose original getScreenshotAs then runs as
                        // usual.
                        rwdCode.append("} catch(Throwable e){}\n");
                        method.insertBefore(rwdCode.toString());
                    }
                }
            }
        }
    }

    /**
     * Points every AppiumDriver constructor that takes Capabilities at an AppiumCommandExecutor
     * built with a null URL. The AppiumCommandExecutor constructor patch in transform then
     * replaces that null with the hub URL. The descriptor test includes the leading L and trailing
     * semicolon, so it matches the Capabilities type exactly, not other types whose names end in
     * Capabilities.
     */
    private void patchAppiumDriver(String className, CtConstructor[] constructors)
            throws CannotCompileException {
        if (className.equalsIgnoreCase("io/appium/java_client/AppiumDriver")) {
            for (CtConstructor constructor : constructors) {
                MethodInfo info = constructor.getMethodInfo();
                String methodDescriptor = info.getDescriptor();
                // A constructor without capabilities (attaching to a running session) is left as it is.
                if (!methodDescriptor.contains("Lorg/openqa/selenium/Capabilities;")) {
                    continue;
                }
                // The HttpCommandExecutor constructor sets Appium's own fields, so it keeps its
                // body with the executor replaced, and the others hand on to it.
                if (methodDescriptor.equalsIgnoreCase(
                        "(Lorg/openqa/selenium/remote/HttpCommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
                    // $1 is javassist's name for the first parameter, so the caller's executor is
                    // replaced before the original body proceeds with the new one.
                    constructor.insertBefore(
                            "$1 = new"
                                + " io.appium.java_client.remote.AppiumCommandExecutor(io.appium.java_client.MobileCommand.commandRepository,"
                                + " (java.net.URL) null);");
                } else if (UtilityMethods.isComparableVersionSmall(
                                browserStackConfig.getAppiumVersion(), "7.6.0")) {
                    // Casting null to java.net.URL picks the AppiumCommandExecutor constructor
                    // that takes a URL. The delegation passes the argument named
                    // desiredCapabilities where the 7.6.0 check holds, and capabilities otherwise.
                    constructor.insertBefore(
                            "return this(new"
                                + " io.appium.java_client.remote.AppiumCommandExecutor(io.appium.java_client.MobileCommand.commandRepository,"
                                + " (java.net.URL) null), desiredCapabilities);");
                } else {
                    constructor.insertBefore(
                            "return this(new"
                                + " io.appium.java_client.remote.AppiumCommandExecutor(io.appium.java_client.MobileCommand.commandRepository,"
                                + " (java.net.URL) null), capabilities);");
                }
            }
        }
    }

    /**
     * Makes FirefoxDriver constructors skip their own body by calling a super constructor and
     * returning, with separate rules where the 3.5.3 check holds. The no-argument and profile-only
     * constructors fall back to empty DesiredCapabilities, so a profile passed in is not used. The
     * Optional fields are emptied first because the body that would set them is skipped.
     */
    private void patchFirefoxDriver(
            String className, CtMethod[] methods, CtConstructor[] constructors)
            throws CannotCompileException {
        if (className.equalsIgnoreCase("org/openqa/selenium/firefox/FirefoxDriver")) {
            // constructors
            for (CtConstructor constructor : constructors) {
                MethodInfo info = constructor.getMethodInfo();
                String methodDescriptor = info.getDescriptor();
                if (methodDescriptor.equalsIgnoreCase("()V")) {
                    constructor.insertBefore(emptyOptionalFields(constructor)
                            + "return super(new org.openqa.selenium.remote.DesiredCapabilities());");
                } else if (methodDescriptor.equalsIgnoreCase(
                        "(Lorg/openqa/selenium/firefox/FirefoxProfile;)V")) {
                    constructor.insertBefore(emptyOptionalFields(constructor)
                            + "return super(new org.openqa.selenium.remote.DesiredCapabilities());");
                } else if (UtilityMethods.isComparableVersionSmall(
                        browserStackConfig.getSeleniumVersion(), "3.5.3")) {
                    // In this range, the three-argument executor constructor keeps its body, with
                    // the executor replaced, while the other shapes return from a super call. The
                    // exact FirefoxBinary, FirefoxProfile, Capabilities descriptor is tested
                    // before the generic Capabilities test, which would also match it.
                    if (methodDescriptor.equalsIgnoreCase(
                            "(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;Lorg/openqa/selenium/Capabilities;)V")) {
                        constructor.insertBefore(
                                "executor = new org.openqa.selenium.remote.HttpCommandExecutor(null);");
                    } else if (methodDescriptor.contains("org/openqa/selenium/firefox/FirefoxOptions")) {
                        constructor.insertBefore("return super(options.toCapabilities());");
                    } else if (methodDescriptor.equalsIgnoreCase(
                            "(Lorg/openqa/selenium/firefox/FirefoxBinary;Lorg/openqa/selenium/firefox/FirefoxProfile;Lorg/openqa/selenium/Capabilities;)V")) {
                        constructor.insertBefore("return super(capabilities);");
                    } else if (methodDescriptor.contains("org/openqa/selenium/Capabilities")) {
                        constructor.insertBefore("return super(desiredCapabilities);");
                    }
                } else {
                    // Outside that range, only constructors taking FirefoxOptions are patched;
                    // every other constructor keeps its body.
                    if (methodDescriptor.contains("org/openqa/selenium/firefox/FirefoxOptions")) {
                        StringBuilder rwdCode = new StringBuilder();
                        rwdCode.append("this.capabilities = options;");
                        rwdCode.append(emptyOptionalFields(constructor));
                        rwdCode.append("return super(options);");
                        // An unset version, or one equal to an empty ComparableVersion, takes the
                        // plain super(options) path, as do versions where the 4.0.0-beta-2 check
                        // holds. Only the remaining versions also set the capabilities field and
                        // empty the Optional fields before the super call.
                        if ((browserStackConfig.getSeleniumVersion() != null)
                                && (!new ComparableVersion(browserStackConfig.getSeleniumVersion())
                                        .equals(new ComparableVersion("")))) {
                            if (UtilityMethods.isComparableVersionSmall(
                                    browserStackConfig.getSeleniumVersion(), "4.0.0-beta-2")) {
                                constructor.insertBefore("return super(options);");
                            } else {
                                constructor.insertBefore(rwdCode.toString());
                            }
                        } else {
                            constructor.insertBefore("return super(options);");
                        }
                    }
                }
            }

            // methods
            for (CtMethod method : methods) {
                // Where the 2.53.1 check holds, startClient and stopClient return at once without
                // doing anything.
                if (UtilityMethods.isComparableVersionSmall(
                                browserStackConfig.getSeleniumVersion(), "2.53.1")
                        && (method.getName().equalsIgnoreCase("startClient")
                                || method.getName().equalsIgnoreCase("stopClient"))) {
                    method.insertBefore("return;");
                }
            }
        }
    }

    /**
     * Uses the same order as patchChromeDriver: version thresholds are tried from oldest to newest
     * and the first match wins. Past all thresholds, the options and capabilities constructors
     * call the three-argument super constructor with a null-URL executor. The no-argument
     * constructor is redirected only where the 4.0.0-alpha-1 check holds, and a constructor
     * matching no branch keeps its body.
     */
    private void patchEdgeDriver(String className, CtConstructor[] constructors)
            throws CannotCompileException {
        if (className.equalsIgnoreCase("org/openqa/selenium/edge/EdgeDriver")) {
            // constructors
            for (CtConstructor constructor : constructors) {
                MethodInfo info = constructor.getMethodInfo();
                String methodDescriptor = info.getDescriptor();
                if (UtilityMethods.isComparableVersionSmall(
                                browserStackConfig.getSeleniumVersion(), "3.6.0")
                        && methodDescriptor.contains("org/openqa/selenium/edge/EdgeOptions")) {
                    constructor.insertBefore("return super(options.toCapabilities());");
                } else if (UtilityMethods.isComparableVersionSmall(
                                browserStackConfig.getSeleniumVersion(), "4.0.0-alpha-1")
                        && methodDescriptor.contains("org/openqa/selenium/edge/EdgeOptions")) {
                    constructor.insertBefore("return super(options);");
                } else if (UtilityMethods.isComparableVersionSmall(
                                browserStackConfig.getSeleniumVersion(), "4.0.0-alpha-1")
                        && methodDescriptor.contains("org/openqa/selenium/Capabilities")) {
                    constructor.insertBefore("return super(capabilities);");
                } else if (UtilityMethods.isComparableVersionSmall(
                                browserStackConfig.getSeleniumVersion(), "4.0.0-alpha-1")
                        && methodDescriptor.equals("()V")) {
                    // Selenium 3 builds the local driver service before it delegates.
                    constructor.insertBefore("return super(new org.openqa.selenium.edge.EdgeOptions());");
                } else if (methodDescriptor.contains("org/openqa/selenium/edge/EdgeOptions")) {
                    constructor.insertBefore(
                            "return super(new org.openqa.selenium.remote.HttpCommandExecutor(null), options,"
                                    + " null);");
                } else if (methodDescriptor.contains("org/openqa/selenium/Capabilities")) {
                    constructor.insertBefore(
                            "return super(new org.openqa.selenium.remote.HttpCommandExecutor(null), capabilities,"
                                    + " null);");
                }
            }
        }
    }

    /**
     * The no-argument test comes after the 3.5.3 options test but before the other tests. On the
     * oldest versions, options still go through toCapabilities, and on every version the
     * no-argument constructor delegates with a fresh InternetExplorerOptions.
     */
    private void patchInternetExplorerDriver(String className, CtConstructor[] constructors)
            throws CannotCompileException {
        if (className.equalsIgnoreCase("org/openqa/selenium/ie/InternetExplorerDriver")) {
            // constructors
            for (CtConstructor constructor : constructors) {
                MethodInfo info = constructor.getMethodInfo();
                String methodDescriptor = info.getDescriptor();
                if (UtilityMethods.isComparableVersionSmall(
                                browserStackConfig.getSeleniumVersion(), "3.5.3")
                        && methodDescriptor.contains("org/openqa/selenium/ie/InternetExplorerOptions")) {
                    constructor.insertBefore("return super(options.toCapabilities());");
                } else if (methodDescriptor.equals("()V")) {
                    // Selenium 3 hands null capabilities on from here.
                    constructor.insertBefore("return super(new org.openqa.selenium.ie.InternetExplorerOptions());");
                } else if (methodDescriptor.contains("org/openqa/selenium/ie/InternetExplorerOptions")) {
                    constructor.insertBefore("return super(options);");
                } else if (methodDescriptor.contains("org/openqa/selenium/Capabilities")) {
                    constructor.insertBefore("return super(capabilities);");
                }
            }
        }
    }

    /**
     * Routes SafariDriver constructors that take SafariOptions to a super constructor and return;
     * constructors without it are untouched. safariOptions holds javassist's positional name,
     * worked out from how many parameters precede the options. For the descriptor
     * (ZLorg/openqa/selenium/safari/SafariOptions;)V, the prefix (Z plus )V counts one parameter,
     * so the options are $2.
     */
    private void patchSafariDriver(
            String className, CtMethod[] methods, CtConstructor[] constructors)
            throws CannotCompileException {
        if (className.equalsIgnoreCase("org/openqa/selenium/safari/SafariDriver")) {
            for (CtConstructor constructor : constructors) {
                MethodInfo info = constructor.getMethodInfo();
                String methodDescriptor = info.getDescriptor();
                // The options parameter is named safariOptions in one constructor and options in
                // the others, so it is taken by its position.
                String safariOptions = !methodDescriptor.contains("Lorg/openqa/selenium/safari/SafariOptions;") ? ""
                        : "$" + (Descriptor.numOfParameters(methodDescriptor.substring(0,
                                methodDescriptor.indexOf("Lorg/openqa/selenium/safari/SafariOptions;")) + ")V") + 1);
                // Where the 3.6.0 check holds, the options are converted to capabilities and
                // passed along with a null-URL executor; otherwise they go straight to super.
                if (UtilityMethods.isComparableVersionSmall(
                        browserStackConfig.getSeleniumVersion(), "3.6.0")) {
                    if (methodDescriptor.contains("org/openqa/selenium/safari/SafariOptions")) {
                        constructor.insertBefore(
                                "return super(new org.openqa.selenium.remote.HttpCommandExecutor(null),"
                                        + " " + safariOptions + ".toCapabilities());");
                    }
                } else {
                    if (methodDescriptor.contains("org/openqa/selenium/safari/SafariOptions")) {
                        constructor.insertBefore("return super(" + safariOptions + ");");
                    }
                }
            }

            for (CtMethod method : methods) {
                if (UtilityMethods.isComparableVersionSmall(
                                browserStackConfig.getSeleniumVersion(), "2.53.1")
                        && (method.getName().equalsIgnoreCase("startClient")
                                || method.getName().equalsIgnoreCase("stopClient"))) {
                    method.insertBefore("return;");
                }
            }
        }
    }

    /**
     * Follows the same rules as patchInternetExplorerDriver, for OperaDriver and OperaOptions,
     * with the 3.5.3 threshold deciding whether options are converted to capabilities.
     */
    private void patchOperaDriver(String className, CtConstructor[] constructors)
            throws CannotCompileException {
        if (className.equalsIgnoreCase("org/openqa/selenium/opera/OperaDriver")) {
            // constructors
            for (CtConstructor constructor : constructors) {
                MethodInfo info = constructor.getMethodInfo();
                String methodDescriptor = info.getDescriptor();
                if (UtilityMethods.isComparableVersionSmall(
                                browserStackConfig.getSeleniumVersion(), "3.5.3")
                        && methodDescriptor.contains("org/openqa/selenium/opera/OperaOptions")) {
                    constructor.insertBefore("return super(options.toCapabilities());");
                } else if (methodDescriptor.equals("()V")) {
                    // Selenium 3 builds the local driver service before it delegates.
                    constructor.insertBefore("return super(new org.openqa.selenium.opera.OperaOptions());");
                } else if (methodDescriptor.contains("org/openqa/selenium/opera/OperaOptions")) {
                    constructor.insertBefore("return super(options);");
                } else if (methodDescriptor.contains("org/openqa/selenium/Capabilities")) {
                    constructor.insertBefore("return super(capabilities);");
                }
            }
        }
    }

    /**
     * Hooks the send method of Cucumber's per-thread event bus, so each test step start is
     * reported to UtilityMethods before the event is dispatched. On the io.cucumber bus, each step
     * finish is reported as well. The older cucumber.runner bus is handled only when the class
     * path shows cucumber-core below the 4.8.1 check.
     */
    private static void patchCucumberEventBus(String className, CtMethod[] methods)
            throws CannotCompileException {
        String classpathString = JavaProperties.getClassPath();
        // A null class path skips the old-layout branch entirely, and the io.cucumber check below
        // still runs.
        if ((classpathString != null)
                && UtilityMethods.isComparableVersionSmall(
                        UtilityMethods.getJarVersion(classpathString, "cucumber-core"), "4.8.1")
                && className.equalsIgnoreCase(
                        "cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus")) {
            for (CtMethod method : methods) {
                if (method.getName().equalsIgnoreCase("send")) {
                    StringBuilder rwdCode = new StringBuilder();
                    rwdCode.append("try {");
                    // The inserted code refers to send's argument by the name event. The test
                    // case's name is passed to the listener as the session name.
                    rwdCode.append("if(event instanceof cucumber.api.event.TestStepStarted) {\n");
                    rwdCode.append(
                            "cucumber.api.event.TestStepStarted testStepEvent ="
                                    + " (cucumber.api.event.TestStepStarted) event;\n");
                    rwdCode.append(
                            "String sessionName = testStepEvent.getTestCase().getName();\n");
                    rwdCode.append(
                            "com.browserstack.utils.UtilityMethods.testStepStartedListener(sessionName);\n");
                    rwdCode.append(" }\n");
                    // The try/catch keeps a failing listener from stopping the event. The inserted
                    // code never returns, so the original send body runs afterwards in every case.
                    rwdCode.append("} catch (Exception e) {}");
                    method.insertBefore(rwdCode.toString());
                }
            }
            return;
        }
        if (className.equalsIgnoreCase(
                "io/cucumber/core/runtime/ThreadLocalRunnerSupplier$LocalEventBus")) {
            for (CtMethod method : methods) {
                if (method.getName().equalsIgnoreCase("send")) {
                    StringBuilder rwdCode = new StringBuilder();
                    rwdCode.append("try {");
                    rwdCode.append(
                            "if(event instanceof io.cucumber.plugin.event.TestStepStarted) {\n");
                    rwdCode.append(
                            "io.cucumber.plugin.event.TestStepStarted testStepEvent ="
                                    + " (io.cucumber.plugin.event.TestStepStarted) event;\n");
                    rwdCode.append(
                            "String sessionName = testStepEvent.getTestCase().getName();\n");
                    rwdCode.append(
                            "com.browserstack.utils.UtilityMethods.testStepStartedListener(sessionName);\n");
                    rwdCode.append(
                            " } else if (event instanceof"
                                + " io.cucumber.plugin.event.TestStepFinished){ \n");
                    rwdCode.append(
                            "com.browserstack.utils.UtilityMethods.testStepFinishedListener((io.cucumber.plugin.event.TestStepFinished)"
                                + " event);\n");
                    rwdCode.append(" }\n");
                    rwdCode.append("} catch (Exception e) {}");
                    method.insertBefore(rwdCode.toString());
                }
            }
        }
    }

    /**
     * TestNG's DataProviderAnnotation then reports every data provider as parallel, whatever its
     * annotation sets.
     */
    private static void patchDataProviderIsParallel(String className, CtMethod[] methods)
            throws CannotCompileException {
        if (className.equalsIgnoreCase("org/testng/internal/annotations/DataProviderAnnotation")) {
            // methods
            for (CtMethod method : methods) {
                if (method.getName().equalsIgnoreCase("isParallel")) {
                    method.insertBefore("return true;\n");
                }
            }
        }
    }

    /**
     * For the constructor taking a name, a class and an argument, the argument is replaced with
     * the result of updateReporterFile before the original body sees it. Other constructors are
     * left alone.
     */
    private static void patchPluginOption(String className, CtConstructor[] constructors)
            throws CannotCompileException {
        if (className.equalsIgnoreCase("io/cucumber/core/options/PluginOption")) {
            for (CtConstructor constructor : constructors) {
                MethodInfo info = constructor.getMethodInfo();
                String methodDescriptor = info.getDescriptor();
                if (methodDescriptor.equalsIgnoreCase(
                        "(Ljava/lang/String;Ljava/lang/Class;Ljava/lang/String;)V")) {
                    constructor.insertBefore(
                            "argument = com.browserstack.utils.UtilityMethods.updateReporterFile(pluginClass,"
                                + " argument);\n");
                }
            }
        }
    }

    /**
     * Overrides the JUnit Platform pool sizing in the constructor taking five ints, when a
     * platformIndex is set and more than one parallel is configured. With numberOfParallels 4, the
     * inserted source is maxPoolSize = 4;minimumRunnable = 0; and it runs ahead of the original
     * body.
     */
    private void patchParallelExecutionConfiguration(String className, CtConstructor[] constructors)
            throws CannotCompileException {
        if (className.equalsIgnoreCase(
                "org/junit/platform/engine/support/hierarchical/DefaultParallelExecutionConfiguration")) {
            for (CtConstructor constructor : constructors) {
                MethodInfo info = constructor.getMethodInfo();
                StringBuilder junitCode = new StringBuilder();
                String methodDescriptor = info.getDescriptor();
                String platformIndex =
                        UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
                // Only whether platformIndex is non-empty matters here. A numberOfParallels that
                // is unset or 1 leaves the constructor as it is.
                if (methodDescriptor.equalsIgnoreCase("(IIIII)V")
                        && !platformIndex.isEmpty()
                        && browserStackConfig.getNumberOfParallels() != null
                        && browserStackConfig.getNumberOfParallels() > 1) {
                    junitCode.append(
                            "maxPoolSize = "
                                    + browserStackConfig.getNumberOfParallels().toString()
                                    + ";");
                    junitCode.append("minimumRunnable = 0;");
                    constructor.insertBefore(junitCode.toString());
                }
            }
        }
    }

    /**
     * After the BooterDeserializer constructor has run on its stream, the loaded properties are
     * set for class-level parallelism. With numberOfParallels 3, parallel becomes classes,
     * perCoreThreadCount false and threadcountclasses 3. insertAfter puts these writes after the
     * constructor body, so they replace any values the stream supplied under those keys.
     */
    private void patchBooterDeserializer(String className, CtConstructor[] constructors)
            throws CannotCompileException {
        if (className.equalsIgnoreCase(
                "org/apache/maven/surefire/booter/BooterDeserializer")) {
            for (CtConstructor constructor : constructors) {
                MethodInfo info = constructor.getMethodInfo();
                StringBuilder junitCode = new StringBuilder();
                String methodDescriptor = info.getDescriptor();
                String platformIndex =
                        UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
                // The gate matches the JUnit Platform patch's, applied to the constructor taking
                // an InputStream.
                if (methodDescriptor.equalsIgnoreCase("(Ljava/io/InputStream;)V")
                        && !platformIndex.isEmpty()
                        && browserStackConfig.getNumberOfParallels() != null
                        && browserStackConfig.getNumberOfParallels() > 1) {
                    junitCode.append(
                            "properties.getProperties().put(\"parallel\", \"classes\");\n");
                    junitCode.append(
                            "properties.getProperties().put(\"perCoreThreadCount\", Boolean.toString(false));\n");
                    junitCode.append(
                            "properties.getProperties().put(\"threadcountclasses\","
                                + " Integer.toString("
                                    + browserStackConfig.getNumberOfParallels()
                                    + "));\n");
                    constructor.insertAfter(junitCode.toString());
                }
            }
        }
    }

    /**
     * A constructor patched to return from its own super call skips the body that would set the
     * Optional fields (devTools, biDi and the like) that get and quit read; this source sets them
     * empty instead of leaving them null.
     */
    private static String emptyOptionalFields(CtConstructor constructor) {
        StringBuilder code = new StringBuilder();
        // Only non-static fields declared on the class itself with the exact Optional descriptor
        // count; inherited fields are not included. For fields a and b the result is this.a =
        // java.util.Optional.empty();this.b = java.util.Optional.empty();. With no such fields the
        // result is empty, so callers can always prepend it.
        for (CtField field : constructor.getDeclaringClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())
                    && field.getFieldInfo2().getDescriptor().equals("Ljava/util/Optional;")) {
                code.append("this." + field.getName() + " = java.util.Optional.empty();");
            }
        }
        return code.toString();
    }

    /**
     * A constructor patched to return from its own super call keeps its old body as dead code,
     * which javassist fills with nop and athrow. Exception entries that still cover that code no
     * longer match the rebuilt stack map and fail verification, so they are dropped.
     */
    private static void dropDeadExceptionEntries(CtClass ctClass, CtConstructor constructor) throws BadBytecode {
        MethodInfo info = constructor.getMethodInfo();
        ExceptionTable table = info.getCodeAttribute() == null ? null : info.getCodeAttribute().getExceptionTable();
        // A missing code attribute or an empty table leaves nothing to drop, so the flow analysis
        // is skipped.
        if (table == null || table.size() == 0) {
            return;
        }
        // Reachability comes from a depth-first walk from the entry block that follows both normal
        // exits and exception handlers. A handler block therefore counts as reached when a reached
        // block is covered by it. The reached set expands each block only once, so loops
        // terminate.
        ControlFlow.Block[] blocks = new ControlFlow(ctClass, info).basicBlocks();
        Set<ControlFlow.Block> reached = new HashSet<>();
        Deque<ControlFlow.Block> pending = new ArrayDeque<>(Collections.singleton(blocks[0]));
        while (!pending.isEmpty()) {
            ControlFlow.Block block = pending.pop();
            if (reached.add(block)) {
                for (int i = 0; i < block.exits(); i++) {
                    pending.push(block.exit(i));
                }
                for (ControlFlow.Catcher catcher : block.catchers()) {
                    pending.push(catcher.block());
                }
            }
        }
        int before = table.size();
        // Entries are tested from last to first, so removing one does not shift the index of an
        // entry not yet checked. An entry is kept when its start offset falls inside any reached
        // block: for a reached block at position 10 with length 6, starts 10 through 15 count.
        for (int i = table.size() - 1; i >= 0; i--) {
            int start = table.startPc(i);
            if (reached.stream().noneMatch(block -> block.position() <= start && start < block.position() + block.length())) {
                table.remove(i);
            }
        }
        if (table.size() != before) {
            // The stack map is rebuilt only when an entry was removed, and rebuildStackMapIf6 does
            // so only for class files of version 6 or later, which carry stack maps.
            info.rebuildStackMapIf6(ctClass.getClassPool(), ctClass.getClassFile());
        }
    }

    /**
     * Produces source that swaps the RemoteWebDriver constructor's executor argument. Without a
     * configured Appium version, every executor becomes an HttpCommandExecutor with a null URL,
     * which the executor constructor patch then points at the hub. With one, a passed-in
     * AppiumCommandExecutor is rebuilt against the hub URL directly, and any other executor gets
     * the HTTP executor.
     */
    private String getExecutorReplacementCode() {
        StringBuilder code = new StringBuilder();
        if (browserStackConfig.getAppiumVersion() == null
                || browserStackConfig.getAppiumVersion().isEmpty()) {
            code.append("executor = new org.openqa.selenium.remote.HttpCommandExecutor(null);");
        } else {
            code.append(
                    "if (executor instanceof"
                        + " io.appium.java_client.remote.AppiumCommandExecutor) {");
            code.append(
                    "executor = new"
                        + " io.appium.java_client.remote.AppiumCommandExecutor(io.appium.java_client.MobileCommand.commandRepository,"
                        + " new java.net.URL(\"https://hub.browserstack.com/wd/hub\"));");
            code.append("} else {");
            code.append("executor = new org.openqa.selenium.remote.HttpCommandExecutor(null);");
            code.append("}");
        }
        return code.toString();
    }

    /**
     * Appends source that declares a HashMap named fieldName followed by optionsMap and fills it
     * in the map's iteration order. Nested maps are recursed into first, so their declaration
     * precedes the put that uses them. For fieldName googchromeOptions and a map holding count=2,
     * headless=true and ratio=1.5, the puts use java.lang.Integer.valueOf(2),
     * java.lang.Boolean.valueOf(true) and java.lang.Double.valueOf(1.5).
     */
    private String buildOptionsMap(
            String fieldName, Object capabilityObject, StringBuilder rwdCode) {
        try {
            // The cast is checked only against HashMap. A value of another type throws
            // ClassCastException before anything is appended, and the catch logs it.
            HashMap<String, Object> capabilityMap = (HashMap<String, Object>) capabilityObject;
            rwdCode.append(
                    "    java.util.HashMap/*<String,Object>*/ " + fieldName + "optionsMap = new"
                            + " java.util.HashMap/*<String,Object>*/();\n");
            capabilityMap.forEach(
                    (key, value) -> {
                        // Integers are emitted through Integer.valueOf, decimals through
                        // Double.valueOf.
                        if ((value instanceof Integer)
                                || (value instanceof Double)
                                || (value instanceof Float)) {
                            rwdCode.append(
                                    "       "
                                            + fieldName
                                            + "optionsMap.put(\""
                                            + key
                                            + "\", "
                                            + (value instanceof Integer ? "java.lang.Integer" : "java.lang.Double")
                                            + ".valueOf("
                                            + value
                                            + ")); \n");
                        } else if (value instanceof ArrayList) {
                            // List elements inside an options map are written as quoted strings,
                            // so numbers or Booleans in a list arrive as text.
                            rwdCode.append(
                                    "    java.util.ArrayList/*<String>*/ optionsArray = new"
                                            + " java.util.ArrayList/*<String>*/();\n");
                            ((ArrayList) value)
                                    .forEach(
                                            element -> {
                                                rwdCode.append(
                                                        "       optionsArray.add(\""
                                                                + element
                                                                + "\"); \n");
                                            });
                            rwdCode.append(
                                    "       "
                                            + fieldName
                                            + "optionsMap.put(\""
                                            + key
                                            + "\", optionsArray ); \n");
                        } else if (value instanceof Boolean) {
                            rwdCode.append(
                                    "       "
                                            + fieldName
                                            + "optionsMap.put(\""
                                            + key
                                            + "\", java.lang.Boolean.valueOf("
                                            + value
                                            + ")); \n");
                        } else if (value instanceof HashMap) {
                            // The nested map's variable is named after its key as given, followed
                            // by optionsMap. For key prefs, the recursion declares
                            // prefsoptionsMap, and the outer map then stores it under prefs.
                            buildOptionsMap(key, value, rwdCode);
                            rwdCode.append(
                                    "       "
                                            + fieldName
                                            + "optionsMap.put(\""
                                            + key
                                            + "\", "
                                            + key
                                            + "optionsMap); \n");

                        } else {
                            // Any other value, including a Long or null, goes through string
                            // concatenation into a quoted literal, so null becomes the text null.
                            rwdCode.append(
                                    "       "
                                            + fieldName
                                            + "optionsMap.put(\""
                                            + key
                                            + "\", \""
                                            + value
                                            + "\"); \n");
                        }
                    });
        } catch (Exception e) {
            logger.error("Failed to process Options - %e ", e);
        }
        return rwdCode.toString();
    }
}
