package com.taldezo.iam.authentication.application.configuration.airlock2fa;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Provides the <strong>loginId</strong> parameter that is used to correlate the authentication in the Loginapp with the approval on the
 * 2FA device. The Login ID is displayed if <strong>One-Touch</strong> is used and <strong>Generate One-Touch Login ID</strong> is set in the
 * Airlock 2FA Authentication Step</p><p>This value is only available while the current flow is in the Airlock 2FA Authentication Step
 */
@Plugin(
        displayName = "Airlock 2FA Login ID Parameter",
        description =
                "<p>Provides the \"loginId\" parameter that is used to correlate the authentication in the Loginapp with the approval on the "
                        + "2FA device. The Login ID is displayed if One-Touch is used and \"Generate One-Touch Login ID\" is set in the Airlock 2FA Authentication Step</p><p>"
                        + "This value is only available while the current flow is in the Airlock 2FA Authentication Step</p>")
@Builder
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@NoArgsConstructor
public final class Airlock2FALoginIdValueMapProviderConfig implements ValueMapProviderConfig {

    /**
     * Key under which this provider puts the login ID into its value map. Code reading that map
     * must use this exact string. It matches the "loginId" name in the plugin description.
     */
    public static final String LOGIN_ID_KEY = "loginId";
}
