/*
 * Configures an identity propagator that, per its description, returns a target URI based on the
 * initial forward location. It combines three pluggable parts: a resolver that yields the URI, an
 * optional condition deciding whether propagation applies, and a required strategy for writing the
 * URI into the HTTP response. Lombok supplies a builder and both constructors.
 */
package com.taldezo.iam.authentication.application.configuration.idpropagation;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.application.configuration.selection.condition.AlwaysTrueConditionConfig;
import com.taldezo.iam.login.api.application.configuration.location.propagate.URIPropagationConfig;
import com.taldezo.iam.login.application.configuration.location.propagate.TargetURIResolverConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Target URI ID Propagator",
        description = "Returns a target URI for identity propagation based on the initial forward location.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TargetURIIdentityPropagatorConfig implements IdentityPropagationConfig {

    @PluginProperty(
            displayName = "Target URI Resolver",
            description = "Resolves the target URI to be propagated during identity propagation.",
            optional = false)
    private TargetURIResolverConfig targetURIResolver;

    /**
     * The declared default is AlwaysTrueConditionConfig, but the field has no initialiser, so a
     * bare no-args or builder instance holds null here.
     */
    @PluginProperty(
            description =
                    "Defines the condition under which the users identity is propagated using the configured identity propagation.",
            defaultValue = AlwaysTrueConditionConfig.class,
            optional = true)
    private FlowConditionConfig condition;

    @PluginProperty(description = "Defines how the target URI is propagated within the HTTP response.", optional = false)
    private URIPropagationConfig propagation;

    /**
     * Returns the raw field with no default substitution, so callers may see null.
     */
    public FlowConditionConfig getCondition() {
        return condition;
    }
}
