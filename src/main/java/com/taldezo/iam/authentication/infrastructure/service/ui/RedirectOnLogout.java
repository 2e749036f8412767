/*
 * Logout handler whose type and target both come from a separately configured redirect target. The
 * config names that target, the plugin registry resolves it to its logic, and both getters
 * delegate to the result. The UI tenant id is passed through from the global UI attributes.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.authentication.application.configuration.ui.RedirectOnLogoutConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.ui.infrastructure.service.OnLogout;
import com.taldezo.iam.flow.ui.infrastructure.service.RedirectTarget;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;

import jakarta.inject.Inject;

import java.util.Optional;

@LogicForConfig(RedirectOnLogoutConfig.class)
public final class RedirectOnLogout implements OnLogout {

  private final RedirectOnLogoutConfig config;
  private final PluginConfigToLogic configToLogic;
  private final GlobalUiAttributes globalUiAttributes;

  @Inject
  public RedirectOnLogout(
      RedirectOnLogoutConfig config,
      PluginConfigToLogic configToLogic,
      GlobalUiAttributes globalUiAttributes) {
    this.config = config;
    this.configToLogic = configToLogic;
    this.globalUiAttributes = globalUiAttributes;
  }

  @Override
  public OnLogoutType getType() {
    return getRedirectTarget().getType();
  }

  @Override
  public String getTarget() {
    return getRedirectTarget().getTarget();
  }

  public Optional<String> getUiTenantId() {
    return globalUiAttributes.uiTenantId();
  }

  /**
   * Resolved again on every call, not cached. The cast throws ClassCastException if the configured
   * target's logic is not a RedirectTarget.
   */
  private RedirectTarget getRedirectTarget() {
    return (RedirectTarget) configToLogic.getLogic(config.getTarget());
  }
}
