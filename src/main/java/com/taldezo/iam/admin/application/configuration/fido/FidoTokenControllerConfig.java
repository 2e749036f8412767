/*
 * Holds the settings of a plugin that manages a user's FIDO credentials: the repository where FIDO
 * data is loaded and stored, two flags that govern whether FIDO may be chosen as the active or the
 * next authentication method, and an ordered list of AAGUID-to-description mappings. Lombok
 * generates the getters, the builder and both constructors, and makes the fields private. The two
 * TokenController methods both derive their result from the same constant, so the controller id
 * and the authentication method id always match.
 */
package com.taldezo.iam.admin.application.configuration.fido;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.factor.application.configuration.fido.FidoAaguidMappingsConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoRepositoryConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.util.List;

import static lombok.AccessLevel.PRIVATE;

@Plugin(displayName = "FIDO Token Controller", description = "Plugin to manage a user's FIDO credentials.")
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = "Basic Settings")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = PRIVATE)
@Getter
public final class FidoTokenControllerConfig implements TokenController {

    // Single source for both identifiers returned below; changing it changes the controller id and
    // the authentication method id together.
    @TokenControllerId
    public static final String ID = "FIDO";

    @PluginProperty(optional = false,
                    description = "Configures the repository to load / store FIDO data.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    FidoRepositoryConfig repository;

    // The "true" default exists only in the annotation; a no-args or builder instance without this
    // set starts with the Java default false.
    @BooleanProperty(optional = true,
            defaultValue = "true",
            description = "Disable to prevent FIDO from being selected as the active authentication method.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    boolean selectableAsActiveAuthMethod;

    @BooleanProperty(optional = true,
            defaultValue = "true",
            description = "Disable to prevent FIDO from being selected as the next authentication method for token migration.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    boolean selectableAsNextAuthMethod;

    // The builder's addAuthenticatorMetadata appends one entry per call in call order, which
    // matters because, per the description, the last entry wins when two share an AAGUID.
    @PluginListProperty(optional = true,
            displayName = "FIDO AAGUID Mappings",
            description = "List of recognized FIDO authenticators. "
            + "Maps a unique ID provided by a FIDO authenticator (AAGUID) to a descriptive string displayed in the FIDO token controller "
            + "(Adminapp, Adminapp REST API). "
            + "<p>The order is important since in case multiple FIDO authenticators are defined with the same AAGUID, only the last entry "
            + "in the list will be considered. This allows to override default information provided by the plugin' FIDO Default AAGUID Mappings'"
            + " when configured in the list.</p>"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @Singular("addAuthenticatorMetadata")
    List<FidoAaguidMappingsConfig> aaguidMappings;

    // Wraps the same ID through authMethodId, so a token controller registered as "FIDO" reports
    // the authentication method "FIDO".
    @Override
    public AuthenticationMethods.AuthenticationMethodId getConfiguredId() { return AuthenticationMethods.AuthenticationMethodId.authMethodId(ID); }

    @Override
    public String getTokenControllerId() { return ID; }
}
