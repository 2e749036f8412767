/*
 * Pairs a regular expression with an OTP authentication result for RADIUS access-reject replies
 * and turns the pair into a core ReplyMessageAccessRejectRule. It mirrors the challenge rule but
 * offers its own set of result labels.
 */
package com.taldezo.iam.flow.shared.application.configuration.radiusotp;

import com.taldezo.iam.core.misc.impl.authen.radius.ReplyMessageAccessRejectRule;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(displayName = "OTP Check Access Reject Rule",
        description = "Maps the reply message from a RADIUS access reject reponse to an OTP authentication result type.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OtpCheckAccessRejectRule {

    /**
     * Uses the same matching flags as the challenge rule: case-insensitive, found anywhere in the
     * reply, with dot-all and multi-line on.
     */
    @RegexProperty(description = "The regular expression matched against the reply message of the RADIUS access reject response.",
            caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE,
            matchAgainstWholeInput = false,
            useDotAll = true,
            isMultiLine = true,
            optional = false)
    private Pattern pattern;

    /**
     * Restricted to three reject labels, none of which appear in the challenge rule's list.
     */
    @StringProperty(description = "Defines the authentication result type to be used if the reply message matches the configured pattern.",
            optional = false,
            allowedValues = {
                    "Unspecified",
                    "Token wrong",
                    "Credential inactive"
            })
    private String authenticationResult;


    /**
     * Copies the pattern and the label into the core rule in constructor order, with no checks or
     * conversion.
     */
    public ReplyMessageAccessRejectRule toAccessRejectRule() {
        return new ReplyMessageAccessRejectRule(
                pattern,
                authenticationResult);
    }

}
