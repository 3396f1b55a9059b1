package com.browserstack.steps;

import io.cucumber.java.After;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;

/**
 * A user's Cucumber steps for the end-to-end test: each scenario opens a driver, checks the title
 * and quits.
 */
public class SiteSteps {
    private WebDriver driver;

    @Given("I open {string}")
    public void open(String url) {
        driver = new ChromeDriver();
        driver.get(url);
    }

    @Then("the title is {string}")
    public void title(String expected) {
        if (!driver.getTitle().equals(expected)) {
            throw new AssertionError("title was " + driver.getTitle());
        }
    }

    @After
    public void quit() {
        driver.quit();
    }
}
