/*
 * Plugin configuration for a redirect target with three properties: a fallback target URI, a
 * required query-parameter extractor, and an ordered chain of URI transformer configurations. It
 * has no behaviour of its own. Getters expose the three values, and the private constants repeat
 * the field and display names as plain strings. Instances come from the builder, from the all-args
 * constructor, or from the forced no-args constructor, which leaves every field null.
 */
package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.flow.ui.application.configuration.LoginPageTargetConfig;
import com.taldezo.iam.flow.ui.application.configuration.RedirectTargetConfig;
import com.taldezo.iam.flow.ui.application.configuration.UriConfig;
import com.taldezo.iam.login.api.application.configuration.location.propagate.IdentityPropagatorURITransformerConfig;
import com.taldezo.iam.login.application.configuration.location.extract.QueryParameterURIValueExtractorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.util.List;

/**
 * Configures a parameter-based {@link RedirectTargetConfig} that is used by the UI to determine where to redirect after logging out.
 */
@Plugin(displayName = "Parameter-based Target URI", description = "Defines an URI to be redirected to after completing a flow. "
        + "Note that this plugin only works when used for a logout target of an authentication UI.")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class ParameterBasedTargetUriConfig implements RedirectTargetConfig {

    /**
     * Optional property whose declared default is LoginPageTargetConfig; after the no-args
     * constructor it starts as null.
     */
    @Getter
    @PluginProperty(displayName = "Default Target URI",
            description = "The URI to be redirected to (after applying the URI Transformers). "
                    + "Must result in a valid URI that is absolute or relative to the host.",
            defaultValue = LoginPageTargetConfig.class,
            optional = true)
    private UriConfig defaultTargetUri;

    /**
     * Must stay equal to the field name defaultTargetUri, so renaming the field means updating
     * this string as well.
     */
    private static final String TARGET_URI_FIELD = "defaultTargetUri";

    /**
     * Repeats the displayName given in the annotation of defaultTargetUri, so keep both values
     * equal.
     */
    private static final String TARGET_URI_DISPLAY_NAME = "Default Target URI";

    /**
     * The only property in this class marked non-optional.
     */
    @Getter
    @PluginProperty(displayName = "Query Parameter URI Extractor",
            description = "Uses the value of a query parameter retrieved by the Loginapp UI upon invocation of "
                    + "<tt>/&lt;loginapp-uri&gt;/ui/app/auth/logout</tt> to determine the target URI. "
                    + "Falls back to the Default Target URI if no valid target URI can be inferred.",
            optional = false)
    private QueryParameterURIValueExtractorConfig queryParameterUriExtractor;

    @Getter
    @Singular
    @PluginListProperty(displayName = "URI Transformers",
            description = "The chain of URI transformers to transform the chosen target URI. "
                    + "The transformers are applied in the configured order. "
                    + "If any transformer produces a 'veto', the untransformed target URI is used.",
            minElements = 1,
            optional = true)
    private List<IdentityPropagatorURITransformerConfig> uriTransformers;

    /**
     * Repeats the displayName of the uriTransformers annotation.
     */
    private static final String URI_TRANSFORMERS_DISPLAY_NAME = "URI Transformers";
}
