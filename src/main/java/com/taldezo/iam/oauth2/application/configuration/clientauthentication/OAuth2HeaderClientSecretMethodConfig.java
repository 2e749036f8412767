/*
 * Describes how the client ID and the client secret are pulled out of a single request header:
 * which header, which prefix to strip, whether to Base64-decode what follows, and which format
 * splits the rest into ID and secret. The steps apply in that order.
 */
package com.taldezo.iam.oauth2.application.configuration.clientauthentication;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The client ID and client secret are taken from a request header.
 */
@Plugin(
    displayName = "OAuth 2.0 Header Client Secret (AS)",
    description = "The client ID and the client secret are taken from a request header, e.g. "
        + "<tt>Authorization: Basic base64encode(client_id:client_secret)</tt>."
)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2HeaderClientSecretMethodConfig implements OAuth2ClientSecretMethodConfig {

    /**
     * Required name of the header to read, such as Authorization.
     */
    @StringProperty(
        description = "Name of the header that holds the client secret.",
        displayName = "Header Field",
        exampleValues = {"Authorization"},
        optional = false
    )
    @Getter
    private String headerField;

    /**
     * Optional. The prefix and the single space after it are removed first; with prefix Basic, the
     * value "Basic abc" leaves "abc".
     */
    @StringProperty(
        description = "Prefix of the header value, e.g. \"Basic\". It is removed together with the following space.",
        displayName = "Header Prefix",
        optional = true
    )
    @Getter
    private String headerPrefix;

    /**
     * The placeholders mark where the ID and the secret sit. With $CLIENT_ID$:$CLIENT_SECRET$, the
     * value app1:pw yields ID app1 and secret pw; with no format, the whole value serves as both.
     */
    @StringProperty(
        description = "Format of the header value with the placeholders <tt>$CLIENT_ID$</tt> and <tt>$CLIENT_SECRET$</tt>, "
            + "e.g. <tt>$CLIENT_ID$:$CLIENT_SECRET$</tt>. Without a format, the whole header value is both the client ID and the secret.",
        displayName = "Client Secret Format",
        optional = true
    )
    @Getter
    private String clientSecretFormat;

    /**
     * When true, the text after the prefix is Base64-decoded before the format splits it, as HTTP
     * Basic requires.
     */
    @BooleanProperty(
        description = "If enabled, the header value following the prefix is Base64 decoded before the format is applied.",
        displayName = "Base64 Encoded",
        defaultValue = "false",
        optional = true
    )
    @Getter
    private boolean base64EncodeClientSecretValue;
}
