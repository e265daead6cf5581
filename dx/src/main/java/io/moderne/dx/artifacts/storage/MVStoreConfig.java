/*
 * Decides where the key-value stores live and exposes the two stores as Spring beans that are
 * closed at shutdown. When storage is absent or explicitly disabled, a null path makes both stores
 * in-memory. Otherwise the configured path, or a storage folder under the configuration root, is
 * created if missing.
 */
package io.moderne.dx.artifacts.storage;

import io.moderne.RepositoryInput;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.dx.config.DxConfiguration;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@Slf4j
class MVStoreConfig {
    private final Path storagePath;

    @SneakyThrows
    public MVStoreConfig(DxConfiguration configuration) {
        // A null enabled flag does not disable storage; only an explicit false does.
        if (configuration.getStorage() == null || configuration.getStorage().getEnabled() == Boolean.FALSE) {
            log.debug("[Config] Storage is disabled. Using in-memory MVStore.");
            this.storagePath = null;
        } else {
            if (configuration.getStorage().getPath() != null) {
                this.storagePath = Path.of(configuration.getStorage().getPath());
            } else {
                this.storagePath = ConfigurationDirectory.getRootDir().resolve("storage");
            }
            log.debug("[Config] Storage is enabled. Using MVStore at {}", this.storagePath);
            // Any IOException from creating the directory escapes unchecked through SneakyThrows.
            Files.createDirectories(this.storagePath);
        }
    }

    @Bean(destroyMethod = "close")
    public KeyValueStore<URI, Instant> latestLstStore() {
        // Each store opens its own file inside the shared storage directory.
        return new KeyValueStore<>(this.storagePath, "latest-lst", URI.class, Instant.class);
    }

    @Bean(destroyMethod = "close")
    public KeyValueStore<RepositoryInput, RepositoryBuild> repositoryBuildStore() {
        return new KeyValueStore<>(this.storagePath, "repository-builds", RepositoryInput.class, RepositoryBuild.class);
    }

}
