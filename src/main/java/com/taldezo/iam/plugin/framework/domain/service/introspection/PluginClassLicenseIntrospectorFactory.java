/*
 * Builds a license introspector for a plugin class identified by its name.
 */
package com.taldezo.iam.plugin.framework.domain.service.introspection;

import com.taldezo.iam.plugin.api.exception.InitializeException;

public interface PluginClassLicenseIntrospectorFactory {
    PluginClassLicenseIntrospector create(String pluginClassName) throws InitializeException;
}
