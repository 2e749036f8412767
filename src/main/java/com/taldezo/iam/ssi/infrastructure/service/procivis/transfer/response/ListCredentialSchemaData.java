/*
 * Maps a JSON listing of credential schemas to an array of items plus the totalItems and
 * totalPages counts. Jackson reads both counts exactly as sent and never checks them against the
 * array length.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@JsonIgnoreProperties(ignoreUnknown = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public final class ListCredentialSchemaData {

    /**
     * Each element keeps only four string fields. Unknown keys in an element are skipped, so extra
     * schema attributes do not make deserialization fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static final class CredentialSchemaItem {

        @JsonProperty("createdDate")
        private String createdDate;

        @JsonProperty("lastModified")
        private String lastModified;

        @JsonProperty("name")
        private String name;

        @JsonProperty("id")
        private String id;

    }

    @JsonProperty("values")
    private CredentialSchemaItem[] values;

    /**
     * These ints are primitives, so a missing count reads as 0, while a missing values key leaves
     * the array null.
     */
    @JsonProperty("totalItems")
    private int totalItems;

    @JsonProperty("totalPages")
    private int totalPages;
}
