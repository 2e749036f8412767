package com.taldezo.iam.plugin.framework.domain.model;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Top level of an internal data structure so that an airlock IAM configuration can be easily validated and
 * modified.
 */
public class MedusaConfiguration {
  private final MedusaConfigurationElement configurationElement;

  public MedusaConfiguration(MedusaConfigurationElement configurationElement) {
    // A null root element is rejected here, so getters never return null.
    this.configurationElement = Preconditions.checkNotNull(configurationElement);
  }

  public MedusaConfigurationElement getConfigurationElement() {
    return configurationElement;
  }

  public List<Plugin> getToplevelPlugins() {
    return configurationElement.getToplevelPlugins();
  }

  /**
   * The callback is invoked once with the root element only. Descending into plugins is the
   * walker's job.
   */
  public void visitAllAndReport(MedusaConfigurationWalker callback) {
    callback.instanceConfig(configurationElement);
  }

  public interface MedusaConfigurationWalker {
    void instanceConfig(MedusaConfigurationElement configurationElement);
  }
}
