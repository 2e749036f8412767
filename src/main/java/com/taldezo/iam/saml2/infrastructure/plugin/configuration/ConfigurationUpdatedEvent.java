/*
 * Describes a modification to one component's configuration as a library configuration event. The
 * configuration name and the root realm are fixed; only the component name differs from one
 * instance to another.
 */
package com.taldezo.iam.saml2.infrastructure.plugin.configuration;

import com.sun.identity.plugin.configuration.ConfigurationActionEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public final class ConfigurationUpdatedEvent implements ConfigurationActionEvent {

    private final String componentName;

    @Override
    public int getType() {
        // MODIFIED is a type constant that comes from the ConfigurationActionEvent interface.
        return MODIFIED;
    }

    @Override
    public String getConfigurationName() {
        return "IAM Configuration";
    }

    @Override
    public String getComponentName() {
        return this.componentName;
    }

    @Override
    public String getRealm() {
        return "/";
    }

    @SuppressFBWarnings(justification = "generated code")
    public ConfigurationUpdatedEvent(String componentName) {
        this.componentName = componentName;
    }
}
