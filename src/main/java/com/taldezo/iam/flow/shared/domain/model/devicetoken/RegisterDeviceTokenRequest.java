/*
 * Holds a request to register a device token: the username, the public key as raw JWK attributes,
 * and an optional device label and serial. Callers run validate() before getEcJwk(), because
 * validation works by attempting the same parse.
 */
package com.taldezo.iam.flow.shared.domain.model.devicetoken;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.domain.model.jwk.ECJsonWebKey;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.Map;
import java.util.Optional;

@Getter
@AllArgsConstructor
@Builder(toBuilder = true)
public final class RegisterDeviceTokenRequest {

    private final String username;

    private final Map<String, String> publicJwk;

    private final Optional<String> deviceLabel;

    private final Optional<String> deviceSerial;


    /**
     * Starting builder whose label and serial are Optional.empty() rather than null, so callers
     * set them only when they are known.
     */
    public static RegisterDeviceTokenRequestBuilder builder(String username, Map<String, String> publicKeyJwkAttributes) {
        return new RegisterDeviceTokenRequest(username, publicKeyJwkAttributes, Optional.empty(), Optional.empty()).toBuilder();
    }

    public UserId getUserId() {
        return UserId.userId(username);
    }

    /**
     * Checks run in order: an empty attribute map is reported as REQUIRED, and a map that fails to
     * parse as an EC key is reported as INVALID_VALUE, both under the publicJwk field.
     */
    public ValidationResult validate() {
        if (publicJwk.isEmpty()) {
            return ValidationResult.singleError("publicJwk", GenericError.REQUIRED);
        }

        if (!areKeyAttributesValid()) {
            return ValidationResult.singleError("publicJwk", GenericError.INVALID_VALUE);
        }

        return ValidationResult.valid();
    }

    /**
     * @throws ViolationException if key is not valid, call {@link #validate()}
     */
    public ECJsonWebKey getEcJwk() {
        // Parses the attribute map again on each call; nothing is cached.
        return ECJsonWebKey.fromMap(publicJwk);
    }

    /**
     * Attempts the parse and discards the key, reducing a ViolationException to false.
     */
    private boolean areKeyAttributesValid() {
        try {
            getEcJwk();
            return true;
        }
        catch (ViolationException e) {
            return false;
        }
    }

}
