package example;

import java.io.File;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;

/**
 * A plain local Selenium program: with the agent it runs on the hub instead of a local Chrome.
 */
public class Example {
    public static void main(String[] args) {
        WebDriver driver = new ChromeDriver();
        try {
            driver.get("https://www.example.com/");
            System.out.println("Title: " + driver.getTitle());
            File screenshot = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
            System.out.println("Screenshot: " + screenshot.length() + " bytes");
        } finally {
            driver.quit();
        }
    }
}
