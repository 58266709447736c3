package net.zalnolia.testng;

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
}
