/*
 * Keeps the single Controller, which owns a lazily created ConfigActivator and receives activation
 * callbacks as a ConfigurationRootContainer. initialize creates the instance, registers a
 * session-timeout lookup that reads the active Server, then starts asynchronous plugin-tree
 * loading and watching of the config files. activate stores the default-context Server, starts the
 * UI updater thread when Config.setActive(true) reports true, and rebuilds the user-trail
 * appenders. deactivate undoes this only when Config.setActive(false) reports true. Callers must
 * run initialize before getInstance, and activate before getServer.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.server;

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
import com.taldezo.iam.servicecontainer.app.application.configuration.Server;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view.ServiceContainerUiUpdaterThread;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.taldezo.iam.system.version.CurrentVersion;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * The Controller is responsible to create (initialize) the Application Configuration and maintain the Reference to it.
 * 
 */
public final class Controller implements ConfigurationRootContainer {

    /**
     * Time limit in milliseconds (5000) passed to stopAllServices during deactivation.
     */
    private static final int TIMEOUT = 5 * 1000;

    /**
     * Empty until activate stores a root and again after deactivate clears it; getServer throws
     * while it is empty.
     */
    private Optional<Server> server = Optional.empty();

    /**
     * Guava's memoize builds the activator on the first get() and returns that same instance
     * afterwards, even across threads.
     */
    private final Supplier<ConfigActivator> configActivator;

    private ServiceContainerUiUpdaterThread uiUpdaterThread;

    /**
     * Set only by initialize; a second initialize call replaces the previous instance.
     */
    private static Controller instance;

    /**
     * Only stored here; it is set and read through the accessors below.
     */
    private boolean licensed;

    private static final ELogger LOG = ELoggerFactory.getLogger(Controller.class);

    // constructors -------------------------------------------------------------------

    /**
     * Constructor is private, so the Controller instance is only instantiated at one place: public static void
     * initialize()
     * 
     */
    private Controller() {
        // Only the default context is handled, and the configs come from the activated-configs
        // directory under the active license manager.
        configActivator = Suppliers.memoize(() -> new ConfigActivator(
                Server.SERVICE_CONTAINER_CONFIG_IDENTIFIER,
                ConfigActivator.ContextHandling.DEFAULT_CONTEXT_ONLY,
                IamSystemProperties.getActivatedConfigsDirectory(),
                ActiveLicenseEnvironment.activeLicenseManager()));
    }

    /**
     * Static getter
     */
    public static Controller getInstance() {
        if (instance == null) {
            throw new IllegalStateException("configuration not initialized");
        }
        return instance;
    }

    /**
     * @throws IllegalStateException if no Server instance has been set yet (meaning activate() has not been called yet).
     */
    public Server getServer() {
        return server.orElseThrow(() -> new IllegalStateException("Servicecontainerapp config not yet activated."));
    }

    /**
     * Creates the Controller instance and starts loading the configuration: is invoked at app startup.
     */
    public static void initialize() {
        instance = new Controller();
        // The lambda is evaluated at lookup time, so a session-timeout query before activation
        // throws IllegalStateException from getServer.
        Config.setInstance(Server.SERVICE_CONTAINER_CONFIG_IDENTIFIER,
                configurationContext -> getInstance().getServer().getSessionTimeout());
        // The instance is assigned first, so getInstance, used by the lambda above, already works
        // when loading starts.
        instance.initConfigActivator();
    }

    private void initConfigActivator() {
        // Passes this Controller as the container that receives the loaded configuration roots
        // through activate.
        getConfigActivator().loadPluginTreeAsync(this);
        getConfigActivator().autoActivateOnConfigFileChanges();
    }

    public ConfigActivator getConfigActivator() {
        return this.configActivator.get();
    }

    public boolean isLicensed() {
        return licensed;
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    // ConfigurationRootContainer implementation below ------------------------------------

    @Override
    public void activate(Map<ConfigurationContext, Object> configRoots) {
        // A daemon thread does not keep the JVM alive at shutdown.
        if (Config.setActive(true)) {
            uiUpdaterThread = new ServiceContainerUiUpdaterThread();
            uiUpdaterThread.setDaemon(true);
            uiUpdaterThread.start();

            LOG.info(" ***** SERVICE CONTAINER MODULE: ACTIVATING *****");
            LOG.info("Version: " + CurrentVersion.getDisplayString());
        }
        // Runs on every activate, even when Config.setActive(true) reports false, so the roots and
        // appenders are refreshed each time.
        setConfigurationRoots(configRoots);
        initUserTrailLogAppenders();
    }

    private void setConfigurationRoots(Map<ConfigurationContext, Object> configRoots) {
        // Only the default-context root is used; a root that is not a Server fails the cast with
        // ClassCastException.
        Server configRootDefaultContext = (Server) configRoots.get(ConfigurationContext.defaultContext());

        // Re-activating with the same Server instance is allowed; a different instance while one
        // is still held fails with IllegalStateException.
        Preconditions.checkState(server.isEmpty() || server.get() == configRootDefaultContext,
                "Cannot override active Servicecontainerapp config before old one is deactivated.");

        server = Optional.of(configRootDefaultContext);
    }

    @Override
    public void deactivate() {
        if (Config.setActive(false)) {
            uiUpdaterThread.stopAndWait();
            uiUpdaterThread = null;

            LOG.info(" ***** SERVICE CONTAINER MODULE: DEACTIVATING *****");
            LOG.info("Version: " + CurrentVersion.getDisplayString());

            if (server.isPresent()) {
                Server oldServer = server.get();
                // Services stop first, then appenders are unhooked and the plugin tree unloaded;
                // clearing server afterwards lets the next activate accept a new root.
                oldServer.stopAllServices(TIMEOUT);
                UserTrailLogger.unhookAllUserTrailLogAppenders();
                PluginLoader.unloadPluginTree(oldServer);
                server = Optional.empty();
            }

            LOG.debug(" ***** SERVICE CONTAINER MODULE: INACTIVE *****");
        }
    }

    // ----------------------------------------------------------------------------

    /**
     * the Thread which continuously updates the UI
     */
    public ServiceContainerUiUpdaterThread getUiUpdaterThread() {
        return uiUpdaterThread;
    }

    // user trail ----------------------------------------------------------------------------

    private void initUserTrailLogAppenders() {
        // Unhooking first keeps repeated activations from stacking appenders.
        UserTrailLogger.unhookAllUserTrailLogAppenders();
        server.ifPresent(this::initDefaultContextAppender);
    }

    private void initDefaultContextAppender(Server rootConfig) {
        // An appender is defined only when the Server has a user-trail repository configured;
        // otherwise none remains after the unhook above.
        rootConfig.getUserTrailLogRepositoryConfig().map(UserTrailLogRepositoryConfig::getRepository)
                .ifPresent(repository -> UserTrailLogger.defineUserTrailLogAppenderForDefaultContext(
                        new UserTrailLogDatabaseAppender(repository)));
    }

}
