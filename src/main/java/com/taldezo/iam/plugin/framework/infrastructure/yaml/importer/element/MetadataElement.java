/*
 * Holds document metadata: a required version string and an optional history list. validate parses
 * the version, then validates each history entry in list order. history() returns an empty list
 * when the key is missing.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.Validatable;
import com.taldezo.iam.system.version.IamVersion;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Objects;

import lombok.NonNull;

public record MetadataElement(@NonNull @JsonProperty("iamVersion") String iamVersion,
                              @Nullable @JsonProperty("history") List<HistoryElement> history) implements Validatable {

    public List<HistoryElement> history() {
        return Objects.requireNonNullElse(history, List.of());
    }

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        try {
            // The parsed version is discarded; the call only serves to turn an
            // IllegalArgumentException into a ConfigLoaderException.
            IamVersion.fromString(iamVersion());
        } catch (IllegalArgumentException e) {
            throw new ConfigReader.ConfigLoaderException("Invalid version: %s".formatted(iamVersion()));
        }
        for (HistoryElement historyElement : history()) {
            // Null entries are rejected before delegating to the entry's own validate.
            if (historyElement == null) {
                throw new ConfigReader.ConfigLoaderException("History element is null");
            }
            historyElement.validate();
        }
    }
}
