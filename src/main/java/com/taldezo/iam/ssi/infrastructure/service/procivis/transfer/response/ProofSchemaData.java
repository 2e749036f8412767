/*
 * Jackson-mapped page of proof schema entries: an array of entries plus item and page totals, with
 * unknown JSON fields skipped at both levels. Lombok supplies accessors and constructors, and a
 * builder for the outer class only.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ProofSchemaData {
    /**
     * Stays null, not empty, when the JSON omits it; the int totals below fall back to 0.
     */
    @JsonProperty("values")
    private ProofSchemaValueData[] values;

    @JsonProperty("totalItems")
    private int totalItems;

    @JsonProperty("totalPages")
    private int totalPages;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class ProofSchemaValueData {
        /**
         * Dates are kept as raw strings with no parsing.
         */
        @JsonProperty("createdDate")
        private String createdDate;

        @JsonProperty("lastModified")
        private String lastModified;

        @JsonProperty("name")
        private String name;

        @JsonProperty("id")
        private String id;

    }
}
