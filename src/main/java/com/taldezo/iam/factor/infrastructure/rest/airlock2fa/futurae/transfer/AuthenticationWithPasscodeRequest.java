/*
 * Request body for the passcode factor, sending the user id with a passcode and no extra info.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class AuthenticationWithPasscodeRequest extends AuthenticationRequest {
    @JsonProperty("passcode")
    private final String passcode;

    public AuthenticationWithPasscodeRequest(String userId, String passcode) {
        super(userId, "passcode");
        this.passcode = passcode;
    }

}
