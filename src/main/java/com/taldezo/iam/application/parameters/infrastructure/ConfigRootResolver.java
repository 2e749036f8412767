/*
 * Works out the configuration root directory in a fixed order. A path passed in by the caller
 * wins. Otherwise the IAM_CONFIG_ROOT environment variable is read, normalized and kept only if it
 * is absolute. As a last step, resolveConfigRootWithFallback falls back to an iam folder under the
 * user.home system property. The environment and system properties are read only through the two
 * fields, so the package-private constructor can supply substitutes.
 */
package com.taldezo.iam.application.parameters.infrastructure;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Nullable;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

public class ConfigRootResolver {

    public static final String IAM_CONFIG_ROOT_ENV = "IAM_CONFIG_ROOT";
    private static final ELogger LOG = ELoggerFactory.getLogger(ConfigRootResolver.class);

    private final Function<String, String> environment;
    private final Properties systemProperties;

    public ConfigRootResolver() {
        this.environment = System::getenv;
        this.systemProperties = System.getProperties();
    }

    /**
     * Takes an environment lookup and a properties object to use in place of the process's own, so
     * calls can run without real environment variables.
     */
    ConfigRootResolver(Function<String, String> environment, Properties systemProperties) {
        this.environment = environment;
        this.systemProperties = systemProperties;
    }

    public Path resolveConfigRootWithFallback(@Nullable Path configRootFromOption) {
        return getExplicitConfigRoot(configRootFromOption)
                .orElseGet(this::defaultConfigRoot);
    }

    public Optional<Path> resolveConfigRoot(@Nullable Path configRootFromOption) {
        return getExplicitConfigRoot(configRootFromOption);
    }

    Optional<Path> getExplicitConfigRoot(@Nullable Path configRootFromOption) {
        if (configRootFromOption != null) {
            return Optional.of(configRootFromOption);
        }

        // A relative value is logged as an error and dropped rather than resolved, so the caller
        // gets an empty result. An empty variable becomes an empty, non-absolute path and is
        // dropped the same way.
        return findConfigRootFromEnv()
                .filter(path -> {
                    if (!path.isAbsolute()) {
                        LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, String.format("The value of the environment property \"%s\" must be an absolute path, but was: %s", IAM_CONFIG_ROOT_ENV, path));
                    }
                    return path.isAbsolute();
                });
    }

    /**
     * For user.home /home/a this gives /home/a/iam.
     */
    private Path defaultConfigRoot() {
        return Paths.get(systemProperties.getProperty("user.home"), "iam");
    }

    /**
     * Normalizing removes redundant elements, so /opt/iam/../conf becomes /opt/conf. Paths.get
     * throws InvalidPathException for text the file system cannot parse.
     */
    public Optional<Path> findConfigRootFromEnv() {
        String configRoot = environment.apply(IAM_CONFIG_ROOT_ENV);
        return Optional.ofNullable(configRoot)
                .map(Paths::get)
                .map(Path::normalize);
    }
}
