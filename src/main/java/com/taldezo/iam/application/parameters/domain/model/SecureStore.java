/*
 * Holds an immutable keystore or truststore type, file path and password. toString prints only the
 * path, so the password does not appear in the string form.
 */
package com.taldezo.iam.application.parameters.domain.model;

import lombok.Data;

import java.nio.file.Path;

@Data
public final class SecureStore {
    private final String type;
    private final Path file;
    private final String password;

    @Override
    public String toString() {
        return file.toString();
    }
}
