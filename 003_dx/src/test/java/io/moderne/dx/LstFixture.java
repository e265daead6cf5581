package io.moderne.dx;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes LST jars, each a zip with a scm.properties, into an artifact repository folder.
 */
public class LstFixture {
    public static void lst(Path file, String origin, String path, String branch, String change, String buildId) throws IOException {
        write(file, "scm.properties", """
                origin=%s
                path=%s
                branch=%s
                change=%s
                buildId=%s
                weight=42
                buildPluginName=mod-cli
                buildPluginVersion=3.0
                cloneUrl=https://%s/%s
                """.formatted(origin, path, branch, change, buildId, origin, path));
    }

    public static void write(Path file, String entry, String content) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
