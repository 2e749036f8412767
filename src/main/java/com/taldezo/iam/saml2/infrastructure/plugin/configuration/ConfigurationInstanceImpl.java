/*
 * Adapts a per-component configuration object to the federation library's configuration-instance
 * interface. init picks that object by matching the component name against four registered
 * configurations, and falls back to a generic one for any other name. The read methods first
 * initialize the object if it is not yet initialized, then read its config map. Set-valued entries
 * are returned as the top-level configuration, and map-valued entries are returned per named
 * configuration. init must run before every other method, because each of them dereferences the
 * selected configuration.
 */
package com.taldezo.iam.saml2.infrastructure.plugin.configuration;

import com.taldezo.iam.openfedlib.saml2.configuration.RefreshableConfigurationInstance;
import com.sun.identity.plugin.configuration.ConfigurationException;
import com.sun.identity.plugin.configuration.ConfigurationListener;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ConfigurationInstanceImpl implements RefreshableConfigurationInstance {

    /**
     * Set by init. Enum constants are created once, so every instance initialized with the same
     * known component name shares one configuration object. An unknown name gets a new
     * GenericConfiguration on each init.
     */
    private InitializableConfiguration configuration;

    @Override
    public void init(String initComponentName, Object session) {
        Objects.requireNonNull(initComponentName, "Component name must not be null");
        // The session argument is not used; only the component name decides which configuration is
        // chosen.
        this.configuration = KnownConfigurations.getConfigurationByComponentName(initComponentName);
    }

    @Override
    public void refreshConfig() throws ConfigurationException {
        this.configuration.refreshConfig();
    }

    @Override
    public Set<String> getAllConfigurationNames(String realm) throws ConfigurationException {
        checkInit();
        Set<String> configKeys = this.configuration.getConfigMap().keySet();
        // An empty key set is reported as null, not as an empty set, so callers must check for
        // null.
        if (configKeys.isEmpty()) {
            return null;
        }
        return configKeys;
    }

    @Override
    public Map<String, Set<String>> getConfiguration(@Nullable String realm, @Nullable String configName)
                throws ConfigurationException {
        checkInit();
        Map<String, Object> configMap = this.configuration.getConfigMap();
        // With no configName, only Set-valued entries are returned, such as PLATFORM's server and
        // site lists. Map-valued entries, such as LIBCOT's per-COT items, are left out. The realm
        // is ignored in both branches.
        if (configName == null) {
            return configMap.entrySet().stream()
                            .filter(e -> e.getValue() instanceof Set)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> (Set<String>) e.getValue()));
        }
        // For example, LIBCOT with configName "cot1" returns that COT's attribute map. An unknown
        // name, or a value that is not a map, yields an empty map instead of null.
        return (configMap.get(configName) instanceof Map) ? (Map<String, Set<String>>) configMap.get(configName) : Collections.emptyMap();
    }

    @Override
    public String addListener(ConfigurationListener listener) {
        return this.configuration.addListener(listener);
    }

    private void checkInit() throws ConfigurationException {
        // The first read triggers initialize; later reads reuse the existing map for as long as
        // isInitialized reports true.
        if (!this.configuration.isInitialized()) {
            this.configuration.initialize();
        }
    }

    private enum KnownConfigurations {
        SAML2(new FlowSaml2Configuration()),
        LIBCOT(new FlowCircleOfTrustConfiguration()),
        PLATFORM(new FlowPlatformConfiguration()),
        SAML1(new FlowSaml1Configuration());

        private final InitializableConfiguration configuration;

        KnownConfigurations(InitializableConfiguration configuration) {
            this.configuration = configuration;
        }

        public static InitializableConfiguration getConfigurationByComponentName(String componentName) {
            // Matching uses each configuration's own getComponentName value, not the enum
            // constant's name.
            return Stream.of(values())
                    .map(KnownConfigurations::getConfiguration)
                    .filter(c -> c.getComponentName().equals(componentName))
                    .findAny()
                    .orElse(new GenericConfiguration(componentName));
        }

        @SuppressFBWarnings(justification = "generated code")
        public InitializableConfiguration getConfiguration() {
            return this.configuration;
        }
    }

}
