/*
 * Loads the named class through PluginLoader and wraps it in a new
 * PluginClassLicenseIntrospectorImpl on every call, passing on any InitializeException.
 */
package com.taldezo.iam.plugin.framework.domain.service.introspection;

import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;

public final class PluginClassLicenseIntrospectorFactoryImpl implements PluginClassLicenseIntrospectorFactory {

    @Override
    public PluginClassLicenseIntrospector create(String pluginClassName) throws InitializeException {
        return new PluginClassLicenseIntrospectorImpl(PluginLoader.loadClass(pluginClassName));
    }
}
