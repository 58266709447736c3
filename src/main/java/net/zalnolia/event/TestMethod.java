/*
 * Holds no state; its only constructor is private and stores nothing.
 */
package net.zalnolia.event;

import org.testng.ITestNGMethod;

public class TestMethod {
    private TestMethod(ITestNGMethod testNGMethod)
    {
    }
}
