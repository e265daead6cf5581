/*
 * Starts a Spring Boot application. `main` first builds its default properties from a fixed
 * management setting plus an optional local properties file. The configuration methods then define
 * the beans: a command spec, an organization service picked from configuration, the primary JSON
 * mapper and a recipe marketplace. Configuration values come in through `DxConfiguration`, bound
 * by `@EnableConfigurationProperties`, and that same object decides which organization service is
 * built.
 */
package io.moderne.dx;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.dx.artifacts.TypedRepositoryBuilder;
import io.moderne.dx.artifacts.RepositoryFinder;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.organization.OrganizationService;
import io.moderne.dx.organization.OrganizationStructureService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisRepositoriesAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.web.reactive.function.client.WebClient;

import picocli.CommandLine;

import reactor.core.publisher.Hooks;

/**
 * Redis and Redis repository auto-configuration are excluded, so Spring Boot sets up no Redis
 * connection or repository beans on its own.
 */
@SpringBootApplication(exclude = {RedisAutoConfiguration.class, RedisRepositoriesAutoConfiguration.class})
@EnableConfigurationProperties(DxConfiguration.class)
public class Application {
    private static final Logger logger = LoggerFactory.getLogger(Application.class);

    public static void main(String[] args) {
        // Runs before the Spring application is created, so anything that reads
        // ConfigurationDirectory while the context starts already sees `~/.moderne/dx` under the
        // user's home.
        ConfigurationDirectory.setRootDir(Paths.get(System.getProperty("user.home"), ".moderne", "dx"));
        // Errors that Reactor drops, because they arrive after a sequence can no longer deliver
        // them, are logged here at debug level only.
        Hooks.onErrorDropped(e -> logger.debug("Uncaught error", e));

        SpringApplication application = new SpringApplication(Application.class);
        Map<String, Object> props = new HashMap<>();
        // Exposes only the health and prometheus actuator endpoints over the web unless a later
        // property source sets this key differently.
        props.put("management.endpoints.web.exposure.include", "health,prometheus");
        Properties properties = new Properties();
        // Both paths are relative to the working directory: `dx/local.properties` is tried first,
        // and `local.properties` is used only when that file does not exist, so at most one file
        // is read.
        File propsFile = Path.of("dx/local.properties").toFile();
        if (!propsFile.exists()) {
            propsFile = Path.of("local.properties").toFile();
        }
        // When neither file exists, or reading fails, the exception is swallowed and `props` keeps
        // only the management entry. File entries are copied in after it, so a file entry with the
        // same key replaces it.
        try (FileInputStream stream = new FileInputStream(propsFile)) {
            properties.load(stream);
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                props.put(entry.getKey().toString(), entry.getValue());
            }
        } catch (IOException ignore) {
            // local properties are optional
        }

        // Default properties have the lowest precedence in Spring Boot, so
        // `application.properties`, environment variables and command-line arguments all override
        // these values.
        application.setDefaultProperties(props);
        application.run(args);
    }


    @Bean
    CommandLine.Model.CommandSpec spec() {
        return CommandLine.Model.CommandSpec.create();
    }

    // Chooses the implementation from the organization section of the configuration. No section
    // gives Disconnected, url alone gives Connected and reposCsv alone gives Csv. Both set, or a
    // section with neither, throws IllegalStateException and stops the context from starting.
    @Bean
    OrganizationService organizationService(DxConfiguration dxConfiguration,
                                            RepositoryFinder repositoryFinder,
                                            TypedRepositoryBuilder typedRepositoryBuilder,
                                            OrganizationStructureService organizationStructureService,
                                            WebClient.Builder webClientBuilder) {

        if (dxConfiguration.getOrganization() != null) {
            if (dxConfiguration.getOrganization().getUrl() != null && dxConfiguration.getOrganization().getReposCsv() != null) {
                throw new IllegalStateException("organization.url and organization.reposCsv are mutually exclusive");
            } else if (dxConfiguration.getOrganization().getUrl() != null) {
                return new OrganizationService.Connected(dxConfiguration, typedRepositoryBuilder, repositoryFinder, webClientBuilder);
            } else if (dxConfiguration.getOrganization().getReposCsv() != null) {
                return new OrganizationService.Csv(dxConfiguration, organizationStructureService);
            } else {
                throw new IllegalStateException("organization.url or organization.reposCsv must be set");
            }
        } else {
            return new OrganizationService.Disconnected(typedRepositoryBuilder, repositoryFinder);
        }
    }

    // Marked primary so this mapper is injected wherever an ObjectMapper is requested by type. It
    // ignores unknown JSON properties, leaves null fields out when writing, reads an empty string
    // as null for object values, and handles `java.time` types and constructor parameter names
    // through the two registered modules.
    @Bean
    @Primary
    ObjectMapper defaultObjectMapper() {
        return JsonMapper.builder()
                .build()
                .registerModule(new ParameterNamesModule())
                .registerModule(new JavaTimeModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
    }

    @Bean
    RecipeMarketplace recipeMarketplace() {
        return new RecipeMarketplace();
    }
}
