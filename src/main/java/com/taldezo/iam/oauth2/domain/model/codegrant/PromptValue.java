package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.base.misc.log.LogUtil;

import java.util.Arrays;

import lombok.Getter;

/** Values of the OpenID Connect "prompt" request parameter. */
@Getter
public enum PromptValue {
    /**
     * The Authorization Server MUST NOT display any authentication or consent user interface pages. An error is
     * returned if an End-User is not already authenticated or the Client does not have pre-configured consent for the
     * requested Claims or does not fulfill other conditions for processing the request, in an error code such as
     * login_required, interaction_required or consent_required. This can be used as a method to check for existing
     * authentication and/or consent.
     */
    NONE("none", true),

    /**
     * The Authorization Server MUST prompt the End-User for reauthentication. If it cannot reauthenticate the End-User,
     * it MUST return an error, typically login_required.
     */
    LOGIN("login", true),

    /**
     * The Authorization Server MUST prompt the End-User for consent before returning information to the Client. If it
     * cannot obtain consent, it MUST return an error, typically consent_required.
     */
    CONSENT("consent", true),

    /**
     * The Authorization Server SHOULD prompt the End-User to select a user account. This enables an End-User who has
     * multiple accounts at the Authorization Server to select amongst the multiple accounts that they might have
     * current sessions for. If it cannot obtain an account selection choice made by the End-User, it MUST return an
     * error. The prompt parameter can be used by the Client to make sure that the End-User is not automatically logged
     * in to the Authorization Server as a different user than the End-User wants.
     */
    SELECT_ACCOUNT("select_account", true),

    /**
     * Prompt for new user registration.
     */
    CREATE("create", false);

    /**
     * This is the exact parameter text sent by the client. Lookups compare it case-sensitively.
     */
    private final String paramValue;

    /**
     * False marks a value that is recognised but not processed, which here is only CREATE.
     */
    private final boolean supported;

    PromptValue(String value, boolean supported) {
        this.paramValue = value;
        this.supported = supported;
    }

    /**
     * Maps one parameter value to its constant, including unsupported ones, so "create" yields
     * CREATE. Unknown text, a different case or null throws IllegalArgumentException. The input
     * goes through LogUtil.logSafeString before it enters the message.
     */
    public static PromptValue fromString(String promptValue) {
        return Arrays.stream(PromptValue.values())
                .filter(v -> v.getParamValue().equals(promptValue))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown PromptValue: " + LogUtil.logSafeString(promptValue)));
    }

    /**
     * Never throws. Null, unknown text and "create" all give false, while "login" gives true.
     */
    public static boolean isSupported(String value) {
        return Arrays.stream(PromptValue.values())
                .anyMatch(v -> v.getParamValue().equals(value) && v.isSupported());
    }
}
