/*
 * Static test helpers that share no state: outlining an element through injected JavaScript,
 * pausing the thread, deriving a run id from the CI environment or local user, and opening a URL
 * on the desktop.
 */
package net.zalnolia;

import java.awt.Desktop;
import java.net.URI;

import org.apache.commons.lang3.ObjectUtils;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

public class Helper {
    public static void highlight(RemoteWebDriver d, WebElement el) {
        d.executeScript("arguments[0].style.border='3px solid red'", el);
    }

    /**
     * InterruptedException is swallowed, so the sleep can end early and the thread's interrupt
     * flag stays cleared.
     */
    public static void sleepTight(int ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static String getRunId()
    {
        // Takes the first non-null value in order: the Jenkins JOB_NAME variable, the Bamboo short
        // job name, the user.name property, and finally the fixed text.
        return ObjectUtils.firstNonNull(getJenkinsJob(), getBambooJob(), getSystemUser(),  "unknown runId");
    }

    private static String getJenkinsJob() {
        return System.getenv("JOB_NAME");
    }

    private static String getBambooJob() {
        return System.getenv("bamboo.shortJobName");
    }

    private static String getSystemUser() {
        return System.getProperty("user.name");
    }

    public static void spawnBrowser(String url) {
        // Browsing is tried only when a desktop exists and supports BROWSE; otherwise nothing
        // happens, and failures are printed rather than thrown.
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                desktop.browse(URI.create(url));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
