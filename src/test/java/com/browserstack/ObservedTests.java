package com.browserstack;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.chrome.ChromeDriver;
import org.testng.Assert;
import org.testng.SkipException;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/**
 * A user's TestNG class for the observability end-to-end tests: a passing, a failing, a skipped, a
 * disabled and a data-provider test, a hook, and tests that take their @Test from the class.
 */
public class ObservedTests {
    private ChromeDriver driver;

    @BeforeClass
    public void openDriver() {
        driver = new ChromeDriver();
    }

    @BeforeMethod
    public void openPage() {
        driver.get("https://www.example.com/");
    }

    @Test
    public void passes() {
        System.out.println("Screenshot: " + driver.getScreenshotAs(OutputType.BYTES).length + " bytes");
    }

    @Test
    public void fails() {
        Assert.assertEquals(driver.getTitle(), "another title");
    }

    @Test
    public void isSkipped() {
        throw new SkipException("not today");
    }

    @Test(enabled = false)
    public void isDisabled() {
    }

    @DataProvider
    public Object[][] rows() {
        return new Object[][] {{"a", 1}, {null, 2}};
    }

    @Test(dataProvider = "rows")
    public void withData(String letter, int number) {
    }

    @AfterClass
    public void quitDriver() {
        driver.quit();
    }

    /** Tests through the class's own @Test; the suite file excludes one of them. */
    @Test
    public static class ClassLevel {
        public void plain() {
        }

        public void excluded() {
        }
    }
}
