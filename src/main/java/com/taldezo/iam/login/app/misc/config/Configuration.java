/*
 * Holds the login application's configuration, one Loginapp per configuration context, as a
 * process-wide singleton. initialize builds the instance, registers the session idle timeout
 * lookup with Config and starts the config activator with this instance as its root container.
 * activate receives the map of context to config root and replaces the stored map. It then wires
 * SAML providers and user trail appenders that read from that map, so the map must be filled
 * first. deactivate unhooks the appenders and unloads each context's plugin tree. getInstance
 * throws until initialize or setInstance has run.
 */
package com.taldezo.iam.login.app.misc.config;

import static com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator.ContextHandling.ALL_CONTEXTS;
import static com.taldezo.iam.core.misc.util.config.ActiveLicenseEnvironment.activeLicenseManager;
import static com.taldezo.iam.login.app.misc.configuration.Loginapp.LOGINAPP_CONFIG_IDENTIFIER;

import com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig;
import com.taldezo.iam.common.infrastructure.usertrail.UserTrailLogDatabaseAppender;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigurationRootContainer;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.framework.application.service.license.LicenseManager;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.saml2.infrastructure.util.Saml2LoginappConfigProvider;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.taldezo.iam.system.version.CurrentVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.ServletException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class Configuration implements ConfigurationRootContainer {

	private static final ELogger LOG = ELoggerFactory.getLogger(Configuration.class);

	/**
	 * Keyed by context and replaced as a whole on each activate. It starts empty, so lookups
	 * return null before the first activation.
	 */
	private Map<ConfigurationContext, Loginapp> loginapps;

	/**
	 * Memoized, so the activator is built once, on first use, and every later call gets the same
	 * object. It is built with the loginapp identifier, all contexts, the activated configs
	 * directory and the active license manager.
	 */
	private final Supplier<ConfigActivator> configActivator =
			Suppliers.memoize(() -> new ConfigActivator(LOGINAPP_CONFIG_IDENTIFIER,
					ALL_CONTEXTS, IamSystemProperties.getActivatedConfigsDirectory(), activeLicenseManager()));

	/**
	 * Assigned only by initialize or setInstance.
	 */
	private static Configuration instance;
	/**
	 * False until setLicensed is called.
	 */
	private boolean licensed;

	@VisibleForTesting
	protected Configuration() {
		Config.logAuditLoggerConfigFileHash();
		// An empty map lets getLoginApp return null instead of failing when nothing has been
		// activated yet.
		loginapps = new HashMap<>();
	}

	public static Configuration getInstance() {
		if (instance == null) {
			throw new IllegalStateException("configuration not initialized");
		}
		return instance;
	}

	public boolean isLicensed() {
		return licensed;
	}

	/**
	 * @param licensed true if a valid active license exists
	 */
	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}

	public void activate(Map<ConfigurationContext, Object> configRoots) {
		// The banner is logged only when Config.setActive returns true, but the initialization
		// below runs either way.
		if (Config.setActive(true)) {
			LOG.info(" ***** AIRLOCK LOGINAPP MODULE: ACTIVATING *****");
			LOG.info("Version: " + CurrentVersion.getDisplayString());
		}

		// Must come first, because the SAML providers and user trail appenders set up next read
		// the map this call replaces.
		initLoginApps(configRoots);

		initSaml2LoginappConfigProviders();
		initUserTrailLogAppenders();
	}

	/**
	 * Called from the {@link ContextListener}
	 */
	public void deactivate() {
		// The whole teardown is skipped when Config.setActive returns false.
		if (Config.setActive(false)) {
			LOG.info(" ***** AIRLOCK LOGINAPP MODULE: DEACTIVATING *****");
			LOG.info("Version: " + CurrentVersion.getDisplayString());
			UserTrailLogger.unhookAllUserTrailLogAppenders();
			// Iterates over a copied key set, and each context's Loginapp has its plugin tree
			// unloaded.
			getInstance().getAllLoginappContexts().forEach(ctx ->
					PluginLoader.unloadPluginTree(getInstance()
							.getLoginApp(ctx)));

			LOG.debug(" ***** AIRLOCK LOGINAPP MODULE: INACTIVE *****");
		}
	}

	private Set<ConfigurationContext> getAllLoginappContexts() {
		// Set.copyOf gives an immutable snapshot and throws if a key is null.
		return Set.copyOf(loginapps.keySet());
	}

	public void checkConfigurationLoaded() throws ServletException {
		// check if the default Loginapp configuration has been put into the Configuration-object.
		if (getInstance().getLoginApp(null) == null) {
			throw new ServletException("Configuration of Loginapp not loaded!");
		}
	}

	public LicenseManager getLicenseManager() {
		// Calling getConfigActivator creates the memoized activator if it does not exist yet.
		return getConfigActivator().getLicenseManger();
	}

	public ConfigActivator getConfigActivator() {
		return configActivator.get();
	}

	public Loginapp getLoginApp(ConfigurationContext context) {
		// A context without its own entry gets the default context's Loginapp. For example, with
		// only the default context loaded, a lookup for context B returns the default Loginapp,
		// and if no default entry exists it returns null. The fallback is looked up on every call,
		// even when the key is present.
		return loginapps.getOrDefault(context, loginapps.get(ConfigurationContext.defaultContext()));
	}

	@SuppressFBWarnings(value = "EI_EXPOSE_STATIC_REP2")
	@VisibleForTesting
	public static void setInstance(Configuration configuration) {
		// Rejects null, so getInstance never hands back null after this call.
		instance = Objects.requireNonNull(configuration);
	}

	static void initialize() throws RuntimeException {
		// The instance must be assigned before initConfigActivator, which passes the static field
		// to the activator.
		instance = new Configuration();
		// Registers a per-context session idle timeout lookup under the loginapp identifier.
		Config.setInstance(LOGINAPP_CONFIG_IDENTIFIER, ctx ->
				Loginapp.get(ctx).getSessionIdleTimeout()
		);
		instance.initConfigActivator();
	}

	private void initConfigActivator() {
		// The activator is handed the singleton as the container that receives the config roots,
		// and it then watches the config files for changes.
		getConfigActivator().loadPluginTreeAsync(instance);
		getConfigActivator().autoActivateOnConfigFileChanges();
	}

	private void initLoginApps(Map<ConfigurationContext, Object> configRoots) {
		// The cast throws ClassCastException if any root is not a Loginapp, and Collectors.toMap
		// throws on a null value.
		loginapps = configRoots.entrySet()
				.stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> (Loginapp) e.getValue()));
	}

	private void initSaml2LoginappConfigProviders() {
		// These lambdas resolve the Loginapp at call time through getLoginApp, so they see a map
		// replaced by a later activate without being registered again.
		Saml2LoginappConfigProvider.setSamlConfigProvider(context -> getLoginApp(context).getSamlSettings());
		Saml2LoginappConfigProvider.setUserStoreProvider(context -> getLoginApp(context).getUserStore());
		Saml2LoginappConfigProvider.setConfigContextsProvider(() -> Set.copyOf(loginapps.keySet()));
	}

	private void initUserTrailLogAppenders() {
		// Appenders from an earlier activation are removed first, so contexts that no longer have
		// a repository config keep no stale appender.
		UserTrailLogger.unhookAllUserTrailLogAppenders();
		for (Map.Entry<ConfigurationContext, Loginapp> entry : loginapps.entrySet()) {
			// The default context gets the default appender, and every other context gets one
			// registered under its identifier.
			if (entry.getKey().isDefaultContext()) {
				initDefaultContextAppender(entry.getValue());
			} else {
				initAdditionalContextAppenders(entry.getValue(), entry.getKey());
			}
		}
	}

	private void initDefaultContextAppender(final Loginapp rootConfig) {
		// An appender is defined only when a user trail repository config is present, otherwise
		// the context gets none.
		rootConfig.getUserTrailLogRepositoryConfig()
				.map(UserTrailLogRepositoryConfig::getRepository)
				.ifPresent(repository -> UserTrailLogger.defineUserTrailLogAppenderForDefaultContext(
						new UserTrailLogDatabaseAppender(repository)));
	}

	private void initAdditionalContextAppenders(final Loginapp rootConfig, final ConfigurationContext context) {
		rootConfig.getUserTrailLogRepositoryConfig()
				.map(UserTrailLogRepositoryConfig::getRepository)
				.ifPresent(repository -> UserTrailLogger.defineUserTrailLogAppenderForContext(context.getIdentifier(),
						new UserTrailLogDatabaseAppender(repository)));
	}
}
