/*
 * Plugin configuration that produces a credential extractor holding a fixed username and password,
 * described as meant for testing. Lombok generates the builder and both constructors, and
 * newExtractor hands the two stored fields to a new StaticUsernamePasswordExtractor, ignoring the
 * gateway config it receives.
 */
package com.taldezo.iam.login.app.misc.configuration.oneshot.impl;

import com.taldezo.iam.common.infrastructure.credential.CredentialExtractor;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig;
import com.taldezo.iam.login.app.misc.oneshot.impl.StaticUsernamePasswordExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Static Username Password Extractor",
        description = "This plugin provides a username/password credential for testing purposes.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StaticUsernamePasswordExtractorConfig implements OneShotTargetApplicationConfig.CredentialExtractorFactory {

    /**
     * defaultValue is an annotation attribute, not a field initializer, so an instance made with
     * the builder or no-arg constructor starts with a null username.
     */
    @StringProperty(description = "The username for the test.", optional = true, defaultValue = "test")
    private String username;

    /**
     * No default is declared here, so an unset password reaches the extractor as null.
     */
    @StringProperty(description = "The password for the test.", optional = true, isSensitive = true)
    private String password;


    @Override
    public CredentialExtractor newExtractor(AirlockGatewayConfig config) {
        return new StaticUsernamePasswordExtractor(username, password);
    }
}
