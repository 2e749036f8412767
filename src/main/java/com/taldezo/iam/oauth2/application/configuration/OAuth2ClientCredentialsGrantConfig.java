/*
 * Carries the settings of a client credentials grant whose access tokens are self-contained JWTs:
 * the token lifetime, optional iss and aud claims, a scope policy, an ordered list of
 * granted-scope processors and the required signature. The class holds no logic of its own. Lombok
 * supplies getters, a builder, and both a no-args and an all-args constructor. The property
 * annotations give the plugin framework each field's display text, example values and defaults,
 * and say whether the field may be omitted. Per those descriptions, requested scopes pass the
 * scope policy first and the processors second, and only scopes that every processor allows are
 * granted.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.oauth2.application.configuration.scopepolicy.ScopePolicyConfig;
import com.taldezo.iam.oauth2.application.configuration.signature.JwtAccessTokenPrivateKeySignature;
import com.taldezo.iam.oauth2.application.configuration.token.OAuth2TokenEndpointGrantedScopeProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;

/**
 * OAuth 2.0 Client Credentials Grant configuration.
 */
@Plugin(
        displayName = "OAuth 2.0 Client Credentials Grant",
        description = "<p>Configures an OAuth 2.0 Client Credentials Grant. Issued Access Token are self-contained JWTs.\n" +
                "Therefore, tokens will not be persisted and cannot be revoked.</p>\n" +
                "<p>The Client Credentials Grant uses the following endpoint:</p>\n" +
                "<ol>\n" +
                "<li><code>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/token</code> - The Token Endpoint</li>\n" +
                "</ol>"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2ClientCredentialsGrantConfig {

    /**
     * Lifetime in seconds of each issued access token: the default of 180 gives three-minute
     * tokens, and the example 3600 gives one hour. minValue and defaultValue live only in the
     * annotation, and nothing in this class checks them. An instance made with the builder or the
     * no-args constructor that never sets this field therefore holds the Java default of 0. Tokens
     * are not stored and cannot be revoked, so this value alone bounds how long an issued token
     * stays usable.
     */
    @IntegerProperty(
            displayName = "Access Token Validity [s]",
            description = "Time in seconds for which an Access Token is valid.\n" +
                    "<p><b>Security Warning:</b> a very long Access Token validity is not recommended.\n" +
                    "Clients can simply fetch a new access token by calling the endpoint again.</p>\n",
            minValue = 1,
            defaultValue = 180,
            exampleValues = {180, 3600},
            optional = true
    )
    private int accessTokenValidity;

    /**
     * The JWT 'iss' claim; if null (or empty) the claim is absent in the JWT.
     */
    @StringProperty(
            description = "The issuer claim (<code>iss</code>) to include in the Access Token. " +
                    "If left empty the claim will not be included.",
            optional = true,
            exampleValues = {
                    "https://example.org/auth/rest/oauth2/authorization-servers/as-identifier",
                    "custom-issuer"
            }
    )
    private String issuer;

    /**
     * The JWT 'aud' claim; if there is one element, the claim is a string, for multiple elements an array. If empty
     * the claim is absent in the JWT.
     */
    @StringListProperty(
            description = "<p>The audience claim (<code>aud</code>) to include in the Access Token. " +
                    "If left empty the claim will not be included.</p>\n" +
                    "<p>If there is one audience, the claim is written as a string, for multiple values as an array.</p>",
            optional = true,
            exampleElements = {
                    "https://login.example/auth-login/",
                    "https://host1:443/path"
            }
    )
    private List<String> audience;

    /**
     * Kept as a compile-time constant because annotation attributes such as displayName must be
     * constant expressions. Being static, it is skipped by Lombok's getters, builder and all-args
     * constructor, so it adds no accessor, builder method or constructor parameter even though it
     * sits among the instance fields.
     */
    private static final String SCOPE_POLICY_DISPLAY_NAME = "Scope Policy";

    /**
     * Chooses one of the policies spelled out in the description. The policy decides whether an
     * empty scope request is denied, accepted, or replaced by the client's default scopes, and
     * whether requested scopes are replaced outright. For example, under Always Overwrite Scopes,
     * a request for scope a from a client whose default scopes are b and c proceeds as if b and c
     * had been requested. The default is named by the string EMPTY_SCOPES_ALLOWED rather than by a
     * reference to a ScopePolicyConfig constant, so the compiler does not tie the two together.
     */
    @EnumProperty(
            displayName = SCOPE_POLICY_DISPLAY_NAME,
            description = "<p>The scope policy defines how the requested scopes are validated and processed " +
                    "(before the scope processors are applied).</p>" +
                    "<p>Depending on the selected policy, the following rules apply:</p>" +
                    "<ul>" +
                    "<li><code>Scopes Mandatory</code>: " +
                    "It is mandatory for the client to request at least one scope, otherwise the request is denied. " +
                    "<ul>" +
                    "<li>For static clients for which 'Filter Requested Scopes' is enabled: " +
                    "the requested scopes are filtered against the client's allowed scopes and if the client has " +
                    "    no allowed scopes, this is treated as if the client has not requested any scopes at all.</li>" +
                    "<li>For static clients for which 'Filter Requested Scopes' is disabled: " +
                    "the requested scopes are not filtered (i.e. all scopes are allowed to be requested).</li>" +
                    "<li>For persisted clients, the allowed scopes to request are stored per client and it can " +
                    "be configured there what the effect of an empty list of allowed scopes is.</li>" +
                    "</ul>" +
                    "</li>" +
                    "<li><code>Empty Scopes Allowed</code>: " +
                    "It is optional for the client to request scopes.<br>" +
                    "If scopes are requested:<br>" +
                    "<ul>" +
                    "<li>For static clients for which 'Filter Requested Scopes' is enabled: " +
                    "the requested scopes are filtered against the client's allowed scopes and if the client has " +
                    "    no allowed scopes, this is treated as if the client has not requested any scopes at all.</li>" +
                    "<li>For static clients for which 'Filter Requested Scopes' is disabled: " +
                    "the requested scopes are not filtered (i.e. all scopes are allowed to be requested).</li>" +
                    "<li>For persisted clients, the allowed scopes to request are stored per client and it can " +
                    "be configured there what the effect of an empty list of allowed scopes is.</li>" +
                    "</ul>" +
                    "</li>" +
                    "<li><code>Always Overwrite Scopes</code>: " +
                    "The scopes requested by the client are ignored and replaced by the default scopes " +
                    "of the client. " +
                    "If the client has no default scopes, this is treated as if the client has not " +
                    "requested any scopes at all.<br>" +
                    "With this policy, the 'Filter Requested Scopes' flag of static clients is ignored." +
                    "</li>" +
                    "<li><code>Empty Scopes Overwritten</code>: " +
                    "When the client does not request any scopes, the request is treated as if " +
                    "the default scopes of this client were requested.<br>" +
                    "If scopes are requested:<br>" +
                    "<ul>" +
                    "<li>For static clients for which 'Filter Requested Scopes' is enabled: " +
                    "the requested scopes are filtered against the client's allowed scopes and if the client has " +
                    "    no allowed scopes, this is treated as if the client has not requested any scopes at all.</li>" +
                    "<li>For static clients for which 'Filter Requested Scopes' is disabled: " +
                    "the requested scopes are not filtered (i.e. all scopes are allowed to be requested).</li>" +
                    "<li>For persisted clients, the allowed scopes to request are stored per client and it can " +
                    "be configured there what the effect of an empty list of allowed scopes is.</li>" +
                    "</ul>" +
                    "</li>" +
                    "</ul>",
            defaultValue = "EMPTY_SCOPES_ALLOWED",
            optional = true
    )
    private ScopePolicyConfig scopePolicy;

    /**
     * List order is the order in which the processors run, and the outcome is what all of them
     * allow. If the policy grants a, b and c, the first processor allows a and b, and the next
     * allows b and c, then only b reaches the token. Leaving the property out means no further
     * filtering. A builder-made instance that never sets the list holds null rather than an empty
     * list, so readers must handle both.
     */
    @PluginListProperty(
            description = "<p>Allows to further restrict the granted scopes (after applying the scope policy) " +
                    "before issuing the tokens.</p>" +
                    "<p>The processors will be applied in the configured order and only scopes " +
                    "allowed by all processors may be granted.</p>" +
                    "<p>If not configured, all granted scopes are assigned to the access token.</p>" +
                    "<p><b>Notice:</b> the scope processors are applied after the configured Scope Policy and " +
                    "thus have no influence on whether the requested scopes are allowed.</p>",
            optional = true
    )
    private List<OAuth2TokenEndpointGrantedScopeProcessorConfig> grantedScopeProcessors;

    /**
     * The only property in this class marked optional = false. The access token is a signed JWT,
     * so a configuration without a signature cannot issue tokens.
     */
    @PluginProperty(
            description = "The signature of the Access Token.",
            optional = false
    )
    private JwtAccessTokenPrivateKeySignature signature;

    public Optional<String> getIssuer() {
        return Optional.ofNullable(issuer);
    }
}
