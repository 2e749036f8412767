/*
 * Jackson-mapped response carrying one url string; other JSON fields are ignored, and Lombok adds
 * accessors, constructors and a builder.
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
public class ShareProofRequestData {

    @JsonProperty("url")
    private String url;
}
