/*
 * Builds the JSON body of a Futurae Auth API device modification request; because nulls are left
 * out, an unset display name serializes as an empty JSON object.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * DTO of the Futurae Auth API device modification request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@NoArgsConstructor
@Getter
@Setter
public class FuturaeAuthApiDeviceModificationRequest {

    @JsonProperty("display_name")
    private String displayName;

}
