/*
 * Holds the admin-editable settings for the reCAPTCHA provider, which the description limits to
 * the v2 checkbox variant. Two required keys sit in a basic group and optional proxy settings in a
 * second group. Lombok supplies the builder, both constructors and getters without setters.
 * Callers read the values through the CaptchaProviderConfig interface.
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

/**
 * The HTML description lists only script-src and frame-src directives as needed for reCAPTCHA. The
 * group order and the initially open group match the hCAPTCHA configuration.
 */
@Plugin(
        displayName = "reCAPTCHA",
        description = """
                Requires a user to solve a reCAPTCHA challenge.</br>
                If you use an HTTPS truststore, make sure to add the root certificate for https://google.com.</br>
                Further, you need to ensure that the correct Content Security Policy (CSP) is set. reCAPTCHA requires
                <ul>
                <li><tt>script-src https://www.google.com/recaptcha/ https://www.gstatic.com/recaptcha/</tt></li>
                <li><tt>frame-src https://www.google.com/recaptcha/ https://recaptcha.google.com/recaptcha/</tt></li>
                </ul>
                Consult the official <a href="https://www.google.com/recaptcha/about/" target="_blank">reCAPTCHA
                documentation</a> for further information.</br>
                Note: Currently only reCAPTCHA v2 ("I'm not a robot" Checkbox) is supported.""")
@Groups(groupSequence = {"Basic Settings", "Proxy Settings"}, openGroups = "Basic Settings")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class ReCaptchaConfig implements CaptchaProviderConfig {
    // Must match the second groupSequence entry, since the proxy fields reference their group by
    // this string.
    static final String PROXY_SETTINGS = "Proxy Settings";

    // The first constructor parameter; the site key is described as public, so it is not marked
    // sensitive.
    @StringProperty(
            description = "<p>The site key can be assumed to be public knowledge and identifies the associated reCAPTCHA account.</p>"
                    + "<p>The site key can be found on the reCAPTCHA <a href=\"https://www.google.com/recaptcha/admin\" target=\"_blank\"> admin page</a>.</p>",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter private String siteKey;

    // Required and masked; nothing in this class checks that a value was supplied before use.
    @StringProperty(
            description = "<p>The secret is used to validate the CAPTCHA challenge response on the reCAPTCHA server. While a leaked secret key doesn't impact the "
                    + "security or validity of this CAPTCHA method, its misuse can infer costs as it is used for quota calculations at the CAPTCHA provider (similar to an API key)."
                    + "</p><p>The secret key can be found on the reCaptcha <a href=\"https://www.google.com/recaptcha/admin\" target=\"_blank\" > admin page</a>."
                    + "</p>",
            isSensitive = true,
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter private String secretKey;

    // Optional and nullable; an empty value means no proxy, and a missing port defaults to 8080 as
    // the description states.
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
    // Text copy of the proxy field's name; it must change with the field if the field is renamed.
    private static final String FIELD_PROXY_URI = "proxyUri";

    // Unlike the password below, the user name is not masked and has no example value.
    @Getter
    @StringProperty(
            description = "Username for the proxy if proxy authentication is used.",
            optional = true)
    @GroupProperty(groupIdentifier = PROXY_SETTINGS)
    @Nullable
    private String proxyLoginUser;

    // Sensitive, so it is handled like the secret key.
    @Getter
    @StringProperty(
            description = "Password for the proxy if proxy authentication is used.",
            optional = true, isSensitive = true)
    @GroupProperty(groupIdentifier = PROXY_SETTINGS)
    @Nullable
    private String proxyLoginPassword;

}
