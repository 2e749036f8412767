package com.taldezo.iam.admin.application.service.user;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import java.util.stream.Stream;

import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Main interface for user exports
 *
 */
public interface UsersExporter {

    @Value
    @Accessors(fluent = true)
    class UsersExportResult {
        /**
         * Typed as Object so each exporter decides what its payload is.
         */
        Object  data;
        String contentType;
        String fileName;
    }

    /**
     * Exports the given users
     *
     * @param users to export
     * @return the resulting exported object
     */
    UsersExportResult exportUsers(Stream<? extends PersistentUser> users);

    /**
     * Gets the type of exporter
     *
     * @return the type of exporter
     */
    String exportType();
}
