/*
 * Lists how a discovered issuer may be handled, each constant carrying a human-readable display
 * value through the Lombok constructor. The nested Constants class keeps the display strings as
 * compile-time constants. Its identifier strings equal the enum constant names, so they can appear
 * wherever a constant expression is needed.
 */
package com.taldezo.iam.oauth2.domain.model;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Validation mode for a discovered authorization server issuer.
 *
 */
@RequiredArgsConstructor
public enum OAuth2IssuerValidationMode implements EnumPropertyTranslator {
    IGNORE(Constants.IGNORE_DISPLAY_NAME),
    LOG_ONLY(Constants.LOG_ONLY_DISPLAY_NAME),
    FAIL(Constants.FAIL_DISPLAY_NAME);

    @SuppressFBWarnings(justification = "generated code")
    @Getter
    private final String displayValue;

    public static class Constants {
        public static final String IGNORE_DISPLAY_NAME = "Ignore";
        public static final String LOG_ONLY_DISPLAY_NAME = "Log Only";
        public static final String FAIL_DISPLAY_NAME = "Fail";

        public static final String IGNORE_IDENTIFIER = "IGNORE";
        public static final String FAIL_IDENTIFIER = "FAIL";
    }
}
