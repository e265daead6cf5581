package io.moderne.cli;

import java.nio.file.Path;

public class Links {
    private Links() {}

    /**
     * @return the path as a file URI that a terminal lets a user open.
     */
    public static String link(Path path) {
        // Normalizing removes "." and ".." segments before the URI is built.
        return path.toAbsolutePath().normalize().toUri().toString();
    }
}
