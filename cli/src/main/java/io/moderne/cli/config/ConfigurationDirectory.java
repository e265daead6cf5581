package io.moderne.cli.config;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The folder that holds the configuration, the recipe index and the activity log.
 */
public class ConfigurationDirectory {
    /**
     * A mutable static. Code that reads it before setRootDir, such as ActivityLog's default
     * constructor, keeps the old value.
     */
    private static Path rootDir = Paths.get(System.getProperty("user.home"), ".moderne", "cli");

    private ConfigurationDirectory() {}

    public static Path dotModerne() {
        return rootDir;
    }

    public static Path getRootDir() {
        return rootDir;
    }

    public static void setRootDir(Path rootDir) {
        ConfigurationDirectory.rootDir = rootDir;
    }
}
