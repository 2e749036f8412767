/*
 * Supplies a string produced by the injected identity generator. Nothing is cached, so each call
 * asks the generator again.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.identity.IdentityGenerator;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.IdentityValueProviderConfig;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import lombok.NonNull;

@LogicForConfig(IdentityValueProviderConfig.class)
public class IdentityValueProvider implements ValueProvider<String> {

    @NonNull
    private final IdentityGenerator identityGenerator;

    @Inject
    public IdentityValueProvider(
            @Nonnull final IdentityGenerator identityGenerator
    ) {
        this.identityGenerator = identityGenerator;
    }

    @Override
    public String getValue() {
        // The format and uniqueness of the value are decided entirely by the generator.
        return identityGenerator.generateIdentity();
    }
}
