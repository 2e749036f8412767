/*
 * Marker configuration with no settings for a value map provider that exposes every entry of the
 * generic strings session attribute, unlike the string provider, which reads a single key.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * It has no fields, so any two instances carry the same configuration.
 */
@Builder
@NoArgsConstructor
@Plugin(description =
            "A value map provider that provides the entire set of 'Generic Strings Session Attribute' entries." +
            "<br>Those attributes are a generic way to store custom string values in the session. " +
            "They are empty unless populated by custom code or by configuring a " +
            "\"SAML 2.0 Assertion String Attribute Importer\" on the SAML 2.0 service provider.")
public final class GenericSessionAttributeValueMapProviderConfig implements ValueMapProviderConfig {

}
