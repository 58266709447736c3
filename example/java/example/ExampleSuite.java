package example;

import net.zalnolia.Helper;
import net.zalnolia.SeleniumBoxExt;
import net.zalnolia.Settings;
import net.zalnolia.event.Events;
import net.zalnolia.testng.Browsers;
import net.zalnolia.testng.MethodInstanceSession;
import net.zalnolia.testng.WebTest;
import net.zalnolia.ws.EventServer;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.Test;

public class ExampleSuite {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @BeforeSuite
    public void setUp() throws Exception {
        Settings.setHubUrl(System.getProperty("hub.url", "http://localhost:4444"));
        int port = Integer.getInteger("events.port", 8090);
        EventServer.start(port);
        System.out.println("Events on ws://localhost:" + port + "/ws/events");
        // -Devents.await=<seconds> holds the run until a websocket client is connected
        Integer await = Integer.getInteger("events.await");
        if (await != null) {
            Events.get().awaitConsumers(await);
        }
    }

    @WebTest(browsers = Browsers.WIN, versions = {"11"}, video = true)
    @Test
    public void search() {
        RemoteWebDriver driver = MethodInstanceSession.remoteWebDriver();
        driver.get("https://www.wikipedia.org/");
        WebElement search = driver.findElement(By.name("search"));
        Helper.highlight(driver, search);
        logger.info("highlighted the search box");
        ((SeleniumBoxExt) driver).info("search box found");
        MethodInstanceSession.screenshot("the search box");
    }

    @Test
    public void plain() {
        logger.info("a test without a browser");
    }
}
