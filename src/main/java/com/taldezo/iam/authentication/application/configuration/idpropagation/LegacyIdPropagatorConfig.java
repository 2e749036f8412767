/*
 * Holds the settings for running a RestIdentityPropagator plugin: a condition, the role, username
 * and context-data providers, and an optional password key. Lombok generates getters, a builder
 * and both constructors. Only the builder turns unset provider lists into empty lists. The
 * password key can be read only through getPasswordAttributeName, which turns blank input into an
 * empty Optional.
 */
package com.taldezo.iam.authentication.application.configuration.idpropagation;

import com.taldezo.iam.core.misc.sso.RestIdentityPropagator;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.application.configuration.selection.condition.AlwaysTrueConditionConfig;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.lang3.StringUtils;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(
    displayName = "Legacy ID Propagation Adapter",
    description = "<p>Adapter for a legacy Identity Propagator plugin.</p>"
    + "<p>The set of identity propagators that can be configured is limited "
    + "to those that don't redirect the response and don't require the HTTP request.</p>"
    + "<p>The roles made available to the identity propagator are those obtained by "
    + "the Role Provider plugins configured here. Thus, if no Role Providers are configured, "
    + "the identity propagator will not get any roles, not even the user's roles from the DB.</p>")
@Getter
public class LegacyIdPropagatorConfig implements IdentityPropagationConfig {
    /**
     * This class does no null check of its own, despite optional = false, so an instance made in
     * code without the builder or annotations can still hold null here.
     */
    @PluginProperty(description = "The identity propagator plugin to be used.", optional = false)
    private RestIdentityPropagator identityPropagator;

    /**
     * The defaultValue in the annotation is only metadata; the field has no initializer, so a
     * builder or constructor that omits it leaves it null.
     */
    @PluginProperty(
        description = "Defines the condition under which the users identity is propagated using the configured identity propagation.",
        defaultValue = AlwaysTrueConditionConfig.class,
        optional = true)
    private FlowConditionConfig condition;

    /**
     * The builder adds elements in call order, so the list stays in the order the providers were
     * added.
     */
    @PluginListProperty(
        description = "Plugins to determine the roles to propagate. These are only application-specific roles, not the "
            + "Airlock Gateway (WAF) roles. If nothing is configured, no roles can be propagated.",
        optional = true
    )
    @Singular
    private List<RoleProviderConfig> roleProviders;

    /**
     * Order matters here because providers are consulted in list order, so the sequence of
     * usernameProvider(...) builder calls decides which provider wins.
     */
    @PluginListProperty(
        description = "Plugins to determine an alternative username to propagate. "
        + "This username is used as user ID for this identity propagation. The providers are asked to "
        + "provide an alternative username in configured order. "
        + "After the first username is supplied, subsequent providers are no longer invoked. "
        + "If nothing configured, or no provider supplies a username, the user ID "
        + "of the authenticated user is propagated."
        + "<p>Note that when possible these transformations should be configured in the target application instead. "
        + "However, if username transformations are configured both here and in the target application, then the "
        + "transformations defined in the target application will be ignored and the transformations "
        + "defined here will be applied directly to the technical user ID.</p>",
        optional = true
    )
    @PluginPropertyLicenseRestriction(moduleAffiliation = "SubIdentities")
    @Singular
    private List<UsernameProviderConfig> usernameProviders;

    /**
     * The builder keeps the order of contextDataProvider(...) calls, and that order decides which
     * of two overlapping providers' values survives.
     */
    @PluginListProperty(displayName = "Context-Data Providers",
        description = "Values provided by these value map providers " +
            "are added to the persistent context-data of the authentee that is created for the identity propagator. " +
            "They can then be referred to like normal context-data. " +
            "Providers may overwrite each others values. " +
            "The order of the list defines the runtime order and therefore influence the resulting data set.",
        optional = true)
    @Singular
    private List<ValueMapProviderConfig> contextDataProviders;

    /**
     * The raw value gets no getter, so callers cannot bypass the trimming and blank handling in
     * getPasswordAttributeName.
     */
    @StringProperty(suggestedValues = {"PASSWORD"},
        description = "<p>The optional key by which the password should be retrieved from password steps. </p>" +
            "<p>If no key is configured or no password was entered for this key, no password is propagated.</p>",
        optional = true)
    @Getter(AccessLevel.NONE)
    private String passwordAttributeKey;

    public Optional<String> getPasswordAttributeName() {
        // Null, empty and whitespace-only keys all become Optional.empty(), so "  " means no
        // password is propagated. Surrounding blanks are removed, so " PASSWORD " becomes
        // "PASSWORD".
        return Optional.ofNullable(StringUtils.trimToNull(passwordAttributeKey));
    }
}
