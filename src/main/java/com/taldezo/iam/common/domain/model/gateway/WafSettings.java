/*
 * Immutable holder for two cookie names and a flag saying whether credentials must be added to the
 * session. Instances are built through the two-argument builder method.
 */
package com.taldezo.iam.common.domain.model.gateway;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@AllArgsConstructor
@Builder(toBuilder = true, builderMethodName = "")
public final class WafSettings {

  private final boolean mustAddCredentialsToSession;

  private final String controlCookieName;

  private final String environmentCookiePrefix;

  /**
   * Fixes the flag to true, so builder(...) starts from that default through toBuilder; callers
   * may override it before build().
   */
  private WafSettings(String controlCookieName, String environmentCookiePrefix) {
    this.controlCookieName = controlCookieName;
    this.environmentCookiePrefix = environmentCookiePrefix;
    mustAddCredentialsToSession = true;
  }

  public static WafSettings.WafSettingsBuilder builder(
      String controlCookieName, String environmentCookiePrefix) {
    return new WafSettings(controlCookieName, environmentCookiePrefix).toBuilder();
  }
}
