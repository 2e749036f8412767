/*
 * Exposes the compiled pattern and the replacement text from the regex URI transformer config as
 * unqualified Pattern and String bindings.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.login.application.configuration.location.transform.RegexURITransformerConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.regex.Pattern;

@ModuleForConfig(RegexURITransformerConfig.class)
public class RegexURITransformerModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Exposed
    Pattern providePattern(RegexURITransformerConfig config) {
        return config.getPattern();
    }

    @Provides
    @Exposed
    String provideReplacement(RegexURITransformerConfig config) {
        // This is bound as a plain String, so it is the value that any unannotated String
        // injection able to see it receives.
        return config.getReplacement();
    }
}
