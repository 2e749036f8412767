/*
 * Holds the API Policy Service configuration for each configuration context and swaps it in when
 * the config activator delivers new roots. ContextListener calls initialize first, which creates
 * the singleton, registers the service's config identifier with a function that throws for any
 * context, then hands the singleton to the ConfigActivator as the root container and starts
 * watching config files. The activator later calls activate, which replaces the per-context map
 * and rebuilds the user trail log appenders from it, and deactivate unhooks those appenders and
 * unloads each context's plugin tree. Lookups that name an unknown context fall back to the
 * default context.
 */
package com.taldezo.iam.apipolicyservice.app.infrastructure;

import com.taldezo.iam.apipolicyservice.application.configuration.ApiPolicyServiceAppConfig;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * This singleton class is responsible for reading and managing the IAM config file
 * and managing the shell of all containing classes.
 * <p>
 * It uses {@link ConfigActivator} for reading the activated config files.
 */
public final class Configuration implements ConfigurationRootContainer {

    /**
     * Never mutated in place: setConfigurationRoots builds a new map and swaps the reference, so
     * request threads see either the old or the new map, and volatile makes the new reference
     * visible to them.
     */
    private volatile Map<ConfigurationContext, ApiPolicyServiceAppConfig> appsByContext = new HashMap<>();
    /**
     * Memoized, so the activator is built on first use and every later call to getConfigActivator
     * returns that same instance.
     */
    private final Supplier<ConfigActivator> configActivator = Suppliers.memoize(
            () -> new ConfigActivator(
                    ApiPolicyServiceAppConfig.API_POLICY_SERVICE_CONFIG_IDENTIFIER,
                    ConfigActivator.ContextHandling.ALL_CONTEXTS, IamSystemProperties.getActivatedConfigsDirectory(),
                    ActiveLicenseEnvironment.activeLicenseManager()));
    private static final ELogger LOG = ELoggerFactory.getLogger(Configuration.class);
    private static Configuration instance;
    private boolean licensed;

    /**
     * Throws until initialize has run, so the DI providers and the context listener may only call
     * it after startup.
     */
    public static Configuration getInstance() {
        if (instance == null) {
            throw new IllegalStateException("configuration not initialized");
        }
        return instance;
    }

    public static void initialize() {
        instance = new Configuration();
        // The function registered here throws UnsupportedOperationException for any context it is
        // given.
        Config.setInstance(
                ApiPolicyServiceAppConfig.API_POLICY_SERVICE_CONFIG_IDENTIFIER,
                context -> {
                    throw new UnsupportedOperationException(
                            "API Policy Service does not support sessions");
                });
        // Must run after instance is assigned, because initConfigActivator passes instance as the
        // root container that receives activate and deactivate.
        instance.initConfigActivator();
    }

    private Configuration() {
        // hide constructor
    }

    private void initConfigActivator() {
        // Until activate has delivered roots, appsByContext is still the empty initial map and
        // every lookup returns null.
        getConfigActivator().loadPluginTreeAsync(instance);
        getConfigActivator().autoActivateOnConfigFileChanges();
    }

    /**
     * Falls back to the default context: with roots {default -> A}, a request for an unconfigured
     * context "x" returns A, and if the default is missing as well, it returns null.
     */
    public ApiPolicyServiceAppConfig getApiPolicyServiceAppConfig(
            ConfigurationContext context) {
        final ApiPolicyServiceAppConfig app = appsByContext.get(context);
        if (app == null) {
            return appsByContext.get(ConfigurationContext.defaultContext());
        }
        return app;
    }

    public ConfigActivator getConfigActivator() {
        return configActivator.get();
    }

    public Set<ConfigurationContext> getAllApiPolicyServiceAppContexts() {
        // Immutable copy, so a caller iterating it is unaffected when an activation swaps the map.
        return Set.copyOf(this.appsByContext.keySet());
    }

    public void setConfigurationRoots(
            final Map<ConfigurationContext, Object> configRoots) {
        // The new map is filled completely before it is assigned, and each value is cast, so a
        // root of another type throws ClassCastException and leaves the previous map in place.
        final Map<ConfigurationContext, ApiPolicyServiceAppConfig> newApps = new HashMap<>();
        for (Map.Entry<ConfigurationContext, Object> entry : configRoots.entrySet()) {
            newApps.put(entry.getKey(),
                    (ApiPolicyServiceAppConfig)entry.getValue());
        }
        this.appsByContext = newApps;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    @Override
    public void activate(Map<ConfigurationContext, Object> configRoots) {
        // The banner is logged only when Config.setActive returns true, but the roots and
        // appenders are refreshed on every call.
        if (Config.setActive(true)) {
            LOG.info(" ***** API POLICY SERVICE MODULE: ACTIVATING *****");
            LOG.info("Version: " + CurrentVersion.getDisplayString());
        }
        // Roots must be set first, because initUserTrailLogAppenders builds the appenders from
        // appsByContext.
        setConfigurationRoots(configRoots);
        initUserTrailLogAppenders();
    }

    @Override
    public void deactivate() {
        // All cleanup, not just the logging, runs only when Config.setActive(false) returns true.
        if (Config.setActive(false)) {
            LOG.info(" ***** API POLICY SERVICE MODULE: DEACTIVATING *****");
            LOG.info("Version: " + CurrentVersion.getDisplayString());

            LOG.info("shutting down plugin instances (if any)");
            UserTrailLogger.unhookAllUserTrailLogAppenders();

            // Iterates a snapshot of the contexts, so the loop is not affected if an activation
            // replaces the map meanwhile.
            for (ConfigurationContext ctx : getInstance().getAllApiPolicyServiceAppContexts()) {
                PluginLoader.unloadPluginTree(getInstance().getApiPolicyServiceAppConfig(ctx));
            }
            LOG.debug(" ***** API POLICY SERVICE MODULE: INACTIVE *****");
        }
    }

    public static ApiPolicyServiceAppConfig get(
            final ConfigurationContext configurationContext) {
        return Configuration.getInstance().getApiPolicyServiceAppConfig(configurationContext);
    }

    private void initUserTrailLogAppenders() {
        // Existing appenders are unhooked first, then one appender is defined per context of the
        // current roots.
        UserTrailLogger.unhookAllUserTrailLogAppenders();
        for (Map.Entry<ConfigurationContext, ApiPolicyServiceAppConfig> entry:
                appsByContext.entrySet()) {
            // The default context uses its own define method, while every other context is keyed
            // by its identifier.
            if (entry.getKey().isDefaultContext()) {
                initDefaultContextAppender(entry.getValue());
            } else {
                initAdditionalContextAppenders(entry.getValue(), entry.getKey());
            }
        }
    }

    private void initDefaultContextAppender(ApiPolicyServiceAppConfig rootConfig) {
        // A context whose config has no user trail repository gets no appender.
        rootConfig.getUserTrailLogRepositoryConfig()
                  .map(UserTrailLogRepositoryConfig::getRepository)
                  .ifPresent(repository -> UserTrailLogger.defineUserTrailLogAppenderForDefaultContext(new UserTrailLogDatabaseAppender(
                                                                                                               repository)));
    }

    private void initAdditionalContextAppenders(ApiPolicyServiceAppConfig rootConfig,
            ConfigurationContext context) {
        rootConfig.getUserTrailLogRepositoryConfig()
                  .map(UserTrailLogRepositoryConfig::getRepository)
                  .ifPresent(repository -> UserTrailLogger.defineUserTrailLogAppenderForContext(
                                                                  context.getIdentifier(), new UserTrailLogDatabaseAppender(
                                                                                                       repository)));
    }
}
