/*
 * Walks plugin configuration trees once per configuration context and gathers the validation
 * errors of each plugin met on the way. The roots, environment and ignoreUnloadablePlugins flag
 * are set through the Lombok-generated constructor, in field declaration order.
 * validateTreeAndCollect sorts the contexts, runs a SubtreeWalker with an effective-properties
 * scope for each, and calls validatePlugin on every yielded plugin. A plugin already validated
 * cleanly and without non-default local contexts skips its local checks in later contexts.
 * Instantiation failures are either dropped or turned into ConfigurationExceptions, depending on
 * the flag.
 */
package com.taldezo.iam.plugin.framework.infrastructure.service.validation;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.misc.config.EffectivePropertiesWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.SubtreeWalker;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.validation.PluginConfigurationValidator;

import lombok.RequiredArgsConstructor;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service responsible for validating plugin config correctness.
 *
 * @see ConfigCorrectnessValidationServiceImpl
 */
@RequiredArgsConstructor
public final class ConfigTreeValidationService {
  private static final ELogger LOG = ELoggerFactory.getLogger(ConfigTreeValidationService.class);
  private final List<PluginConfiguration> configRoots;
  private final ConfigurationEnvironment configurationEnvironment;

  /**
   * Validates config trees and collects all encountered exceptions.
   * If a particular sub-element of the config tree cannot be instantiated, an exception is collected for it,
   * or it is skipped if unloadable plugins are ignored. The validation then continues in this fashion.
   *
   * @param configurationContexts which can be found in the config
   */
  public Set<ConfigurationException> validateTreeAndCollect(Collection<ConfigurationContext> configurationContexts,
                                                            ValidationEnvironment validationEnvironment) {
    if (validationEnvironment.environment() == null) {
      return Collections.emptySet(); // nothing to validate without an environment
    }
    var start = Instant.now();
    int pluginsValidated = 0;
    // One set for the whole run, so identical exceptions raised in several contexts collapse to
    // one entry, as far as ConfigurationException equality allows.
    Set<ConfigurationException> errors = new HashSet<>();
    // Plugins that passed in an earlier context; used only to decide skipLocalValidation.
    Set<PluginConfiguration> successfullyValidated = new HashSet<>();

    // order the config contexts in a deterministic manner to ensure consistent results
    var contexts = configurationContexts.stream().sorted().toList();
    for (ConfigurationContext context : contexts) {
      var walker = new SubtreeWalker(configRoots, new EffectivePropertiesWalkerScope(configurationEnvironment, context));
      while (walker.hasNext()) {
        PluginConfiguration next = walker.next();
        // Local checks are skipped only for a plugin already recorded as passing whose own and
        // ancestors' contexts are all default; e.g. a plugin validated cleanly in context A is not
        // locally re-checked in context B.
        boolean skipLocalValidation = !hasLocalContexts(next) && successfullyValidated.contains(next);
        errors.addAll(validatePlugin(next, validationEnvironment, context, skipLocalValidation));
        // This tests the accumulated set, not this plugin's result, so once any error has been
        // collected no later plugin is recorded as validated and each following plugin gets its
        // local checks.
        if (errors.isEmpty()) {
          successfullyValidated.add(next);
        }
        // Counts visits, so a plugin reached in three contexts adds three.
        pluginsValidated++;
      }
    }
    LOG.debug("Configuration validated in " + Duration.between(start, Instant.now()).toMillis() + "ms. Validated "
        + pluginsValidated + " plugins and " + configurationContexts.size() + " contexts.");
    return errors;
  }

  /**
   * True if the plugin uses a non-default context in the current environment, in the common
   * environment when the current one is not common, or, recursively, anywhere up its parent chain.
   */
  private boolean hasLocalContexts(PluginConfiguration pc) {
    return hasLocalContexts(pc, configurationEnvironment)
        || !configurationEnvironment.isCommonEnvironment() && hasLocalContexts(pc, ConfigurationEnvironment.common())
        || pc.hasParentConfiguration() && hasLocalContexts(pc.getParentConfiguration());
  }

  private static boolean hasLocalContexts(PluginConfiguration pc, ConfigurationEnvironment env) {
    return pc.getLocallyUsedConfigurationContexts(env).stream().anyMatch(c -> !c.isDefaultContext());
  }

  private Set<ConfigurationException> validatePlugin(PluginConfiguration pc,
                                                     ValidationEnvironment validationEnvironment,
                                                     ConfigurationContext context,
                                                     boolean skipLocalValidation) {
    try {
      PluginConfigurationValidator validator = new PluginConfigurationValidator(pc, configurationEnvironment, context);
      return validator.getValidationErrors(validationEnvironment, skipLocalValidation);
    } catch (InitializeException e) {
      // When ignored, the failing plugin contributes nothing and the walk continues with the next
      // plugin.
      if (ignoreUnloadablePlugins) {
        return Collections.emptySet();
      } else {
        // The exception carries the plugin, environment and context, keeping the
        // InitializeException message and cause.
        return Set.of(new ConfigurationException(pc, configurationEnvironment, context, e.getMessage(), e));
      }
    }
  }

  /**
   * Lombok passes this as the third constructor argument because it follows field declaration
   * order.
   */
  private final boolean ignoreUnloadablePlugins;
}
