package net.zalnolia;

/**
 * Log methods exposed on augmented drivers. The names must match the cases in AddSeleniumBoxExt.
 */
public interface SeleniumBoxExt {
    public void debug(String log);
    public void info(String log);
    public void error(String log);
}
