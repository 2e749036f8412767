/*
 * Maps a JSON listing of DID entries into an array of DidItem plus totalItems and totalPages
 * counts.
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
public class ListDidData {

    @JsonProperty("values")
    private DidItem[] values;

    /**
     * A missing count reads as 0, and a missing values key leaves the array null.
     */
    @JsonProperty("totalItems")
    private int totalItems;

    @JsonProperty("totalPages")
    private int totalPages;
}
