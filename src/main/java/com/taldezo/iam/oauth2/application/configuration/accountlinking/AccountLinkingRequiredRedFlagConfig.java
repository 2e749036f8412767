/*
 * Defines a configurable red flag for account linking whose only setting is the flag name.
 * toRedFlag turns that name into the flow RedFlag model. The condition and step configs in this
 * package name this class as the default for their redFlag properties.
 */
package com.taldezo.iam.oauth2.application.configuration.accountlinking;

import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Red Flag for account linking required. Typically raised by an 'OAuth 2.0 SSO Step' and handled by a 'Missing Account Link Step'.", displayName = "Account Linking Required Red Flag")
@PluginLicenseRestriction(moduleAffiliation = "OAuthAccountLinking")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class AccountLinkingRequiredRedFlagConfig implements RedFlagConfig {

  public static final String ACCOUNT_LINKING_REQUIRED_RED_FLAG = "Account Linking Required Red Flag";

  public static final String OAUTH2_ACCOUNT_LINKING_REQUIRED_RED_FLAG_NAME =
      "OAUTH2_ACCOUNT_LINKING_REQUIRED";

  /**
   * The default name comes from OAUTH2_ACCOUNT_LINKING_REQUIRED_RED_FLAG_NAME through the
   * annotation. An instance built through the builder without a name keeps null.
   */
  @StringProperty(defaultValue = OAUTH2_ACCOUNT_LINKING_REQUIRED_RED_FLAG_NAME, description = "The name of the red flag.", optional = true)
  private String name;

  @Override
  public RedFlag toRedFlag() {
    // Reads the name through the Lombok getter, so the RedFlag carries exactly the configured
    // name. No null check is made here.
    return new RedFlag(getName());
  }
}
