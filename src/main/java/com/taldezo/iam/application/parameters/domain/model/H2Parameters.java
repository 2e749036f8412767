/*
 * Immutable settings for an H2 database: the URL path, data directory, JDBC URI, credentials and a
 * flag for skipping the admin password change. Lombok generates private final fields and fluent
 * accessors such as urlPath().
 */
package com.taldezo.iam.application.parameters.domain.model;

import lombok.Value;
import lombok.experimental.Accessors;

import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;

@Value
@Accessors(fluent = true)
public class H2Parameters {
    private String urlPath;

    private Path dataDir;

    private URI jdbcUrl;

    private String user;

    private String password;

    private boolean skipAdminPasswordChange;

    /**
     * Throws NullPointerException at once for any null argument except the primitive flag, so
     * every accessor returns a non-null value.
     */
    public H2Parameters(String urlPath, Path dataDir, URI jdbcUrl, String user, String password, boolean skipAdminPasswordChange) {
        this.urlPath = Objects.requireNonNull(urlPath);
        this.dataDir = Objects.requireNonNull(dataDir);
        this.jdbcUrl = Objects.requireNonNull(jdbcUrl);
        this.user = Objects.requireNonNull(user);
        this.password = Objects.requireNonNull(password);
        this.skipAdminPasswordChange = skipAdminPasswordChange;
    }
}
