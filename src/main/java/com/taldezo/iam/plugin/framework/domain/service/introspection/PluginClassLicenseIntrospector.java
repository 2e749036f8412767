package com.taldezo.iam.plugin.framework.domain.service.introspection;

import java.util.Map;
import java.util.Set;

/**
 * Reads license module affiliations from a plugin class and its fields.
 */
public interface PluginClassLicenseIntrospector {

    /**
     * Collect the names of all module affiliations declared in the module's PluginClass.
     * 
     * @return the set of declared module affiliations, as strings
     */
    Set<String> pluginLicenseModuleAffiliations();

    /**
     * @return a map with the names of the properties mapped to their affiliated (license) modules
     */
    Map<String, String[]> propertyLicenseModuleAffiliations();
}
