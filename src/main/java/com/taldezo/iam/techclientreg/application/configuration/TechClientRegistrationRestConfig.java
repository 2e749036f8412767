/*
 * Top-level plugin settings for technical client registration, holding the one default flow
 * configuration, with Lombok supplying getter, builder and both constructors.
 */
package com.taldezo.iam.techclientreg.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Technical Client Registration Settings",
        description = "Configuration of technical client registration flows.")
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
public final class TechClientRegistrationRestConfig {

    /**
     * Declared non-optional, and it nests a full TechClientRegFlowConfig with its steps and
     * processors.
     */
    @PluginProperty(optional = false, description = "The default technical client registration flow.")
    private TechClientRegFlowConfig defaultFlow;
}
