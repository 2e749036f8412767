package com.taldezo.iam.admin.domain.model.user;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;
import lombok.experimental.Accessors;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Settings for csv user export.
 */
@Value
@Builder
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class CsvUsersExportSettings {

    /**
     * Whether to do a full export.
     */
    boolean fullExport;
    /**
     * Context data keys to export.
     */
    @Singular
    List<String> contextKeys;
    /**
     * Charset to use for encoding the export.
     */
    Charset charset;
    /**
     * Character to use for separating the values.
     */
    String separationCharacter;

}
