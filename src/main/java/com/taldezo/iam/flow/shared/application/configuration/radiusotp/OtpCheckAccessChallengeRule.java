/*
 * Holds one configurable rule that pairs a regular expression with an OTP authentication result
 * for RADIUS access-challenge replies. It converts itself into a core
 * ReplyMessageAccessChallengeRule that carries the same two values.
 */
package com.taldezo.iam.flow.shared.application.configuration.radiusotp;

import com.taldezo.iam.core.misc.impl.authen.radius.ReplyMessageAccessChallengeRule;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(displayName = "OTP Check Access Challenge Rule",
        description = "Maps the reply message from a RADIUS access challenge reponse to an OTP authentication result type.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OtpCheckAccessChallengeRule {

    /**
     * The pattern is case-insensitive and may be found anywhere in the reply rather than having to
     * match the whole text. Dot-all and multi-line are on, so a reply that spans several lines can
     * still match.
     */
    @RegexProperty(description = "The regular expression matched against the reply message of the RADIUS access challenge response.",
            caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE,
            matchAgainstWholeInput = false,
            useDotAll = true,
            isMultiLine = true,
            optional = false)
    private Pattern pattern;

    /**
     * The field type is free text, but the annotation limits it to four challenge labels, and the
     * chosen label is passed on unchanged.
     */
    @StringProperty(description = "Defines the authentication result when the reply message matches the configured pattern.",
            optional = false,
            allowedValues = {
                    "Token required",
                    "Token wrong, try again",
                    "Next token required",
                    "Credential not assigned"
            })
    private String authenticationResult;

    /**
     * Both fields go to the core rule as they are, and an instance made by the no-args constructor
     * keeps them null until they are set.
     */
    public ReplyMessageAccessChallengeRule toAccessChallengeRule() {
        return new ReplyMessageAccessChallengeRule(
                pattern,
                authenticationResult);
    }

}
