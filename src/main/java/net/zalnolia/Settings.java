/*
 * Holds the hub base URL in one static field that must be set before getHubUrl is read; driver,
 * screenshot and video addresses are built from it.
 */
package net.zalnolia;

public class Settings {
    private static String HUB_URL;

    public static void setHubUrl(String url)
    {
        HUB_URL = url;
    }

    public static String getHubUrl() throws IllegalStateException{
        // Null and empty both count as not set.
        if (HUB_URL == null || "".equals(HUB_URL)) {
            throw new IllegalStateException("Hub url is not set. Please call Settings.setHubUrl(\"scheme://host:port\") before running your tests.");
        }
        return HUB_URL;
    }
}
