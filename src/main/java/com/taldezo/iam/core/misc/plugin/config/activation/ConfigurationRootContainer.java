package com.taldezo.iam.core.misc.plugin.config.activation;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import java.util.Map;

/**
 * Access to the activated configuration root and its license state.
 */
public interface ConfigurationRootContainer {
  /**
   * Set true when the license checks pass, false when they fail.
   */
  void setLicensed(boolean licensed);

  boolean isLicensed();

  void activate(Map<ConfigurationContext, Object> pluginTrees);

  void deactivate();
}
