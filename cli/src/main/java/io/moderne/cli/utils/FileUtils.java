/*
 * Creates a directory and any missing parents, doing nothing if it already exists, and rethrows
 * I/O failures unchecked.
 */
package io.moderne.cli.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtils {
    private FileUtils() {}

    public static void createDirectoriesIfNotExists(Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
