/*
 * Holds the admin-editable settings for the hCAPTCHA provider: two required keys in a basic group
 * and an optional HTTP proxy with login in a second group. The plugin annotations say how each
 * field is labelled, grouped, required or masked. Lombok generates a builder, a no-argument
 * constructor, an all-argument constructor and getters but no setters, so values are set only at
 * construction. The instance is handed on through the CaptchaProviderConfig interface it
 * implements.
 */
package com.taldezo.iam.flow.shared.application.configuration.captcha;

import com.taldezo.iam.flow.shared.api.application.configuration.captcha.CaptchaProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "hCAPTCHA",
        description = """
                Requires a user to solve a hCAPTCHA challenge.</br>
                If you use an HTTPS truststore, make sure to add the root certificate for https://hcaptcha.com.</br>
                Further, you need to ensure that the correct Content Security Policy (CSP) is set. hCAPTCHA requires
                <ul>
                <li><tt>script-src https://hcaptcha.com https://*.hcaptcha.com</tt></li>
                <li><tt>frame-src https://hcaptcha.com https://*.hcaptcha.com</tt></li>
                <li><tt>style-src https://hcaptcha.com https://*.hcaptcha.com</tt></li>
                <li><tt>connect-src https://hcaptcha.com https://*.hcaptcha.com</tt></li>
                </ul>
                Consult the official <a href="https://docs.hcaptcha.com/" target="_blank">hCAPTCHA documentation</a> for further
                information.""")
@Groups(groupSequence = {"Basic Settings", "Proxy Settings"}, openGroups = "Basic Settings")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class HCaptchaConfig implements CaptchaProviderConfig {
    // Must equal the second groupSequence entry above, or the proxy fields would point at a group
    // that is not listed.
    static final String PROXY_SETTINGS = "Proxy Settings";

    // The all-argument constructor takes the non-static fields in declaration order, starting with
    // siteKey, so reordering fields changes its parameter order.
    @StringProperty(description = "<p>The site key can be assumed to be public knowledge and identifies the associated hCAPTCHA account.</p>"
            + "<p>The site key can be found on the hCAPTCHA <a href=\"https://dashboard.hcaptcha.com/settings\" target=\"_blank\"> profile page</a>.</p>",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter private String siteKey;

    // Both keys are declared required with optional = false, but the builder does not check for
    // null; isSensitive marks only this key as secret.
    @StringProperty(
            description = "<p>The secret key is used to validate the CAPTCHA challenge response on the hCAPTCHA server. While a leaked secret key doesn't impact the "
                    + "security or validity of this CAPTCHA method, its misuse can infer costs as it is used for quota calculations at the CAPTCHA provider (similar to an API key)."
                    + "</p><p>The secret key can be found on the hCAPTCHA <a href=\"https://dashboard.hcaptcha.com/settings\" target=\"_blank\" > profile page</a>."
                    + "</p>",
            isSensitive = true,
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter private String secretKey;

    // Nullable; per the description, an empty value means no proxy, and a URI without a port falls
    // back to 8080.
    @Getter
    @StringProperty(
            description = "URI of a HTTP proxy the connector should use. If the port component of the URI is absent then a default port of 8080 is assumed. If this "
                    + "property is left empty then no proxy will be used.",
            displayName = "Proxy URI",
            optional = true,
            exampleValues = "https://proxy.company.com")
    @GroupProperty(groupIdentifier = PROXY_SETTINGS)
    @Nullable
    private String proxyUri;
    // Holds the proxy field's name as text, so keep it in step if proxyUri is renamed.
    private static final String FIELD_PROXY_URI = "proxyUri";

    @Getter
    @StringProperty(
            description = "Username for the proxy if proxy authentication is used.",
            optional = true,
            exampleValues = "proxyLogin")
    @GroupProperty(groupIdentifier = PROXY_SETTINGS)
    @Nullable
    private String proxyLoginUser;

    // Marked sensitive, unlike the proxy user name above.
    @Getter
    @StringProperty(
            description = "Password for the proxy if proxy authentication is used.",
            optional = true, isSensitive = true)
    @GroupProperty(groupIdentifier = PROXY_SETTINGS)
    @Nullable
    private String proxyLoginPassword;

}
