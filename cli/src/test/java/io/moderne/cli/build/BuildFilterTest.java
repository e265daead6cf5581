/*
 * Checks which files the build filters pass to the parser. Parsable files are kept, while files
 * under node_modules, minified scripts and very large files are refused, and a FileInclusion
 * pattern narrows the set further.
 */
package io.moderne.cli.build;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.polyglot.OmniParser;

import static org.assertj.core.api.Assertions.assertThat;

class BuildFilterTest {
    @TempDir
    Path dir;

    @Test
    void acceptsParsableFilesLessLargeIncludedAndBundledOnes() throws Exception {
        Files.writeString(dir.resolve("config.yml"), "a: 1");
        Files.writeString(dir.resolve("data.json"), "{}");
        Files.createDirectories(dir.resolve("node_modules/lib"));
        Files.writeString(dir.resolve("node_modules/lib/package.json"), "{}");
        Files.writeString(dir.resolve("app.min.js"), "var a;");
        try (RandomAccessFile large = new RandomAccessFile(dir.resolve("large.json").toFile(), "rw")) {
            // Sets the file to 10,000,000 bytes without writing content, which is large enough for
            // the mod filter to refuse it.
            large.setLength(10 * 1000 * 1000);
        }
        OmniParser parser = OmniParser.builder(OmniParser.defaultResourceParsers()).build();

        // BuildFilter accepts only config.yml and data.json, leaving out the node_modules
        // package.json, app.min.js and large.json.
        assertThat(new BuildFilter(FileInclusion.ALL).accepted(parser, dir))
                .extracting(p -> dir.relativize(p).toString())
                .containsExactlyInAnyOrder("config.yml", "data.json");
        ModJavaBuildFilter modJava = new ModJavaBuildFilter(FileInclusion.ALL);
        assertThat(modJava.test(dir.resolve("node_modules/lib/package.json"))).isFalse();
        assertThat(modJava.test(dir.resolve("app.min.js"))).isFalse();
        assertThat(modJava.test(dir.resolve("large.json"))).isFalse();
        assertThat(modJava.test(dir.resolve("config.yml"))).isTrue();
        // With the pattern *.yml, only config.yml remains.
        assertThat(new ModJavaBuildFilter(new FileInclusion("*.yml")).accepted(parser, dir))
                .extracting(p -> dir.relativize(p).toString())
                .containsExactly("config.yml");
    }

    @Test
    void inclusionPatterns() {
        // Patterns are separated by newlines; a line starting with ! excludes what it matches, and
        // a path matching no pattern is not included.
        FileInclusion inclusion = new FileInclusion("*.java\n!Generated.java");
        assertThat(inclusion.isIncluded(Path.of("src/Main.java"))).isTrue();
        assertThat(inclusion.isIncluded(Path.of("src/Generated.java"))).isFalse();
        assertThat(inclusion.isIncluded(Path.of("pom.xml"))).isFalse();
        // A pattern with surrounding spaces still matches a bare file name.
        assertThat(new FileInclusion(" **/* ").isIncluded(Path.of("anything"))).isTrue();
    }
}
