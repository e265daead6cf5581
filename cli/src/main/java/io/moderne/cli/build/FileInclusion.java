package io.moderne.cli.build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.openrewrite.jgit.ignore.IgnoreNode;

public class FileInclusion {
    public static final FileInclusion ALL = new FileInclusion("**/*");

    private final String pattern;
    private final boolean allIncluded;
    private final IgnoreNode ignoreNode = new IgnoreNode();

    public FileInclusion(String pattern) {
        this.pattern = pattern;
        this.allIncluded = "**/*".equals(pattern.trim());

        if (!allIncluded) {
            try {
                ignoreNode.parse(new ByteArrayInputStream(pattern.getBytes()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public boolean isIncluded(Path path) {
        if (allIncluded) {
            return true;
        }

        // A path matching the pattern counts as included
        Boolean result = ignoreNode.checkIgnored(path.toString(), path.toFile().isDirectory());
        // checkIgnored yields a Boolean object, and Boolean.TRUE.equals turns both false and null
        // into not included.
        return Boolean.TRUE.equals(result);
    }

    public String getPattern() {
        return this.pattern;
    }
}
