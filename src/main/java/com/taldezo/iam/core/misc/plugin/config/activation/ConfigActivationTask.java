/*
 * Runs one load-and-activate cycle. It reports the start to peers through the messenger, loads the
 * dictionary and configuration from the loader, resolves plugin and environment variable
 * references, and then asks the delegate whether the configuration or license changed before
 * activating. The delegate owns license loading, change detection, activation and deactivation,
 * while this class fixes the order of those calls and reports the outcome. A run that completes,
 * or that throws InitializeException or a RuntimeException, ends by reporting success or failure
 * to the messenger.
 */
package com.taldezo.iam.core.misc.plugin.config.activation;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.domain.model.variable.ConfigVariablesResolver;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

/**
 * Implements the loading and activation of the configuration.
 *
 * The {@link ConfigActivationMessenger} is used to inform the other cluster peers about the
 * activation status.
 */
@RequiredArgsConstructor
public final class ConfigActivationTask implements Runnable {
    private static final ELogger LOG = ELoggerFactory.getLogger(ConfigActivationTask.class);

    private final PluginConfigLoader loader;
    private final ConfigActivationMessenger messenger;
    private final ConfigActivationTaskDelegate delegate;

    @Override
    public void run() {
        try {
            messenger.activationStarted();

            // Load config
            PluginConfigurationDictionary dictionary = loader.loadDictionary();

            PluginConfiguration config = loader.getConfig(dictionary);

            // A null configuration means there is nothing to activate: the delegate deactivates
            // and the run still reports success.
            if (config == null) {
                delegate.deactivate();
                messenger.activationSuccessful();
                return; // nothing to do
            }

            // The license is reloaded on every run, before the change check, so the comparison
            // uses the freshly loaded license.
            License license = delegate.reloadLicense();

            // Variables are resolved before the change check, so the comparison and activation see
            // the resolved configuration; resolution may also add plugin configurations to the
            // dictionary.
            resolveConfigVariables(config, dictionary);

            // Activate config
            LOG.debug("Checking configuration and license.");

            if (delegate.configOrLicenseChanged(dictionary, config, license)) {
                delegate.activate(dictionary, config, license);
            } else {
                LOG.info("Configuration and license are unchanged since last successful activation, not re-activating configuration.");
                // For an unchanged setup, a license problem only produces a warning, and the run
                // still reports success.
                checkLicenseLeniently(config);
            }

            messenger.activationSuccessful();
        } catch (InitializeException | RuntimeException e) {
            LOG.fatal(
                    LogTypes.CONFIGURATION_ERROR,
                    "An exception occurred during config activation. The config has not been activated.",
                    e);
            // Both checked activation errors and unchecked ones end here; peers receive the
            // exception message with a pointer to the logs.
            messenger.activationFailed(LogUtil.addSentence(e.getMessage(), "See logs for details."));
        }
    }

    private void resolveConfigVariables(
            PluginConfiguration config, PluginConfigurationDictionary dict) {
        // Plugin references are looked up by display name in the dictionary and loaded if absent.
        // Environment references read System.getenv, where an unset variable gives an empty
        // Optional.
        ConfigVariablesResolver resolver =
                new ConfigVariablesResolver(
                        displayName -> findPluginConfiguration(displayName, dict),
                        variableName -> Optional.ofNullable(System.getenv(variableName)));
        resolver.resolveVariables(config, Config.getInstanceEnvironment());

        if (resolver.hasResolvedVariables()) {
            List<String> logs = new ArrayList<>();
            logs.add("The following environment variables have been used in the current configuration:");
            // Only variable names are logged, one per line, never their values.
            resolver.getResolvedVariables().forEach(var -> logs.add(var.name()));
            LOG.info(String.join("\n", logs));
        }

        // Undefined variables are reported as a warning sorted by name; activation continues
        // regardless.
        if (resolver.hasUnresolvedVariables()) {
            LOG.warn(
                    LogTypes.CONFIGURATION_ERROR,
                    "The configuration references undefined environment variables: "
                            + resolver.getUnresolvedVariables().stream().map(ConfigurationVariable::name).sorted().toList());
        }
    }

    private Optional<PluginConfiguration> findPluginConfiguration(
            String displayName, PluginConfigurationDictionary dict) {
        // The loader is asked only when the dictionary has no entry, because or() evaluates its
        // supplier lazily.
        return Optional.ofNullable(dict.getByDisplayName(displayName))
                .map(PluginConfiguration.class::cast)
                .or(() -> loadAdditionalPlugin(displayName, dict));
    }

    /**
     * Loads an additional plugin configuration the first time it is required by the configuration
     * and adds it to the dictionary.
     */
    private Optional<PluginConfiguration> loadAdditionalPlugin(
            String displayName, PluginConfigurationDictionary dict) {
        Optional<PluginConfiguration> loadedPlugin = loader.getPluginConfiguration(displayName);
        // The loaded plugin joins the dictionary that is later passed to the change check and to
        // activation.
        loadedPlugin.ifPresent(dict::addConfigTreeRootPluginConfiguration);
        return loadedPlugin;
    }

    private void checkLicenseLeniently(PluginConfiguration config) {
        try {
            // InitializeException is logged as a warning rather than rethrown, and nothing is
            // deactivated here.
            delegate.checkLicense(config);
        } catch (InitializeException e) {
            String message =
                    "Configuration is no longer licensed (because of a license downgrade or because the license expired): "
                            + e.getMessage()
                            + " The system will not start anymore with this configuration and license in the future!";
            LOG.warn(LogTypes.CONFIGURATION_ERROR, message, e);
        }
    }

    /**
     * Supplies the license and activation steps that run calls. InitializeException from activate
     * or deactivate makes run report a failed activation, while from checkLicense it only causes a
     * warning.
     */
    interface ConfigActivationTaskDelegate {

        License reloadLicense();

        void checkLicense(PluginConfiguration config) throws InitializeException;

        /**
         * A false result skips activation and only re-checks the license leniently.
         */
        boolean configOrLicenseChanged(
                PluginConfigurationDictionary dictionary, PluginConfiguration config, License license);

        void activate(PluginConfigurationDictionary dictionary, PluginConfiguration config, License license)
                throws InitializeException;

        void deactivate() throws InitializeException;
    }
}
