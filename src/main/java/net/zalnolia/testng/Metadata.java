package net.zalnolia.testng;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.testng.IInvokedMethod;
import org.testng.ITestNGMethod;

/**
 * Name-to-value map of one test method. Kept per method object, not per equals(): the copies that
 * TestExploder clones are equal to one another yet each carries its own browser and version.
 */
public class Metadata {
    private static final Map<ITestNGMethod, Metadata> BY_METHOD = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    public static Metadata getMetadata(ITestNGMethod method)
    {
        return BY_METHOD.computeIfAbsent(method, m -> new Metadata());
    }

    public static Metadata getMetadata(IInvokedMethod method)
    {
        return getMetadata(method.getTestMethod());
    }

    public void put(String name, Object value)
    {
        values.put(name, value);
    }

    public Object get(String name)
    {
        return values.get(name);
    }

    /**
     * A copy, so events built from it keep the values of their creation time.
     */
    public Map<String, Object> asMap()
    {
        synchronized (values) {
            return new HashMap<>(values);
        }
    }
}
