package net.zalnolia.testng;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.zalnolia.Helper;
import net.zalnolia.SeleniumBoxExt;

import org.openqa.selenium.By;
import org.openqa.selenium.Platform;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.LoggerFactory;
import org.testng.ITestResult;
import org.testng.Reporter;
import org.testng.annotations.Test;

/**
 * Test classes that the tests run as fixture suites with the project's listeners. Not run on
 * their own.
 */
public class Fixtures {

    public static class Exploded {
        @WebTest(browsers = Browsers.WIN, versions = {"1"})
        @Test
        public void web() {
        }

        @Test
        public void plain() {
        }
    }

    public static class Bound {
        public static ITestResult result;
        public static MethodInstanceSession session;

        @Test
        public void plain() {
            result = Reporter.getCurrentTestResult();
            session = MethodInstanceSession.get();
        }
    }

    public static class Logging {
        public static ITestResult result;

        @Test
        public void logs() {
            result = Reporter.getCurrentTestResult();
            LoggerFactory.getLogger(getClass()).info("hello details");
        }
    }

    public static class Driven {
        public static ITestResult result;
        public static WebDriver first;
        public static WebDriver second;

        @WebTest(video = true)
        @Test
        public void drive() {
            result = Reporter.getCurrentTestResult();
            first = MethodInstanceSession.webdriver();
            second = MethodInstanceSession.remoteWebDriver();
        }
    }

    public static class Screenshots {
        public static final Map<String, ITestResult> RESULTS = new ConcurrentHashMap<>();

        @WebTest
        @Test
        public void twice() {
            RESULTS.put("twice", Reporter.getCurrentTestResult());
            MethodInstanceSession.screenshot("first");
            MethodInstanceSession.screenshot("second");
        }

        @WebTest
        @Test
        public void turnedOff() {
            RESULTS.put("turnedOff", Reporter.getCurrentTestResult());
            MethodInstanceSession.getCurrent().put("ss", false);
            MethodInstanceSession.screenshot("none");
        }

        @WebTest
        @Test
        public void fails() {
            RESULTS.put("fails", Reporter.getCurrentTestResult());
            MethodInstanceSession.webdriver();
            throw new IllegalStateException("broken page");
        }

        @WebTest
        @Test
        public void closesItsWindowAndFails() {
            RESULTS.put("closesItsWindowAndFails", Reporter.getCurrentTestResult());
            MethodInstanceSession.webdriver().close();
            throw new IllegalStateException("broken page");
        }
    }

    public static class Extended {
        public static ITestResult result;

        @WebTest(video = true)
        @Test
        public void logsAndHighlights() {
            result = Reporter.getCurrentTestResult();
            RemoteWebDriver driver = MethodInstanceSession.remoteWebDriver();
            ((SeleniumBoxExt) driver).debug("looking");
            ((SeleniumBoxExt) driver).info("found");
            ((SeleniumBoxExt) driver).error("broken");
            Helper.highlight(driver, driver.findElement(By.id("q")));
        }
    }

    public static class Misused {
        public static final Map<String, ITestResult> RESULTS = new ConcurrentHashMap<>();

        @Test
        public void notAWebTest() {
            RESULTS.put("notAWebTest", Reporter.getCurrentTestResult());
            MethodInstanceSession.webdriver();
        }

        @WebTest
        @Test
        public void ownCapabilities() {
            RESULTS.put("ownCapabilities", Reporter.getCurrentTestResult());
            MethodInstanceSession.setCapabilities(new DesiredCapabilities("firefox", "60", Platform.LINUX));
            MethodInstanceSession.webdriver();
        }
    }
}
