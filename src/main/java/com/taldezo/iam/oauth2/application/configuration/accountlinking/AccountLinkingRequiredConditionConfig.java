/*
 * Configures a plugin flow condition by holding only a red-flag setting, plus a public name
 * constant; the class itself holds no evaluation logic.
 */
package com.taldezo.iam.oauth2.application.configuration.accountlinking;

import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Flow condition which evaluates to true, if the configured red flag is raised.", displayName = "Account Linking Required Red Flag Condition")
@PluginLicenseRestriction(moduleAffiliation = "OAuthAccountLinking")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AccountLinkingRequiredConditionConfig implements FlowConditionConfig {

  public static final String ACCOUNT_LINKING_REQUIRED_CONDITION_NAME =
      "Account Linking Required Red Flag Condition";

  /**
   * The annotation declares AccountLinkingRequiredRedFlagConfig as the default, so an unset
   * property means the account-linking flag. An instance built through the Lombok builder or the
   * no-args constructor still has a null redFlag unless it is set, because that default lives only
   * in the annotation.
   */
  @PluginProperty(defaultValue = AccountLinkingRequiredRedFlagConfig.class, description = "While the configured red flag is raised, this condition evaluates to true.", optional = true)
  private RedFlagConfig redFlag;

}
