/*
 * Holds the settings for pushed authorization requests: how long a generated request URI stays
 * valid, which repository stores the pushed requests, and whether authorization requests that skip
 * PAR are refused. The lifetime and the flag are private fields read through hand-written
 * accessors, so callers get the lifetime as a Duration and the flag through isParRequired; only
 * the repository has a Lombok getter.
 */
package com.taldezo.iam.oauth2.application.configuration.par;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.time.Duration;

import static lombok.AccessLevel.PRIVATE;

@Plugin(
        displayName = "OAuth 2.0 Pushed Authorization Requests",
        description = """
                <p>Configures <a href="https://datatracker.ietf.org/doc/html/rfc9126" target="_blank">OAuth 2.0 Pushed Authorization Requests (PAR)</a>.</p>
                <p>The endpoint is located at <tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/par</tt>.
                Clients must authenticate to call this endpoint. The PAR endpoint uses the same authentication method as configured for the token endpoint.</p>
                <p>To prevent attacks like swapping an obtained request_uri, clients should make use of PKCE, use a unique state parameter, or use the OIDC "nonce" parameter.
                </p>
                """
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@AllArgsConstructor
@Builder
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor
public class OAuth2ParConfig {

    /**
     * Stored as whole seconds. minValue 1 keeps a configured value positive, but an instance built
     * through the builder or the no-arguments constructor without this value holds 0, which
     * getRequestUriLifetime turns into a zero Duration.
     */
    @IntegerProperty(
            displayName = "Request URI Lifetime [s]",
            description = """
                    <p>The lifetime of the generated PAR request URI in seconds.<p>
                    <p>A general guidance for the validity time would be less than a minute.</p>
                    """,
            defaultValue = 30, // 30 seconds
            exampleValues = {5, 60},
            optional = true,
            minValue = 1)
    int requestUriLifetime;

    /**
     * Converts on every call, for example the default 30 becomes a 30-second Duration and 60
     * becomes one minute; the int field itself has no getter.
     */
    public Duration getRequestUriLifetime() {
        return Duration.ofSeconds(requestUriLifetime);
    }

    /**
     * Required nested config that holds the data source and tenant for the pushed requests.
     */
    @Getter
    @PluginProperty(
            displayName = "OAuth 2.0 PAR Repository",
            description = "OAuth 2.0 PAR repository configuration to store pushed authorization requests in the database.",
            optional = false
    )
    OAuth2ParRequestRepositoryConfig repository;

    @BooleanProperty(
            displayName = "Require PAR",
            description = """
                    If this flag is set, all authorization requests made to the authorization server must use PAR.
                    Non-PAR requests will lead to an <tt>invalid_request</tt> error.
                    """,
            optional = true,
            defaultValue = "false")
    boolean requirePar;

    /**
     * Hand-written rather than generated so that callers ask isParRequired instead of
     * isRequirePar.
     */
    public boolean isParRequired() {
        return requirePar;
    }
}
