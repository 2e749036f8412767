/*
 * Holds the settings for a self-service page where users manage a link to their provider account.
 * One setting controls whether a confirmation page is shown before redirecting to the provider.
 * The other is an optional resource key used to look up and display extra data for each linked
 * account. The license restriction lists two module affiliations, and the class implements no flow
 * interface.
 */
package com.taldezo.iam.oauth2.application.configuration.accountlinking;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(description = "Allows users to manage a link to their account of the provider.")
@PluginLicenseRestriction(moduleAffiliation = {"OAuthAccountLinking", "OAuthSocialRegistration"})
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class AccountLinkingSelfServiceConfig {

  // Reused as the displayName of the accountInfo property, so code that needs that label can refer
  // to this constant.
  public static final String ACCOUNT_INFO_RESOURCE_KEY_DISPLAY_NAME = "Account Info Resource Key";

  // The true default applies only through the annotation. An instance built through the builder or
  // the no-args constructor without this setting has false, the Java default for boolean.
  @BooleanProperty(
      defaultValue = "true",
      description = "If enabled, an additional confirmation page is shown when a user starts linking a new account before being redirected to the external provider for authentication.",
      displayName = "Ask For Confirmation Before Linking",
      optional = true)
  private boolean askForConfirmationBeforeLinking;

  // Holds a key such as the suggested "email". That key must match the local context data key of a
  // remote context data resource in the resource mappings before any data can be shown.
  @StringProperty(
      description =
          "Defines a resource key that is used to look up and display additional data of a linked account on the account link management page. To obtain the "
              + "data, it is required to add an 'OAuth 2.0 Remote Context Data Resource' with a 'Local Context Data Key' equal to this resource key to the "
              + "resource mappings. Please note that the remote data might only be available if it was requested with the corresponding scope from the "
              + "authorization endpoint.<br>This property is helpful to display data that uniquely and understandably identifies an account, e.g. to display the "
              + "user's email if available.",
      displayName = ACCOUNT_INFO_RESOURCE_KEY_DISPLAY_NAME,
      optional = true,
      suggestedValues = {"email"})
  private String accountInfo;

  // Lombok's class-level @Getter skips fields that already have a getter, so this method replaces
  // the generated one. An unset key, which is null, becomes an empty Optional.
  public Optional<String> getAccountInfo() {
    return Optional.ofNullable(accountInfo);
  }

}
