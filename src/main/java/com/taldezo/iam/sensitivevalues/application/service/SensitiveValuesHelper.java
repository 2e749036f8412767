/*
 * Builds a SensitiveValuesProvider from a small properties configuration file. It resolves and
 * reads the file, warns about unexpected keys, and requires the provider to be secrets and the
 * file setting to be non-blank. It then returns a PlainSecretsSensitiveValuesProvider for the
 * resolved secrets file. The resolver is used twice, so the configuration file and the secrets
 * file are both taken against the same root, not against the configuration file's directory.
 * Warnings go to the caller's consumer and never stop creation, while errors are thrown.
 */
package com.taldezo.iam.sensitivevalues.application.service;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Creates the sensitive values provider described by a provider configuration file, a properties
 * file such as:
 * <pre>
 * provider = secrets
 * file = secrets.properties
 * </pre>
 * The provider "secrets" keeps the values in the plain secrets file given by "file"
 * ({@link PlainSecretsSensitiveValuesProvider}). Relative locations, including that of the
 * configuration file itself, are resolved by the {@link FileLocationResolver}.
 */
public final class SensitiveValuesHelper {

    private static final String PROVIDER_KEY = "provider";
    private static final String FILE_KEY = "file";
    private static final String SECRETS_PROVIDER = "secrets";

    private SensitiveValuesHelper() {
        // The class holds static helpers only, and the constructor throws even if it is called by
        // reflection.
        throw new AssertionError();
    }

    /**
     * @param warningLogger receives warnings about the configuration that do not prevent the provider
     * @throws IOException              if the configuration file cannot be read
     * @throws IllegalArgumentException if the configuration does not describe a known provider
     */
    public static SensitiveValuesProvider getProvider(FileLocationResolver fileLocationResolver, File configFile,
                                                      Consumer<String> warningLogger) throws IOException {
        File resolvedConfigFile = fileLocationResolver.resolve(configFile);
        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(resolvedConfigFile.toPath(), StandardCharsets.UTF_8)) {
            config.load(reader);
        }
        // For example, a configuration with provider, file and timeout produces one warning for
        // timeout and is otherwise accepted.
        config.stringPropertyNames().stream()
              .filter(key -> !Set.of(PROVIDER_KEY, FILE_KEY).contains(key))
              .forEach(key -> warningLogger.accept("Ignoring unknown setting \"" + key
                  + "\" in sensitive values provider configuration " + resolvedConfigFile));

        // A missing or blank value becomes an empty string, which fails the check below with an
        // empty name in the message. Surrounding spaces are trimmed, so " secrets " is accepted.
        String provider = config.getProperty(PROVIDER_KEY, "").trim();
        if (!SECRETS_PROVIDER.equals(provider)) {
            throw new IllegalArgumentException("Unknown sensitive values provider \"" + provider + "\" in "
                + resolvedConfigFile + " (known: \"" + SECRETS_PROVIDER + "\")");
        }
        String file = config.getProperty(FILE_KEY, "").trim();
        if (file.isEmpty()) {
            throw new IllegalArgumentException("No \"" + FILE_KEY + "\" set in " + resolvedConfigFile);
        }
        // Resolved against the resolver's root, so file = secrets.properties means a file in the
        // root directory, not one beside the configuration file.
        File secretsFile = fileLocationResolver.resolve(file);
        // A missing secrets file only triggers a warning, since the provider treats it as empty
        // and creates it on the first write.
        if (!secretsFile.exists()) {
            warningLogger.accept("Secrets file " + secretsFile + " does not exist yet; it is created when the first"
                + " value is stored");
        }
        return new PlainSecretsSensitiveValuesProvider(secretsFile.toPath());
    }
}
