package com.taldezo.iam.saml2.infrastructure.plugin.configuration;

/**
 * Loads nothing: initialize() only sets the initialized flag, and the map stays empty.
 */
public class GenericConfiguration extends InitializableConfiguration {

    public GenericConfiguration(String componentName) {
        super(componentName);
    }

    @Override
    protected void initializeConfiguration() { //NOSONAR
        // should stay empty in all cases
    }
}
