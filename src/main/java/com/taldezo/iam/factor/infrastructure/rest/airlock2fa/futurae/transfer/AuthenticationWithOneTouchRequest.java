/*
 * Request body for the approve factor, sent to one device with a type and extra info; null fields
 * are left out of the JSON.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@EqualsAndHashCode(callSuper = true)
public class AuthenticationWithOneTouchRequest extends AuthenticationRequestWithExtraInfo {

    @JsonProperty("type")
    private final String type;

    @JsonProperty("device_id")
    private final String deviceId;

    public AuthenticationWithOneTouchRequest(String userId, String deviceId, String type, ExtraInfos extraInfos) {
        super(userId, "approve", extraInfos);
        this.type = type;
        this.deviceId = deviceId;
    }

}
