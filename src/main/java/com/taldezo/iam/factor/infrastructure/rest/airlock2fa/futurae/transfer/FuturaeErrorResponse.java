/*
 * Jackson-mapped error reply with an error flag, a numeric code and two text fields; unknown
 * properties are ignored.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties( ignoreUnknown = true)
public class FuturaeErrorResponse {
    /**
     * The primitive error and code fields read as false and 0 when the JSON omits them.
     */
    @JsonProperty("error")
    private boolean error;
    @JsonProperty("code")
    private int code;
    @JsonProperty("message")
    private String message;
    @JsonProperty("detail")
    private String detail;
}
