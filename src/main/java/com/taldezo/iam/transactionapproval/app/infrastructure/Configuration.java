/*
 * Holds the Transaction Approval module's configuration for each configuration context behind a
 * static singleton, and serves it to the rest of the module. initialize() creates the instance and
 * registers a per-context session idle timeout lookup with Config. It then hands the instance to a
 * lazily built ConfigActivator, which loads the plugin tree asynchronously and watches the config
 * files. activate() swaps in a fresh context map and rebuilds the user trail appenders.
 * deactivate() unhooks the appenders and unloads each context's plugin tree. Lookups for a context
 * without its own entry fall back to the default context.
 */
package com.taldezo.iam.transactionapproval.app.infrastructure;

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
import com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp;
import com.google.common.base.Suppliers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Root container of the Transaction Approval module: holds one {@link TransactionApprovalApp} per
 * configuration context and the license flag set by the {@link ConfigActivator}.
 */
public final class Configuration implements ConfigurationRootContainer {

    private static final ELogger LOG = ELoggerFactory.getLogger(Configuration.class);
    /**
     * Null until initialize() runs; getInstance() depends on this to detect the uninitialized
     * state.
     */
    private static Configuration instance;

    /**
     * Replaced as a whole on each activation, so contexts missing from the new roots drop out.
     */
    private Map<ConfigurationContext, TransactionApprovalApp> appsByContext = new HashMap<>();
    /**
     * Memoized, so the activator is built on the first getConfigActivator() call and both calls in
     * initialize() reach the same object.
     */
    private final Supplier<ConfigActivator> configActivator = Suppliers.memoize(
            () -> new ConfigActivator(
                    TransactionApprovalApp.TRANSACTION_APPROVAL_CONFIG_IDENTIFIER,
                    ConfigActivator.ContextHandling.ALL_CONTEXTS, IamSystemProperties.getActivatedConfigsDirectory(),
                    ActiveLicenseEnvironment.activeLicenseManager()));
    /**
     * Only stored here; nothing in this class reads it apart from isLicensed().
     */
    private boolean licensed;

    private Configuration() {
        // hide constructor
    }

    /**
     * Throws until initialize() has run.
     */
    public static Configuration getInstance() {
        if (instance == null) {
            throw new IllegalStateException("configuration not initialized");
        }
        return instance;
    }

    /**
     * The instance is set before the activator starts, because the asynchronous load receives it.
     */
    static void initialize() {
        // Must be assigned before the lambda below can run, because the lambda goes through get()
        // and therefore getInstance().
        instance = new Configuration();
        // The lambda resolves the context at call time, so it always sees the map installed by the
        // latest activate().
        Config.setInstance(TransactionApprovalApp.TRANSACTION_APPROVAL_CONFIG_IDENTIFIER,
                context -> get(context).getSessionIdleTimeout());
        instance.getConfigActivator().loadPluginTreeAsync(instance);
        // Registered after the initial load has been started, so later file changes re-run
        // activation on the same container.
        instance.getConfigActivator().autoActivateOnConfigFileChanges();
    }

    public static TransactionApprovalApp get(final ConfigurationContext context) {
        return getInstance().getTransactionApprovalApp(context);
    }

    /**
     * Contexts without their own entry get the default context's config; null if that is missing
     * too.
     */
    public TransactionApprovalApp getTransactionApprovalApp(final ConfigurationContext context) {
        // The default entry is looked up even when the context has its own entry. Example: with
        // {default→A, b→B}, context b yields B, an unknown context c yields A, and with an empty
        // map both yield null.
        return appsByContext.getOrDefault(context, appsByContext.get(ConfigurationContext.defaultContext()));
    }

    public ConfigActivator getConfigActivator() {
        return configActivator.get();
    }

    @Override
    public boolean isLicensed() {
        return licensed;
    }

    @Override
    public void setLicensed(final boolean licensed) {
        this.licensed = licensed;
    }

    @Override
    public void activate(final Map<ConfigurationContext, Object> configRoots) {
        // The banner is logged only when setActive(true) returns true, as deactivate() does for
        // false.
        if (Config.setActive(true)) {
            LOG.info(" ***** TRANSACTION APPROVAL MODULE: ACTIVATING *****");
            LOG.info("Version: " + CurrentVersion.getDisplayString());
        }
        final Map<ConfigurationContext, TransactionApprovalApp> apps = new HashMap<>();
        // A root that is not a TransactionApprovalApp throws ClassCastException here, before the
        // field is replaced, so the previous map stays in place.
        configRoots.forEach((context, root) -> apps.put(context, (TransactionApprovalApp) root));
        // The map is published only once it is complete, so readers never see a half-filled map.
        appsByContext = apps;
        initUserTrailLogAppenders();
    }

    @Override
    public void deactivate() {
        if (Config.setActive(false)) {
            LOG.info(" ***** TRANSACTION APPROVAL MODULE: DEACTIVATING *****");
            LOG.info("Version: " + CurrentVersion.getDisplayString());
            UserTrailLogger.unhookAllUserTrailLogAppenders();
            // Iterates over a copy of the keys and resolves each app through the default fallback.
            for (ConfigurationContext context : Set.copyOf(appsByContext.keySet())) {
                PluginLoader.unloadPluginTree(getTransactionApprovalApp(context));
            }
            LOG.debug(" ***** TRANSACTION APPROVAL MODULE: INACTIVE *****");
        }
    }

    /**
     * Appenders of an earlier activation are removed first; contexts without a user trail
     * repository get none.
     */
    private void initUserTrailLogAppenders() {
        // Clears every appender, including those of contexts that the new roots dropped, before
        // new ones are defined.
        UserTrailLogger.unhookAllUserTrailLogAppenders();
        appsByContext.forEach((context, app) -> app.getUserTrailLogRepositoryConfig()
                .map(UserTrailLogRepositoryConfig::getRepository)
                .map(UserTrailLogDatabaseAppender::new)
                .ifPresent(appender -> {
                    // The default context has its own registration call; every other context is
                    // registered under its identifier.
                    if (context.isDefaultContext()) {
                        UserTrailLogger.defineUserTrailLogAppenderForDefaultContext(appender);
                    } else {
                        UserTrailLogger.defineUserTrailLogAppenderForContext(context.getIdentifier(), appender);
                    }
                }));
    }
}
