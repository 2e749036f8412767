/*
 * Stores the sensitive values in a single UTF-8 properties file. Every read and write goes through
 * load(), which builds a fresh Properties from the file each time. Writes change that copy and
 * pass it to store(), which replaces the whole file. The two mutating methods are synchronized, so
 * concurrent load-modify-store cycles in this instance cannot lose each other's changes. Reads
 * take no lock and depend on the file being replaced in one move.
 */
package com.taldezo.iam.sensitivevalues.application.service;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * Keeps the sensitive values unencrypted in a properties file ({@code key = value}, UTF-8), which
 * must be protected by file permissions. The file is read on every access, so changes made to it
 * from outside are seen at once; a missing file holds no values and is created on the first write.
 */
public class PlainSecretsSensitiveValuesProvider implements SensitiveValuesProvider {

    private final Path secretsFile;

    public PlainSecretsSensitiveValuesProvider(Path secretsFile) {
        this.secretsFile = secretsFile;
    }

    @Override
    public Optional<String> getSensitiveValue(String key) {
        // A missing key and a missing file both give an empty Optional.
        return Optional.ofNullable(load().getProperty(key));
    }

    @Override
    public List<String> getAllDefinedKeys() {
        // Sorted here to meet the interface contract, because stringPropertyNames has no defined
        // order.
        return load().stringPropertyNames().stream().sorted().toList();
    }

    @Override
    public synchronized void setSensitiveValue(String key, String value) {
        Properties secrets = load();
        secrets.setProperty(key, value);
        store(secrets);
    }

    @Override
    public synchronized void deleteSensitiveValue(String key) {
        Properties secrets = load();
        // The file is written only when the key was present, so deleting a missing key leaves the
        // file, or its absence, untouched.
        if (secrets.remove(key) != null) {
            store(secrets);
        }
    }

    private Properties load() {
        Properties secrets = new Properties();
        // A missing file counts as empty instead of failing, so values can be read before the
        // first write creates the file.
        if (Files.notExists(secretsFile)) {
            return secrets;
        }
        try (Reader reader = Files.newBufferedReader(secretsFile, StandardCharsets.UTF_8)) {
            secrets.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the secrets file " + secretsFile, e);
        }
        return secrets;
    }

    /**
     * Written to a temporary file beside the secrets file and moved over it, so a reader never
     * sees a half-written file.
     */
    private void store(Properties secrets) {
        // toAbsolutePath gives a bare name such as secrets.properties a non-null parent, which its
        // relative form lacks.
        Path directory = secretsFile.toAbsolutePath().getParent();
        try {
            Files.createDirectories(directory);
            // The temporary file is created in the same directory, so the atomic move stays within
            // one file system.
            Path temporaryFile = Files.createTempFile(directory, ".secrets", ".tmp");
            try {
                try (Writer writer = Files.newBufferedWriter(temporaryFile, StandardCharsets.UTF_8)) {
                    secrets.store(writer, null);
                }
                Files.move(temporaryFile, secretsFile, StandardCopyOption.REPLACE_EXISTING,
                           StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temporary file is gone and this does nothing; after
                // a failure it removes the leftover.
                Files.deleteIfExists(temporaryFile);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write the secrets file " + secretsFile, e);
        }
    }
}
