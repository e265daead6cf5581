package io.moderne.cli.build;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.openrewrite.polyglot.OmniParser;

@RequiredArgsConstructor
public class BuildFilter implements Predicate<Path> {
    private final FileInclusion inclusion;

    /**
     * Exclude any individual file of 10 MB or larger.
     *
     * @param path A path of interest.
     * @return True if this path is interesting to us.
     */
    @Override
    public boolean test(Path path) {
        // The limit is 10,000,000 bytes, not 10 MiB. A missing file has length 0 and passes.
        return path.toFile().length() < 10 * 1000 * 1000;
    }

    /**
     * The inclusion rules run before the size test.
     */
    public List<Path> accepted(OmniParser parser, Path rootDir) {
        return parser.acceptedPaths(rootDir)
                .stream()
                .filter(inclusion::isIncluded)
                .filter(this)
                .collect(Collectors.toList());
    }
}
