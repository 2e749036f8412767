/*
 * Logout handler that either shows a confirmation page or, when the skip service says so,
 * redirects right away. It is also a redirect target itself. Its target is that of the configured
 * continue logic, resolved through the plugin registry. The same target is returned whether or not
 * the page is skipped.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.ui.application.configuration.ShowLogoutDisclaimerPageConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.OnLogout;
import com.taldezo.iam.flow.ui.infrastructure.service.RedirectTarget;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;

import jakarta.inject.Inject;

import java.util.Optional;

@LogicForConfig(ShowLogoutDisclaimerPageConfig.class)
public final class ShowLogoutDisclaimerPage implements OnLogout, RedirectTarget {

  private final ShowLogoutDisclaimerPageConfig config;
  private final PluginConfigToLogic configToLogic;
  private final LogoutDisclaimerSkipService logoutDisclaimerSkipService;
  private final GlobalUiAttributes globalUiAttributes;

  @Inject
  public ShowLogoutDisclaimerPage(
      ShowLogoutDisclaimerPageConfig config,
      PluginConfigToLogic configToLogic,
      LogoutDisclaimerSkipService logoutDisclaimerSkipService,
      GlobalUiAttributes globalUiAttributes) {
    this.config = config;
    this.configToLogic = configToLogic;
    this.logoutDisclaimerSkipService = logoutDisclaimerSkipService;
    this.globalUiAttributes = globalUiAttributes;
  }

  @Override
  public OnLogoutType getType() {
    // Both the query-parameter marker and an ongoing representation turn the disclaimer into a
    // plain redirect. Otherwise the confirmation page is shown.
    return skipDisclaimer() ? OnLogoutType.REDIRECT : OnLogoutType.SHOW_LOGOUT_CONFIRMATION;
  }

  @Override
  public String getTarget() {
    // Resolved again on every call. The cast throws ClassCastException if the continue target's
    // logic is not a RedirectTarget.
    return ((RedirectTarget) configToLogic.getLogic(config.getTargetOnContinue())).getTarget();
  }

  public Optional<String> getUiTenantId() {
    return globalUiAttributes.uiTenantId();
  }

  private boolean skipDisclaimer() {
    return logoutDisclaimerSkipService.skipDisclaimer();
  }
}
