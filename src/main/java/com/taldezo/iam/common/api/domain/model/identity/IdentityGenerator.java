package com.taldezo.iam.common.api.domain.model.identity;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.application.configuration.identity.IdentityGeneratorConfig;

/**
 * Runtime logic bound to IdentityGeneratorConfig through the LogicForConfig annotation.
 */
@LogicForConfig(IdentityGeneratorConfig.class)
public interface IdentityGenerator {

    /**
     * Generates a new identity.
     *
     * @return the generated identity
     */
    String generateIdentity();

}
