/*
 * TestNG hooks around each test method. Before the method runs, they bind a MethodInstanceSession
 * to the current thread and make sure the result has a UUID. Afterwards, for web tests, they take
 * a screenshot if the test failed and then quit the driver. Only the overloads that take a context
 * do any work.
 */
package net.zalnolia.testng;

import java.util.UUID;

import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener2;
import org.testng.ITestContext;
import org.testng.ITestResult;

public class BoxExtListener implements IInvokedMethodListener2 {

    /**
     * A random UUID is generated only when none is present, so both listeners calling this leave
     * one stable id per result.
     */
    public static String ensureTestResultHasAUUID(ITestResult result) {
        if (result.getAttribute("uuid") == null) {
            result.setAttribute("uuid", UUID.randomUUID().toString());
        }
        return (String) result.getAttribute("uuid");
    }

    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult testResult, ITestContext context) {
        MethodInstanceSession session = new MethodInstanceSession(method, testResult, context);
        session.bind();
        ensureTestResultHasAUUID(testResult);
    }

    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult testResult) {

    }

    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult testResult) {

    }

    /**
     * Stop driver if webtest.
     */
    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult testResult, ITestContext context) {
        // Any exception, including a missing session, is swallowed so teardown never throws out of
        // this hook.
        try {
            MethodInstanceSession session = MethodInstanceSession.get();
            if (session.isWebTest()) {
                try {
                    if (!testResult.isSuccess()) {
                        MethodInstanceSession.screenshot("Page where the error occurred :");
                    }
                } finally {
                    // Running this in finally makes the driver quit even when the screenshot
                    // throws.
                    session.stopDriver();
                }
            }
        } catch (Exception e) {
        }
    }
}
