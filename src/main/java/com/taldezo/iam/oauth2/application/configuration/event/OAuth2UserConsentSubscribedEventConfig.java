/*
 * Holds one subscriber's filter settings for the OAuth 2.0 consent-processed event. These are
 * optional regex patterns for the authorization server ID and client ID, regex lists for the
 * accepted, denied and always-granted scope sets, and one boolean per scope set deciding whether
 * an empty set still lets the event through. Lombok adds a no-args constructor, an all-args
 * constructor and a builder, and keeps every field private. The getters expose the single patterns
 * as Optional and the pattern lists as the stored list objects; the shown code only holds values
 * and performs no matching.
 */
package com.taldezo.iam.oauth2.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.LoginappUserSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

/**
 * The description is the user-facing rule set, so it must stay consistent with the field
 * descriptions below: all configured filters are combined with AND, and each list pattern must
 * match at least one scope. Use Case 3 traced: with denied scopes pattern ^$ and an event whose
 * denied set is empty, the property has no impact and the event passes; with denied scopes
 * {email}, ^$ matches no scope and the event is dropped.
 */
@Plugin(
        displayName = "OAuth 2.0 User Consent Processed",
        description = """
                        Event that is published in case an OAuth 2.0 Consent is granted or denied.
                        This can happen in the following two scenarios:
                        <ol>
                        <li><strong>Login:</strong> Initiated by an "OAuth 2.0 Consent Step", the user can either (depending on the configuration) explicitly grant consent directly in the
                        flow (Local Consent), or grant consent on another system by being redirected (Remote Consent), or grant consent implicitly without interaction (No Consent).
                        The event is published for any of these consent types. The event is not published in case the user denies access, leading to a flow termination or in case the scopes have
                        been granted/declined previously (only if persistent consents are configured).</li>
                        <li><strong>Self-Service:</strong> In case the scopes accepted and denied during login are persisted on the IAM (depends on the configuration),
                        users can accept or deny them later in a protected self-service flow. The event is not published, in case the user deletes a consent.</li>
                        </ol>
                        The following information can be used under the corresponding key when consuming the event:
                        <ul>
                        <li><code>event.data.oauth2.authorizationServerId</code> Identifier of the OAuth 2.0 Authorization Server which has been involved when granting the consent.</li>
                        <li><code>event.data.oauth2.clientId</code> Identifier of the OAuth 2.0 Client which has been involved when granting the consent.</li>
                        <li><code>event.data.oauth2.acceptedScopes</code> The set of scopes which have been accepted by the user. May be empty.</li>
                        <li><code>event.data.oauth2.deniedScopes</code> The set of scopes which have been denied by the user. May be empty.</li>
                        <li><code>event.data.oauth2.alwaysGrantedScopes</code> The set of scopes which will always be granted. May be empty.
                        These scopes never require explicit consent of the user. They can be derived from the configuration of the OAuth 2.0
                        Client and Authorization Server and are added here for convenience.
                        Adding or removing always granted scopes from the configuration does not trigger events.</li>
                        </ul>
                        <p>In order to subscribe only to a subset of the published events of this type, multiple filtering properties can be configured.
                        <strong>Note:</strong>If several of these properties are configured, all conditions must be met.</p>
                        <p><strong>Use Case 1</strong>: You want to handle all events of this type.</br>
                        Use the default configuration.
                        </p>
                        <p><strong>Use Case 2</strong>: You want to handle events of this type, which have at least both of the accepted scopes
                        <code>email_verified</code> and <code>profile</code></br>
                        Required values for Accepted Scopes Patterns: <code>email_verified</code> and <code>profile</code></br>
                        Handle Empty Accepted Scopes: <code>false</code></p>
                        <p><strong>Use Case 3</strong>: You only want to handle events of this type which have no denied scopes.</br>
                        Required values for Denied Scopes Patterns: <code>^$</code></br>
                        Handle Empty Denied Scopes: <code>true</code></p>
                        <p><strong>Use Case 4</strong>: You only want to handle events of this type if the consent has been given remotely.</br>
                        The consent type (Local Consent, Remote Consent, No Consent) is determined by the configuration of the OAuth 2.0
                        Authorization Server and the OAuth 2.0 Client. Therefore, you can use their IDs for filtering.
                        <p><strong>Use Case 5</strong>: You only want to handle events of this type if the consent has been given during
                        login and not as a self-service.</br>
                        Use a "Filtered Flow Event" and filter for the corresponding flow type.
                        </p>
                        """
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
public final class OAuth2UserConsentSubscribedEventConfig implements LoginappUserSubscribedEventConfig {

    // A null value means no pattern is configured, so the authorization server ID is ignored when
    // filtering; callers see that case as an empty Optional from the getter.
    @RegexProperty(
            displayName = "Authorization Server ID Pattern",
            description = "When configured, the event is only handled by the subscriber, if the OAuth 2.0 Authorization Server matches this pattern." +
                    "<p>Without a configured pattern (default), the value of the OAuth 2.0 Authorization Server is not considered for filtering the event.</p>",
            exampleValues = { "my-auth-server", "my-other-auth-server.*", ".*my-other-auth-server" },
            optional = true
    )
    private Pattern authorizationServerIdPattern;

    // Same contract as the authorization server pattern: null means unset, and the client ID then
    // plays no part in the decision.
    @RegexProperty(
            displayName = "Client ID Pattern",
            description = "When configured, the event is only handled by the subscriber, if the OAuth 2.0 Client ID matches this pattern." +
                    "<p>Without a configured pattern (default), the event is handled independent of the OAuth 2.0 Client ID.</p>",
            exampleValues = { "my-client", "my-client-.*", ".*frontend-app" },
            optional = true
    )
    private Pattern clientIdPattern;

    // Every pattern in the list must match some accepted scope. For example, with {profile,
    // email.*}, accepted scopes {profile, email_verified} pass, while {profile} alone fails
    // because email.* matches nothing.
    @RegexListProperty(
            description = "When configured, the event is only handled by the subscriber, if all configured patterns match at least one accepted OAuth 2.0 scope. " +
                    "<p>Without a configured pattern (default), the event is handled independent of the accepted scopes.</p>" +
                    "<p>If there are no accepted scopes, this property has no impact on the event filtering.</p>",
            exampleElements = {"profile", "email.*"},
            optional = true
    )
    private List<Pattern> acceptedScopesPatterns;

    // Works together with the accepted scopes patterns, which are skipped for an empty accepted
    // set. Setting this to false is the only way to drop such events, as in Use Case 2 of the
    // class description.
    @BooleanProperty(
            description = "When set to false, the event is not handled in case there are no accepted scopes. When set to true (default), " +
                    "this property has no impact on the event filtering.",
            optional = true,
            defaultValue = "true"
    )
    private boolean handleEmptyAcceptedScopes;

    // Same all-patterns-must-match rule as for accepted scopes, applied to the denied set; an
    // empty denied set bypasses these patterns.
    @RegexListProperty(
            description = "When configured, the event is only handled by the subscriber, if all configured patterns match at least one denied OAuth 2.0 scope. " +
                    "<p>Without a configured pattern (default), the event is handled independent of the denied scopes.</p>" +
                    "<p>If there are no denied scopes, this property has no impact on the event filtering.</p>",
            exampleElements = {"profile", "email.*"},
            optional = true
    )
    private List<Pattern> deniedScopesPatterns;

    // When false, events with an empty denied set are dropped, regardless of the denied scopes
    // patterns.
    @BooleanProperty(
            description = "When set to false, the event is not handled in case there are no denied scopes. When set to true (default), " +
                    "this property has no impact on the event filtering.",
            optional = true,
            defaultValue = "true"
    )
    private boolean handleEmptyDeniedScopes;

    // Applies the same rule to the always-granted set. That set comes from client and server
    // configuration rather than user choice, so these patterns select by configuration.
    @RegexListProperty(
            description = "When configured, the event is only handled by the subscriber, if all configured patterns match at least one always granted OAuth 2.0 scope. " +
                    "<p>Without a configured pattern (default), the event is handled independent of the always granted scopes.</p>" +
                    "<p>If there are no always granted scopes, this property has no impact on the event filtering.</p>",
            exampleElements = {"profile", "email.*"},
            optional = true
    )
    private List<Pattern> alwaysGrantedScopesPatterns;

    // When false, events whose always-granted set is empty are dropped.
    @BooleanProperty(
            description = "When set to false, the event is not handled in case there are no always granted scopes. When set to true (default), " +
                    "this property has no impact on the event filtering.",
            optional = true,
            defaultValue = "true"
    )
    private boolean handleEmptyAlwaysGrantedScopes;

    // Wraps the raw field so that an unconfigured pattern reads as absence rather than null.
    public Optional<Pattern> getAuthorizationServerIdPattern() {
        // ofNullable yields Optional.empty() when the field was never set, for example after the
        // no-args constructor.
        return Optional.ofNullable(authorizationServerIdPattern);
    }

    // Gives the client pattern the same Optional contract as the authorization server pattern.
    public Optional<Pattern> getClientIdPattern() {
        return Optional.ofNullable(clientIdPattern);
    }

    // Returns the stored list itself, so changes made by the caller to that list also change this
    // configuration.
    @NonNull
    public List<Pattern> getAcceptedScopesPatterns() {
        return acceptedScopesPatterns;
    }

    // Hands out the denied scopes list with the same direct-reference behaviour as the accepted
    // scopes getter.
    @NonNull
    public List<Pattern> getDeniedScopesPatterns() {
        return deniedScopesPatterns;
    }

    // Hands out the always-granted scopes list with the same direct-reference behaviour as the
    // other list getters.
    @NonNull
    public List<Pattern> getAlwaysGrantedScopesPatterns() {
        return alwaysGrantedScopesPatterns;
    }

    // Uses a should-prefixed name instead of a Lombok-style getter and returns the field exactly
    // as stored.
    public boolean shouldHandleEmptyAcceptedScopes() {
        // Lombok's no-args constructor and builder leave this field at its Java default unless it
        // is set explicitly.
        return handleEmptyAcceptedScopes;
    }

    // Hands back the denied-set flag exactly as stored, with no defaulting applied here.
    public boolean shouldHandleEmptyDeniedScopes() {
        return handleEmptyDeniedScopes;
    }

    // Returns the flag for an empty always-granted set, in line with the other two should-prefixed
    // accessors.
    public boolean shouldHandleEmptyAlwaysGrantedScopes() {
        return handleEmptyAlwaysGrantedScopes;
    }
}
