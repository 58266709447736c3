/*
 * Snapshot of one test result: the uuid and sessionId attributes, suite and test names, TestNG's
 * numeric status, the method's metadata map, class, method name and parameters. It is built before
 * and after each test and when a driver starts, so each send reflects the result at that moment.
 */
package net.zalnolia.event;

import java.util.Arrays;

import net.zalnolia.testng.Metadata;

import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

public class NewTestResultEvent extends Event {
    public NewTestResultEvent(ITestContext context, ITestNGMethod method, ITestResult result) {
        map.put("uuid", result.getAttribute("uuid"));
        map.put("sessionId", result.getAttribute("sessionId"));
        map.put("suite", context.getSuite().getName());
        map.put("test", context.getCurrentXmlTest().getName());
        map.put("status", result.getStatus());
        map.put("metadata", Metadata.getMetadata(method).asMap());
        map.put("clazz", method.getConstructorOrMethod().getMethod().getDeclaringClass().getCanonicalName());
        map.put("method", method.getConstructorOrMethod().getMethod().getName());
        map.put("params", Arrays.asList(result.getParameters()));
    }
}
