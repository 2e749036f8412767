/*
 * Configuration plugin for one remote value that ends up in the authentee's context data. It
 * stores the target key, an optional flag and a chain of string transformer configs, while the
 * superclass keeps the resource selector. resource() combines these into a new
 * OAuth2RemoteContextDataResourceLogic. A transformation processor is built from the transformer
 * configs only when at least one is configured. The builder constructor normalizes the transformer
 * list so that later steps can test it for emptiness.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.common.api.application.configuration.location.transform.StringTransformerConfig;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2RemoteContextDataResourceLogic;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2RemoteResource;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2ResourceSelector;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toUnmodifiableList;

@Plugin(displayName = OAuth2RemoteContextDataResource.OAUTH2_REMOTE_CONTEXT_DATA_RESOURCE_DISPLAY_NAME,
        description = "Extracts a single value from a remote resource. The value will finally be available in the "
        + "authentee's context data.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@NoArgsConstructor
public final class OAuth2RemoteContextDataResource extends AbstractOAuth2RemoteResourceConfig {

    public static final String OAUTH2_REMOTE_CONTEXT_DATA_RESOURCE_DISPLAY_NAME = "OAuth 2.0 Remote Context Data Resource";
    public static final String LOCAL_CONTEXT_DATA_KEY_DISPLAY_NAME = "Local Context Data Key";

    @StringProperty(displayName = LOCAL_CONTEXT_DATA_KEY_DISPLAY_NAME,
            description = "The key used to store this data item in the authentee's context data.",
            optional = false)
    private String localContextDataKey;

    /**
     * The primitive field is false when the builder leaves it out, which matches the declared
     * default.
     */
    @BooleanProperty(description = "If set to false, the resource must be present. In case the resource cannot be "
                                    + "obtained, authentication fails. <br/> If set to true, the authentee's context "
                                    + "data field is only set in case the resource is present. In case the resource "
                                    + "cannot be obtained, the context data field will not be added to the authentee.",
                     optional = true,
                     defaultValue = "false")
    private boolean optional;

    @PluginListProperty(description = "If the selected resource is a string value, a chain of string transformers "
                                    + "may be specified to transform the selected resource."
                                    + "<br/>Note: If the resource is not a string, but a list of string transformers "
                                    + "is configured, authentication fails.",
                        optional = true,
                        minElements = 1)
    private List<StringTransformerConfig> stringTransformers;

    /**
     * Lombok's builder calls this constructor; the superclass takes the selector and this class
     * keeps the rest.
     */
    @Builder
    public OAuth2RemoteContextDataResource(final OAuth2ResourceSelector resourceSelector,
                                           final String localContextDataKey,
                                           final boolean optional,
                                           final List<StringTransformerConfig> stringTransformers) {
        super(resourceSelector);
        this.localContextDataKey = localContextDataKey;
        this.optional = optional;
        // Null becomes an empty list, and any other list is copied into an unmodifiable one, so
        // later changes to the caller's list do not reach this config; toUnmodifiableList rejects
        // null elements with a NullPointerException.
        this.stringTransformers = stringTransformers == null
                ? Collections.emptyList()
                : stringTransformers.stream().collect(toUnmodifiableList());
    }

    @Override
    public OAuth2RemoteResource resource() {

        // Built anew on each call from the current fields and from the selector read back through
        // the superclass getter.
        return new OAuth2RemoteContextDataResourceLogic(localContextDataKey,
                                                        optional,
                                                        this.getResourceSelector(),
                                                        stringTransformationProcessor());
    }

    /**
     * Returns empty when nothing is configured, rather than a processor over an empty list.
     */
    private Optional<TransformationProcessor<String>> stringTransformationProcessor() {
        if (stringTransformers.isEmpty()) {
            return Optional.empty();
        }

        // Each config is mapped to its logic in list order, for example configs [A, B] give the
        // processor [A.getLogic(), B.getLogic()]; getLogic runs on every call, not once at
        // construction.
        return Optional.of(new TransformationProcessor<>(
               stringTransformers.stream().map(StringTransformerConfig::getLogic).collect(toList())));
    }

}
