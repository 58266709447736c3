package net.zalnolia.testng;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.zalnolia.event.Event;
import net.zalnolia.event.Events;
import net.zalnolia.event.NewTestResultEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener2;
import org.testng.ITestContext;
import org.testng.ITestResult;

public class NewTestListener implements IInvokedMethodListener2 {
    /**
     * Global uuid-to-result index that DetailsEvents uses to replay a test's reporter output.
     * Entries are only added here.
     */
    public static final Map<String, ITestResult> RESULTS_BY_UUID = new ConcurrentHashMap<>();
    private final Logger logger = LoggerFactory.getLogger(this.getClass());


    /**
     * Registers the test result by its UUID and sends a NewTestResultEvent to all consumers.
     *
     * @param method the test method
     * @param testResult testng's test result - prior to the execution of the test
     * @param context the test context
     */
    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult testResult, ITestContext context) {
        // Assigns the uuid when this listener runs first, as the ordered wrapper arranges, and
        // registers the result before any event is sent.
        String uuid = BoxExtListener.ensureTestResultHasAUUID(testResult);
        RESULTS_BY_UUID.put(uuid, testResult);
        Event event = new NewTestResultEvent(context, method.getTestMethod(), testResult);
        Events.get().send(event);
    }

    /**
     * Sends a NewTestResultEvent to all consumers.
     *
     * @param method the test method
     * @param testResult testng's test result - after the execution of the test
     * @param context the test context
     */
    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult testResult, ITestContext context) {
        // Resent after the run so consumers see the final status. The uuid is already on the
        // result from beforeInvocation.
        Event event = new NewTestResultEvent(context, method.getTestMethod(), testResult);
        Events.get().send(event);
    }




    /**
     * Two-argument callbacks do nothing; only the context variants act.
     */
    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult testResult) {

    }

    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult testResult) {

    }

}
