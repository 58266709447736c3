/*
 * Describes a test method before any result exists: suite and test names from the context, plus
 * the declaring class and name of the underlying Java method.
 */
package net.zalnolia.event;

import org.testng.ITestContext;
import org.testng.ITestNGMethod;

public class NewTestMethodEvent extends Event {
    public NewTestMethodEvent(ITestContext context, ITestNGMethod method) {
        map.put("suite", context.getSuite().getName());
        map.put("test", context.getCurrentXmlTest().getName());
        map.put("clazz", method.getConstructorOrMethod().getMethod().getDeclaringClass().getCanonicalName());
        map.put("method", method.getConstructorOrMethod().getMethod().getName());
    }
}
