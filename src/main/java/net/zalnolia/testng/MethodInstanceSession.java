/*
 * Per-thread state for the test method that is running. BoxExtListener creates one before each
 * test and binds it to an inheritable thread-local, so static helpers called from test code can
 * find it. The remote driver is created lazily on the first webdriver() call, only for methods
 * annotated with WebTest, from the method's metadata and the hub URL in Settings, and is then
 * augmented with the log extension. Screenshot and video links go to the TestNG Reporter as JSON
 * lines, and stopDriver quits the driver after the test.
 */
package net.zalnolia.testng;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;

import net.zalnolia.AddSeleniumBoxExt;
import net.zalnolia.Helper;
import net.zalnolia.Settings;
import net.zalnolia.event.Events;
import net.zalnolia.event.NewTestResultEvent;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.Platform;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.IInvokedMethod;
import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.Reporter;
import org.testng.internal.TestResult;

public class MethodInstanceSession {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Inheritable, so threads started by the test see the same session; bind must run first,
     * otherwise the static accessors find null and throw.
     */
    private static final InheritableThreadLocal<MethodInstanceSession> sessions = new InheritableThreadLocal<>();
    /**
     * Static, so each construction overwrites it for all threads with the hub URL plus "/wd/hub".
     */
    private static String url;


    private final IInvokedMethod method;
    private final ITestResult result;
    private final ITestContext context;
    /**
     * Stays null until a start succeeds; webdriver() uses that to decide whether to start one.
     */
    private WebDriver driver;

    public MethodInstanceSession(IInvokedMethod method, ITestResult result, ITestContext context)
    {
        this.result = result;
        this.method = method;
        this.context = context;
        // Throws IllegalStateException when no hub URL is set, which makes the listener's
        // before-hook fail.
        url = Settings.getHubUrl() + "/wd/hub";
    }

    public Metadata getMetadata() {
        return Metadata.getMetadata(method);
    }

    public void bind() {
        sessions.set(this);
    }

    /**
     * Metadata of the method bound to the current thread; throws when no session is bound.
     */
    public static Metadata getCurrent() {
        return sessions.get().getMetadata();
    }

    /**
     * Returns available webdriver, or tries to create one.
     *
     * @return webdriver
     */
    public static WebDriver webdriver() {
        MethodInstanceSession session = sessions.get();
        // A driver is started at most once per session; later calls return the stored one.
        if (session.driver == null) {
            if (!session.isWebTest()) {
                throw new RuntimeException("Cannot access driver for this test. Is it annotated with @Webtest?");
            }
            try {
                WebDriver driver = session.startWebDriver();
                // For remote drivers the session id is recorded on the result and a new result
                // event is sent, linking the test to its grid session.
                if (driver instanceof RemoteWebDriver) {
                    String sessionId = ((RemoteWebDriver) driver).getSessionId().toString();
                    session.result.setAttribute("sessionId", sessionId);
                    Events.get().send(new NewTestResultEvent(session.context, session.method.getTestMethod(), session.result));
                }
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            } finally {
                // Whether or not the start worked, the result's start time is reset to now with
                // end time 0, so time spent starting the driver falls before the recorded start.
                TestResult r = (TestResult) session.result;
                r.init(
                        r.getTestClass(),
                        r.getInstance(),
                        r.getMethod(),
                        r.getThrowable(),
                        System.currentTimeMillis(),
                        0,
                        r.getTestContext()
                );
            }
        }
        return sessions.get().driver;
    }

    /**
     * Returns available remote webdriver or tries to create one.
     *
     * @return remote webdriver
     * @throws RuntimeException if this test method isn't using remote webdriver
     */
    public static RemoteWebDriver remoteWebDriver() {
        try {
            // A driver that is not remote makes the cast fail, which is rethrown as a
            // RuntimeException.
            return (RemoteWebDriver) webdriver();
        } catch (ClassCastException e) {
            throw new RuntimeException("Cannot access remote driver for this test. Is it annotated with @Webtest?");
        }
    }

    public static void setCapabilities(DesiredCapabilities capabilities) {
        // Stored in metadata, where startWebDriver uses it in place of building capabilities; it
        // only has effect if set before the first webdriver() call.
        getCurrent().put("desiredCapabilities", capabilities);
    }


    public static void screenshot(String message) {
        // A metadata value "ss" equal to false turns screenshots off; absence or any other value
        // allows them.
        Object avoid = sessions.get().getMetadata().get("ss");
        if (avoid != null && avoid.equals(false)) {
            return;
        }
        // The counter lives in metadata: absent gives 0, a stored 0 gives 1, and so on.
        Object screenshotNum = sessions.get().getMetadata().get("screenshot_number");
        if(screenshotNum == null){
            screenshotNum = 0;
        }else{
            screenshotNum = (int) screenshotNum + 1;
        }
        sessions.get().getMetadata().put("screenshot_number", screenshotNum);

        ((TakesScreenshot) webdriver()).getScreenshotAs(OutputType.BASE64);
        JsonObject ss = new JsonObject();

        ss.addProperty("type", "screenshot");
        // The link is hub + /screenshots/<session id>/<counter>.png, so the second shot of a
        // session ends in /1.png.
        ss.addProperty("url", Settings.getHubUrl() + "/screenshots/" + ((RemoteWebDriver) sessions.get().driver).getSessionId().toString() + "/" + screenshotNum.toString() + ".png");

        ss.addProperty("message", message);
        // Written to the current Reporter output, the same lines DetailsEvents later parses back
        // as JSON.
        Reporter.log(new Gson().toJson(ss));
    }

    private WebTest getAnnotation() {
        // Reads WebTest from the Java method itself, so an annotation placed only on the class is
        // not seen.
        return method.getTestMethod().getConstructorOrMethod().getMethod().getAnnotation(WebTest.class);
    }

    public boolean isWebTest() {
        WebTest annotation = getAnnotation();
        if (annotation == null) {
            return false;
        }
        return true;
    }

    private Platform choosePlatform(String browser) {
        // Browser names listed under Browsers.WIN map to Windows; any other name accepts any
        // platform.
        for (String winBrowser : Browsers.WIN.browsers()) {
            if (browser.equals(winBrowser)) {
                return Platform.WINDOWS;
            }
        }
        return Platform.ANY;
    }

    public WebDriver startWebDriver() throws MalformedURLException {
        long start = System.currentTimeMillis();
        String browser = (String) Metadata.getMetadata(method).get("browser");
        String version = (String) Metadata.getMetadata(method).get("version");

        // Capabilities set through setCapabilities replace the browser and version from metadata
        // entirely; video and the labels below are still added on top.
        DesiredCapabilities caps = (DesiredCapabilities) getCurrent().get("desiredCapabilities");
        if (caps == null) {
            caps = new DesiredCapabilities(browser, version, choosePlatform(browser));
        } else {
            System.err.println("Specifying desiredCapabilities directly: any option after the @WebTest annotation will be overridden");
        }
        if (getAnnotation().video()) {
            caps.setCapability("video", true);
        }

        // Labels the session with the method name and the run id from Helper.
        caps.setCapability("l_testName", method.getTestMethod().getMethodName());
        caps.setCapability("l_runId", Helper.getRunId());
        caps.setCapability("saveScreenshots", true);

        try {
            RemoteWebDriver d;
            // One retry: a first failure is printed and construction is tried once more; a second
            // failure reaches the outer catch.
            try {
                d = new RemoteWebDriver(new URL(url), caps);
            } catch (Exception e) {
                System.err.println("Cannot start : " + e.getMessage());
                d = new RemoteWebDriver(new URL(url), caps);
            }
            Augmenter augmenter = new Augmenter();
            // Registers the log extension under the capability name videoEnabled; Augmenter
            // applies it according to the capabilities the session reports.
            augmenter.addDriverAugmentation("videoEnabled", new AddSeleniumBoxExt());
            driver = augmenter.augment(d);
            // Stored on the thread's bound session, where webdriver() and stopDriver read it.
            sessions.get().driver = driver;

            // Metadata is overwritten with what the grid actually granted, so later result events
            // report the real browser, version and platform.
            getCurrent().put("sessionId", d.getSessionId());
            getCurrent().put("browser", d.getCapabilities().getBrowserName());
            getCurrent().put("version", d.getCapabilities().getVersion());
            getCurrent().put("platform", d.getCapabilities().getPlatform());
            System.out.println("Created RemoteWebDriver with capabilities: " + d.getCapabilities());
        } catch (Exception e) {
            String msg = "ERROR STARTING " + e.getMessage() + " -- " + (System.currentTimeMillis() - start) + "ms";
            System.err.println(msg);
            // Points Reporter at this result so the error line is attached to this test's output
            // before the exception is rethrown.
            Reporter.setCurrentTestResult(result);
            Reporter.log(msg);
            throw e;
        }

        // Only firefox and chrome windows are maximised.
        if(browser.equals("firefox") || browser.equals("chrome")) {
            driver.manage().window().maximize();
        }

        // With video on, a JSON line links to hub + /videos/<session id>.mp4.
        if (getAnnotation().video()) {
            JsonObject video = new JsonObject();
            video.addProperty("type", "video");
            video.addProperty("url", Settings.getHubUrl() + "/videos/" + ((RemoteWebDriver) driver).getSessionId() + ".mp4");
            Reporter.log(new Gson().toJson(video));
        }
        return driver;
    }

    /**
     * Uses the thread's bound session and does nothing if no driver was ever started for it.
     */
    public void stopDriver() {
        WebDriver driver = sessions.get().driver;
        if (driver != null) {
            driver.quit();
        }
    }

    public static MethodInstanceSession get() {
        return sessions.get();
    }
}
