/*
 * Writes a minimal Maven layout under a given repository root: a bare POM with no dependencies,
 * and a jar holding one YAML file and the compiled Greet class. The marketplace test serves that
 * folder over HTTP and resolves it, so this jar's three recipes are the ones it counts and
 * searches. Greet's bytes are read from the test classpath, so Greet must be compiled before
 * publish runs.
 */
package io.moderne.cli.recipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Publishes org.example:my-recipes:1.0 (two YAML recipes and {@link Greet}) into a Maven repository folder.
 */
public class RecipeFixture {
    /**
     * SayBye's nested name puts it alone in the org/example/nested category. SayHello is the only
     * recipe with a tag, and its text contains the word hello that searches match.
     */
    public static final String YAML = """
            type: specs.openrewrite.org/v1beta/recipe
            name: org.example.SayHello
            displayName: Say hello
            description: Replaces text with hello.
            tags:
              - greeting
            recipeList:
              - org.openrewrite.text.ChangeText:
                  toText: hello
            ---
            type: specs.openrewrite.org/v1beta/recipe
            name: org.example.nested.SayBye
            displayName: Say bye
            description: Replaces text with bye.
            recipeList:
              - org.openrewrite.text.ChangeText:
                  toText: bye
            """;

    public static void publish(Path repository) throws IOException {
        // Group segments become folders, then the artifact id and the version, which is the path a
        // Maven resolver requests the POM and jar from.
        Path dir = Files.createDirectories(repository.resolve("org/example/my-recipes/1.0"));
        Files.writeString(dir.resolve("my-recipes-1.0.pom"), """
                <project>
                    <modelVersion>4.0.0</modelVersion>
                    <groupId>org.example</groupId>
                    <artifactId>my-recipes</artifactId>
                    <version>1.0</version>
                </project>
                """);
        // Closing the JarOutputStream at the end of the try writes the jar's central directory,
        // without which the file is not a readable jar. Greet.class is looked up relative to
        // Greet's own package.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("my-recipes-1.0.jar")));
             InputStream greet = Greet.class.getResourceAsStream("Greet.class")) {
            add(jar, "META-INF/rewrite/example.yml", YAML.getBytes(StandardCharsets.UTF_8));
            // The entry name must match Greet's package path, so the class can be loaded from the
            // jar by its binary name.
            add(jar, "io/moderne/cli/recipe/Greet.class", greet.readAllBytes());
        }
    }

    private static void add(JarOutputStream jar, String name, byte[] content) throws IOException {
        jar.putNextEntry(new JarEntry(name));
        OutputStream out = jar;
        out.write(content);
        jar.closeEntry();
    }
}
