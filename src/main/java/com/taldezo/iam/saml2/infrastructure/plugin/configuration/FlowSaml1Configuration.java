/*
 * Configuration component named SAML1 whose initialization puts two keys, each mapped to an empty
 * mutable set, into the inherited config map.
 */
package com.taldezo.iam.saml2.infrastructure.plugin.configuration;

import java.util.HashSet;

/**
 * Publishes the SAML 1 service settings that the federation library reads when it parses or
 * answers a SAML message: no sites and no partners, as there is no SAML 1 federation.
 */
public final class FlowSaml1Configuration extends InitializableConfiguration {

    /**
     * Creates a configuration with component name {@code SAML1}.
     */
    public FlowSaml1Configuration() {
        super("SAML1");
    }

    @Override
    protected void initializeConfiguration() {
        // Both keys are present with empty sets rather than left absent, so readers of these names
        // find a value that holds no sites or partners.
        getConfigMap().put("iplanet-am-saml-siteid-issuername-list", new HashSet<>());
        getConfigMap().put("iplanet-am-saml-partner-urls", new HashSet<>());
    }
}
