package com.taldezo.iam.admin.application.service.user;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides the user exporters for the different export formats.
 *
 */
public final class UsersExportService {

    private final Map<String, UsersExporter> exporters;

    @Inject
    UsersExportService(List<UsersExporter> exporters) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two exporters with
        // the same exportType make construction fail.
        this.exporters = exporters.stream()
                .collect(Collectors.toMap(UsersExporter::exportType, Function.identity()));
    }

    /**
     * Supplies a user exporter for a specific export format.
     *
     * @param exportType some type of export defining the exporter
     * @return the exporter or empty if one is not available
     */
    public Optional<UsersExporter> getExporter(String exportType) {
        // Null, empty or whitespace-only types give empty without a lookup; other types must match
        // a key exactly.
        return StringUtils.isBlank(exportType) ? Optional.empty() : Optional.ofNullable(exporters.get(exportType));
    }

}
