/*
 * Composite TestNG listener that forwards each callback to NewTestListener and then
 * BoxExtListener, in that fixed order, and only for test methods. NewTestListener runs first, so
 * the UUID is assigned and the result registered before BoxExtListener binds the session.
 */
package net.zalnolia.testng;

import java.util.ArrayList;
import java.util.List;

import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener2;
import org.testng.ITestContext;
import org.testng.ITestResult;

public class IInvokedMethodListenerOrderGaranteed implements IInvokedMethodListener2 {
    /**
     * List order is the call order for both the before and the after callbacks.
     */
    private final List<IInvokedMethodListener2> listeners = new ArrayList<>();

    public IInvokedMethodListenerOrderGaranteed() {
        listeners.add(new NewTestListener());
        listeners.add(new BoxExtListener());
    }

    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult result, ITestContext context) {
        // isTestMethod filters out configuration methods, so they reach neither listener.
        if (method.isTestMethod()) {
            for (IInvokedMethodListener2 listener : listeners) {
                listener.beforeInvocation(method, result, context);
            }
        }
    }

    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult result, ITestContext context) {
        if (method.isTestMethod()) {
            for (IInvokedMethodListener2 listener : listeners) {
                listener.afterInvocation(method, result, context);
            }
        }
    }

    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult result) {
        if (method.isTestMethod()) {
            for (IInvokedMethodListener2 listener : listeners) {
                listener.beforeInvocation(method, result);
            }
        }
    }

    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult result) {
        if (method.isTestMethod()) {
            for (IInvokedMethodListener2 listener : listeners) {
                listener.afterInvocation(method, result);
            }
        }
    }
}
