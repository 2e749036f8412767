/*
 * Keeps the single Adminapp configuration holder. getInstance creates it lazily, and initialize
 * registers the session idle timeout with Config and then sets up a ConfigActivator that loads the
 * plugin tree asynchronously, with this object as its root container, and reactivates on config
 * file changes. The activator calls activate with the configuration roots per context; only the
 * default context's Adminapp is kept, and the user trail log appenders are rebuilt from it.
 * deactivate unhooks the appenders and unloads that plugin tree. The licensed flag is separate
 * state set from outside.
 */
package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig;
import com.taldezo.iam.common.infrastructure.usertrail.UserTrailLogDatabaseAppender;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigurationRootContainer;
import com.taldezo.iam.core.misc.util.config.ActiveLicenseEnvironment;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.taldezo.iam.system.version.CurrentVersion;
import com.google.common.base.Suppliers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Provides access to the {@link Adminapp} configuration.
 *
 * @see Config
 */
@SuppressFBWarnings("NM_SAME_SIMPLE_NAME_AS_SUPERCLASS")
public final class Configuration implements ConfigurationRootContainer {
    private static final ELogger LOG = ELoggerFactory.getLogger(Configuration.class);

    /**
     * Created on the first getInstance call; getInstance is synchronized on the class, so
     * concurrent first calls still create one instance.
     */
    private static Configuration instance;
    /**
     * Guava's memoize builds the activator on the first get and returns that same instance
     * afterwards; DEFAULT_CONTEXT_ONLY fits setConfigurationRoots, which reads only the default
     * context.
     */
    private final Supplier<ConfigActivator> configActivator =
        Suppliers.memoize(() -> new ConfigActivator(Adminapp.ADMINAPP_CONFIG_IDENTIFIER,
            ConfigActivator.ContextHandling.DEFAULT_CONTEXT_ONLY,
            IamSystemProperties.getActivatedConfigsDirectory(), ActiveLicenseEnvironment.activeLicenseManager()));

    /**
     * False until setLicensed(true) is called, so isUnlicensed reports true by default.
     */
    private boolean licensed;

    /**
     * Null until the first activate call stores the default-context root.
     */
    private Adminapp adminapp;

    private Configuration() {
        // Runs only when the singleton is first created.
        Config.logAuditLoggerConfigFileHash();
    }

    public static synchronized Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    /**
     * Starts the Adminapp configuration.
     */
    public static void initialize() {
        // The lambda calls Adminapp.get() only when Config evaluates it, not at registration.
        Config.setInstance(Adminapp.ADMINAPP_CONFIG_IDENTIFIER,
            configurationContext -> Adminapp.get().getSessionIdleTimeout());
        Configuration.getInstance().initConfigActivator();
    }

    private void initConfigActivator() {
        getConfigActivator().setForceActivationOfInvalidConfigs(true);
        getConfigActivator().loadPluginTreeAsync(this);
        getConfigActivator().autoActivateOnConfigFileChanges();
    }

    public ConfigActivator getConfigActivator() {
        return configActivator.get();
    }

    /**
     * Returns the {@link Adminapp} with the default context.
     *
     * @return the {@link Adminapp}
     */
    public Adminapp getAdminapp() {
        return adminapp;
    }

    private void setConfigurationRoots(Map<ConfigurationContext, Object> configRoots) {
        // The cast throws ClassCastException if the default root has another type; a map without
        // the default context leaves the field null.
        adminapp = (Adminapp)configRoots.get(ConfigurationContext.defaultContext());
    }

    public boolean isLicensed() {
        return licensed;
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    @Override
    public void activate(Map<ConfigurationContext, Object> configRoots) {
        // The banner is logged only when Config.setActive returns true, but roots and appenders
        // are updated on every call, so a reactivation after a file change also refreshes them.
        if (Config.setActive(true)) {
            LOG.info(" ***** ADMINAPP MODULE: ACTIVATING *****");
            LOG.info("Version: " + CurrentVersion.getDisplayString());
        }

        setConfigurationRoots(configRoots);
        initUserTrailLogAppenders();
    }

    @Override
    public void deactivate() {
        // When Config.setActive(false) returns false, nothing is unhooked or unloaded.
        if (Config.setActive(false)) {
            LOG.info(" ***** ADMINAPP MODULE: DEACTIVATING *****");
            LOG.info("Version: " + CurrentVersion.getDisplayString());

            UserTrailLogger.unhookAllUserTrailLogAppenders();
            PluginLoader.unloadPluginTree(adminapp);

            LOG.debug(" ***** ADMINAPP MODULE: INACTIVE *****");
        }
    }

    /**
     * @return true if the Adminapp is not licensed
     */
    public static boolean isUnlicensed() {
        return !getInstance().isLicensed();
    }

    private void initUserTrailLogAppenders() {
        // Existing appenders are removed first so repeated activations do not add a second
        // appender; if no repository is configured, none is defined.
        UserTrailLogger.unhookAllUserTrailLogAppenders();
        initDefaultContextAppender(adminapp);
    }

    private void initDefaultContextAppender(Adminapp rootConfig) {
        // Only the default context gets a database appender, built from the repository of the
        // optional user trail log repository config.
        rootConfig.getUserTrailLogRepositoryConfig()
            .map(UserTrailLogRepositoryConfig::getRepository)
            .ifPresent(repository ->
                UserTrailLogger.defineUserTrailLogAppenderForDefaultContext(new UserTrailLogDatabaseAppender(repository))
            );
    }
}
