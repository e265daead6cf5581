/*
 * Builds the test data for LST syncing: single-entry zip files holding SCM metadata, written under
 * a folder that a local artifact repository server serves.
 */
package io.moderne.dx;

import com.sun.net.httpserver.HttpServer;

import io.moderne.stubs.ArtifactRepositoryStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * Writes LST jars, each a zip with a scm.properties, into an artifact repository folder.
 */
public class LstFixture {
    /**
     * Serves the folder {@code artifactory} under root with the stand-in, and syncs the service's LSTs from its {@code lst} folder.
     */
    public static HttpServer artifactory(Path root, DynamicPropertyRegistry registry) throws IOException {
        // Port 0 gives an ephemeral port, which is read back for the configured URL.
        HttpServer artifactory = ArtifactRepositoryStub.start(root.resolve("artifactory"), 0);
        registry.add("moderne.dx.artifactory[0].url", () -> "http://localhost:" + artifactory.getAddress().getPort());
        registry.add("moderne.dx.artifactory[0].username", () -> "user");
        registry.add("moderne.dx.artifactory[0].password", () -> "password");
        // The AST query filter names the lst repository, the folder under artifactory where tests
        // put their jars. Syncing every second keeps polling in the tests short.
        registry.add("moderne.dx.artifactory[0].astQueryFilters[0]", () -> "\"repo\":\"lst\"");
        registry.add("moderne.dx.artifactSync.intervalSeconds", () -> "1");
        return artifactory;
    }

    public static void lst(Path file, String origin, String path, String branch, String change, String buildId) throws IOException {
        // weight and the build plugin fields are fixed and cloneUrl joins origin and path, so jars
        // differ only in the given origin, path, branch, change and build id.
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
        // Creates or truncates the file and writes exactly one entry, encoded as UTF-8.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
