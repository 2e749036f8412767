package com.taldezo.iam.ssi.application.configuration.step;

/**
 * Group ID constants for the {@link com.taldezo.iam.plugin.api.annotation.config.Groups @Groups} of SSI plugins.
 */
@SuppressWarnings("unused")
public class SsiConfigGroups {

    /**
     * Configuration parameters to extract the username.
     */
    public static final String SSI_USERNAME_CLAIM_SETTINGS = "Username Claim Settings";
}
