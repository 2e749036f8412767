package com.taldezo.iam.core.misc.impl.saml2;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.sun.identity.configuration.FedLibSystemProperties;
import com.sun.identity.shared.configuration.ISystemProperties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URL;
import java.util.Collection;
import java.util.Optional;
import java.util.Properties;

/**
 * Chooses one system-properties provider at construction and forwards every call to it unchanged.
 */
public class DynamicSaml2SystemProperties implements ISystemProperties {

    private static final String LOGINAPP_ADAPTER = "com.taldezo.iam.saml2.infrastructure.plugin.LoginappSystemPropertiesAdapter";
    private static final String ADMINAPP_CLASS = "com.taldezo.iam.admin.application.configuration.Adminapp";
    private static final ELogger LOG = ELoggerFactory.getLogger(DynamicSaml2SystemProperties.class);

    private final ISystemProperties instance;

    public DynamicSaml2SystemProperties() {
        // The Loginapp adapter is used when it can be loaded outside the Adminapp; otherwise
        // FedLibSystemProperties is the fallback.
        instance = getLoginappSystemProperties().orElseGet(FedLibSystemProperties::new);
        LOG.debug("Using " + instance.getClass().getName() + " as system properties provider.");
    }

    private boolean isAdminapp() {
        // All modules share one class path, so the Adminapp's classes are present in the Loginapp
        // too: the library in a server that deploys the Loginapp uses the Loginapp adapter.
        if (System.getProperty("iam.modules", "").contains("loginapp")) {
            return false;
        }
        try {
            // Only the presence of this class on the classpath is tested; loading it also runs its
            // static initialisation.
            Class.forName(ADMINAPP_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Any failure, including a missing no-arg constructor, a throwing constructor or a class that
     * is not an ISystemProperties, falls back to the default provider.
     */
    @SuppressFBWarnings("REC_CATCH_EXCEPTION")
    private Optional<ISystemProperties> getLoginappSystemProperties() {
        if (isAdminapp()) {
            // the Loginapp adapter is not used in the Adminapp
            return Optional.empty();
        }
        try {
            // we need to dynamically create the instance because if loginapp is not there, the class can't be found,
            // which will result in a ClassNotFoundException
            return Optional.of((ISystemProperties) Class.forName(LOGINAPP_ADAPTER).getConstructor().newInstance());
        } catch (Exception e) {
            // Loginapp isn't available
            return Optional.empty();
        }
    }

    @Override
    public String get(String key) {
        return instance.get(key);
    }

    @Override
    public String getOrDefault(String key, String defaultValue) {
        return instance.getOrDefault(key, defaultValue);
    }

    @Override
    public Collection<String> getServerList() throws Exception {
        return instance.getServerList();
    }

    @Override
    public Collection<String> getServiceAllURLs(String serviceName) throws Exception {
        return instance.getServiceAllURLs(serviceName);
    }

    @Override
    public URL getServiceURL(String serviceName, String protocol, String hostname, int port, String uri) throws Exception {
        return instance.getServiceURL(serviceName, protocol, hostname, port, uri);
    }

    @Override
    public void initializeProperties(Properties properties) {
        instance.initializeProperties(properties);
    }

    @Override
    public void initializeProperties(String propertyName, String propertyValue) {
        instance.initializeProperties(propertyName, propertyValue);
    }
}
