/*
 * Adds log methods to drivers through Selenium's Augmenter. When debug, info or error is called on
 * an augmented remote driver, the call is sent to the grid hub that driver already talks to.
 * getDescribedInterface names SeleniumBoxExt as the interface to add. getImplementation returns a
 * handler that takes the session id and the hub host and port from the driver's HTTP command
 * executor and passes the message to GridHubCommunication.
 */
package net.zalnolia;

import java.lang.reflect.Method;
import java.net.URL;

import org.openqa.selenium.remote.AugmenterProvider;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.ExecuteMethod;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.InterfaceImplementation;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;

public class AddSeleniumBoxExt implements AugmenterProvider {
    public Class<?> getDescribedInterface()
    {
        return SeleniumBoxExt.class;
    }

    @SuppressWarnings("UnusedParameters")
    public InterfaceImplementation getImplementation(Object mainObject)
    {
        return new InterfaceImplementation() {
            @Override
            public Object invoke(ExecuteMethod executeMethod, Object self, Method method, Object... args) {
                // Only a RemoteWebDriver using an HTTP executor can be routed; in every other case
                // a note is printed and nothing is sent.
                if (self instanceof RemoteWebDriver) {
                    RemoteWebDriver driver = (RemoteWebDriver) self;
                    SessionId session = driver.getSessionId();
                    CommandExecutor executor = driver.getCommandExecutor();

                    if (executor instanceof HttpCommandExecutor) {
                        HttpCommandExecutor httpCommandExecutor = (HttpCommandExecutor) executor;
                        URL url = httpCommandExecutor.getAddressOfRemoteServer();
                        // A fresh GridHubCommunication is built on each call, aimed at the same
                        // host and port that receive the driver's commands.
                        GridHubCommunication comm = new GridHubCommunication(url.getHost(), url.getPort());
                        // Dispatch is by method name, so info("step") posts level "info" with
                        // message "step"; the first argument is cast to String as the message.
                        switch (method.getName()) {
                            case "debug":
                                comm.log(session, "debug", (String) args[0]);
                                break;
                            case "info":
                                comm.log(session, "info", (String) args[0]);
                                break;
                            case "error":
                                comm.log(session, "error", (String) args[0]);
                                break;
                            // Any other method name is only reported on standard error.
                            default:
                                System.err.println("NI " + method.getName());
                        }
                    } else {
                        System.err.println("executor NI" + executor.getClass().getCanonicalName());
                    }
                } else {
                    System.out.println("only available for remote web driver.");
                }
                // The added methods are void, so every branch returns null.
                return null;
            }
        };
    }
}
