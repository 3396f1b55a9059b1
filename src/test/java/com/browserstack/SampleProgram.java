package com.browserstack;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.UtilityMethods;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.android.options.UiAutomator2Options;

import java.net.URL;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;

/**
 * A user's program for the end-to-end tests: a local ChromeDriver that opens a page, marks the
 * session and quits.
 */
public class SampleProgram {
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("appium")) {
            AppiumDriver appium = new AppiumDriver(new URL("http://127.0.0.1:4723"), new UiAutomator2Options().setDeviceName("Pixel 7"));
            try {
                appium.getSettings();
            } catch (WebDriverException e) {
                // The stand-in hub knows no Appium commands; that the request reached it is enough.
                System.out.println("Settings: " + e.getClass().getSimpleName());
            }
            appium.quit();
            System.out.println("Program ended");
            return;
        }
        WebDriver driver = new ChromeDriver();
        driver.get("https://www.example.com/");
        System.out.println("Title: " + driver.getTitle());
        System.out.println("Parallel: " + System.getProperty("junit.jupiter.execution.parallel.enabled"));
        if (args.length > 0 && args[0].equals("fail-on-platform-1")) {
            driver.quit();
            // A child of the fan-out that fails for its platform.
            System.exit("1".equals(System.getenv("platformIndex")) ? 3 : 0);
        }
        if (args.length > 0) {
            UtilityMethods.markSessionName(args[0], driver);
            UtilityMethods.annotateTest("annotated", "info", driver);
            UtilityMethods.markSessionStatus("passed", "all good", driver);
            // As the Cucumber listener does: a status recorded on this thread's session goes out at quit.
            TestNgCurrentRemoteWebdriver session = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap()
                    .get((int) Thread.currentThread().getId());
            session.addSessionErrorMessage("step broke");
            session.setSessionStatus("failed");
        }
        driver.quit();
        System.out.println("Program ended");
    }
}
