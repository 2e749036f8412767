/*
 * Converts a plain username to its upper-case form and offers the same conversion as a
 * propagated-name transformer, so both uses go through transform.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.application.configuration.user.UserToPropagatedNameTransformerConfig;
import com.taldezo.iam.core.domain.model.user.UserToPropagatedNameTransformer;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.util.Locale;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Validate;

@Builder
@NoArgsConstructor
@Plugin(
        description = "This plugin transforms usernames to upper case. The resulting username has all letters capitalized. ")
public class UppercaseTransformer extends UsernameTransformer implements UserToPropagatedNameTransformerConfig {

    @Override
    public UsernameTransformationResult transform(String plainUsername) {
        // Rejects null or empty input before converting: commons-lang3 throws NullPointerException
        // for null and IllegalArgumentException for an empty string. A failure result is therefore
        // never returned; the only result built here is a success result.
        Validate.notEmpty(plainUsername, "The username must not be null nor empty for transformations.");
        return UsernameTransformationResult.createSuccessResult(toUpper(plainUsername));
    }

    private String toUpper(String in) {
        // A fixed locale keeps the result independent of the JVM default locale, so "anna" becomes
        // "ANNA" on every machine.
        return in.toUpperCase(Locale.GERMAN);
    }

    @Override
    public UserToPropagatedNameTransformer getTransformerLogic() {
        // The lambda ignores the user argument and calls transform with the username alone.
        return (username, user) -> this.transform(username);
    }
}
