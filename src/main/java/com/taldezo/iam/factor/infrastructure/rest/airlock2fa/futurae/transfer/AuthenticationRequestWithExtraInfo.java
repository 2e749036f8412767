/*
 * Adds extra info to user-bound authentication request bodies: the constructor copies the value
 * and its serialization format out of an ExtraInfos object, and the JSON omits each of them when
 * it is null or empty.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AuthenticationRequestWithExtraInfo extends AuthenticationRequest {

    @JsonProperty("extra_info_format")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String extraInfoFormat;

    @JsonProperty("extra_info")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final Object extraInfosValue;

    /**
     * extraInfos must not be null, since both of its getters are called here.
     */
    public AuthenticationRequestWithExtraInfo(String userId, String factor, ExtraInfos extraInfos) {
        super(userId, factor);
        this.extraInfosValue = extraInfos.getValue();
        this.extraInfoFormat = extraInfos.getSerializationFormat();
    }
}
