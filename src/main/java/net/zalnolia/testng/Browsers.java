package net.zalnolia.testng;

import org.openqa.selenium.remote.BrowserType;

/**
 * Each constant stands for the browsers that a @WebTest runs on.
 */
public enum Browsers {
    Chrome(BrowserType.CHROME),
    // browsers that only run on Windows
    WIN(BrowserType.IE, BrowserType.EDGE);

    private final String[] browsers;

    Browsers(String... browsers)
    {
        this.browsers = browsers;
    }

    public String[] browsers()
    {
        return browsers.clone();
    }
}
