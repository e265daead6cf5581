/*
 * Reports Windows when os.name starts with windows, ignoring case.
 */
package io.moderne.cli.utils;

public class OperatingSystem {
    private OperatingSystem() {}

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
