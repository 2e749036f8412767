/*
 * Request body for a usernameless_qr_code authentication, which sends no user id and so does not
 * extend the user-bound base classes. It therefore declares the factor and the extra info fields
 * itself, and the class defines no equals.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import lombok.Getter;

@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class AuthenticationWithUsernamelessQrCodeRequest {

    @JsonProperty("factor")
    private final String factor;

    @Nullable
    @JsonProperty("type")
    private final String type;

    /**
     * A primitive int, so the class-level NON_NULL rule never drops it, and a timeout of 0 is
     * still sent.
     */
    @JsonProperty("session_timeout")
    private final int sessionTimeout;

    @JsonProperty("extra_info_format")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String extraInfoFormat;

    @JsonProperty("extra_info")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final Object extraInfosValue;

    /**
     * extraInfos must not be null; its format and value are copied just as in
     * AuthenticationRequestWithExtraInfo, and each is left out of the JSON when empty.
     */
    public AuthenticationWithUsernamelessQrCodeRequest(int sessionTimeout,
                                                       @Nullable String type,
                                                       ExtraInfos extraInfos
    ) {
        this.type = type;
        this.sessionTimeout = sessionTimeout;
        this.factor = "usernameless_qr_code";
        this.extraInfoFormat = extraInfos.getSerializationFormat();
        this.extraInfosValue = extraInfos.getValue();
    }

}
