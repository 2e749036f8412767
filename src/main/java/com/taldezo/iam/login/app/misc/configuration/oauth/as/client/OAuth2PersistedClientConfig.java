/*
 * Declares the configuration plugin for OAuth 2.0 and OpenID Connect clients kept in a database,
 * where Dynamic Client Registration can add them. It carries the repository the clients live in
 * and one switch on how an empty registered scope list is read. Settings are split into a basic
 * group, shown open, and an advanced group. Lombok supplies private fields, getters, a builder and
 * both constructors.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as.client;

import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.techclient.application.configuration.TechClientRepositoryConfig;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Plugin(displayName = "OAuth 2.0 Persisted Clients",
        description = "Persisted OAuth 2.0 / OpenID Connect Clients." +
                      "<br>These clients are stored in the database and can be inserted using Dynamic Client Registration.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"},
        openGroups = "Basic Settings")
public class OAuth2PersistedClientConfig {


    // Required, so a configuration without a repository is rejected; it is the only setting in the
    // basic group.
    @PluginProperty(
                    displayName = "OAuth 2.0 Client Repository",
                    description = "Configures the repository to store OAuth 2.0 clients.",
                    optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    TechClientRepositoryConfig clientRepository;

    // Defaults to true, so a client registered with no scopes, or whose requested scopes were all
    // filtered out, may ask for any scope. Set to false, such a client is allowed no scope at all.
    @BooleanProperty(description = "<p>Determines how to interpret a persisted client with an empty list of registered scopes.\n" +
                                   "This happens when a client is being registered without sending any scopes or by filtering the " +
                                   "requested scopes.</p>\n" +
                                   "<p>If this option is enabled, a persisted client whose registered scopes are empty will be " +
                                   "interpreted as\n" +
                                   "having an undefined list of allowed scopes meaning that all scopes may be requested.\n" +
                                   "Otherwise, a persisted client whose registered scopes are empty will be interpreted as having " +
                                   "an empty list of allowed scopes\n" +
                                   "i.e. no scope is allowed.</p>",
                     optional = true,
                     defaultValue = "true")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    boolean emptyScopeAttributeInterpretedAsAllScopesAllowed;


}
